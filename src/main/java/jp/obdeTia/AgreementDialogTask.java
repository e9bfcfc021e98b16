/*
 * Runs on the UI thread to read a text stream to its end and show it in a scrolling dialog that
 * cannot be cancelled. With showButtons set, Agree stores the acceptance through
 * AgreeClickListener and Disagree finishes the activity through DisagreeClickListener. Otherwise a
 * single OK button only closes the dialog. A failure while reading or closing is logged, and then
 * no dialog appears.
 */
package jp.obdeTia;

import android.app.AlertDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class AgreementDialogTask implements Runnable {
	final AppUtilities owner;
	final InputStream stream;
	final String title;
	final boolean showButtons;
	final String key;

	AgreementDialogTask(AppUtilities owner, InputStream ins, String title, boolean backAction, String filepath) {
		this.owner = owner;
		this.stream = ins;
		this.title = title;
		this.showButtons = backAction;
		this.key = filepath;
	}

	@Override public void run() {
		BufferedReader br = null;
		String body = "";
		try {
			br = new BufferedReader(new InputStreamReader(stream));

			String line;
			while ((line = br.readLine()) != null) {
				// readLine strips line endings, so each line gets a newline added back to keep the
				// text's layout.
				body += line+"\n";
			}
		}catch (Exception e){
			try {
				if(stream != null) {
					stream.close();
				}
				if(br != null) {
					br.close();
				}
				DebugLog.log(e);
			} catch (Exception closeError) {
				DebugLog.log(closeError);
			}
			return;
		}
		try {
			if(stream != null) {
				stream.close();
			}
			br.close();
		} catch (Exception e) {
			DebugLog.log(e);
			return;
		}

		TextView textView = new TextView(owner.host.activity);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		textView.setText(body);

		ScrollView sc = new ScrollView(owner.host.activity);
		sc.addView(textView);

		// Not cancelable, so the back key cannot close it and the user must press one of the
		// buttons.
		AlertDialog.Builder dlg = new AlertDialog.Builder(owner.host.activity).setTitle(title).setView(sc).setCancelable(false);
		if(showButtons) {
			dlg.setPositiveButton(GameContext.isJapanese ? "同意する" : "Agree", new AgreeClickListener(this));
			dlg.setNegativeButton(GameContext.isJapanese ? "同意しない" : "Disagree", new DisagreeClickListener(this));
		} else{
			dlg.setPositiveButton("ＯＫ",null);
		}
		dlg.create().show();
	}
}
