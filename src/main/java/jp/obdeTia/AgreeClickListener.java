/*
 * Stores 1 under the task's key in the alertAgreement preferences when Agree is pressed, so
 * showAgreement skips that agreement afterwards.
 */
package jp.obdeTia;

import android.content.DialogInterface;

class AgreeClickListener implements DialogInterface.OnClickListener {
	final AgreementDialogTask task;

	AgreeClickListener(AgreementDialogTask task) {
		this.task = task;
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		task.owner.writePrefInt("alertAgreement", task.key, 1);
	}
}
