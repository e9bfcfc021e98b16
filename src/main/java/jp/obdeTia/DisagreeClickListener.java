/*
 * Refusing an agreement finishes the host activity, so the app cannot be used without agreeing to
 * it.
 */
package jp.obdeTia;

import android.content.DialogInterface;

class DisagreeClickListener implements DialogInterface.OnClickListener {
	final AgreementDialogTask task;

	DisagreeClickListener(AgreementDialogTask task) {
		this.task = task;
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		task.owner.host.activity.finish();
	}
}
