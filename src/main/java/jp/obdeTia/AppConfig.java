package jp.obdeTia;

/**
 * The per-build settings: design size, frame rate, store and build flavour flags, ad network keys,
 * the analytics tracking id, the ranking stage tables, save keys and texts. The launcher fills one
 * in and sets it as GameContext.config before GameContext.initialize. An empty key or id turns
 * that service off.
 */
public class AppConfig {
	/** Debug logging (DebugLog) and debug-only paths. */
	public static boolean debugMode = false;
	/** Debug user: the ranking always reloads and the share id is fixed. */
	public static boolean debug = false;
	/** Test ads. */
	public static boolean testMode = false;
	/** Turns off GLTextRenderer.resize's font/scale check. */
	public static boolean noAdjust = false;

	// screen and loop
	public int designWidth = 640;
	/**
	 * The design size in which layout coordinates are given.
	 */
	public int designHeight = 960;
	public int frameRate = 60;
	public int maxTouches = 5;

	// ranking
	public int stageCount = 1;
	/**
	 * One entry per stage, matching stageCount; every row of stageNames needs stageCount names
	 * too.
	 */
	public int[] stageOrder = {0};
	/** [0] Japanese, [1] other languages; one name per stage. */
	public String[][] stageNames = {{""}, {""}};
	public String titleJa = "";
	public String titleEn = "";
	public String scoreUnitJa = "";
	public String scoreUnitEn = "";
	public String saveKey = "";
	public String legacySaveKey = "";
	public boolean limitedMode = false;
	public boolean rankingMode = false;
	/** -1: the banner is placed by adGravity. */
	public int adOffsetY = -1;
	/**
	 * Only used while adOffsetY is -1.
	 */
	public int adGravity = 0;
	public String shareFooter = "";
	public String shareUrl = "";

	// analytics
	public String trackingId = "";
	public String label = "";

	// build flavour
	public boolean adsDisabled = false;
	public boolean isSp = false;
	public boolean appPass = false;
	public boolean isKindle = false;
	public boolean isMmaStore = false;
	public String appName = "";
	/**
	 * When empty, prepareRequest sends appName instead.
	 */
	public String serverAppName = "";
	public String gameId = "";
	public boolean useBoldFont = false;
	public boolean debugFont = false;

	// save data
	public int traceLevel = 0;
	public int scoreKeyA = 0;
	public int scoreKeyB = 0;
	public String keyA = "";
	public String keyB = "";
	public String keyC = "";
	public String encodedTail = "";
	public String decodedTail = "";

	// ads
	public String tapjoyKey = "";
	public String admobAppId = "";
	public String admobInterstitialId = "";
	public String admobBannerId = "";
	/**
	 * Four banner slots and one rectangle slot; an empty key leaves that slot without that
	 * network.
	 */
	public String[] adfuriBannerKeys = {"", "", "", ""};
	public String[] adfuriRectangleKeys = {""};
	public String adfuriIconKey = "";
	public String adfuriIntersKey = "";
	public String adfuriWallKey = "";
	public String adfuriMovieRewardKey = "";
	public String adfuriMovieInterKey = "";
	public String extraAdKey = "";
	public boolean disableEndAd = false;
	public int defaultBannerXId = 0;
	public int defaultBannerYId = 1;
	public boolean suppressSelfAd = false;
}
