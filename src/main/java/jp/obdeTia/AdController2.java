/*
 * Runs the game's ads across several ad SDKs. init seeds a table of integer weights keyed by slot
 * names, sets up AdMob, AppLovin, Tapjoy and Adfurikun objects, and later overwrites the weights
 * with "key~value" data fetched from the ad server. The show methods draw a key by weighted random
 * choice in pickAdKey and then send it to the matching SDK on the UI thread, falling back from
 * AdMob to AppLovin. The flags adRemoved, adsStopped, adPaused and opEnded decide whether banners,
 * icons and cut-ins run, and the Activity lifecycle callbacks are passed on to banners, video
 * objects and Tapjoy. init must run before any other method, because all of them read gameContext
 * and settings.
 */
package jp.obdeTia;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;
import jp.tjkapp.adfurikunsdk.AdfurikunWallAd;
import jp.tjkapp.adfurikunsdk.OnAdfurikunIntersAdFinishListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInter;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInterListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieInterData;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

/*
 * 広告を一括管理するコントローラーです。
 */
public class AdController2 extends AdController
{
	/**
	 * Fills in the shared state in a fixed order: removal flag, weight defaults by age rating and
	 * language, SDK setup, and last the availability overrides in applyDefaultWeights.
	 */
	@Override
	public void init(GameContext context)
	{
		gameContext = context;
		settings = context.config;
		DebugLog.log("adTrace", "AdController");
		// Only a stored value of exactly 1 marks ads as removed; a missing file (null) or any
		// other number leaves adRemoved as it was.
		Number adsDeleted = gameContext.utils.readNumberFromFile("Ads");
		if (adsDeleted != null && adsDeleted.intValue() == 1)
			adRemoved = true;
		// Starting the back-cut-in timer here means showCutinOnBack waits a full interval after
		// launch before its first cut-in.
		lastCutinTime = System.currentTimeMillis();

		int i = 0;
		// A "used" value of 1 lets canShowCutin and restartAds pass until server data replaces it;
		// 0 from the server would disable both.
		adWeights.put("used", 1);
		adWeights.put("jishaAd", 2);
		// ランダム設定群
		for (i = 0; i < bannerAdKeys.length; i++)
			adWeights.put(bannerAdKeys[i], 0);
		for (i = 0; i < wallAdKeys.length; i++)
			adWeights.put(wallAdKeys[i], 0);
		for (i = 0; i < cutinAdKeys.length; i++)
			adWeights.put(cutinAdKeys[i], 0);
		for (i = 0; i < iconAdKeys.length; i++)
			adWeights.put(iconAdKeys[i], 0);
		for (i = 0; i < adfuri250Keys.length; i++)
			adWeights.put(adfuri250Keys[i], 0);
		// ランダムデフォルト
		applyAgeRating();
		// A rating of 0 enables only the AdMob banner and the PRadmob wall, so no Adfurikun slot
		// gets a positive default.
		if (ageRating != 0)
		{
			if (GameContext.isJapanese)
			{
				// 日本ユーザー向け
				adWeights.put("adfuri", 50);
				adWeights.put("adfuri250", 50);
				adWeights.put("cutADFURI", 1);
				adWeights.put("endADFURI", 1);
				adWeights.put("wallADFURI", 10);
				adWeights.put("PRadmob", 0);
			}
			else
			{
				// 日本以外のユーザー向け
				adWeights.put("adMob", 50);
				adWeights.put("adfuri250", 50);
				adWeights.put("cutADMOB", 1);
				adWeights.put("endADFURI", 1);
				adWeights.put("panelADFURI", 1);
				adWeights.put("PRadmob", 1);
			}
		}
		else
		{
			adWeights.put("PRadmob", 1);
			adWeights.put("adMob", 50);
		}

		// countCutinGame shows a cut-in on every fifth call and countCutinRank on every third,
		// until the server sends other values.
		adWeights.put("CUTinGAME", 5);
		adWeights.put("CUTinRANK", 3);
		adWeights.put("CUTinWALL", 3);

		settings.extraAdKey.length();
		// The interstitial key is registered twice: showCutinAd checks index 0 and tryShowEndAd
		// checks index 1. The second registration adds the end-of-app label, whose custom close
		// tryShowEndAd handles.
		if (settings.adfuriIntersKey.length() > 0)
		{
			AdfurikunIntersAd.addIntersAdSetting(gameContext.activity,
					settings.adfuriIntersKey, GameContext.isJapanese ? "オススメアプリ" : "HOT APP", 1, 0, GameContext.isJapanese ? "チェックする" : "Check it", "");
			AdfurikunIntersAd.addIntersAdSetting(gameContext.activity,
					settings.adfuriIntersKey, GameContext.isJapanese ? "オススメアプリ" : "HOT APP", 1, 0, GameContext.isJapanese ? "チェックする" : "Check it",
					GameContext.isJapanese ? "アプリ終了" : "END the App");
		}

		if (settings.adfuriWallKey.length() > 0)
			AdfurikunWallAd.initializeWallAdSetting(gameContext.activity, settings.adfuriWallKey);

		// 動画リワードを初期化
		if (settings.adfuriMovieRewardKey.length() > 0)
		{
			// The reward listener passes close, finish and start on to the game; a prepare failure
			// schedules another load 60000 ms later.
			movieReward = new AdfurikunMovieReward(settings.adfuriMovieRewardKey, gameContext.activity);
			movieReward.setAdfurikunMovieRewardListener(new AdfurikunMovieRewardListener()
			{
				@Override
				public void onAdClose(MovieRewardData info)
				{
					gameContext.game.onRewardVideoClose();
				}

				@Override
				public void onFailedPlaying(MovieRewardData info)
				{
					DebugLog.log("adTrace", "adfuriVideo onFailedPlaying " + info.adnetworkName);
				}

				@Override
				public void onFinishedPlaying(MovieRewardData info)
				{
					DebugLog.log("adTrace", "adfuriVideo Finished ");
					gameContext.game.onRewardVideoFinished();
				}

				@Override
				public void onPrepareFailure(AdfurikunMovieError error)
				{
					DebugLog.log("adTrace", "adfuriIntersVideo onPrepareFailure " + error.errorType);
					// The no-argument Handler posts to the calling thread's looper. The null check
					// matters because onDestroy sets movieReward to null, so a retry still pending
					// after destroy does nothing.
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							if (movieReward != null)
								movieReward.load();
						}
					}, 60000);
				}

				@Override
				public void onPrepareSuccess()
				{
					DebugLog.log("adTrace", "adfuriVideo onPrepareSuccess");
				}

				@Override
				public void onStartPlaying(MovieRewardData info)
				{
					DebugLog.log("adTrace", "adfuriVideo Start ");
					gameContext.game.onRewardVideoStart();
				}
			});
			movieReward.load();
		}

		// 動画インタースティシャルを初期化
		if (settings.adfuriMovieInterKey.length() > 0)
		{
			// The video interstitial listener only logs, except that a prepare failure retries the
			// load after one minute, in the same way as the reward video.
			movieInter = new AdfurikunMovieInter(settings.adfuriMovieInterKey, gameContext.activity);
			movieInter.setAdfurikunMovieInterListener(new AdfurikunMovieInterListener()
			{
				@Override
				public void onAdClose(MovieInterData info)
				{
					DebugLog.log("adTrace", "adfuriVideo_inters onAdClose ");

				}

				@Override
				public void onFailedPlaying(MovieInterData info)
				{
					DebugLog.log("adTrace", "adfuriVideo_inters onFailedPlaying ");

				}

				@Override
				public void onFinishedPlaying(MovieInterData info)
				{
					DebugLog.log("adTrace", "adfuriVideo_inters onFinishedPlaying ");

				}

				@Override
				public void onPrepareFailure(AdfurikunMovieError error)
				{
					DebugLog.log("adTrace", "adfuriVideo_inters onPrepareFailure " + error.errorType);
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							if (movieInter != null)
								movieInter.load();
						}
					}, 60000);

				}

				@Override
				public void onPrepareSuccess()
				{
					DebugLog.log("adTrace", "adfuriVideo_inters onPrepareSuccess ");
				}

				@Override
				public void onStartPlaying(MovieInterData info)
				{
					DebugLog.log("adTrace", "adfuriIntersVideo onStartPlaying ");

				}
			});
			movieInter.load();
		}

		// AppLovin is initialised here, before any loadAppLovinAd call can come from a failed
		// AdMob load.
		AppLovinSdk.initializeSdk(gameContext.activity);

		if (settings.tapjoyKey.length() > 0)
		{
			tapjoyPaused = false;
			// On failure the listener reconnects with itself, so the retries counter carries over
			// between calls; it stops once retries reaches 10, which gives at most 10 connect
			// attempts in all.
			Tapjoy.connect(gameContext.activity, settings.tapjoyKey, null, new TJConnectListener()
			{
				int retries = 0;

				@Override
				public void onConnectFailure()
				{
					DebugLog.log("adTrace", "TAPJOY onConnectFailure");
					retries++;
					if (!tapjoyPaused && retries < 10)
						Tapjoy.connect(gameContext.activity, gameContext.config.tapjoyKey, null, this);
				}

				@Override
				public void onConnectSuccess()
				{
					DebugLog.log("adTrace", "TAPJOY onConnectSuccess");
					// A pause that happens while connecting cancels setup, so no wall placement is
					// created.
					if (tapjoyPaused)
						return;
					// When the wall closes, the listener refreshes the currency balance and
					// requests new content, so the next showing is preloaded.
					tapjoyWallPlacement = Tapjoy.getPlacement("wall", new TJPlacementListener()
					{

						@Override
						public void onClick(TJPlacement placement)
						{
						}

						@Override
						public void onContentDismiss(TJPlacement placement)
						{
							DebugLog.log("adTrace", "TAPJOY 閉じた");
							fetchCurrencyBalance();
							placement.requestContent();
						}

						@Override
						public void onContentReady(TJPlacement placement)
						{
							DebugLog.log("adTrace", "TAPJOY onContentReady");
						}

						@Override
						public void onContentShow(TJPlacement placement)
						{
							DebugLog.log("adTrace", "TAPJOY 開いた");
						}

						@Override
						public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId)
						{
						}

						@Override
						public void onRequestFailure(TJPlacement placement, TJError error)
						{
							DebugLog.log("adTrace", "TAPJOY onRequestFailure", error.code, error.message);
							// Error code 0 is not retried; any other code requests content again
							// at once, with no delay.
							if (!tapjoyPaused && error.code != 0)
								placement.requestContent();
						}

						@Override
						public void onRequestSuccess(TJPlacement placement)
						{
							DebugLog.log("adTrace", "TAPJOY onRequestSuccess");
						}

						@Override
						public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity)
						{
						}
					});
					tapjoyWallPlacement.requestContent();
				}
			});
			Tapjoy.setDebugEnabled(AppConfig.debugMode);
		}
		// Warns with a dialog when a banner id is set but the AdMob app id is not.
		if (settings.admobBannerId.length() > 0 && settings.admobAppId.length() == 0)
			gameContext.utils.createInfoDialog("", "ADMOB_APP_ID 未設定");
		if (settings.admobAppId.length() > 0)
			MobileAds.initialize(gameContext.activity, settings.admobAppId);
		// applyDefaultWeights comes last so it can zero the defaults above for slots that this SDK
		// version or the missing config keys cannot serve.
		loadAdmobInterstitial();
		applyDefaultWeights();
	}
	private GameContext gameContext;
	private AppConfig settings;
	/**
	 * The map is concurrent because DataSuccessTask writes weights on its own thread while the UI
	 * thread reads them.
	 */
	private ConcurrentHashMap<String, Integer> adWeights = new ConcurrentHashMap<String, Integer>();
	/**
	 * Keyed by the caller's banner id; isAdRunning looks only at id 0.
	 */
	public ConcurrentHashMap<Integer, BannerAd> banners = new ConcurrentHashMap<Integer, BannerAd>();
	private InterstitialAd admobInterstitial = null;
	/**
	 * Stays null until Tapjoy connects and tapjoyPaused is false.
	 */
	TJPlacement tapjoyWallPlacement;
	/**
	 * These key groups are the pools that pickAdKey draws from for each kind of ad.
	 */
	static final String[] bannerAdKeys = { "adMob", "adfuri"};
	static final String[] wallAdKeys = { "wallADFURI", "PRadmob" };
	static final String[] cutinAdKeys = { "cutADFURI", "cutADMOB" };
	static final String[] endAdKeys = { "endADFURI" };
	static final String[] iconAdKeys = { "iconADFURI" };
	static final String[] adfuri250Keys = { "adfuri250" };
	private boolean iconsSuppressed = false;
	/**
	 * Keys are 400 plus offset plus index: key / 100 == 4 marks a frame holding an
	 * AdfurikunLayout, and key % 100 is the slot number.
	 */
	private ConcurrentHashMap<Integer, FrameLayout> iconLayouts = new ConcurrentHashMap<Integer, FrameLayout>();
	/**
	 * Holds each icon's exit animation so that layoutIconsAt can cancel it and start from the
	 * frame's current position.
	 */
	private ConcurrentHashMap<Integer, ObjectAnimator> iconAnimators = new ConcurrentHashMap<Integer, ObjectAnimator>();
	private boolean endAdPending = false;

	/**
	 * Set to false by parseAdWeights when the server's "used" value is not 1, 2 or 3.
	 */
	boolean adsEnabled = true;
	boolean adPaused = false;

	/**
	 * Only sets deleteFlag on every banner; nothing is torn down here.
	 */
	@Override
	public void markBannersDeleted()
	{
		for (BannerAd banner : banners.values())
		{
			banner.deleteFlag = true;
		}
	}

	/**
	 * While this is true, setAdPause ignores every call.
	 */
	boolean admobOpen = false;

	/**
	 * Guards loadAdData so that only one server request is in flight at a time.
	 */
	boolean fetchingAdData = false;
	/**
	 * RetryLoadTask decrements this before testing it. Starting from 1, a first failure retries
	 * once (1 to 0) and a second failure stops (0 to -1); a success sets it back to 1.
	 */
	int retryCount = 1;
	public boolean opEnded = false;

	/**
	 * A failed response calls this method again at once, so it keeps asking until a balance
	 * arrives or tapjoyPaused becomes true.
	 */
	public void fetchCurrencyBalance()
	{
		DebugLog.log("adTrace", "getTapJoyPoint " + tapjoyPaused);
		if (settings.tapjoyKey.length() == 0 || tapjoyPaused)
			return;
		DebugLog.log("adTrace", "getCurrencyBalance");
		Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener()
		{
			@Override
			public void onGetCurrencyBalanceResponse(String currencyName, int balance)
			{
				DebugLog.log("adTrace", "getCurrencyBalance returned  :" + balance);
				gameContext.game.setTapjoyPoints(balance);
			}

			@Override
			public void onGetCurrencyBalanceResponseFailure(String error)
			{
				DebugLog.log("adTrace", "Tapjoy", "getCurrencyBalance error: " + error);
				fetchCurrencyBalance();
			}
		});
	}

	/**
	 * True only when a dialog is open and the game has not allowed ads over it.
	 */
	public boolean shouldSuppressAds()
	{
		return gameContext.utils.hasCurrentDialog() &&
				!gameContext.game.allowAds;
	}

	/**
	 * Also false when the server sets "used" to 0.
	 */
	boolean canShowCutin()
	{
		return !adRemoved && !adsStopped && !adPaused && getWeight("used") != 0;
	}

	private long lastCutinTime;

	/**
	 * CUTinBACK has no default, so this does nothing unless the server sends it. The elapsed
	 * milliseconds are compared with weight * 3600; a weight of 10 needs 36000 ms. The timer is
	 * reset before showCutinAd, even if that call shows nothing.
	 */
	public boolean showCutinOnBack()
	{
		if (shouldSuppressAds())
			return false;
		int cutinBackWeight = getWeight("CUTinBACK");
		if (cutinBackWeight != 0 && (System.currentTimeMillis() - lastCutinTime) >= cutinBackWeight * 60 * 60)
		{
			DebugLog.log("adTrace", "showCutinAdinBack");
			lastCutinTime = System.currentTimeMillis();
			return showCutinAd();
		}
		else
			return false;
	}


	/*
	 * 未ロードの場合は読み込みを開始する
	 */
	private boolean isAdmobInterstitialLoaded()
	{
		if (admobInterstitial != null)
		{
			boolean ret = admobInterstitial.isLoaded();
			if (!ret)
				loadAdmobInterstitial();
			DebugLog.log("adTrace", "isAdmobInterstitialAdLoaded " + ret);
			return ret;
		}
		else
		{
			DebugLog.log("adTrace", "isAdmobInterstitialAdLoaded null");
			return false;
		}
	}

	/**
	 * Returns false when no AppLovin ad is cached and starts a load, so a later call may return
	 * true.
	 */
	private boolean isAppLovinAdReady()
	{
		if (applovinAd == null)
		{
			loadAppLovinAd();
			return false;
		}
		return true;
	}

	/**
	 * Creates the AdMob interstitial once on the UI thread and reuses it for every later load.
	 * Closing it restarts ads, and a failed load starts an AppLovin load as a backup when none is
	 * cached.
	 */
	private void loadAdmobInterstitial()
	{
		if (settings.admobInterstitialId.length() == 0)
			return;
		gameContext.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (admobInterstitial == null)
				{
					admobInterstitial = new InterstitialAd(gameContext.activity);
					admobInterstitial.setAdUnitId(settings.admobInterstitialId);
					admobInterstitial.setAdListener(new AdListener()
					{
						@Override
						public void onAdClosed()
						{
							DebugLog.log("adTrace", "admob 全画面閉じる > setAdUseNonServerLoading()");
							gameContext.adController.restartAds();
						}

						@Override
						public void onAdFailedToLoad(int errorCode)
						{
							DebugLog.log("adTrace", "admob インステ fail " + String.valueOf(errorCode));
							if (applovinAd == null)
								loadAppLovinAd();
						}

						@Override
						public void onAdLoaded()
						{
							DebugLog.log("adTrace", "admob インステ OK");
						}
					});
				}
				AdRequest request = new AdRequest.Builder().build();
				// CAUTION: Test Devices
				if (AppConfig.debugMode)
					request = new AdRequest.Builder()
							.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
							.addTestDevice("56A992FA5D12D8989DD10DED65EF9014")
							.addTestDevice("9AC9E6924AF601F31C81D9B5C4361469")
							.build();
				admobInterstitial.loadAd(request);
			}
		});
	}

	private AppLovinAd applovinAd = null;

	private void loadAppLovinAd()
	{
		// Clearing the cached ad first makes isAppLovinAdReady report false until adReceived
		// stores the new one.
		applovinAd = null;
		final AppLovinSdk sdk = AppLovinSdk.getInstance(gameContext.activity);
		AppLovinAdService adservice = sdk.getAdService();
		adservice.loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener()
		{
			@Override
			public void adReceived(AppLovinAd ad)
			{
				applovinAd = ad;
				DebugLog.log("adTrace", "applovin インステ OK");
			}

			@Override
			public void failedToReceiveAd(int errorCode)
			{
				DebugLog.log("adTrace", "applovin インステ fail", errorCode);
			}
		});
	}

	/**
	 * Skipped when ads are removed or a fetch is already running. An empty serverAppName is filled
	 * in with appName for good, and the locale goes as "j" or "e".
	 */
	final void loadAdData()
	{
		DebugLog.log("adTrace", "サバからアドデータ取得？  OP終:" + opEnded,
				"  広告除去:" + adRemoved,
				"  取得中:" + fetchingAdData);
		if (adRemoved)
			return;		
		if (fetchingAdData)
			return;
		fetchingAdData = true;
		if(settings.serverAppName.length() == 0)
			settings.serverAppName = settings.appName;
		Analytics.HttpRequest adDataLoadr = new AdDataRequest(this, "adServerDataLoad.php");
		Analytics.prepareRequest(gameContext, adDataLoadr);
		adDataLoadr.addParam("local", GameContext.isJapanese ? "j" : "e");
		adDataLoadr.addParam("appName", settings.serverAppName);
		adDataLoadr.send();
	}

	int bannerKeyCounter = 0;

	/**
	 * Runs on a new thread: it parses the weights, restarts every banner with its failCount
	 * cleared, and clears fetchingAdData last so that a new fetch cannot start while parsing is
	 * under way.
	 */
	class DataSuccessTask implements Runnable  {
		final AdDataRequest request;

		DataSuccessTask(AdDataRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			DebugLog.log("adTrace", "アドデータ取得 成功 " + request.response.body);
			request.controller.parseAdWeights(request.response.body);
			for (BannerAd banner : this.request.controller.banners.values()) {
				banner.failCount = 0;
				banner.startAds();
			}
			request.controller.retryCount = 1;
			request.controller.fetchingAdData = false;
		}
	}

	/**
	 * Started 100000 ms after a failure; it reloads only if the request allows retries and the
	 * retry budget is not used up.
	 */
	class RetryLoadTask implements Runnable  {
		final AdDataRequest request;

		RetryLoadTask(AdDataRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			if (request.options.retryOnFailure && (--request.controller.retryCount >= 0)) {
				request.controller.loadAdData();
			}
		}
	}

	class AdDataRequest extends Analytics.HttpRequest {
		final AdController2 controller;

		AdDataRequest(AdController2 controller, String url) {
			super(url);
			this.controller = controller;
		}

		/**
		 * Parsing is moved off the caller's thread by starting a new Thread.
		 */
		@Override
		public void onSuccess() {
			new Thread(new DataSuccessTask(this)).start();
		}
		@Override
		public void onFailure() {
			DebugLog.log("adTrace", "アドデータ取得 敗 " + response.body);
			// Passing null returns at once, so the previous weights stay in force after a failed
			// fetch.
			controller.parseAdWeights(null);
			// The flag is cleared before the retry is scheduled so that loadAdData is not blocked
			// when RetryLoadTask runs.
			controller.fetchingAdData = false;
			new Handler().postDelayed(
					new RetryLoadTask(this),
					100000);
		}
	}	

	@Override
	public boolean isReviewEnabled()
	{
		return reviewEnabled;
	}

	/**
	 * Requires cut-ins to be allowed, icons not suppressed, a non-zero age rating and a positive
	 * iconADFURI weight; nothing sets that weight by default.
	 */
	@Override
	public boolean hasIconAd()
	{
		if (!canShowCutin() || iconsSuppressed || ageRating == 0)
			return false;
		for (int i = 0; i < iconAdKeys.length; i++)
			if (getWeight(iconAdKeys[i]) != 0)
				return true;
		return false;
	}

	/**
	 * Checks weights only; pause, removal and age rating are not considered.
	 */
	@Override
	public boolean hasWallAd()
	{
		for (int i = 0; i < wallAdKeys.length; i++)
			if (getWeight(wallAdKeys[i]) != 0)
				return true;
		return false;
	}

	@Override
	public void refreshBanners()
	{
		gameContext.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The keys are copied first, and each key is checked again because a banner can be
				// removed after the copy is made.
				for(Object bannerKey : banners.keySet().toArray())
					if (banners.containsKey(bannerKey))
						banners.get(bannerKey).updateAd();
			}
		});
	}

	@Override
	void onStart()
	{
		DebugLog.log("adTrace", "****************  onStart() isAdPause:" + adPaused, "  isAdRun:" + isAdRunning());
		// Resumes when paused or when banner 0 has no ad view, then gives the back-cut-in a chance
		// to fire.
		if (adPaused || !isAdRunning())
			setAdPause(false);
		showCutinOnBack();
		if (movieReward != null)
			movieReward.onStart();
		if (movieInter != null)
			movieInter.onStart();
		if (settings.tapjoyKey.length() > 0)
			Tapjoy.onActivityStart(gameContext.activity);
	}

	private AdfurikunMovieReward movieReward;
	private AdfurikunMovieInter movieInter;

	@Override
	void onStop()
	{
		DebugLog.log("adTrace","****************  onStop()  *******************");
		// Sets the flag directly instead of calling setAdPause, so banners are not hidden here;
		// each one gets its own onStop.
		adPaused = true;
		for (BannerAd banner : banners.values())
			banner.onStop();
		if (movieReward != null)
			movieReward.onStop();
		if (movieInter != null)
			movieInter.onStop();
		if (settings.tapjoyKey.length() > 0)
			Tapjoy.onActivityStop(gameContext.activity);
	}

	@Override
	void onDestroy()
	{
		DebugLog.log("adTrace","onDestroy()");
		if (settings.adfuriWallKey.length() > 0)
		{
			AdfurikunWallAd.adfurikunWallAdFinalizeAll();
		}
		if (settings.adfuriIntersKey.length() > 0)
		{
			AdfurikunIntersAd.adfurikunIntersAdFinalizeAll();
		}
		if (movieReward != null)
		{
			movieReward.onDestroy();
			// Setting these to null lets the delayed retry runnables from init see the objects as
			// gone.
			movieReward = null;
		}
		if (movieInter != null)
		{
			movieInter.onDestroy();
			movieInter = null;
		}
		releaseResources();
		for  (BannerAd banner : banners.values())
			banner.destroy();
		// Banners are destroyed, then the map is emptied, so later lookups by id return null.
		banners.clear();
	}

	private void releaseResources()
	{
	}

	@Override
	public void setAdPause(boolean pause)
	{
		DebugLog.log("adTrace", "setAdPause(" + pause + ")  OP終:" + opEnded,
				"  admob広告open:" + admobOpen);
		// While an AdMob ad is open, both pausing and resuming are ignored.
		if (admobOpen)
			return;
		this.adPaused = pause;
		if (adPaused)
		{
			// Pausing hides every banner and icon but keeps them in their maps.
			for (int key : banners.keySet()) {
				setBannerHidden(key, true);
			}
			hideAdIcon();
		}
		else
		{
			// Resuming does nothing until the opening has ended and ads are not stopped. There is
			// a 1-in-20 chance of reloading server data; otherwise each banner restart is
			// scheduled, unless a dialog is suppressing ads.
			if (!adsStopped && opEnded)
			{
				showAdIcon();
				DebugLog.log("adTrace", "global.util.random(20):" + gameContext.utils.randomBelow(20));
				if (gameContext.utils.randomBelow(20) == 0)
					loadAdData();
				else
				{
					for (BannerAd banner : banners.values())
					{
						if (!shouldSuppressAds())
							banner.scheduleRestart(1);
					}
				}
			}
		}
	}

	private void onPauseHook()
	{
	}

	private void onResumeHook()
	{
	}

	/**
	 * Only frames whose key / 100 is 4 and which have a child are treated as Adfurikun layouts and
	 * cast.
	 */
	private void pauseIcons()
	{
		for (int key : iconLayouts.keySet())
		{
			FrameLayout fl = iconLayouts.get(key);
			if (fl.getChildAt(0) != null && key / 100 == 4)
			{
				AdfurikunLayout layout = (AdfurikunLayout) fl.getChildAt(0);
				layout.onPause();
			}
		}
	}

	private void resumeIcons()
	{
		for (int key : iconLayouts.keySet())
		{
			FrameLayout fl = iconLayouts.get(key);
			if (fl.getChildAt(0) != null && key / 100 == 4)
			{
				AdfurikunLayout layout = (AdfurikunLayout) fl.getChildAt(0);
				layout.onResume();
			}
		}
	}

	@Override
	void onPause()
	{
		DebugLog.log("adTrace","****************  onPause()  *******************");
		if (movieReward != null)
			movieReward.onPause();
		if (movieInter != null)
			movieInter.onPause();
		pauseIcons();
		onPauseHook();
	}

	@Override
	void onResume()
	{
		DebugLog.log("adTrace", "****************  onResume()  *******************");
		if (movieReward != null)
			movieReward.onResume();
		if (movieInter != null)
			movieInter.onResume();
		resumeIcons();
		onResumeHook();
	}

	@Override
	boolean shouldBlockAds() { return false; }

	/**
	 * Returns true only when the Adfurikun end interstitial at index 1 is loaded and shown. Its
	 * custom close button exits the game and finishes the activity; the other callbacks do
	 * nothing.
	 */
	@Override
	public boolean tryShowEndAd(){
		if (settings.disableEndAd)
			return false;
		if (endAdPending)
		{
			endAdPending = false;
			return true;
		}
		// A fresh candidate list makes pickAdKey draw from all positive-weight end keys.
		String target = pickAdKey(endAdKeys, new ArrayList<String>());
		if (target != null && ageRating != 0)
			if(target.equals("endADFURI") && AdfurikunIntersAd.isLoadFinished(1))
			{
				AdfurikunIntersAd.showIntersAd(gameContext.activity, 1, new OnAdfurikunIntersAdFinishListener()
				{
					@Override
					public void onAdfurikunIntersAdClose(int which)
					{
					}

					@Override
					public void onAdfurikunIntersAdCustomClose(int which)
					{
						gameContext.game.exitGame();
						gameContext.activity.finish();
					}

					@Override
					public void onAdfurikunIntersAdError(int which, int error)
					{
					}

					@Override
					public void onAdfurikunIntersAdMaxEnd(int which)
					{
					}

					@Override
					public void onAdfurikunIntersAdSkip(int which)
					{
					}
				});
				return true;
			}
		return false;
	}

	@Override
	public void startAllBanners()
	{
		for (BannerAd banner : banners.values())
			banner.startAds();
	}

	/**
	 * A missing id is ignored; otherwise the banner is destroyed and then taken out of the map.
	 */
	@Override
	public void destroyBanner(int id) {
		DebugLog.log("adTrace", "destroyBanner" + id);
		DebugLog.log("adTrace", "deleteBanner", id);
		BannerAd banner = banners.get(id);
		if (banner != null)
		{
			banner.destroy();
			banners.remove(id);
		}
	}

	/**
	 * Slots 10 and above are left as they are. Slots 0 to 9 are made invisible, and Adfurikun
	 * frames stop rotating.
	 */
	@Override
	public void hideAdIcon() {
		DebugLog.log("adTrace","hideAdIcon");
		gameContext.activity.runOnUiThread(new Runnable() {
			public void run() {
				for(int i :iconLayouts.keySet())
				{
					FrameLayout fl = iconLayouts.get(i);
					if (i % 100 >= 10)
					{
						if (fl.getVisibility() == View.VISIBLE)
							fl.getParent();
						continue;
					}
					fl.setVisibility(View.INVISIBLE);
					if (fl.getChildAt(0) != null && i / 100 == 4)
					{
						AdfurikunLayout layout = (AdfurikunLayout) fl.getChildAt(0);
						layout.stopRotateAd();
					}
				}
			}
		});
	}

	/**
	 * Places the banner at the default X and Y anchors from the config.
	 */
	@Override
	public void createBanner(int id, int sizeType)
	{
		addBanner(id, settings.defaultBannerXId, settings.defaultBannerYId, sizeType, true);
	}

	/**
	 * A duplicate id is ignored. The banner is stored and started before the size is checked, so a
	 * sizeType other than 50 or 250 still leaves a running banner and only shows an error dialog.
	 */
	@Override
	public void addBanner(int id, int xId, int yId, int sizeType, boolean firstLayout)
	{
		if (banners.containsKey(id))
			return;
		DebugLog.log("adTrace","バナー追加 id;" + id);
		BannerAd banner = new BannerAd(gameContext, xId, yId, false, sizeType, firstLayout, id);
		banners.put(id, banner);
		banner.startAds();
		if (50 != sizeType && 250 != sizeType)
		{
			gameContext.utils.createInfoDialog("addBanner仕様変更", "sizeTypeが不正です\naddBannerの引数\n ID,sizeType(50or250),adNo(250の場合のみ)");
		}
	}

	@Override
	public void setBannerBackground(int id, String filename, int width, int height) {
		BannerAd banner = banners.get(id);
		if (banner != null)
			banner.setBackgroundImage(filename, width, height);
	}

	@Override
	public void setBannerAlignY(int id, int anchorId) {
		BannerAd banner = banners.get(id);
		if (banner != null)
			banner.setAlignY(anchorId);
	}

	@Override
	public void setBannerAlignYFloat(int id, float anchorRatio) {
		BannerAd banner = banners.get(id);
		if (banner != null)
			banner.setAlignYFloat(anchorRatio);
	}

	@Override
	public void setBannerPosition(int id, float x, float y) {
		moveBanner(id, x, y);
	}

	public void moveBanner(int id, float x, float y) {
		BannerAd banner = banners.get(id);
		if (banner != null)
			banner.setPosition(x, y);
	}

	public void setBannerHidden(int id, final boolean hidden) {
		final BannerAd banner = banners.get(id);
		if (banner != null)
		{
			DebugLog.log("adTrace","setBannerHidden", hidden);
			// The flag is set at once, and the UI runnable reads it when it runs, so the last of
			// several quick calls decides the visibility.
			banner.hideFlag = hidden;
			gameContext.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (banner.hideFlag)
						banner.adContainer.setVisibility(View.INVISIBLE);
					else
						banner.adContainer.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void stopAds(boolean pause)
	{
		// The pause argument is passed on as the stop flag.
		setAdsStopped(pause);
	}

	@Override
	public void setAdsStopped(boolean stop)
	{
		DebugLog.log("adTrace","stopAdsense", stop);
		// Stopping also pauses, which hides banners and icons; clearing it unpauses through
		// setAdPause's resume rules.
		adsStopped = stop;
		setAdPause(stop);
	}

	/**
	 * Clears both the stop and pause flags without checking opEnded; it does nothing if ads are
	 * removed or "used" is 0.
	 */
	@Override
	public void restartAds()
	{
		if(adRemoved)
			return;
		if (getWeight("used") == 0)
			return;
		adsStopped = false;
		adPaused = false;
		for (BannerAd banner : banners.values())
			banner.startAds();
		showAdIcon();
	}

	@Override
	public void hideAllBanners()
	{
		DebugLog.log("adTrace","hideAllBanner");
		// The hide flags are set on the calling thread, while visibility changes later on the UI
		// thread.
		for (BannerAd banner : banners.values())
			banner.hideFlag = true;

		gameContext.activity.runOnUiThread(new Runnable() {
			public void run() {
				for (BannerAd banner : banners.values())
					banner.adContainer.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void showAllBanners() {
		DebugLog.log("adTrace","showAllBanner");
		if (shouldSuppressAds())
			return;
		gameContext.activity.runOnUiThread(new Runnable() {
			public void run() {
				for (BannerAd banner : banners.values())
				{
					DebugLog.log("adTrace","showBanner", banner.hideFlag);
					banner.hideFlag = false;
					banner.adContainer.setVisibility(View.VISIBLE);
					// A banner that is not stopped and has no ad view yet is started when it is
					// shown.
					if (!banner.stopFlag && banner.adView == null)
					{
						// 広告未表示なら読み込みを開始
						banner.startAds();
					}
				}
			}
		});
	}

	@Override
	public void setAdRemoved(boolean removed)
	{
		// Removal stops and pauses ads in memory; the "Ads" file that init reads is not written
		// here.
		DebugLog.log("adTrace", "isUserBuyAdsDelete " + removed);
		adRemoved = removed;
		setAdsStopped(removed);
	}

	@Override
	public boolean canShowAds()
	{
		return !adRemoved && adsEnabled && !adPaused && !adsStopped;
	}

	@Override
	public boolean isAdRunning()
	{
		// Only banner 0 counts; with no banner 0 the answer is false.
		final BannerAd banner = this.banners.get(0);
		if (banner != null)
			return (banner.adView != null);
		else
			return false;
	}

	@Override
	public void onOpEnded()
	{
		DebugLog.log("adTrace", "OPEndAndAdStart()");
		applyAgeRating();
		// setAdPause runs while opEnded is still false, so its resume branch is skipped this time;
		// loadAdData then starts the server fetch.
		setAdPause(false);
		opEnded = true;
		loadAdData();
	}

	@Override
	public void removeIcons(final float[][] offsets, final int iconNum, final int offset)
	{
		gameContext.activity.runOnUiThread(new Runnable() {
			public void run() {
				animateIconsOut(offsets, iconNum, offset);
			}
		});
	}

	/**
	 * Unlike hideAdIcon, this makes every frame visible, including slots 10 and above, and
	 * restarts Adfurikun rotation.
	 */
	@Override
	public void showAdIcon() {
		if (!hasIconAd())
			return;
		DebugLog.log("adTrace", "showAdIcon()");
		gameContext.activity.runOnUiThread(new Runnable() {
			public void run() {
				for (int i :iconLayouts.keySet())
				{
					FrameLayout fl = iconLayouts.get(i);
					fl.setVisibility(View.VISIBLE);
					if (fl.getChildAt(0) != null && i / 100 == 4)
					{
						AdfurikunLayout layout = (AdfurikunLayout) fl.getChildAt(0);
						layout.restartRotateAd();
					}
				}
			}
		});
	}
	
	/**
	 * A missing key counts as weight 0.
	 */
	int getWeight(String key)
	{
		if (adWeights.containsKey(key))
			return adWeights.get(key);
		return 0;
	}

	private boolean reviewEnabled = true;
	private int cutinRankCount;

	/**
	 * If candidates is empty it is filled with every key whose weight is positive. Each key wins
	 * when randomBelow(total) < its weight, and its weight is then taken off total, so overall
	 * each key wins with weight/sum. With adMob 50 and adfuri 50: 50/100 for the first, and if
	 * that fails randomBelow(50) < 50 always picks the second. The winner is removed from
	 * candidates so that a caller can draw again without it; null comes only when no positive
	 * weight remains, and the list is then cleared.
	 */
	String pickAdKey(String[] adNames, ArrayList<String> candidates)
	{
		if (candidates.size() == 0)
			for (int i = 0; i < adNames.length; i++)
				if (getWeight(adNames[i]) > 0)
					candidates.add(adNames[i]);

		int total = 0;
		for (String adName : candidates)
		{
			total += getWeight(adName);
			DebugLog.log("adTrace", "ad抽出:" + adName, " 確率:" + getWeight(adName), " 全確率:" + total);
		}
		for (String adKey : candidates)
		{
			int r = getWeight(adKey);
			DebugLog.log("adTrace", "ad選択:" + adKey, " 確率:" + r, " 全確率:" + total);
			if (total > 0 && r > 0)
				if (gameContext.utils.randomBelow(total) < r)
				{
					candidates.remove(adKey);
					return adKey;
				}
			total -= r;
		}
		candidates.clear();
		return null;
	}

	/**
	 * Zero old offsets make layoutIconsAt place each icon directly, without animation, starting at
	 * slot 0.
	 */
	@Override
	public int layoutIcons(float[][] rects, int iconNum)
	{
		float[][] rectsOld = new float[iconNum][2];
		for (int i = 0; i < iconNum; i++)
		{
			rectsOld[i][0] = 0;
			rectsOld[i][1] = 0;
		}
		return layoutIconsAt(rects, rectsOld, iconNum, 0);
	}

	/**
	 * Expects "key~value~key~value". A trailing odd token is ignored, and a non-integer value ends
	 * parsing while keeping the earlier pairs; "used~1~adMob~30" sets used=1 and adMob=30. Keys
	 * the server leaves out keep their current values.
	 */
	void parseAdWeights(String s)
	{
		if (s == null)
			return;
		String[] pairs = s.split("~");
		if (pairs != null)
			for (int i = 0; i < pairs.length - 1; i += 2)
				try
				{
					DebugLog.log(pairs[i], pairs[i+1]);
					adWeights.put(pairs[i], Integer.parseInt(pairs[i+1]));
				}
				catch (NumberFormatException e) {
					break;
				}
		// Ads stay enabled only when "used" is 1, 2 or 3.
		adsEnabled = true;
		if (getWeight("used") != 1 && getWeight("used") != 2 && getWeight("used") != 3)
			adsEnabled = false;
		// Runs after the server values so that slots this device or config cannot serve are zeroed
		// again.
		applyDefaultWeights();
		jishaAd = getWeight("jishaAd");
		reviewEnabled = true;
		// Only a review weight of -1 turns review off; every parse first turns it back on.
		if (getWeight("review") == -1)
			reviewEnabled = false;
	}

	private void applyDefaultWeights()
	{
		// A server "_wallADFURI" value replaces wallADFURI before the zeroing below, so it still
		// ends up 0 when Adfurikun is not available.
		if (adWeights.containsKey("_wallADFURI"))
		adWeights.put("wallADFURI", adWeights.get("_wallADFURI"));
		// SDK versions below 9 lose the AdMob slots, and versions below 10 lose the Adfurikun
		// slots.
		if (gameContext.sdkVersion < 9)
		{
			adWeights.put("adMob", 0);
			adWeights.put("cutADMOB", 0);
		}
		if (gameContext.sdkVersion < 10)
		{
			adWeights.put("cutADFURI", 0);
			adWeights.put("endADFURI", 0);
			adWeights.put("wallADFURI", 0);
			adWeights.put("adfuri", 0);
		}
		if (settings.adfuriBannerKeys[0].length() == 0)
			adWeights.put("adfuri", 0);
		if (settings.adfuriIntersKey.length() == 0)
		{
			adWeights.put("cutADFURI", 0);
			adWeights.put("endADFURI", 0);
		}
		if (settings.adfuriWallKey.length() == 0)
			adWeights.put("wallADFURI", 0);
		if (settings.adfuriRectangleKeys[0].length() == 0)
			adWeights.put("adfuri250", 0);
	}

	/**
	 * Returns true once a target is sent to the UI thread, which does not mean an ad appeared.
	 */
	@Override
	public boolean showCutinAd()
	{
		if (!canShowCutin())
			return false;
		ArrayList<String> candidates = new ArrayList<String>();
		String target = null;
		// Draws again while cutADFURI wins but no Adfurikun video or interstitial is ready, or the
		// rating is 0. For example, with [cutADFURI, cutADMOB], an unready cutADFURI leaves
		// [cutADMOB], which the next draw picks. If cutADFURI was the last candidate, the loop
		// ends with it still chosen.
		while (true)
		{
			target = pickAdKey(cutinAdKeys, candidates);
			DebugLog.log("adTrace", "showCutinAd1  " + target + "  " + candidates.size());
			if (target == null || !target.equals("cutADFURI"))
				break;
			boolean hasFullout = false;
			if (ageRating != 0)
			{
				if ((movieInter != null && movieInter.isPrepared()) || AdfurikunIntersAd.isLoadFinished(0))
					hasFullout = true;
			}
			if (hasFullout)
				break;
			if (candidates.size() <= 0)
				break;
		}
		DebugLog.log("adTrace", "showCutinAd2  " + target);
		if (target == null)
		{
			// Null means the candidates were used up, so a fresh draw over all cut-in keys is
			// made.
			target = pickAdKey(cutinAdKeys, new ArrayList<String>());
		}
		DebugLog.log("adTrace", "showCutinAd3  " + target);
		if (target == null)
			return false;
		if (ageRating == 0)
		{
			// A rating of 0 sends any Adfurikun cut-in to AdMob instead.
			if (target.equals("cutADFURI"))
				target = "cutADMOB";
		}
		final String finalTarget = target;
		gameContext.activity.runOnUiThread(new Runnable() {
			public void run() {
				// Order of preference: Adfurikun video interstitial, then the Adfurikun
				// interstitial at index 0, then AdMob, then AppLovin. Each shown interstitial is
				// followed by a load of the next one.
				if (finalTarget.equals("cutADFURI") && movieInter != null && movieInter.isPrepared())
				{
					movieInter.play();
				}
				else
					if (finalTarget.equals("cutADFURI") && AdfurikunIntersAd.isLoadFinished(0))
					{
						// ADFURIのフルアウト
						AdfurikunIntersAd.showIntersAd(gameContext.activity, 0, null);
					}
					else
						// ADMOB切り替わりインステ
						if (finalTarget.equals("cutADMOB"))
						{
							// AdMobが読み込み済みならそれを表示、なければAppLovinを使う
							if (isAdmobInterstitialLoaded())
							{
								admobInterstitial.show();
								loadAdmobInterstitial();
							}
							else if (isAppLovinAdReady())
							{
								showAppLovinInterstitial();
								loadAppLovinAd();
							}
						}
			}
		});
		return true;
	}

	private void showAppLovinInterstitial()
	{
		// A new AppLovin interstitial view is made for each call, and it renders the cached
		// applovinAd.
		AppLovinInterstitialAd.create(AppLovinSdk.getInstance(gameContext.activity), gameContext.activity).showAndRender(applovinAd);
	}

	@Override
	public boolean countCutinGame(){
		// With CUTinGAME at 5, calls 1 to 4 return false and the fifth resets the counter and
		// returns showCutinAd's result; a weight of 0 turns counting off.
		int max = getWeight("CUTinGAME");
		DebugLog.log("adTrace", "countCutinGame " + cutinGameCount + " " + max);
		if (max != 0)
			if (++cutinGameCount >= max)
			{
				cutinGameCount = 0;
				return showCutinAd();
			}
		return false;
	}

	private int cutinGameCount = 0;

	@Override
	public void countCutinRank() {
		// Same counting as countCutinGame but driven by CUTinRANK, and the result is discarded;
		// the counter resets after the show attempt.
		int max = getWeight("CUTinRANK");
		DebugLog.log("adTrace", "showCutinAdinRank " + cutinRankCount + " " + max);
		if (max != 0)
		{
			if (++cutinRankCount >= max)
			{
				// show ads
				showCutinAd();
				cutinRankCount = 0;
			}
		}
	}

	@Override
	public void close() { wallShown = false; }

	@Override
	public void showWallAd() {
		// A rating of 0 goes straight to PRadmob without a draw, whatever its weight.
		String target = null;
		if (ageRating == 0)
			target = "PRadmob";

		else
		{
			target= pickAdKey(wallAdKeys, new ArrayList<String>());
		}

		DebugLog.log("adTrace", "showWallAd", target);
		if (target == null)
			return;
		final String finalTarget = target;
		gameContext.activity.runOnUiThread(new Runnable() {
			public void run() {
				// wallShown is set even when neither AdMob nor AppLovin has an ad ready; close()
				// clears it.
				wallShown = true;
				if (finalTarget.equals("wallADFURI"))
					AdfurikunWallAd.showWallAd(gameContext.activity, null);
				else
					if (finalTarget.equals("PRadmob"))
					{
						if (isAdmobInterstitialLoaded())
						{
							admobInterstitial.show();
							loadAdmobInterstitial();
						}
						else if (isAppLovinAdReady())
						{
							showAppLovinInterstitial();
							loadAppLovinAd();
						}
					}

			}
		});
	}

	@Override
	public void applyAgeRating()
	{
		// Rating 0 allows up to "PG", 1 up to "T" and any other value "MA". The limit is written
		// into AdMob's global request configuration, so it applies to later requests.
		ageRating = gameContext.utils.readPrefInt("checkAGE", "age", 0);
		String maxContentRating = "MA";
		if (ageRating == 0)
			maxContentRating = "PG";
		else if (ageRating == 1)
			maxContentRating = "T";
		RequestConfiguration.Builder builder = MobileAds.getRequestConfiguration().toBuilder();
		builder.setMaxAdContentRating(maxContentRating);
		MobileAds.setRequestConfiguration(builder.build());
		// After the opening, banners are flagged for deletion so that the new rating applies to
		// them.
		if(opEnded)
			markBannersDeleted();
	}

	private void animateIconsOut(final float[][] rects, final int iconNum, final int offset)	{
		// An iconNum of 0 removes every icon at once instead of animating.
		if (iconNum == 0)
		{
			deleteAdIcon();
			return;
		}
		for(final int i :iconLayouts.keySet())
		{
			// 数とオフセットチェック
			DebugLog.log("adTrace", "_deleteAdIcon_loop",
					i, " iconNum:" + iconNum,
					" offset:" + offset);
			// Only slots from offset up to offset + iconNum - 1 move. For example, offset 2 and
			// iconNum 3 animate slots 2, 3 and 4 using rects[0] to rects[2].
			if (i % 100 < offset || i % 100 >= iconNum + offset)
				continue;
			final FrameLayout fl = iconLayouts.get(i);
			if (fl.getParent() == null)
				continue;
			float dx = rects[i % 100 - offset][0] * gameContext.textRenderer.scale;
			float dy = rects[i % 100 - offset][1] * gameContext.textRenderer.scale;
			ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(fl,
					PropertyValuesHolder.ofFloat("translationX", fl.getX(), fl.getX() + dx),
					PropertyValuesHolder.ofFloat("translationY", fl.getY(), fl.getY() + dy)).setDuration(1);
			iconAnimators.put(i, anime);
			anime.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (fl.getChildAt(0) != null && i / 100 == 4)
					{
						AdfurikunLayout layout = (AdfurikunLayout) fl.getChildAt(0);
						layout.nextAd();
						layout.stopRotateAd();
					}
					FrameLayout parent = (FrameLayout) fl.getParent();
					if (parent != null)
						parent.removeView(fl);
					for (int j : iconLayouts.keySet())
					{
						if (iconLayouts.get(j).getVisibility() == View.VISIBLE)
							iconLayouts.get(j).getParent();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) { }

				@Override
				public void onAnimationRepeat(Animator animation) { }

				@Override
				public void onAnimationStart(Animator animation) { }
			});
			anime.start();

		}
	}

	@Override
	public void setIconsSuppressed(boolean suppressed)
	{
		// Affects only hasIconAd, which gates later showing and layout; icons already on screen
		// are not hidden.
		this.iconsSuppressed = suppressed;
	}

	private void deleteAdIcon()
	{
		DebugLog.log("adTrace","_deleteAdIcon");
		hideAdIcon();
		for(final int i :iconLayouts.keySet())
		{
			// Slots 0 to 9 advance their ad, stop rotating and are detached, but stay in
			// iconLayouts so that layoutIconsAt can reuse the frame and its child.
			if (i % 100 < 10)
			{
				FrameLayout fl = iconLayouts.get(i);
				if (fl.getChildAt(0) != null && i/100 == 4)
				{
					AdfurikunLayout layout = (AdfurikunLayout) fl.getChildAt(0);
					layout.nextAd();
					layout.stopRotateAd();
				}
				FrameLayout parent = (FrameLayout) fl.getParent();
				if (parent != null)
					parent.removeView(fl);
			}
		}
	}

	/**
	 * Returns 0 when icon ads are off; otherwise returns iconNum at once, while the layout happens
	 * later on the UI thread and only when an Adfurikun icon key is configured. The catch covers
	 * only the code that runs before the runnable is posted.
	 */
	@Override
	public int layoutIconsAt(final float[][] rects, final float[][] rectsOld, final int iconNum, final int offset) 
	{
		try
		{
			if (!hasIconAd())
				return 0;
			gameContext.activity.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					DebugLog.log("adTrace", "adIconName", "iconADFURI");
					float baseScale = rects[0][2];
					if (settings.adfuriIconKey.length() > 0)
					{
						// アドフリ系
						DebugLog.log("adTrace", "global.g.i_to_a_scale", gameContext.textRenderer.scale, gameContext.density);
						// Converts a 75-unit icon into game units. With scale 3 and density 2,
						// baseSize is 75 / 1.5 = 50.
						float baseSize = 75.0F / (gameContext.textRenderer.scale / gameContext.density);
						// Keys run from 400 + offset upward, and i stays below 100 so that key /
						// 100 still equals 4.
						for (int i = 0; i < iconNum && i < 100; i++)
						{
							int key = offset + i + 400;
							FrameLayout fl = iconLayouts.get(key);
							// A frame that is already attached is left untouched, so calling again
							// with the same slots adds nothing twice.
							if(fl != null && fl.getParent() != null)
								continue;
							View child = null;
							if (fl != null && fl.getChildCount() != 0)
							{
								child =fl.getChildAt(0);
								fl.removeAllViews();
							}
							DebugLog.log("adTrace", "fl", fl, child);
							// A detached frame keeps its old Adfurikun child; a new black frame
							// and a rotating layout are made only when either one is missing.
							if (fl == null || child == null)
							{
								if (fl==null)
								{
									fl = new FrameLayout(gameContext.activity);
									fl.setBackgroundColor(Color.BLACK);
								}
								AdfurikunLayout layout = new AdfurikunLayout(gameContext.activity);
								child = layout;
								layout.setAdfurikunAppKey(settings.adfuriIconKey);
								layout.setTransitionType(-2);
								layout.startRotateAd();
								layout.onResume();
							}
							fl.setLayoutParams(new FrameLayout.LayoutParams(
									(int) (rects[i][2] * gameContext.textRenderer.scale + 1),
									(int) (rects[i][3] * gameContext.textRenderer.scale + 1)));
							fl.removeAllViews();
					        boolean useStoredPosition = false;
                            // A pending exit animation is cancelled, and the frame then starts
                            // from its current X and Y instead of the computed old offset.
                            if (iconAnimators.containsKey(key))
                            {
                                useStoredPosition = true;
                                ObjectAnimator oldAnime = iconAnimators.get(key);
                                oldAnime.cancel();
                                iconAnimators.remove(key);
                            }
                            // Game coordinates are shifted by the global offsets, scaled, and
                            // moved by the renderer margins to give screen pixels.
                            float frameX = (rects[i][0] + GameContext.offsetX) * gameContext.textRenderer.scale + gameContext.textRenderer.marginX;
                            float frameY = (rects[i][1] + GameContext.offsetY) * gameContext.textRenderer.scale + gameContext.textRenderer.marginY;
                            // Zero old offsets place the frame directly; otherwise it moves over 1
                            // ms from old to new.
                            if (rectsOld[i][0] == 0 && rectsOld[i][1] == 0)
                            {
                                fl.setX(frameX);
                                fl.setY(frameY);
                            }
                            else
                            {
								float oldX = frameX + rectsOld[i][0] * gameContext.textRenderer.scale;
								float oldY = frameY + rectsOld[i][1] * gameContext.textRenderer.scale;
                                if (useStoredPosition)
                                {
                                    oldX = fl.getX();
                                    oldY = fl.getY();
                                }
								ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(fl,
										PropertyValuesHolder.ofFloat("translationX", oldX, frameX),
										PropertyValuesHolder.ofFloat("translationY", oldY, frameY)).setDuration(1);
								anime.start();
                            }
                            if (child != null)
                            {
                                fl.addView(child, new LinearLayout.LayoutParams(
                                        (int) (gameContext.textRenderer.scale * baseSize),
                                        (int) (gameContext.textRenderer.scale * baseSize)));
                                // The child is laid out at scale * baseSize pixels and then scaled
                                // by width / baseSize. With scale 3, baseSize 50 and width 60,
                                // that is 150 px times 1.2 = 180 px, which matches the 60 * 3
                                // frame.
                                child.setScaleX(rects[i][2] / baseSize);
                                child.setScaleY(rects[i][3] / baseSize);
                                child.setX(-(baseSize / 2 - rects[i][2] / 2) * gameContext.textRenderer.scale);
                                child.setY((-(baseSize / 2 - rects[i][3] / 2) + 2) * gameContext.textRenderer.scale);
                                // A tracked view covering the icon and a caption strip 12 units
                                // tall at the bottom are added on top of the Adfurikun child.
                                fl.addView(new TrackedView(gameContext, "ad", "[a]" + gameContext.config.label, "iconADFURI_" + key % 100),
                                        new LinearLayout.LayoutParams(
                                                (int) (rects[i][2] * gameContext.textRenderer.scale),
                                                (int) (rects[i][3] * gameContext.textRenderer.scale)));
                                TextView message = new TextView(gameContext.activity);
                                message.setText(GameContext.isJapanese ? "おすすめゲーム！" : "MORE GAMEs!");
                                message.setTextColor(Color.rgb(255, 255, 255));
                                int size = GameContext.isJapanese ? 8 : 10;
                                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * gameContext.textRenderer.scale);
                                message.setTypeface(gameContext.textRenderer.getTypeface(null));
                                message.setY((rects[i][3] - 12) * gameContext.textRenderer.scale);
                                message.setGravity(Gravity.CENTER);
                                fl.addView(message, new FrameLayout.LayoutParams(
                                        (int) (rects[i][2] * gameContext.textRenderer.scale),
                                        (int) (12 * gameContext.textRenderer.scale)));
                            }
							iconLayouts.put(key, fl);
							gameContext.rootLayout.addView(fl);
						}
						// Makes every frame, new or reused, visible and restarts rotation.
						showAdIcon();
					}
				}
			});
		}
		catch (IllegalArgumentException e)
		{
		}
		return iconNum;
	}

	@Override
	public void clearIcons()
	{
		// An icon count of 0 makes animateIconsOut remove every low-slot icon.
		removeIcons(null, 0, 0);
	}

	@Override
	public ViewGroup getBannerView(int id)
	{
		// Returns the banner's root layout, or null for an unknown id.
		BannerAd banner = banners.get(id);
		if (banner != null)
			return banner.rootLayout;
		return null;
	}
}
