/*
 * Static helper that wraps a title and plain text in an ACTION_SEND intent and lets the user pick
 * the receiving app through the system chooser.
 */
package com.selnolor.catalunyaquiz.utils;

import android.app.Activity;
import android.content.Intent;

public class AppUtils {
	/**
	 * Obre el selector d'apps per compartir un text.
	 */
	public static void shareToSocialApps(Activity activity, String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
