package com.selnolor.catalunyaquiz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/*
 * Porta els missatges al fil principal i en passa el Bundle a l'activitat
 */
public class AppHandler extends Handler {
	private final AppActivity activity;

	public AppHandler(AppActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}
	@Override
	public void handleMessage(Message msg) {
		activity.refresh(msg.getData());
	}
}
