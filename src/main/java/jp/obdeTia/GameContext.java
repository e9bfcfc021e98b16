/*
 * Holds the shared state of an Android game activity and carries it through its lifecycle.
 * initialize builds the root layout, GL view, renderer, helpers and ad controller; the activity's
 * lifecycle calls are then forwarded here and passed on to sound, ads and the registered
 * FrameCallback listeners. Touches on the GL view are converted to game coordinates by
 * queueTouchEvent and stored in the static pendingTouches list, and dispatchTouch later hands each
 * one to the overlay, ranking layer, widgets and game. Widgets sit in a circular doubly linked
 * list kept by the static queue helpers, and analytics events go through a tracker cache keyed by
 * ID. config and game are read but never assigned here, so both must be set before initialize
 * runs.
 */
package jp.obdeTia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class GameContext 
{
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * offsetX and offsetY are subtracted from every converted touch point in queueTouchEvent;
	 * nothing in this class assigns them.
	 */
	public static float offsetX;
	public static float offsetY;
	public static float viewRight;
	public static float viewBottom;
	public static float scaledWidth;
	public static float scaledHeight;
	public static float viewLeft;
	public static float viewTop;
	public static float gameWidth;
	public static float gameHeight;

	public static boolean isJapanese;
	public static boolean isKorean;

	/**
	 * Filled by queueTouchEvent and cleared at start and in initialize; queueTouchEvent and
	 * onStart lock the list itself before changing it.
	 */
	public static ArrayList<TouchEvent> pendingTouches = new ArrayList<TouchEvent>();
	/**
	 * One motion event snapshot: up to config.maxTouches points already in game coordinates, the
	 * raw pointer count, and the unmasked action, which still carries the pointer index bits.
	 */
	public static class TouchEvent 
	{
		ArrayList<FloatPoint> points = new ArrayList<FloatPoint>();
		int pointerCount;
		int action;
	}
	public static FloatPoint createPoint(float x, float y)
	{
		return new FloatPoint(x, y);
	}
	public static class FloatPoint {
		public float x, y;
		FloatPoint(float xx, float yy) {
			x = xx; 
			y = yy;
		}
	}

	public int sdkVersion;
	public String appTitle;
	public String packageName = "";
	public String versionName = "";
	public float density;

    // activity
    public FragmentActivity activity;
    public boolean isActive = true;
    public boolean isTablet = false;
    public boolean compactLayout = false;
    public AppConfig config;

    /**
     * Cleared on pause, stop and when the back key raises the exit dialog; set again by
     * resumeGame, setForeground and onStart.
     */
    public boolean isRunning = true;
    public boolean ready = false;
	public boolean hasRated = false;
	public boolean imageShareEnabled = false;
    /**
     * Reset to -1 on each resume; onStart reads 1 as a text share and 2 or more as an image share
     * with index shareSource-2.
     */
    public int shareSource = -1;
    public ExitDialogFragment exitDialog = null;

	// render
	public GLSurfaceView glView;
	public GameRenderer renderer;

	/**
	 * Started in initialize and quit in onDestroy.
	 */
	public HandlerThread loaderThread;
	
	// additional
	public FrameLayout rootLayout;
	/**
	 * primaryListener is told about start, stop and destroy, the listeners list about pause,
	 * resume and destroy, and secondaryListener only about stop.
	 */
	public FrameCallback primaryListener = null;
	public ArrayList<FrameCallback> listeners = new ArrayList< FrameCallback>();
	public FrameCallback secondaryListener = null;
	public HitBox geometry;
	public GLTextRenderer textRenderer;
	public RankingScreen uiLayer;
	public Analytics game;
	public AppUtilities utils;
	public SoundManager soundManager;
	public AdController adController;
	public AdPopupView overlay;
	public ArrayList<AdAppData> adApps = new ArrayList<AdAppData>();
	public ArrayList<TitleAd> titleAds = new ArrayList<TitleAd>();
	public TitleUpperView titleUpper;
	/**
	 * Shared by all instances; entries are added only inside the class-locked getOrCreateTracker.
	 */
	private static HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
	public String pendingShareId = "-1";

	/**
	 * Builds the image directory under the app's internal files directory; the trailing slash lets
	 * a file name be appended directly.
	 */
	static public String getBaseDir(Context act)
	{
		 return act.getFilesDir() + "/mResource/img/";
	}
	public String storeUrlPrefix = "market://details?id=";
	public boolean analyticsEnabled = false;
	public String userName = "";
	public String shareMessage = "";
	/** The installed sister-app package names, joined. */
	public String installedPackages = "";
	public int stat = 0;
	public boolean exiting = false;
	/** The BGM player. */
	public SoundManager music;
	/** Runs at the start of every drawn frame when set. */
	public FrameHook frameCallback = null;
	public interface FrameHook {
		void onDraw();
	}
	/** Compared by GLTextRenderer.resize; nothing here sets them. */
	public String fontName = "";
	public FontInfo fontInfo = new FontInfo();
	public static class FontInfo {
		public String currentFont = "";
	}
    /**
     * Circular list scanned by markWidgetsPressed; a null head means no widgets.
     */
    public DialogQueue<Widget> widgets = new DialogQueue<Widget>();
	
	public interface FrameCallback {
		void onPause();
		void onRestart();
		void onResume();
		void onStop();
		void onDestroy();
		void onStart();

	}  
	
	public GameContext() {
		new LinkedHashMap<String, Object>();
	}

	/**
	 * The Japanese message is the default and is kept when isJapanese is set. NO resumes through
	 * resumeGame; YES lets the game exit, clears the run flag, drops the fragment reference and
	 * finishes the activity.
	 */
	Dialog createExitDialog()
	{
		String title = "アプリを終了しますか？";
		if( isJapanese ) {			
		} else if( isKorean ) {
			title = "어플을 종료합니까?";
		} else {
			title = "Do you want to close this game?";
		}
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);		
	    builder.setMessage(title)
	    .setNeutralButton("ＮＯ",
	                    new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                resumeGame();
	            }
	                }
	    )
	    .setPositiveButton("ＹＥＳ",
	                    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
	            {

	            	game.exitGame();
	                isRunning = false;
	            	exitDialog = null;
	            	activity.finish();
	            }
	                }
	    );
	    return builder.create();
	}

	/**
	 * Shuts down ads, the primary listener, each listed listener, sound and the loader thread, and
	 * releases the game last.
	 */
	public void onDestroy() {
		DebugLog.log("@@@@@ onDestroy @@@@@");
		if( adController != null ) {
			adController.onDestroy();
		}
		if( primaryListener != null ) {
			primaryListener.onDestroy();
		}
		for(FrameCallback x : listeners) {
			x.onDestroy();
		}
		if( soundManager != null ) {
			soundManager.release();
		}
		if( loaderThread != null ) {
			loaderThread.quit();
		}
		game.release();


    }  
	
	/**
	 * Reverses what the back-key exit path paused: sets running, forgets the exit dialog, and
	 * resumes sound and ads. Called from the NO button and when the exit dialog is cancelled.
	 */
	void resumeGame() {
		isRunning = true;
		exitDialog = null;
		if( soundManager != null ) {
	    	soundManager.resume();
		}
		if( config.isSp ) {
			adController.restartAds();
		}
		if( adController != null ) {
			adController.onResume();
		}
	}
	
    /**
     * Pauses the GL thread first, then clears isRunning and pauses sound, ads and each listed
     * listener; the primary and secondary listeners are not told.
     */
    public void onPause() {
    	DebugLog.log("@@@@@ onPause @@@@@");
    	
    	glView.onPause();
    	isRunning = false;
    	if( soundManager != null ) {
    		soundManager.pause();
    	}
		if( adController != null ) {
			adController.onPause();
		}
		for(FrameCallback x : listeners) {
			x.onPause();
		}
		
    }
    public void onResume() {
    	DebugLog.log("@@@@@ onResume @@@@@");
    	// Android calls onStart before onResume, so a shareSource set after this reset is seen by
    	// the next onStart and is then cleared here again.
    	shareSource = -1; 
    	glView.onResume();  
		if( adController != null ) {
			adController.onResume();
		}   	
		for(FrameCallback x : listeners) {
			x.onResume();
		}
    	
    }  
    
    public void onStart() {
    	DebugLog.log("@@@@@ onStart @@@@@");
        // Drops touches queued before the stop and puts the tracking state back to the -99999
        // no-touch sentinel, so no gesture continues across the stop.
        synchronized (pendingTouches) {
        	pendingTouches.clear();
        }
		touchState.pointerId = -1;
		touchState.currentX = -99999;
		touchState.lastX = -99999;
		touchState.currentY = -99999;
		touchState.lastY = -99999;
		touchState.velocityX = 0;
		touchState.velocityY = 0;
		touchState.isTap = false;

		
		// The language is re-read on every start because the device locale may have changed while
		// the app was stopped. isSp forces Japanese whatever the locale is.
		isKorean = false;
		isJapanese = false;
		if( config.isSp || activity.getResources().getConfiguration().locale.getLanguage().equals("ja") ) {
			isJapanese = true;
		} else if( activity.getResources().getConfiguration().locale.getLanguage().equals("ko") ) {
			isKorean = true;
		}

    	if( primaryListener != null ) {
    		primaryListener.onStart();
		}
		if( adController != null ) {
			adController.onStart();
		}

		
		// Runs after the language flags are refreshed, so the language it reads matches them.
		sendPlatformInfo();
		isRunning = true;
		overlay.resetTimer();
    	// A refresh requested while the app was stopped is carried out now.
    	if( game.pendingRefresh ) {
    		game.refresh();
    	}
    	// Returning from a text share: the game checks it and two analytics events record it.
    	if( shareSource == 1 ) {
    		game.checkShare("twitter", -1);
    		GameContext.trackEventWithLabel(activity, config.trackingId, "system", "social", "twitter");	
    		GameContext.trackEventWithLabel(activity, "UA-00000000-0", "social", "["+"a"+"]"+config.label, "twitter");	
    	}
    	// Returning from an image share; for example shareSource 3 checks image index 1. The pick
    	// screen closes only when the game confirms the share.
    	if( shareSource >= 2 ) {
    		if( game.checkShare("twitterImage", shareSource-2) ) {
    			uiLayer.finishPick();
    		}
    		GameContext.trackEventWithLabel(activity, config.trackingId, "system", "social", "twitter_card");	
    		GameContext.trackEventWithLabel(activity, "UA-00000000-0", "social", "["+"a"+"]"+config.label, "twitter_card");	
    	}
    	game.loadPending();
    	game.showPending();
    	
    }
    

    /**
     * Sound is paused only if still running, so a pause already done by onPause or the back path
     * is not repeated. The secondary listener is stopped last, after the game state is saved and
     * any exit dialog removed.
     */
    public void onStop() {
    	DebugLog.log("@@@@@ onStop @@@@@");

    	if( isRunning ) {
    		isRunning = false;
    		if( soundManager != null ) {
    			soundManager.pause();
    		}

    	}
		if( primaryListener != null ) {
			primaryListener.onStop();
		}
		if( adController != null ) {
			adController.onStop();
		}		
    	game.saveState();

		if( exitDialog != null ) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.remove(exitDialog);
			// onStop can run after the activity state is saved, when a plain commit would throw,
			// so the loss-allowing commit is used.
			ft.commitAllowingStateLoss();
			exitDialog = null;
		}
		if( secondaryListener != null ) {
			secondaryListener.onStop();
		}

    	
    }

    /**
     * Posts language, platform and SDK level, but not when the user has rated, ads are disabled,
     * analytics is off, or the stored number read here is 1.
     */
    public void sendPlatformInfo()
    {
		if( hasRated || config.adsDisabled ) {
			return;
		}
		if( !analyticsEnabled ) {
			return;
		} else {
			Number storedFlag = utils.readNumberFromFile("testdaze");
			if( storedFlag != null && storedFlag.intValue() == 1 ) {
				return;
			}
		}
		AdManager2 requester = new AdManager2(this);
		Locale defaultLocale = activity.getResources().getConfiguration().locale;
		String language = defaultLocale.getLanguage();
		requester.postPlayerDataMake("local", language, "platform", "android", "os", ""+android.os.Build.VERSION.SDK_INT);

    }

	
	/**
	 * Builds everything in a fixed order: layout, locale flags, display metrics, layout mode and
	 * store prefix, helpers, binding the helpers to this context, the GL view and renderer, then
	 * network requests and analytics.
	 */
	public void initialize(
			Class sceneClass,
			FragmentActivity act, AdController controller
			) {
        this.activity = act;
        
    	// start
        rootLayout = new FrameLayout(activity); 
		rootLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));

		activity.setContentView(
				rootLayout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT
				       ));

		DebugLog.log("aaa");
		
		this.sdkVersion = android.os.Build.VERSION.SDK_INT;

		// Window hardware acceleration is only available from API 11.
		if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
		{
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		packageName = activity.getPackageName();
		
		// Same language rule as onStart, applied here so the flags are set before the helpers
		// below are bound.
		isKorean = false;
		isJapanese = false;
		if( config.isSp || activity.getResources().getConfiguration().locale.getLanguage().equals("ja") ) {
			isJapanese = true;
		} else if( activity.getResources().getConfiguration().locale.getLanguage().equals("ko") ) {
			isKorean = true;
		}
		
		// prepare window
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		
		DebugLog.log("test", "density="+metrics.density);
		DebugLog.log("test", "densityDpi="+metrics.densityDpi);
		DebugLog.log("test", "scaledDensity="+metrics.scaledDensity);
		DebugLog.log("test", "widthPixels="+metrics.widthPixels);
		DebugLog.log("test", "heightPixels="+metrics.heightPixels);
		DebugLog.log("test", "xDpi="+metrics.xdpi);
		DebugLog.log("test", "yDpi="+metrics.ydpi);
		

		// A design wider than tall, such as 960x640, sets isTablet; 640x960 or a square design
		// sets compactLayout. Exactly one of the two is set.
		if( config.designWidth > config.designHeight ) {
			isTablet = true;
		} else {
			compactLayout = true;
		}
        

		// The first matching store wins: MMA, then isSp, then Amazon, then the Play store
		// default.
		if( config.isMmaStore ) {
			storeUrlPrefix = "mma://app?id=";
		} else if( config.isSp ) {
			storeUrlPrefix = "https://pass.auone.jp/app/detail?app_id=";
		} else if( config.isKindle ) {
			storeUrlPrefix = "amzn://apps/android?p=";
		} else {
			storeUrlPrefix = "market://details?id=";
		}

		// core setup
		geometry = new HitBox();
		
		utils = new AppUtilities(this);
		
		textRenderer = new GLTextRenderer(this);
		uiLayer = new RankingScreen(config);
		
		adController = controller;
		soundManager = new SoundManager();
		// music and soundManager refer to the same object.
		music = soundManager;
		overlay = new AdPopupView();
        
        // setup
		AlarmUtility.saveBootInfo(this);
		game.bind(this);
		uiLayer.bindActivity(this);
		soundManager.init(this);
		adController.init(this);
		overlay.attachGame(this);
		
        // The version code goes to a file and the version name to versionName; if the package
        // lookup fails, versionName stays empty.
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (packageInfo != null) {
            	utils.writeIntToFile("versionCode", packageInfo.versionCode);
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // GLSurfaceView 
        renderer = new GameRenderer(); 
		renderer.bind(this);

        // Every touch on the GL view is queued with no extra offset and reported as handled.
        glView = new GLSurfaceView(activity) {
            @Override 
            public boolean onTouchEvent(MotionEvent event) {  
            	queueTouchEvent(event, 0, 0);
            	return true;
            }            
        }; 
        loaderThread = new HandlerThread("asyncLoader");
        loaderThread.start();

        textRenderer.configureEgl();
        glView.setRenderer(renderer); 
		rootLayout.addView(
				glView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT,
						1F
				));

		titleUpper = new TitleUpperView(this);

		// Keeps the screen on during play and makes the volume keys control the music stream.
		act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        pendingTouches.clear();
		
        DataBroadcastReceiver.initialize(this);
        isRunning = true;

    	utils.loadDecodedStrings();
    	// imageShareEnabled and the game's flag are set only when the queried package is
    	// installed.
    	if( utils.findInstalledPackages("jp.naver.line.android", false).size() > 0 ) {
    		imageShareEnabled = true;
    		game.lineInstalled = true;
    	}
    	// Comma-joins the package names found for the prefix; two matches a and b give "a,b", and
    	// none gives an empty string.
    	installedPackages = String.join(",", utils.findInstalledPackages("selvevik.", false));
    	
        // Three separate requests for other values, the ad CSV and the title ad.
        AdManager2 requester = new AdManager2(this);
		requester.requestOtherValue();

		AdManager2 csvRequester = new AdManager2(GameContext.this);
		csvRequester.requestAdCsv();
		new AdManager2(this).requestTitleAd();
		
    	GameContext.trackEventWithLabel(activity, config.trackingId, "system", "boot", "android");
		GameContext.trackEventWithLabel(activity, "UA-00000000-0", "boot", "["+"a"+"]"+config.label, "os_"+android.os.Build.VERSION.SDK_INT);
    	// Counts launches in a preference. The count is read before this launch's increment, so
    	// the rating prompt appears when it is 5 or more, from the sixth launch on.
    	if( utils.readPrefInt("checkL", "playCount", 0) >= (5) ) {
			game.promptRating();
    	}
    	utils.writePrefInt("checkL", "playCount", utils.readPrefInt("checkL", "playCount", 0)+1);
    }
    /**
     * Appends node at the tail of the circular list. An empty queue makes node link to itself and
     * become head; otherwise node goes between the old tail (head.prev) and head, so head does not
     * change. For example, with A,B, adding C links B to C to A and sets A.prev to C.
     */
    public static void addToQueue(DialogItemBase node, DialogQueue queue) {
        if (queue.head == null) {
            // リスト内要素なし
        	node.prev = node;
            node.next = node;
            queue.head = node;
        } else {
            // リスト内要素あり
            DialogItemBase firstNode = (DialogItemBase) queue.head;
            node.next = firstNode;
            node.prev = firstNode.prev;
            ((DialogItemBase) firstNode.prev).next = node;
            firstNode.prev = node;
        }
    }
    /**
     * Follows next from head until the link back to head, counting each node; an empty queue gives
     * 0 and a lone self-linked node gives 1.
     */
    public static int countQueue(DialogQueue queue) 
    {
    	int res = 0;
    	Object node = queue.head;
        while (node != null) {  
        	res++;
        	if( ((DialogItemBase)node).next == queue.head ) {
        		node = null;
        	} else {
        		node = ((DialogItemBase)node).next;
        	}
        }
        return res;
    }

    /**
     * Back is handled in this order: an open dialog, an open overlay, the top layer, the end ad,
     * and finally the exit dialog. Back is always consumed so the activity is never finished
     * directly. Other keys return false.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// For an open dialog or overlay, only a pending flag is set, and the press is left to
        	// whoever reads that flag.
        	if( game.dialogOpen ) {
        		game.dialogBackPending = true;
        		return true;
        	} else if (game.overlayOpen) {
	    		game.overlayBackPending = true;        		
	    		return true;
	    	}
			
        	
	        if( game.closeTopLayer() ) {
	        	return true;
	        } else if( adController != null && adController.tryShowEndAd() ) {
	        	return true;
	        } else {
	        	// Sound and ads are paused and isRunning cleared before the dialog shows;
	        	// resumeGame reverses this on NO or cancel.
	        	if( adController != null ) {
	        		adController.onPause();
	        	}
	        	if( soundManager != null ) {
	        		soundManager.pause();
	        	}
	        	isRunning = false;
                // The fragment is added through runOnUiThread; exitDialog keeps it so onStop can
                // remove it.
                this.activity.runOnUiThread(new Runnable() {
					public void run() 
					{
						exitDialog = new ExitDialogFragment();
						exitDialog.setHost(GameContext.this);
		            	FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction(); 
		            	ft.add(exitDialog, null);
		            	ft.commit();
					}
                });
	        }
			
        	
	        return true;
        }
        
        return false;
    }

	/**
	 * setHost must be called before the fragment is shown, because both creating and cancelling
	 * the dialog go through host.
	 */
	public static class ExitDialogFragment extends DialogFragment {
		private GameContext host;
		
		public void setHost(GameContext ctx) 
		{
			this.host = ctx;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			host.resumeGame();
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return host.createExitDialog();
		}
		
	}
	/**
	 * Acts only on a change from not running to running, setting running and resuming sound; a
	 * false argument is ignored.
	 */
	public void setForeground(boolean foreground) {
    	if( foreground != isRunning && foreground == true ) {
    		isRunning = foreground;
    		if( soundManager != null ) {
        		soundManager.resume();
    		}

    	}
	}
	public boolean isBackBlocked() {
		if( adController.shouldBlockAds() ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Converts each pointer from view pixels to game coordinates: add the extra offset, subtract
	 * the renderer margin, divide by scale, subtract the static offset. For example x=300,
	 * marginX=60, scale=2, offsetX=10 gives (300-60)/2-10 = 110. Pointers beyond config.maxTouches
	 * are dropped, and an event with no points is not queued.
	 */
	public void queueTouchEvent(MotionEvent event, float extraOffsetX, float extraOffsetY) 
	{
	    // Down actions tell the game right away, before the event is queued.
	    final int action = event.getAction() & MotionEvent.ACTION_MASK;
	    switch (action) {
	    case MotionEvent.ACTION_DOWN: 
	    case MotionEvent.ACTION_POINTER_DOWN:
            game.noteTouch();
	    	break;
	    case MotionEvent.ACTION_UP: 
	    case MotionEvent.ACTION_POINTER_UP:
	    case MotionEvent.ACTION_MOVE:
	    	break;
	    default:
	    	break;
	    }
        
    	TouchEvent ev = new TouchEvent();
        ev.pointerCount = event.getPointerCount();
        // The raw action is stored with its pointer index bits for dispatchTouch to decode.
        ev.action = event.getAction();
        for(int i=0; i < ev.pointerCount && i < config.maxTouches; i++) {
            ev.points.add(i, GameContext.createPoint((event.getX(i) + extraOffsetX - textRenderer.marginX)/textRenderer.scale - offsetX, 
            		(event.getY(i) + extraOffsetY - textRenderer.marginY)/textRenderer.scale - offsetY) );
            
        }
        if( ev.points.size() > 0 ) {
        	synchronized (pendingTouches) {
        		pendingTouches.add(ev);
        	}
        }

        
	}
	
	/**
	 * Handles one queued event. Unless a dialog is open, the overlay and then the ranking layer
	 * see it first; if either is dragging, the event stops there, and the drag flag clears when a
	 * release leaves one pointer.
	 */
	public void dispatchTouch(TouchEvent ev)
	{
    	int sz = ev.pointerCount;
    	int act = ev.action;
        // For example action 0x0105 gives index (0x0105 & 0xFF00) >> 8 = 1 and masked action 5, a
        // second pointer going down; an index at or past maxTouches drops the event.
        int id = (act & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    	if( id >= config.maxTouches ) {
    		return;
    	}
    	
   		if( !game.dialogOpen ) {
			overlay.onTouch(ev);
			if( overlay.dragging ) {
				if( (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP ) && ev.pointerCount == 1 ) {
	            	overlay.dragging = false;
				}
				return;
			}
	   		uiLayer.handleTouch(ev);
	   		if( uiLayer.dragged ) {
				if( (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP ) && ev.pointerCount == 1 ) {
	            	uiLayer.dragged = false;
				}
				return;
	   		}
		}

    	switch( act & MotionEvent.ACTION_MASK ) {
    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_POINTER_DOWN:
        	id = (act & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    		FloatPoint pt = ev.points.get(id);
    		if( pt == null ) {
    			break;
    		}
    		// A press starts a gesture: the current, last and press positions all take the touch
    		// point, and velocity and the tap flag are reset.
    		touchState.lastX = touchState.currentX = pt.x;
    		touchState.lastY = touchState.currentY = pt.y;
			
			// pressX/pressY hold the press point for the whole gesture. currentX/currentY follow the
			// finger during MOVE.
			touchState.pressX = touchState.currentX; 
			touchState.pressY = touchState.currentY;
			touchState.velocityX = 0;
			touchState.velocityY = 0;
			touchState.isTap = false;
			touchState.pointerId = 0;
			// Widgets receive action type 0 on a press, 1 on a move and 2 on a release.
			markWidgetsPressed(0, (int)touchState.currentX, (int)touchState.currentY);
			game.beginTouch(id, (int)pt.x, (int)pt.y);
    		break;
    	case MotionEvent.ACTION_MOVE:
    		// Each pointer in turn overwrites the shared current position, so after the loop it
    		// holds the last pointer's point.
    		for(int i=0; i<sz && i<config.maxTouches; i++) {
    			FloatPoint pt2 = ev.points.get(i);
    			if( pt2 == null ) {
    				return;
    			}
    			touchState.currentX = pt2.x; 
    			touchState.currentY = pt2.y;
    			markWidgetsPressed(1, (int)touchState.currentX, (int)touchState.currentY);
    			game.moveTouch(i, (int)pt2.x, (int)pt2.y);
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_POINTER_UP: {
        	id = (act & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
       		FloatPoint pt1 = ev.points.get(id);
    		if( pt1 == null ) {
    			break;
    		}
			// A release under 10 units from the press point, as utils.distanceBetween measures it,
			// marks a tap and records where it happened.
			if( utils.distanceBetween(touchState.currentX, touchState.currentY, touchState.pressX, touchState.pressY) < 10 ) {
				if( touchState.pointerId < 10 ) {
					touchState.isTap = true;
					touchState.tapStartX = touchState.currentX;
					touchState.tapStartY = touchState.currentY;
				}
			}
			// Tracking returns to the no-touch sentinel before the widgets and the game are told
			// of the release.
			touchState.pointerId = -1;
			touchState.currentX = -99999;
			touchState.lastX = -99999;
			touchState.currentY = -99999;
			touchState.lastY = -99999;
			markWidgetsPressed(2, (int)pt1.x, (int)pt1.y);
			game.endTouch(id, (int)pt1.x, (int)pt1.y);

    		
    		break;
    	}
    	default:
    		break;
    	}
    	
	}

	/**
	 * Scans the circular widget list once. Each enabled widget whose bounds strictly contain (x,y)
	 * records the type and restarts its frame count, so points on an edge miss. It fires only when
	 * its kind is 0 and its actionId equals the type; for example actionId 2 fires on release.
	 */
	public void markWidgetsPressed(int type, int x, int y) 
	{
		Widget widget = widgets.head;
		while (widget != null) {
			if( widget.enabled && widget.left < x && x < widget.left+widget.width && 
					widget.top < y && y < widget.top+widget.height
			) {
				widget.pressedFrames = 0;
				widget.pressedAction = type;
				if( widget.actionId == type && widget.kind == 0 ) {
					widget.triggered = true;
				}
			}
			
			widget = widget.next;
			if( widget == widgets.head ) {
				widget = null;
			}
		}
		
	}
	
	/**
	 * setBackground exists from API 16; older levels use setBackgroundDrawable.
	 */
	@SuppressLint("NewApi")
	public static void applyBackground(View myview, Drawable background) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			myview.setBackground(background);
		}
		else
		{
			myview.setBackgroundDrawable(background);
		}
	}
	
	/**
	 * ImageView.setImageAlpha exists from API 16; older levels use setAlpha with the same int.
	 */
	@SuppressLint({ "NewApi", "ObsoleteSdkInt" })
	public static void setImageAlpha(ImageView myview, int imageAlpha) 
	{
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			myview.setImageAlpha(imageAlpha);
		}
		else
		{
			myview.setAlpha(imageAlpha);
		}
	}
    /**
     * -99999 in a position field means no active touch, and pointerId -1 means no gesture.
     */
    public static class TouchState {
    	public float currentX = -99999; 
    	public float currentY = -99999;
		public float lastX = -99999; 
		public float lastY = -99999; 

		public float pressX = -99999; 
		public float pressY = -99999;
		
		public float tapStartX = -99999;
		public float tapStartY = -99999;
		public boolean isTap = false;
		public int pointerId = -1; 
		public float velocityX = 0, velocityY = 0;
	}
	/**
	 * Shared by all instances; reset in onStart and after each release.
	 */
	public static TouchState touchState = new TouchState();
	/**
	 * Holds only the head of a circular doubly linked list; head.prev is the tail.
	 */
	public static class DialogQueue<T>
	{
		public T head = null;
	}

	public static class DialogItemBase<T>
	{
		public T next = null;
		public T prev = null;
	}
	
	/**
	 * Unlinks every node by following next until it comes back to the first, then empties the
	 * queue; an empty queue is left as it is.
	 */
	public static void clearChoices(DialogQueue queue) 
	{
		if( queue.head == null ) {
			return;
		}
		DialogItemBase curr = (DialogItemBase)queue.head;
		DialogItemBase target = curr; 
		while(true) { 
			DialogItemBase next = (DialogItemBase)curr.next;
			curr.next = null;
			curr.prev = null;
			if( next == target) {
				break;
			}
			curr = next;
		}
		queue.head = null;
	}
	/**
	 * Splices node out by joining its neighbours. A node linked to itself was the only one, so the
	 * queue empties; removing the head moves head to the next node. The empty check looks only at
	 * head, so node must belong to this queue.
	 */
	public static void removeFromQueue(DialogItemBase node, DialogQueue queue) 
	{
		if( queue.head == null ) {
			return;
		}
		((DialogItemBase)node.prev).next = node.next;
		((DialogItemBase)node.next).prev = node.prev;
		if( node == node.next ) {
			queue.head = null;
		} else if( node == queue.head ) {
			queue.head = node.next;
		}
		node.prev = null;
		node.next = null;
		
	}	
	/**
	 * A touch target in game coordinates; markWidgetsPressed writes pressedAction, pressedFrames
	 * and triggered.
	 */
	public static class Widget extends DialogItemBase<Widget>
	{
		public boolean enabled;
		public float left;
		public float top;
		public float width, height;
		public int mode;
		public int kind;
		public int actionId;
		public boolean triggered;
		public int pressedFrames;
		public int pressedAction;
		
	}

	/**
	 * Sends only for a non-empty ID, using the cached tracker after getConfiguredTracker sets it
	 * up.
	 */
	public static void trackEvent(Context context, String confGaID, String category, String action) {
		if( confGaID.length() != 0 && !confGaID.equals("") ) {
			Tracker t = getConfiguredTracker(context, confGaID);
			if( t != null ) {
				t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
			}
		}
	}

	/**
	 * Same as trackEvent with a label added; trackEventWithValue below also adds a numeric value.
	 */
	public static void trackEventWithLabel(Context context, String confGaID, String category, String action, String label) {
		if( confGaID.length() != 0 && !confGaID.equals("") ) {
			Tracker t = getConfiguredTracker(context, confGaID);
			if( t != null ) {
				t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
			}
		}
	}
	
	public static void trackEventWithValue(Context context, String confGaID, String category, String action, String label, long cnt) {
		if( confGaID.length() != 0 && !confGaID.equals("") ) {
			Tracker t = getConfiguredTracker(context, confGaID);
			if( t != null ) {
				t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(cnt).build());
			}
		}
	}

	/**
	 * Sets the screen name, exception reporting and advertising ID collection on every call, not
	 * only when the tracker is first created.
	 */
	public static Tracker getConfiguredTracker(Context act, String ID)
	{
		Tracker t = null;
		t = getOrCreateTracker(act, ID);
		if( t != null ) {
			t.setScreenName("MAIN");
			t.enableExceptionReporting(true);
			t.enableAdvertisingIdCollection(true);
			System.out.println("enableAdvertisingIdCollection "+ID);
		}
		return t;
	}

	/**
	 * The class lock keeps two threads from creating two trackers for one ID; the tracker is
	 * created only on first use of that ID.
	 */
	private static synchronized Tracker getOrCreateTracker(Context act, String ID) 
	{
		if( !trackers.containsKey(ID) ) {
			Tracker tracker = GoogleAnalytics.getInstance(act).newTracker(ID);
			tracker.enableAdvertisingIdCollection(true);
			trackers.put(ID, tracker);
		}
		return trackers.get(ID);
	}
}
