package com.selnolor.catalunyaquiz;

import android.os.Bundle;

/*
 * Activitat que rep els avisos del joc i del AppHandler
 */
public interface AppActivity {
	void onGameOver();
	void refresh(Bundle bundle);
}
