/*
 * Collects the app's helpers around one GameContext host. They cover saved files with an encoded
 * integer format, a reference-counted progress dialog, a queue of in-game message dialogs, share
 * and link intents, agreement dialogs remembered in SharedPreferences, and small math and random
 * helpers. writeScoreRecord and readScoreRecord are exact inverses: one shifts digits, XORs with a
 * key, mixes and checksums the value, and the other checks and undoes each step in reverse.
 * beginLoading and removePendingToken share the token list under this object's lock, and each
 * token from beginLoading must be handed back once to removePendingToken. Work that touches views
 * is posted with runOnUiThread.
 */
package jp.obdeTia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

//アプリ独自の関数群
public class AppUtilities{

	/**
	 * Supplies the activity, config, dialogs, sound and renderer that every helper below reaches
	 * through.
	 */
	GameContext host;
	/**
	 * The same object as host.config, taken once when this object is built.
	 */
	AppConfig settings;

	public boolean enabled = true;
	private ProgressDialog progressDialog;
	/**
	 * Tokens of loads still running, stored as strings; the progress dialog stays up while this
	 * list has entries.
	 */
	private ArrayList<String> pendingTokens = new ArrayList<>();
	/**
	 * Goes up on every beginLoading call and never goes down, so no two tokens are equal.
	 */
	private int tokenCounter = 0;

	/**
	 * Its head is the dialog currently showing, and it is the target of the option and button
	 * setters below.
	 */
	public GameContext.DialogQueue<MessageDialogItem> dialogQueue = new GameContext.DialogQueue<>();

	public AppUtilities(GameContext caller){
		host = caller;
		settings = host.config;
	}

	// each key holds 3-digit character codes in reverse order
	public void loadDecodedStrings(){
		// Cleared first, so calling this again rebuilds the name instead of adding to the old one.
		host.game.packageName = "";
		for(int i = 0; i < 3; i++){
			int currentIndex;
			String currentKey;
			String[] keys = {settings.keyA, settings.keyB, settings.keyC};
			// Groups are read from the last to the first, so a key "065066" yields code 066 and
			// then code 065. A trailing group of one or two digits is dropped because length / 3
			// rounds down. A group that is not all digits makes parseInt throw.
			for(currentIndex = keys[i].length() / 3 -1; currentIndex >= 0;--currentIndex){
				currentKey = keys[i].substring(currentIndex * 3, (currentIndex + 1) * 3);
				int character = Integer.parseInt(currentKey);
				host.game.packageName += String.valueOf((char)character);
			}
		}

		// The tail key is decoded the same way, into decodedTail.
		settings.decodedTail = "";
		for(int currentIndex = settings.encodedTail.length() /3 -1; currentIndex >= 0; currentIndex--){
			String currentKey = settings.encodedTail.substring(currentIndex * 3, (currentIndex + 1) * 3);
			int character = Integer.parseInt(currentKey);
			settings.decodedTail += String.valueOf((char)character);
		}
	}

	public int getPendingCount(){
		return pendingTokens.size();
	}

	/**
	 * Adds a new token and returns it. Only the call that takes the list from empty to one entry
	 * posts work to build the dialog; later calls rely on the dialog that is already showing.
	 */
	public synchronized int beginLoading(){
		pendingTokens.add(++tokenCounter + "");
		if(pendingTokens.size() == 1){
			host.activity.runOnUiThread(new Runnable(){
				@Override public void run(){
					// The dialog is built later on the UI thread, so the lock is taken again here
					// and the state is checked again before anything is created.
					synchronized(AppUtilities.this){
						if(progressDialog != null){
							return;
						}

						// Goes on only while exactly one token is pending.
						if(pendingTokens.size() != 1){
							return;
						}

						progressDialog = new ProgressDialog(host.activity);
						// removePendingToken takes the same lock, so no removal lands while the dialog
						// is being built, and a dialog that was already released is never shown.
						if(pendingTokens.size() == 0){
							progressDialog = null;
							return;
						}
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);

						// Consumes the release of the back key, so the user cannot close the
						// dialog; only removePendingToken dismisses it.
						progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
							@Override public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event){
								if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
									return true;
								}
								return false;
							}
						});
						progressDialog.show();
					}
				}
			});
		}
		// Returns the number just used, e.g. the third call returns 3, which the caller later
		// passes to removePendingToken.
		return tokenCounter;
	}

	/**
	 * Removes the token's string form; a token that is unknown or already removed changes nothing.
	 * When the last token goes, the dialog is dismissed and cleared, so the next beginLoading can
	 * create a fresh one.
	 */
	public synchronized void removePendingToken(int token){
		pendingTokens.remove(token + "");

		if(pendingTokens.size() == 0){
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	public void setAgreementState(boolean agreed){
		// Agreeing moves adIconNum from -1 to 0 and leaves any other value alone, e.g. 3 stays 3;
		// disagreeing always sets it to -1.
		if(agreed && host.overlay.adIconNum == -1){
			host.overlay.adIconNum = 0;
		} else if(!agreed){
			host.overlay.adIconNum = -1;
		}
	}

	/**
	 * fname is appended straight to the files directory path with no separator in between, so it
	 * needs a leading one to land inside that directory. Returns null when the file does not
	 * exist.
	 */
	public InputStream openFileForReading(String fname){
		InputStream is = null;
		try {
			DebugLog.log("openFileForReadingInputStream OK?", fname);
			is = new FileInputStream(host.activity.getApplicationContext().getFilesDir() + checkFileName(fname));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Copies the stream in 4 KB chunks and closes both streams, also when an exception happens.
	 */
	public void writeStreamToFile(String fname,InputStream fis){
		try(fis;
			OutputStream os =
					new FileOutputStream(host.activity.getApplicationContext().getFilesDir()+checkFileName(fname))){
			byte[] buffer = new byte[4096];
			// Copies until read returns -1. Failures are printed and not rethrown, so the caller
			// cannot tell a failed copy from a finished one.
			for (;;){
				int len = fis.read(buffer);
				if (-1 == len){
					break;
				}
				os.write(buffer, 0, len);
			}
			fis.close();
			os.close();
			DebugLog.log("openFileForWritingInputStream OK",fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * ready starts true whenever traceLevel is zero or more; flagOutputUsed can also set it later.
	 */
	public class SaveOutput extends DataOutputStream{
		public boolean ready = false;
		public SaveOutput(OutputStream paramOutputStream) {
			super(paramOutputStream);
			if(host.config.traceLevel >= 0) {
				ready = true;
			}
		}
	}

	/**
	 * readScoreRecord sets broken when a record fails its checksum or length checks.
	 */
	public class SaveInput extends DataInputStream{
		public boolean ready = false;
		public boolean broken = false;

		public SaveInput(InputStream paramInputStream) {
			super(paramInputStream);
			if(host.config.traceLevel >= 0) {
				ready = true;
			}
		}
	}


	/**
	 * Logs the failure and returns null. The write helpers catch the errors of a null stream and
	 * closeOutput ignores it, so a failed open only means nothing is written.
	 */
	public SaveOutput openFileForWriting(String fname){
		try {
			SaveOutput out = new SaveOutput(new DataOutputStream(new FileOutputStream(host.activity.getApplicationContext().getFilesDir() + checkFileName(fname))));
			return out;
		} catch(Exception e){
			DebugLog.log("Exception",e);
		}
		return null;
	}

	/**
	 * Returns the name unchanged; every file path in this class passes through it.
	 */
	private String checkFileName(String fname){
		return fname;
	}

	public void flagOutputUsed(SaveOutput out){
		if(out != null){
			out.ready = true;
		}
	}

	/**
	 * A null stream is ignored and errors on close are swallowed.
	 */
	public void closeOutput(SaveOutput out){
		if(out == null){
			return;
		}
		try{
			out.close();
		} catch(Exception e) {
		}
	}

	public void flagInputUsed(SaveInput in){
		if(in != null) {
			in.ready = true;
		}
	}

	/**
	 * Same contract as closeOutput, for input streams.
	 */
	public void closeInput(SaveInput in){
		if(in == null){
			return;
		}
		try{
			in.close();
		} catch(Exception e){
		}
	}

	/**
	 * Opens the file, writes one encoded score record and closes it. FileOutputStream truncates
	 * the file, so the old content is replaced.
	 */
	public void writeIntToFile(String filename,int savedInt){
		SaveOutput out = openFileForWriting(filename);
		writeIntRecord(savedInt,out);
		closeOutput(out);
	}

	public void writeStringToFile(String filename,String str){
		SaveOutput out = openFileForWriting(filename);
		writeStringRecord(str,out);
		closeOutput(out);
	}

	/**
	 * Returns null when the file cannot be opened, both score keys are -1, or the record fails its
	 * checks.
	 */
	public Number readNumberFromFile(String filename){
		Number savedInt = null;
		SaveInput in = openInputFile(filename);
		if(in != null) {
			savedInt = readScoreRecord(in);
			closeInput(in);
		}
		return savedInt;
	}

	public String readStringFromFile(String filename){
		String saved = null;
		SaveInput in = openInputFile(filename);
		if(in != null) {
			saved = readStringFromInput(in);
			closeInput(in);
		}
		return saved;
	}

	/**
	 * Writes the length as an int, then each char as two bytes. null is stored as length -1 so
	 * readStringFromInput can return null again; an empty string writes length 0 and no chars.
	 */
	public void writeStringRecord(String str,SaveOutput out){
		try {
			if (str == null) {
				out.writeInt(-1);
				return;
			}
			out.writeInt(str.length());
			out.writeChars(str);
		} catch(Exception e){
		}
	}

	/**
	 * A plain int is written as a score record with roundCount 0.
	 */
	public void writeIntRecord(int savedInt,SaveOutput out){
		writeScoreRecord(savedInt,0,out);
	}

	public void writeScoreRecord(int p_score,int roundCount,SaveOutput out){
		// With both keys at -1 nothing is written, and readScoreRecord returns null in the same
		// case.
		if(settings.scoreKeyA == -1 && settings.scoreKeyB == -1){
			return;
		}
		try{
			/*
			  1千万未満ごとの値で区切って保存
			 */
			if(p_score >= 10000000 || p_score <= -10000000){
				writeScoreRecord(p_score / 1000000, roundCount + 1, out);
				p_score = p_score % 1000000;
			}

			// Each record is seven ints: roundCount, sign marker, checksum, then the four entries
			// of scores.
			out.writeInt(roundCount);
			int[] scores = new int[4];
			// The marker is random in 0..9999, with 10000 added for a negative value; the reader
			// treats 10000 or more as negative. The digits are then encoded from the absolute
			// value.
			if(p_score < 0){
				out.writeInt(randomBelow(10000) + 10000);
				p_score *= -1;
			} else {
				out.writeInt(randomBelow(10000));
			}
			String p_score_s = Integer.toString(p_score);
			// The digit count is kept, because adding scoreKeyA can turn the leading digit into 0
			// and shorten the number, and the reader needs the count to restore it.
			scores[0] = p_score_s.length();
			int pow = 1;
			int score = 0;
			for(int i = 0; i < scores[0]; i++){
				// Each digit d becomes (d + scoreKeyA) % 10. For example, 345 with scoreKeyA 3
				// gives 678, and then an XOR with scoreKeyB 1 gives 679.
				score += ((p_score % 10 + settings.scoreKeyA) % 10) * pow;
				// 10で割り、位を進める
				p_score /= 10;
				pow *= 10;

			}

			score = score ^ settings.scoreKeyB;

			String sp_score = Integer.toString(score);
			scores[1] = sp_score.length();

			int digitCount = sp_score.length();
			pow = 1;
			// pow becomes 10 to the power (digit count - 1), the place of the leading digit; for
			// 679 it is 100.
			for(int i = 0; i < digitCount - 1; i++){
				pow *= 10;
			}
			p_score = score;
			int value = 0;
			// Each upper digit is replaced by (its own value + the mirrored low digit) % 10. For
			// 679 the 6 becomes (9 + 6) % 10 = 5, worth 500.
			for(int i = 0; i < digitCount / 2; i++){
				value += (((p_score % 10) + (score / pow % 10)) % 10) * pow;
				p_score /= 10;
				pow /= 10;
			}
			// Adds the untouched lower digits and the full XORed value: 500 + 79 + 679 = 1258. The
			// stored pair is then 679 + 1258 = 1937 and 1258, so their difference gives 679 back.
			value += score % (pow * 10) + score;

			scores[2] = score + value;
			scores[3] = value;
			// The four numbers are joined as decimal text, e.g. "3" "3" "1937" "1258" gives
			// "3319371258".
			String everyScores = ""+scores[0]+scores[1]+scores[2]+scores[3];
			int _sum = 0;
			int len = everyScores.length();
			// Reading from the right, digits at even steps count three times and the rest count
			// once. For "3319371258" this gives 24+5+6+1+21+3+27+1+9+3 = 100. A non-digit such as
			// a minus sign is skipped.
			for(int i = 0;i < len;i++){
				try{
					if(i % 2 == 0){
						_sum += Integer.valueOf(everyScores.substring(len - i - 1, len - i)) * 3;
					} else {
						_sum += Integer.valueOf(everyScores.substring(len - i - 1, len - i));
					}
				} catch (NumberFormatException ne){

				}
			}
			out.writeInt(_sum);
			for(int i = 0; i < 4; i++) {
				out.writeInt(scores[i]);
			}

		}catch(Exception e){

		}
	}


	public SaveInput openInputFile(String fname){
		try {
			SaveInput ret = new SaveInput(
					new DataInputStream(
							new FileInputStream(
									host.activity.getApplicationContext().getFilesDir() +
											checkFileName(fname))));
			return ret;
		} catch(Exception e) {
			return null;
		}
	}

	public String readStringFromInput(SaveInput in){
		String str = null;
		try {
			int count = in.readInt();
			if(count == -1){
				str = null;
			} else {
				str = "";
				for(int i = 0; i < count; i++) {
					str += in.readChar();
				}
			}
		} catch(Exception e){
			str = null;
		}
		return str;
	}

	/**
	 * Reads one record as written by writeScoreRecord and undoes its steps in reverse order. A
	 * roundCount above 0 means a lower part follows, which is read recursively.
	 */
	public Number readScoreRecord(SaveInput in){
		if(settings.scoreKeyA == -1 && settings.scoreKeyB == -1){
			return null;
		}
		try{
			int roundCount = 0;

			roundCount = in.readInt();

			int sp_score = in.readInt();

			int _checksum = in.readInt();

			int scoreKeyA = in.readInt();
			int scoreKeyB = in.readInt();

			int valueA = in.readInt();
			int valueB = in.readInt();


			// The checksum is rebuilt from the four stored numbers exactly as the writer built it
			// and compared with the stored one.
			String everyScores = ""+scoreKeyA+scoreKeyB+valueA+valueB;

			int _sum = 0;
			int len = everyScores.length();

			for(int i = 0; i < len; i++){
				try{
					if(i % 2 == 0){
						int strLen = len - i;
						_sum += Integer.valueOf(everyScores.substring(strLen - 1, strLen)) * 3;
					} else {
						int strLen = len - i;
						_sum += Integer.valueOf(everyScores.substring(strLen - 1, strLen));
					}
				} catch (NumberFormatException ne) {
				}
			}
			//読み込まれた場合の整合性チェック
			if(_checksum != _sum || scoreKeyB == 0 || scoreKeyA == 0){
				in.broken = true;
				DebugLog.log("in.isFileBreaked",_checksum,_sum,scoreKeyB,scoreKeyA);
				return null;
			}

			// valueB - (valueA - valueB) removes the full XORed value and leaves the mixed upper
			// digits plus the lower part: 1258 - 679 = 579.
			int score = valueB - (valueA - valueB);
			int digitCount = 0;
			int pow = 1;
			while(digitCount < scoreKeyB - 1){
				digitCount++;
				pow *= 10;
			}

			int add = 0;
			int p_se = score;
			for(int i = 0; i < scoreKeyB / 2; i++){

				// Undoes the mixing: (10 - low digit + mixed digit) % 10, so for 579 this gives
				// (10 - 9 + 5) % 10 = 6, and the value becomes 600 + 79 = 679.
				add += (10 - (p_se%10) + score/pow % 10) %10 * pow;
				p_se /= 10;
				pow /= 10;
			}

			score = add + score % (pow * 10);

			score ^= settings.scoreKeyB;

			p_se = score;
			int p_su = 0;
			int pow10 = 1;
			// Loops over the stored digit count rather than the current length, so a leading digit
			// that was shifted to 0 comes back; 678 with scoreKeyA 3 gives 345.
			for(int i = 0; i < scoreKeyA; i++){
				p_su += ((p_se % 10 + (10 - settings.scoreKeyA)) % 10) * pow10;
				p_se /= 10;
				pow10 *= 10;
			}

			score = p_su;

			if(sp_score >= 10000) {
				score *= -1;
			}
			if(roundCount == 0){
				return score;
			}
			Number p_score = readScoreRecord(in);
			if(p_score == null){
				return null;
			}
			// The high part read first is scaled by 1,000,000 and the lower record's value is
			// added to it; a bad lower record makes the whole result null.
			score = score * 1000000 + p_score.intValue();
			return score;
		}catch(Exception e){

		}
		return null;
	}

	public void showNewAppIcon(){
		DebugLog.log("showNewAppIcon");
		host.activity.runOnUiThread(new Runnable(){
			@Override public void run(){
				host.titleUpper.show();
			}
		});
	}

	public void hideNewAppIcon(){
		host.activity.runOnUiThread(new Runnable(){
			@Override public void run(){
				host.titleUpper.hide();
			}
		});
	}

	/**
	 * The icon is loaded again when it was shown at least once or when no view exists yet.
	 */
	public void hideNewAppIconAndLoading(){
		hideNewAppIcon();
		DebugLog.log("hideNewAppIcon_and_loading",host.titleUpper.shownCount,host.titleUpper.iconView);
		if(host.titleUpper.shownCount > 0 || host.titleUpper.iconView == null){
			host.titleUpper.loadIcon();
		}
	}


	/**
	 * Does nothing once host.hasRated is set. Otherwise the appPass flag, then isSp, then the
	 * language picks the page, and isKindle picks the one-letter prefix in its name. Under appPass
	 * the page opens only after the user confirms, but the tracking event below is sent at once.
	 */
	public void openWebsite()
	{
		String appName = settings.isKindle ? "k" : "a";
		if(host.hasRated){
			return;
		}
		if(host.config.appPass){
			enqueueDialog(new MessageDialogItem("ひみつのこうぼうwebサイト\nにアクセスしますか？","＊ここから先は\nApp Pass外です","はい","いいえ",null){
				@Override public void onAction(){
					openUrl("https://himitsunokoubou.example/aj.html");
				}
			});
		} else if(host.config.isSp){
			openUrl("https://himitsunokoubou.example/sp.html");
		}
		else if(GameContext.isJapanese)
			openUrl("https://himitsunokoubou.example/"+appName+"j.html");
		else if(GameContext.isKorean)
			openUrl("https://himitsunokoubou.example/"+appName+"k.html");
		else openUrl("https://himitsunokoubou.example/"+appName+"e.html");

		GameContext.trackEvent(host.activity,host.config.trackingId,"system","himitsunokoubou_web");
	}

	public void showNetworkError(){
		if(GameContext.isJapanese) createInfoDialog("エラー","ネットワークに接続できませんでした");
		else if(GameContext.isKorean) createInfoDialog("에러","네트워크에 접속되지 않습니다");
		else createInfoDialog("error","Could not connect to the Network");
	}

	/**
	 * An entry in the in-game dialog queue with up to three buttons, where a null label means the
	 * button is absent. Subclasses override onAction to carry the dialog's effect, such as opening
	 * a URL or starting an intent.
	 */
	public abstract static class MessageDialogItem extends GameContext.DialogItemBase<MessageDialogItem> {
		public boolean backAction = false;
		public String title;
		public String message;
		public String[] buttonLabels = new String[3];

		/**
		 * Set by enqueueDialog on an item queued while another dialog is showing.
		 */
		public boolean pendingDismiss = false;
		public GameContext.DialogQueue<ChoiceItem> options = new GameContext.DialogQueue<>();
		public int animationStep = 0;

		public int[] buttonStyles = new int[3];
		/**
		 * setPendingButton and markTrialState act only while this is -1.
		 */
		public int state = -1;
		public int priority = -1;
		public int topOffset = 0;
		public int textOffsetY = 0;
		public int buttonGap = 0;
		public int backdropAlpha = 125;
		public int pressedButton = -1;
		public int pendingButton = -1;

		public float[] buttonPosX = new float[3];
		public float[] buttonPosY = new float[3];
		public float alpha = 1;
		public float labelOffsetY = 0;
		public float middleWidth = 0;

		public MessageDialogItem(String newTitle,String newMessage,String buttonA,String buttonB,String buttonC){
			title=newTitle;
			message=newMessage;

			buttonLabels[0]=buttonA;
			buttonLabels[1]=buttonB;
			buttonLabels[2]=buttonC;

			layoutButtons();
		}

		public String fontKey = null;

		public MessageDialogItem setBackAction(boolean backAction) {
			this.backAction = backAction;
			return this;
		}

		/**
		 * Counts the buttons: 3 when the third label is set, even if the second is null; otherwise
		 * 2 or 1. Every slot gets style 7 minus that count, e.g. 5 for two buttons.
		 */
		void layoutButtons(){
			buttonGap = -1;

			labelOffsetY = 3.5f;

			int actionCount = 1;
			if(buttonLabels[2]!=null){
				actionCount = 3;
			} else{
				if(buttonLabels[1] == null) {
					actionCount = 1;
				} else{
					actionCount = 2;
				}
			}
			for(int i=0;i<3;i++) {
				buttonStyles[i] = 7 - actionCount;
				if(GameContext.screenWidth < GameContext.screenHeight && actionCount == 3){
					buttonStyles[i] = 4;
				}
			}
		}

		public void onCancel2() {
		}

		public void onAction(){}
		public void onDismiss(){}

		/**
		 * An option row attached to the dialog at the head through addDialogOption; select only
		 * sets the flag.
		 */
		public static abstract class ChoiceItem extends GameContext.DialogItemBase<ChoiceItem> {
			public String label;
			public boolean selected = false;
			public ChoiceItem(String newLabel) {
				label = newLabel;
			}

			public void select() {
				selected = true;
			}
		}

	}

	/**
	 * With no dialog showing, the option is dropped.
	 */
	public void addDialogOption(MessageDialogItem.ChoiceItem item) {
		if(dialogQueue.head == null) {
			return;
		}
		GameContext.addToQueue(item,dialogQueue.head.options);
	}

	public boolean hasCurrentDialog(){
		return dialogQueue.head != null;
	}

	/**
	 * When a dialog is already showing, its priority and pressed button are reset to -1 and the new
	 * item is marked pendingDismiss before being queued.
	 */
	public MessageDialogItem enqueueDialog(MessageDialogItem item){
		if(dialogQueue.head != null){
			dialogQueue.head.priority = -1;
			dialogQueue.head.pressedButton = -1;
			item.pendingDismiss = true;
		}
		GameContext.addToQueue(item,dialogQueue);
		return item;
	}

	/**
	 * Ignored when no dialog is showing or the head has already left state -1.
	 */
	public void setPendingButton(int button) {
		if(dialogQueue.head == null) {
			return;
		}
		if(dialogQueue.head.state != -1) {
			return;
		}
		dialogQueue.head.pendingButton = button;
	}

	/**
	 * Moves the head dialog from state -1 to 6; any other state is left as it is.
	 */
	public void markTrialState(){
		if(dialogQueue.head == null) {
			return;
		}
		if(dialogQueue.head.state != -1) {
			return;
		}
		dialogQueue.head.state = 6;
	}

	public void postPlayerDataUpdate(String... params)
	{
		// Skipped once the user has rated or ads are off; a new AdManager2 is made for each call.
		if(host.hasRated || host.config.adsDisabled){
			return;
		}
		new AdManager2(host).postPlayerDataUpdate(params);
	}

	public MessageDialogItem createInfoDialog(String title,String message){
		// The empty body is needed because MessageDialogItem is abstract.
		MessageDialogItem item = new MessageDialogItem(title,message,"ＯＫ",null,null){
		};
		enqueueDialog(item);
		return item;
	}

	public float squaredDistance(float x1,float y1,float x2,float y2){
		float subx = x1 - x2;
		float suby = y1-y2;
		return subx * subx + suby * suby;
	}

	/**
	 * For a positive n the result is in 0..n-1; writeScoreRecord uses 10000 for its sign marker. n
	 * of 0 returns 0.
	 */
	public int randomBelow(int n){
		if(n==0)return 0;
		return (int)(Math.random()*n % n);
	}

	/**
	 * Fisher-Yates shuffle: fills 0..count-1, then swaps each slot with a random slot at or after
	 * it, so every order is equally likely. indices must hold at least count entries.
	 */
	public void shuffleIndices(int[] indices,int count){
		for(int i = 0; i < count; i++){
			indices[i] = i;
		}
		for(int i = 0; i < count; i++){
			int tmp = indices[i];
			int swapIndex = randomBelow(count - i) + i;
			indices[i] = indices[swapIndex];
			indices[swapIndex] = tmp;
		}
	}

	/**
	 * Two newlines separate the message from a footer that holds the site link. The footer is
	 * picked by the appPass flag together with an installed-package match, and otherwise by
	 * language.
	 */
	public void buildShareText(String shareMessage){
		host.shareMessage = shareMessage + "\n\n";
		if (settings.appPass && host.installedPackages.indexOf("iaigiriheroap") != -1) {
			host.shareMessage += "ひみつのこうぼう\nhttps://himitsunokoubou.example/twitterPRiai.html";
		} else{
			if(GameContext.isJapanese)host.shareMessage += "ひみつのこうぼう\nhttps://himitsunokoubou.example/twitterPRj.html";
			else
			if(GameContext.isKorean)host.shareMessage += "WebSite\nhttps://himitsunokoubou.example/twitterPRe.html";
			else host.shareMessage += "WebSite\nhttps://himitsunokoubou.example/twitterPRe.html";
		}
	}

	/**
	 * theta is in radians and is added to the point's current angle around the reference, keeping
	 * its distance. For example, (1, 0) around (0, 0) by π/2 ends at (0, 1).
	 */
	public void rotatePoint(GameContext.FloatPoint point,float refx,float refy,float theta){
		// rotate the point around (refx, refy) by theta
		theta += Math.atan2(point.y - refy,point.x - refx);
		float r = Analytics.sqrt(squaredDistance(point.x,point.y,refx,refy));

		point.x = Analytics.cos(theta) * r + refx;
		point.y = r * Analytics.sin(theta) + refy;
	}

	/**
	 * point4 holds four pairs x0, y0, ..., x3, y3, so it needs at least 8 entries; each pair is
	 * rotated like in rotatePoint.
	 */
	public void rotatePoints(float[] point4, float refx, float refy, float theta) {
		// rotate four (x, y) pairs around (refx, refy) by theta
		for(int i = 0; i < 4; i++) {
			float angle = (float) (theta + Math.atan2(point4[i * 2 + 1] - refy, point4[i * 2] - refx));
			float r = Analytics.sqrt(squaredDistance(point4[i * 2], point4[i * 2 + 1], refx, refy));

			point4[i * 2] = Analytics.cos(angle) * r + refx;
			point4[i * 2 + 1] = r * Analytics.sin(angle) + refy;
		}
	}

	public float distanceBetweenPoints(GameContext.FloatPoint pt1,GameContext.FloatPoint pt2){
		return distanceBetween(pt1.x,pt1.y,pt2.x,pt2.y);
	}

	public float distanceBetween(float x1,float y1,float x2,float y2){
		return Analytics.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
	}

	/**
	 * n is cut toward zero first, so 3.9 acts as 3 and any n between -1 and 1 returns 0.
	 */
	public int randomBelowFloat(float n){
		if((int)n==0)return 0;
		return (int)(Math.random()*(int)n % (int)n);
	}

	// fits y = a*x*x + b*x + c through three points and stores a, b, c
	public boolean solveCoefficients(float[] saSbSc,float x1,float y1,float x2,float y2,float x3,float y3){
		// a is the ratio of two cross products, b then comes from the first two points and c from
		// the first point. For (0,0), (1,1), (2,4) this gives a = (4 - 2) / (-2 + 4) = 1, b = 0, c
		// = 0, so y = x².
		float sa = 0;
		float sb = 0;
		float sc = 0;
		float ma1 = (x1-x2)*(y1-y3);
		float ma2 = (y1-y2)*(x1-x3);
		float mb1 = (x1-x3)*(x2*x2-x1*x1);
		float mb2 = (x1-x2)*(x3*x3-x1*x1);
		// Equal products mean a = 0, which happens for collinear points, so a straight line is
		// rejected; saSbSc is left untouched on every false return.
		if(ma1 == ma2){
			return false;
		}
		if(mb1 == mb2){
			return false;
		}
		sa = (ma1-ma2)/(mb1-mb2);
		sb = ((x2*x2)-(x1*x1)) * sa + (y1-y2);
		if(x1 == x2){
			return false;
		}
		sb = sb/(x1-x2);
		sc = -sa*x1*x1 - sb*x1 + y1;
		saSbSc[0] = sa;
		saSbSc[1] = sb;
		saSbSc[2] = sc;
		return true;
	}

	public void openUrl(String url){
		final String _url = url;
		host.activity.runOnUiThread(new Runnable(){
			String url=_url;
			@Override
			public void run() {
				// Runs on the UI thread. When no activity can handle the URL, an error dialog is
				// queued instead of starting anything.
				PackageManager pm=host.activity.getPackageManager();
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				List<ResolveInfo> activities = pm.queryIntentActivities(intent,0);
				if(activities.size() > 0) {
					GameContext.trackEventWithLabel(host.activity, "UA-00000000-0", "web", "[a]"+host.config.label,url);
					// Under isSp the user must confirm first, unless the URL contains one of the
					// two store markers.
					if(host.config.isSp && url.indexOf("au-market") == -1 && url.indexOf("auone") == -1){
						String msg = "";
						if(url.equals("https://himitsunokoubou.example/sp.html"))msg="ひみつのこうぼうwebサイト\nにアクセスしますか？";
						else msg="外部サイトへアクセスしますか？";
						enqueueDialog(new MessageDialogItem(msg,"＊ここから先は\nauスマートパス外です","はい","いいえ",null){
							@Override public void onAction(){
								host.activity.startActivity(intent);
							}
						});
					}else{
						host.activity.startActivity(intent);
					}
				}else{
					// URLs with the line: scheme get their own message, which suggests updating
					// that app.
					if(url != null && url.startsWith("line:")){
						createInfoDialog("LINEを開けませんでした","申し訳ございません\nLINEのバージョンが\n古い可能性がございます\n\n最新のバージョンにして\nもう一度お試しください");
					} else
					if(GameContext.isJapanese){
						createInfoDialog("ウェブサイトを開けませんでした","しばらくしてから再度お試しください");
					} else
					if(GameContext.isKorean){
						createInfoDialog("cannot conect web site","sorry,please try again later");
					} else {
						createInfoDialog("cannot conect web site","sorry,please try again later");
					}
				}
			}
		});
	}

	public void shareToTwitter(){
		shareImageToTwitter(null);
	}

	public void shareLineImage(String tag){
		// The card image is the PNG named by tag in the files directory, and its path is appended
		// to the image URL scheme.
		String addPath = host.activity.getFilesDir() + "/" + tag + ".png";
		openUrl("line://msg/image" + addPath);
		DebugLog.log("addLineImage",tag,"line://msg/image" + addPath );

		GameContext.trackEventWithLabel(host.activity,host.config.trackingId,"system","social","line_card");
		GameContext.trackEventWithLabel(host.activity,"UA-00000000-0","social","[a]"+host.config.label,"line_card");
	}

	public void openLineMessage(String msg){
		String body = "";
		// A null message becomes an empty body, so only the fixed URL-encoded footer, chosen by
		// language, is sent.
		if(msg == null){
			msg = body;
		} else {
			body = msg;
		}

		if(GameContext.isJapanese){
			openUrl("line://msg/text/?" + body + "%E3%81%B2%E3%81%BF%E3%81%A4%E3%81%AE%E3%81%93%E3%81%86%E3%81%BC%E3%81%86%20%28%EF%BD%80%28%28%E3%82%A8%29%C2%B4%29%E3%82%9E%E3%81%8A%E3%82%82%E3%81%97%E3%82%8D%E3%82%B2%E3%83%BC%E3%83%A0%21%20iPhone%20%26%20Android%0Abit.ly%2FhimitsunokoubouJ");
		} else {
			openUrl("line://msg/text/?" + body + "HIMITSUNOKOUBOU%20%28%ef%bd%80%28%28%e3%82%a8%29%c2%b4%29%e3%82%9eFREE%20GAME%21%20iPhone%20%26%20Android%0d%0abit%2ely%2fhimitsunokoubouE");
		}


		GameContext.trackEventWithLabel(host.activity,host.config.trackingId,"system","social","line");
		GameContext.trackEventWithLabel(host.activity,"UA-00000000-0","social","[a]"+host.config.label,"line");
	}

	public void showAgreement(String title,String filepath,boolean backAction,InputStream ins){
		// When backAction is true the dialog has Agree and Disagree and is skipped once agreed,
		// because AgreeClickListener stores 1 under this key. With backAction false it is always
		// shown with a single OK button.
		if(backAction && readPrefInt("alertAgreement",filepath,0) == 1){
			return;
		}
		host.activity.runOnUiThread(new AgreementDialogTask(this, ins, title, backAction, filepath));
	}

	public void showAgreementFromRaw(String title,String filepath,boolean backAction){
		// getIdentifier returns 0 for an unknown name, and openRawResource then throws the
		// NotFoundException caught below, so nothing is shown.
		int resourceID = host.activity.getResources().getIdentifier(filepath, "raw", host.activity.getPackageName());
		InputStream ins = null;
		try {
			ins = host.activity.getResources().openRawResource(resourceID);
			showAgreement(title,filepath,backAction,ins);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	public int readPrefInt(String prefName,String key,int defaultValue){
		// Each prefName maps to its own private preferences file named with the pref_ prefix.
		return host.activity.getApplicationContext().getSharedPreferences("pref_" + prefName, Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public int readPrefIntOrUnset(String prefName,String key){
		return readPrefInt(prefName,key,-1);
	}

	public void writePrefInt(String prefName,String key,int value){
		SharedPreferences.Editor editor = host.activity.getApplicationContext().getSharedPreferences("pref_" + prefName, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		// commit writes synchronously before returning, so a read right after sees the new value.
		editor.commit();
	}

	public void shareImageToTwitter(String tag){
		host.shareSource = 1;
		String addPath = null;
		if(tag != null){
			addPath = host.activity.getFilesDir()+"/"+ tag +".png";
			// With a tag, shareSource becomes the number left after removing "gkc" plus 2, e.g.
			// "gkc3" gives 5. A remainder that is not a number throws NumberFormatException before
			// any intent is built.
			host.shareSource = Integer.parseInt(tag.replaceAll("gkc","")) + 2;
		}
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setPackage("com.twitter.android");
		if(addPath != null) {
			intent.setType("image/png");
		} else {
			// ACTION_SEND filters match on the type, so a text-only tweet names it too.
			intent.setType("text/plain");
		}
		intent.putExtra(android.content.Intent.EXTRA_TEXT, host.shareMessage);
		if(addPath != null) {
			// The card file is private (mode 0), so Twitter reads it through the app's FileProvider.
			intent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(host.activity, host.activity.getPackageName() + ".fileprovider", new File(addPath)));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			host.activity.startActivity(intent);
		}catch(Exception e){
			// startActivity throws when the target app is missing. An image share then sets
			// shareSource to -1 and offers the store page, while a text share falls back to the
			// web intent URL.
			if(addPath != null) {
				host.shareSource = -1;

				String msg;
				String cancel;
				String done;
				if(GameContext.isJapanese) {
					msg = "画像をツイートするには\n公式twitterアプリが必要です";
					done = "ＤＬする";
					cancel = "キャンセル";
				} else {
					msg = "To tweet an image\nyou must have the official twitter app";
					done = "download";
					cancel = "cancel";
				}
				enqueueDialog(new MessageDialogItem(null, msg, done, cancel, null) {
					@Override
					public void onAction() {
						openUrl("https://play.google.com/store/apps/details?id=com.twitter.android");
					}
				});
			} else{
				openUrl("https://twitter.com/intent/tweet?text="+host.shareMessage);
			}
		}
	}

	public boolean hasActivityFor(Intent intent){
		PackageManager pm = host.activity.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
		// what startActivity uses.
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		if(resolveInfoList == null){
			return false;
		}
		return resolveInfoList.size() > 0;
	}

	public void shareFacebook(){
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT,host.config.shareUrl);
		intent.setPackage("com.facebook.katana");
		// Falls back to the website when the app cannot take the intent; under isSp the user must
		// confirm first.
		if(hasActivityFor(intent)){
			if(host.config.isSp){
				enqueueDialog(new MessageDialogItem("外部サイトへアクセスしますか？","＊ここから先は\nauスマートパス外です","はい","いいえ",null){
					@Override public void onAction(){
						host.activity.startActivity(intent);
					}
				});
			}else{
				host.activity.startActivity(intent);
			}
		}else{
			openUrl("https://www.facebook.com/");
		}
	}

	public ArrayList<String> findInstalledPackages(final String head,final boolean isExact){
		ArrayList<String> packs = new ArrayList<String>();

		final PackageManager pm = host.activity.getPackageManager();
		List<ApplicationInfo> packages = null;
		try{
			packages = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
      		try{
	        	ApplicationInfo app = null;

				for (int i = 0;i < packages.size();i++){
	        		app = packages.get(i);

					if (app != null){
						if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0){
							// Keeps non-system packages whose name equals head when isExact is
							// true, or contains it otherwise. An error while listing returns the
							// matches found up to that point, or an empty list.
							if (isExact ? app.packageName.equals(head) : app.packageName.indexOf(head) != -1) {
								DebugLog.log(app.packageName);
								packs.add(app.packageName);
							}
						}
	        		}
	        	}
			} catch (Exception e){

			}
		}catch(Exception e){
        }
		return packs;
	}

	/**
	 * Returns the HMAC as lowercase hex, 64 characters for SHA-256, or null on failure.
	 */
	public String hmacSha256Of(String stringMessage,String stringKey){
		return hmacWithAlgorithm("HmacSHA256",stringMessage,stringKey);
	}

	public ArrayList<String> unzipResource(String zipfileName,String resourceType, String toDirectry){
		int BUFFER = 1024;
		File file = new File(toDirectry);
		if(!file.exists()){
			file.mkdirs();
		}
		byte[] buf = new byte[BUFFER];
		ArrayList<String> ret = new ArrayList<String>();
		DebugLog.log("zipOpen zipfileName=" + zipfileName,"toDirectry=" + toDirectry);
		ZipInputStream zis = null;
		BufferedOutputStream dest = null;
		try {
			String packageName = host.activity.getPackageName();

			int resourceID = host.activity.getResources().getIdentifier(zipfileName, resourceType, packageName);
			if(resourceID == 0){
				return ret;
			}
			zis = new ZipInputStream(host.activity.getResources().openRawResource(resourceID));
			ZipEntry zfile;
			while((zfile = zis.getNextEntry()) != null) {
				// Asks for twice the entry's declared size in free space. getSize is -1 when the
				// size is unknown, so the product is negative and the check passes.
				double currentItemSize = zfile.getSize() * 2;
				double freeSpace = file.getFreeSpace();
				if(currentItemSize > freeSpace){
					// Shows the stop dialog, and the thrown IOException ends extraction, keeping
					// the paths already written.
					showStorageFullDialog();
					throw new IOException();
				}
				File nfile = new File(zfile.getName());
				DebugLog.log("zipOpen name=" + zfile.getName());
				// Only the last part of the entry name is kept, so subfolders are flattened and a
				// later entry with the same file name overwrites an earlier one. toDirectry is
				// joined without a separator, so it needs a trailing one.
				dest = new BufferedOutputStream(new FileOutputStream(toDirectry + nfile.getName()));
				int count;
				while ((count = zis.read(buf)) != -1) {
					dest.write(buf, 0, count);
				}
				dest.close();
				zis.closeEntry();
				ret.add(toDirectry + nfile.getName());
			}
			zis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
				if (dest != null) {
					dest.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * A null list gives an empty result, because splitRows returns null and the loop then never
	 * runs.
	 */
	public ArrayList<String[]> toRowArrays(ArrayList<String> lines, String delimiter) {
		ArrayList<Analytics.StringList> columns = splitRows(lines, delimiter);

		ArrayList<String[]> ret = new ArrayList<>();
		for(int i = 0; columns != null && i < columns.size(); i++) {
			ret.add(columns.get(i).toArray(new String[0]));
		}

		return ret;
	}

	public ArrayList<Analytics.StringList> splitRows(ArrayList<String> lines, String delimiter) {
		if(lines == null) {
			return null;
		}
		ArrayList<Analytics.StringList> columns = new ArrayList<>();
		for(int i = 0; i < lines.size(); i++) {
			String str = lines.get(i);
			if(str == null) {
				continue;
			}
			// The delimiter is a regular expression. Limit -1 keeps trailing empty fields, so
			// "a,,b," splits into "a", "", "b", "".
			String[] subStrs = str.split(delimiter,-1);
			if(subStrs == null || subStrs.length <= 0) {
				continue;
			}
			columns.add(new Analytics.StringList(Arrays.asList(subStrs)));
		}

		return columns;
	}

	/**
	 * The first argument is the algorithm name, used for both the Mac and the key spec. Key and
	 * message are turned into bytes with the platform's default charset.
	 */
	public String hmacWithAlgorithm(String hmacSHA256,String stringMessage,String stringKey){
		try {
			final Mac mac = Mac.getInstance(hmacSHA256);
			mac.init(new SecretKeySpec(stringKey.getBytes(), hmacSHA256));
			final byte[] hmacHash = mac.doFinal(stringMessage.getBytes());
			final StringBuilder sb = new StringBuilder(2 * hmacHash.length);
			for(byte b : hmacHash){
				// Masking with 0xff stops negative bytes from printing as sign-extended hex.
				sb.append(String.format("%02x", b & 0xff));
			}
			return new String(sb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int findAppNameIndex(String header){
		return header.indexOf("selvevik");
	}

	/**
	 * The first three rows are empty arrays; each other row holds four ints.
	 */
	public int[][] layoutRects = {
			{},
			{},
			{},
			{20,10,10,10},
			{286,310,188,100},
			{1,209,241,100},
			{1,310,284,100},
			{286,411,188,100},
			{243,209,241,100},
			{1,411,284,100},
			{290,1,52,14},

			{1,1,100,36},
			{101,1,50,36},
			{101,1,187,36},

			{1,37,100,10},
			{101,37,50,10},
			{101,37,187,10},

			{1,47,100,36},
			{101,47,50,36},
			{101,47,187,36},
	};

	public void pauseBgm() {
		host.soundManager.pause();
	}

	public void resumeBgm() {
		host.soundManager.resume();
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)host.activity.getSystemService(host.activity.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no default network, which is reported as not
		// connected.
		if (cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnected();
		}
		return false;
	}

	public void initFloatBuffers(){
		System.out.println("global.game.packageName"+findAppNameIndex(host.game.packageName)+"  "+host.game.packageName);
		// The float buffers are only created when the decoded package name contains
		// "selvevik"; otherwise both stay unset.
		if(findAppNameIndex(host.game.packageName) != -1){
			// Each buffer is 4 vertices × 2 floats × 4 bytes = 32 bytes, allocated direct and in
			// the device's native byte order.
			host.textRenderer.quadBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			host.textRenderer.texcoordBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
	}

	public boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int result = apiAvailability.isGooglePlayServicesAvailable(host.activity);
		// Returns false on any result other than success. Only errors the user can resolve show
		// the library's dialog, posted to the UI thread.
		if(result != ConnectionResult.SUCCESS) {
			if(apiAvailability.isUserResolvableError(result)) {
				host.activity.runOnUiThread(new Runnable(){
					@Override public void run(){
						// The first getErrorDialog call only checks that a dialog exists; the one
						// shown is built again with request code 1 and a cancel listener that does
						// nothing.
						if(apiAvailability.getErrorDialog(host.activity,result,0) != null){
							apiAvailability.getErrorDialog(host.activity,result,1, new DialogInterface.OnCancelListener(){
								@Override public void onCancel(DialogInterface dialog){
								}
							}).show();
						}
					}
				});
			}
			return false;
		}
		return true;
	}

	private void showStorageFullDialog() {
		host.activity.runOnUiThread(new Runnable() {
			@Override
			public void run(){
				if(host.soundManager != null){
					host.soundManager.pause();
				}
				// Pauses the sound and sets the exiting flag before the dialog is added.
				host.exiting = true;
				StorageFullDialogFragment dialog = new StorageFullDialogFragment();
				dialog.setHost(host);
				FragmentTransaction tx = host.activity.getSupportFragmentManager().beginTransaction();
				// Added through a transaction with a null tag, since the fragment has no layout to
				// attach to.
				tx.add(dialog, null);
				tx.commit();
			}
		});
	}

	/**
	 * The storage-full stop dialog. The fragment manager only takes a public static class, so it
	 * gets its host by setHost before it is shown, as GameContext.ExitDialogFragment does.
	 */
	public static class StorageFullDialogFragment extends DialogFragment {
		/**
		 * Set only through setHost, and used by both onCancel and the button, so it must be set
		 * before the fragment is added.
		 */
		private GameContext host;

		public void setHost(GameContext ctx) {
			this.host = ctx;
		}

		/**
		 * Cancelling, for example with the back key, finishes the activity just like the button
		 * does.
		 */
		@Override public void onCancel(DialogInterface dialog) {
			host.activity.finish();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setMessage("アプリに使用するための\n空き容量が不足している可能性があります\n空き容量を増やし再度お試しください")
					.setNeutralButton("終わる", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							host.activity.finish();
						}
					}).create();
		}
	}
}
