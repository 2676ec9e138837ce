// Substitut del servei de publicitat (com.qcervol.mypubli.jdk): l'activitat que rep els seus avisos.
package com.qcervol.mypubli.jdk;

public interface PubliInterface {
	void onHandle(AppParams params, String action, String text);
}
