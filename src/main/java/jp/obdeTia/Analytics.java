package jp.obdeTia;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The game object (GameContext.game): the frame loop, the lifecycle and the Back key call it, it
 * owns the game textures and the click sound, and purchases, rewards and server values are handed
 * to it. The game's own play is not part of this code, so its hooks (loadScene, the touch hooks,
 * ...) do nothing here. Also the static helpers the other classes share and the HTTP client
 * (HttpRequest) for the studio server.
 */
public class Analytics {
	/** The studio server's php folder the code names. */
	static final String STUDIO_URL = "https://ap.studio.example/php/";
	/**
	 * serverUrl keeps this host while baseUrl is the default, and moves it onto baseUrl otherwise.
	 */
	static final String ADS_URL = "https://ads.example/php/";
	/**
	 * The server base: relative script names and the absolute studio and ads URLs go here. Runs and
	 * tests set it (or the system property obdeTia.server) to the local stand-in,
	 * e.g. "http://127.0.0.1:8080/php/".
	 */
	public static String baseUrl = System.getProperty("obdeTia.server", STUDIO_URL);

	/** Atlas rects {x, y, w, h} in uiTexture: 0/1 tweet buttons, 2 card close button, 6 image send button. */
	public static int[][] buttonRects = {
		{0, 0, 128, 48}, {0, 48, 128, 48}, {0, 96, 48, 48}, {48, 96, 48, 48},
		{96, 96, 48, 48}, {0, 144, 128, 48}, {0, 192, 128, 48}};
	/** Atlas rects {x, y, w, h} in sheet: 0..6 the rank stars, 7 the glow behind a star, 8 the empty star. */
	public static int[][] iconRects = {
		{0, 0, 52, 52}, {52, 0, 52, 52}, {104, 0, 52, 52}, {156, 0, 52, 52}, {0, 52, 52, 52},
		{52, 52, 52, 52}, {104, 52, 52, 52}, {156, 52, 16, 16}, {172, 52, 52, 52}};

	public GameContext context;
	/** The package name decoded by AppUtilities.loadDecodedStrings. */
	public String packageName = "";

	// frame loop
	public boolean pendingReset = false;
	public boolean rankingOpen = false;
	public boolean closeRequested = false;
	public boolean paused = false;
	public boolean pendingRefresh = false;
	public boolean dialogOpen = false;
	public boolean dialogBackPending = false;
	public boolean overlayOpen = false;
	public boolean overlayBackPending = false;
	public boolean lineInstalled = false;
	/** True only where the game lets ads show on a restricted device. */
	public boolean allowAds = false;

	// textures and sound
	public Texture titleTex, iconTex, bgTex, digitTex, cardTex, cardBackTex, buttonTex, buttonBackTex;
	public Texture uiTexture, sheet, atlas;
	/**
	 * Keyed by the array object itself, since arrays use identity equality, so loadTextures(slots)
	 * must get the same array that prepareTextures was given.
	 */
	private final HashMap<Texture[], String[]> textureNames = new HashMap<Texture[], String[]>();
	public int clickSound = 0;
	/** The card-award effect and the background music; the music's id differs from the effects' (play looks players up first). */
	public int awardSound = 1, bgm = 2;

	// what the game was given
	public int tapjoyPoints = 0;
	public int shareCount = 0;
	public HashMap<String, String> serverData = new HashMap<String, String>();

	public void bind(GameContext context) {
		this.context = context;
		tapjoyPoints = context.utils.readPrefInt("game", "tapjoyPoints", 0);
		shareCount = context.utils.readPrefInt("game", "shareCount", 0);
	}

	/** The game's sounds, once the sound manager is set up: the click and award effects, then the music, looping. */
	public void loadSounds() {
		context.soundManager.loadSound("click", clickSound);
		context.uiLayer.loadAwardSound("award", awardSound);
		context.soundManager.loadPlayer("bgm", bgm);
		context.soundManager.play(bgm);
	}

	public void processPending() {
		pendingReset = false;
	}

	/** The per-frame input step: the touches queued on the UI thread are dispatched on this thread. */
	public void prepare() {
		ArrayList<GameContext.TouchEvent> events;
		// The queue is copied and cleared under the lock, and then dispatched outside it, so the
		// UI thread can keep queuing touches while they are handled.
		synchronized (GameContext.pendingTouches) {
			events = new ArrayList<GameContext.TouchEvent>(GameContext.pendingTouches);
			GameContext.pendingTouches.clear();
		}
		for (GameContext.TouchEvent ev : events) {
			context.dispatchTouch(ev);
		}
	}

	/** The game's own update and draw of a frame. */
	public void loadScene() {
	}

	public void finishLoad() {
	}

	public void refresh() {
		pendingRefresh = false;
	}

	public void loadPending() {
	}

	public void showPending() {
	}

	public void saveState() {
		context.utils.writePrefInt("game", "tapjoyPoints", tapjoyPoints);
		context.utils.writePrefInt("game", "shareCount", shareCount);
	}

	public void release() {
		// Only the named sheets; slot arrays set up with prepareTextures are freed by
		// releaseTextures.
		Texture[] all = {titleTex, iconTex, bgTex, digitTex, cardTex, cardBackTex, buttonTex, buttonBackTex, uiTexture, sheet, atlas};
		for (Texture t : all) {
			if (t != null) {
				t.deleteTexture();
			}
		}
	}

	public void exitGame() {
		saveState();
	}

	public void noteTouch() {
	}

	public void beginTouch(int id, int x, int y) {
	}

	public void moveTouch(int id, int x, int y) {
	}

	public void endTouch(int id, int x, int y) {
	}

	/**
	 * Back: the front popup dialog takes it as a press of its last button (OK, or the cancel of two);
	 * else closes the ranking screen, else the enlarged card; false when nothing was open.
	 */
	public boolean closeTopLayer() {
		AppUtilities.MessageDialogItem front = context.utils.dialogQueue.head;
		if (front != null) {
			// The highest filled label slot takes Back: [2] when set, else [1], else [0].
			context.utils.setPendingButton(front.buttonLabels[2] != null ? 2 : front.buttonLabels[1] != null ? 1 : 0);
			return true;
		}
		if (rankingOpen) {
			closeRequested = true;
			return true;
		}
		if (context.uiLayer.hitCard >= 0) {
			context.uiLayer.finishPick();
			return true;
		}
		return false;
	}

	/** Re-creates the shared sheets after a GL context loss, or creates them the first time. */
	public void loadTextures() {
		if (uiTexture == null) {
			// The first creation: the saved rank cards are read and drawn (GameRenderer reloads them only once some exist).
			context.uiLayer.reloadAll();
		}
		uiTexture = reloadOrLoad(uiTexture, "ui");
		sheet = reloadOrLoad(sheet, "sheet");
		atlas = reloadOrLoad(atlas, "atlas");
	}

	/**
	 * An existing Texture is reloaded in place, so every holder of the reference keeps a valid
	 * sheet after a context loss. Only a null slot gets a new Texture.
	 */
	private Texture reloadOrLoad(Texture t, String name) {
		if (t != null) {
			t.reload(context.activity);
			return t;
		}
		return new Texture(context.textRenderer, context.activity, name);
	}

	/** Names the first n slots prefix+index; loadTextures(slots) creates them. */
	public void prepareTextures(Texture[] slots, int n, String prefix) {
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = prefix + i;
		}
		textureNames.put(slots, names);
	}

	public void loadTextures(Texture[] slots) {
		String[] names = textureNames.get(slots);
		// names is null for an array never passed to prepareTextures, and then nothing is created.
		// Slots that are already filled are kept.
		for (int i = 0; names != null && i < names.length; i++) {
			if (slots[i] == null) {
				slots[i] = new Texture(context.textRenderer, context.activity, names[i]);
			}
		}
		// The board's header draws the best score with the digit strip.
		if (context.textRenderer.debugString == null) {
			context.textRenderer.setDebugSize(20);
		}
	}

	public void releaseTextures(Texture[] slots) {
		// Slots are nulled so that a later loadTextures(slots) creates them again.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				slots[i].deleteTexture();
				slots[i] = null;
			}
		}
	}

	/** Draws the rect r of t scaled by s, centred on (x, y). */
	public void drawSprite(Texture t, int[] r, float x, float y, float s) {
		// For example, rect {0, 0, 128, 48} at s = 0.5 is drawn 64 x 24, from (x - 32, y - 12).
		float w = r[2] * s;
		float h = r[3] * s;
		context.textRenderer.drawGlyph(t, x - w / 2, y - h / 2, w, h, r[0], r[1], r[2], r[3]);
	}

	/** Text centred on x. */
	public void drawLabel(String text, float x, float y, String font, String v) {
		context.textRenderer.drawTextWithKey(text, x, y, 1, font);
	}

	public void applyAlpha(float alpha) {
	}

	/** A share came back; an image share closes the enlarged card. */
	public boolean checkShare(String kind, int index) {
		// Counted for every kind of share and written by saveState.
		shareCount++;
		return kind.equals("twitterImage") && index >= 0;
	}

	/** From the sixth start on: asks for a rating until the user has rated; OK opens the store page. */
	public void promptRating() {
		// hasRated covers this run, and the "rated" pref in "checkL" covers later starts.
		if (context.hasRated || context.utils.readPrefInt("checkL", "rated", 0) == 1) {
			return;
		}
		String title = GameContext.isJapanese ? "評価のお願い" : GameContext.isKorean ? "평가 부탁드립니다" : "Please rate";
		String message = GameContext.isJapanese ? "このアプリを評価しますか？" : GameContext.isKorean ? "이 앱을 평가하시겠습니까?" : "Would you rate this app?";
		context.utils.enqueueDialog(new AppUtilities.MessageDialogItem(title, message, "OK", GameContext.isJapanese ? "あとで" : "Later", null) {
			@Override
			public void onAction() {
				// The flag is set and stored before the store page opens, so the prompt never
				// comes back once OK was taken.
				context.hasRated = true;
				context.utils.writePrefInt("checkL", "rated", 1);
				context.utils.openUrl(context.storeUrlPrefix + context.packageName);
			}
		});
	}

	/** A bought (mode 0) or restored (mode 1) item: the shop's one item, the ad removal, stored for the next start. */
	public void recordItem(int itemNo, int mode) {
		// itemNo and mode are not read: every item counts as the ad removal. The "Ads" file flag
		// is what the next start reads.
		context.utils.writeIntToFile("Ads", 1);
		context.adController.setAdRemoved(true);
	}

	public void recordRestore(String productId, int index) {
	}

	/** A card overlay closed; true when the game shows something itself instead of a card ad. */
	public boolean onCardClosed(int card, boolean awarded) {
		return false;
	}

	public void onCardDone(int card, boolean awarded) {
	}

	public void trackEvent(String category, String action, String label) {
		GameContext.trackEventWithLabel(context.activity, context.config.trackingId, category, action, label);
	}

	public void applyServerData(HashMap<String, String> data) {
		serverData.putAll(data);
	}

	public void onRewardVideoStart() {
	}

	public void onRewardVideoFinished() {
	}

	public void onRewardVideoClose() {
	}

	public void setTapjoyPoints(int points) {
		tapjoyPoints = points;
	}

	// static helpers

	/** Fills q with the corners top-left, bottom-left, bottom-right, top-right. */
	public static void setQuadPoints(float[] q, float x, float y, float w, float h) {
		// For example, x 10, y 20, w 30, h 40 give (10,20), (10,60), (40,60), (40,20).
		q[0] = x; q[1] = y;
		q[2] = x; q[3] = y + h;
		q[4] = x + w; q[5] = y + h;
		q[6] = x + w; q[7] = y;
	}

	public static boolean isSamePackage(String a, String b) {
		// False when a is null, and also when only b is null.
		return a != null && a.equals(b);
	}

	public static int rowCount(int[][] a) {
		return a.length;
	}

	public static int count(int[] a) {
		return a.length;
	}

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** 1 to 12. */
	public static int getMonth() {
		// Calendar.MONTH counts from 0, hence the +1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int getDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static int getHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	/** The month of this start, as saveBootInfo stores it. */
	public static int getBootMonth() {
		return getMonth();
	}

	/** yyyyMM of now. */
	public static int getMonthKey() {
		// Month 3 of year y gives y * 100 + 3, so the keys sort in time order.
		return getYear() * 100 + getMonth();
	}

	public static void trackTap(String label) {
		DebugLog.log("tap", label);
	}

	public static String replaceTokens(String s, String token, String with) {
		return s.replace(token, with);
	}

	public static boolean isNumeric(String s) {
		// The pattern turns away "", "+5" and " 5" before parsing. parseLong then turns away digit
		// strings too long for a long.
		if (s == null || !s.matches("-?[0-9]+")) {
			return false;
		}
		try {
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** "id03" gives 3; -1 when it is no item id. */
	public static int parseItemNo(String productId) {
		try {
			// A null id or a non-numeric rest throws inside the try and gives -1.
			return Integer.parseInt(productId.replace("id", ""));
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public static float easeOut(float t, float d, int p) {
		// t / d is clamped to 0..1, so the value stays at 1 after d. For example, p = 2 and t = d
		// / 2 give 1 - 0.25 = 0.75.
		return 1 - (float) Math.pow(1 - Math.max(0, Math.min(1, t / d)), p);
	}

	public static float easeIn(float t, float d, int p) {
		// Same clamp. For example, p = 2 and t = d / 2 give 0.25.
		return (float) Math.pow(Math.max(0, Math.min(1, t / d)), p);
	}

	public static float sqrt(float v) {
		return (float) Math.sqrt(v);
	}

	public static float sin(float v) {
		return (float) Math.sin(v);
	}

	public static float cos(float v) {
		return (float) Math.cos(v);
	}

	public static class StringList extends ArrayList<String> {
		public StringList(Collection<? extends String> c) {
			super(c);
		}
	}

	public static class Tracker {
	}

	/**
	 * A relative script name or one of the studio/ads URLs the code names, on the server base.
	 * While the base is the default the ads host stays its own.
	 */
	public static String serverUrl(String url) {
		if (url == null) {
			return null;
		}
		// The studio and ads prefixes are tested before the "://" test, because both contain "://"
		// and would otherwise pass unchanged.
		if (url.startsWith(STUDIO_URL)) {
			return baseUrl + url.substring(STUDIO_URL.length());
		}
		if (url.startsWith(ADS_URL)) {
			return (baseUrl.equals(STUDIO_URL) ? ADS_URL : baseUrl) + url.substring(ADS_URL.length());
		}
		if (!url.contains("://")) {
			return baseUrl + url;
		}
		return url;
	}

	/**
	 * Called after a request is made and before its fields are added: resolves its URL on the
	 * server base and adds who is asking (the install UUID and the app name).
	 */
	public static void prepareRequest(GameContext context, HttpRequest request) {
		// send() resolves the URL again. A resolved URL maps to itself, so resolving twice is
		// harmless.
		request.url = serverUrl(request.url);
		request.addParam("UUID", context.pendingShareId);
		// An empty serverAppName falls back to appName.
		request.addParam("appName", context.config.serverAppName.length() > 0 ? context.config.serverAppName : context.config.appName);
	}

	/**
	 * A form POST to the studio server. send() posts the fields on a worker thread and calls
	 * onSuccess (HTTP 200) or onFailure on the main thread; response holds the reply either way.
	 */
	public static class HttpRequest {
		/**
		 * Daemon threads, so requests still running do not keep the process alive. The cached pool
		 * gives each request in flight its own thread.
		 */
		private static final ExecutorService worker = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "HttpRequest");
			t.setDaemon(true);
			return t;
		});

		public String url;
		public final Options options = new Options();
		public final Response response = new Response();
		/**
		 * Insertion order is the order of the form fields. A repeated key replaces the value but
		 * keeps its first position.
		 */
		private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		public static class Options {
			public boolean retryOnFailure = true;
		}

		/** The reply: its text and its "~"-separated fields. */
		public static class Response {
			public String body = "";
			public int status = 0;

			/** Field i of the body split on sep; null past the last one. */
			public String getString(String sep, int i) {
				// Limit -1 keeps trailing empty fields: "a~b~" gives three fields, the last one
				// "". The quoting makes separators such as "|" or "." literal.
				String[] parts = body.split(java.util.regex.Pattern.quote(sep), -1);
				return i >= 0 && i < parts.length ? parts[i] : null;
			}

			/** Field i as a number; 0 when missing or no number. */
			public int getInt(String sep, int i) {
				try {
					// A missing field gives null, which throws here and so returns 0. trim lets "
					// 5" parse.
					return Integer.parseInt(getString(sep, i).trim());
				} catch (RuntimeException e) {
					return 0;
				}
			}
		}

		public HttpRequest(String url) {
			this.url = url;
		}

		public HttpRequest addParam(String key, Object value) {
			// A null value is sent as the text "null".
			params.put(key, String.valueOf(value));
			return this;
		}

		public void onSuccess() {
		}

		public void onFailure() {
		}

		public void send() {
			// The target is fixed when send is called; later changes to url do not affect this
			// request.
			final String target = serverUrl(url);
			final Handler main = new Handler(Looper.getMainLooper());
			worker.execute(new Runnable() {
				@Override
				public void run() {
					// The response is filled on the worker before the callback is posted, so the
					// callbacks on the main thread see it.
					boolean ok = post(target);
					main.post(new Runnable() {
						@Override
						public void run() {
							if (ok) {
								onSuccess();
							} else {
								onFailure();
							}
						}
					});
				}
			});
		}

		private boolean post(String target) {
			HttpURLConnection connection = null;
			try {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
				byte[] bytes = form.toString().getBytes("UTF-8");
				connection = (HttpURLConnection) new URL(target).openConnection();
				// 15 s each, for the connect and for every read.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
				response.status = connection.getResponseCode();
				// For codes 400 and up the error stream is read; it may be null, which gives an
				// empty body.
				InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
				response.body = in == null ? "" : readAll(in);
				// Only 200 counts as success. Other codes still fill status and body.
				return response.status == 200;
			} catch (Exception e) {
				// Any exception, a bad URL or a timeout included, leads to onFailure. status and
				// body keep whatever was set before the throw.
				DebugLog.log("HttpRequest", target, e);
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private static String readAll(InputStream in) throws java.io.IOException {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) {
				buf.write(b, 0, n);
			}
			in.close();
			// The reply is always decoded as UTF-8.
			return buf.toString("UTF-8");
		}
	}
}
