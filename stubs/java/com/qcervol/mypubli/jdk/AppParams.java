// Substitut del servei de publicitat (com.qcervol.mypubli.jdk): no mostra anuncis; les decisions
// (actualitzar, paquet nou, depuració) surten de propietats del sistema publi.*.
package com.qcervol.mypubli.jdk;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Toast;

public class AppParams {
	private final Activity activity;
	private final String packageName;
	private final Map<String, Integer> extras = new HashMap<String, Integer>();
	private String developer = "";
	private ViewGroup surface = null;
	private int bannerNetwork = 0;
	private int showPolicies = 0;

	public AppParams(Activity activity, String packageName) {
		this.activity = activity;
		this.packageName = packageName;
	}
	public void setDefaultBannerNetwork(int bannerNetwork) {
		this.bannerNetwork = bannerNetwork;
	}
	public void setDeveloper(String developer) {
		this.developer = developer;
	}
	public void setSurface(ViewGroup surface) {
		this.surface = surface;
	}
	public void setShowPolicies(int showPolicies) {
		this.showPolicies = showPolicies;
	}
	// Sense anuncis
	public void init() {
	}
	public void initPublicitat() {
	}
	public void showPopup() {
	}
	public void destroy() {
	}
	public void putExtra(String key, int value) {
		extras.put(key, value);
	}
	// 0 si no hi és
	public int getIntExtra(String key) {
		Integer value = extras.get(key);
		return value == null ? 0 : value;
	}
	public boolean getShowPolicies() {
		return true;
	}
	public boolean getNeedUpgrade() {
		return Boolean.getBoolean("publi.needUpgrade");
	}
	public boolean getNeedNewPackage() {
		return Boolean.getBoolean("publi.needNewPackage");
	}
	public String getNewPackage() {
		return System.getProperty("publi.newPackage", "");
	}
	public boolean isDebug() {
		return Boolean.getBoolean("publi.debug");
	}
	// versionName del manifest
	public String getAppVersionName() {
		try {
			String versio = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
			return versio == null ? "" : versio;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	public void openUrl(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	public void openPackage(String pkg) {
		openUrl("market://details?id=" + pkg);
	}
	public void showNotyxApps() {
		openUrl("market://search?q=pub:" + Uri.encode(developer));
	}
	public void showVariables() {
		String text = "package: " + packageName + "\ndeveloper: " + developer + "\nextras: " + extras
			+ "\nbanner: " + bannerNetwork + "\npolicies: " + showPolicies + "\nsurface: " + (surface != null);
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}
	// Demana a l'activitat que acabi
	public void exit() {
		if (activity instanceof PubliInterface) {
			((PubliInterface) activity).onHandle(this, "FINISH", null);
		} else {
			activity.finish();
		}
	}
}
