/*
 * Drives the ads on the title screen: a small recommended icon in the lower left and, every few
 * title shows, a banner across the top that promotes one of the app's own games. loadIcon picks
 * that game and either passes its cached drawable to setIcon or asks AdManager2 to fetch it.
 * setIcon builds the banner's text views and an AdIconView, and it also registers a second
 * AdIconView as the "SELVEVIK" title ad so the game can compete for the lower-left slot. show is
 * the per-title entry point: it prepares ADFURI layouts, places the lower-left icon, and counts
 * shows until the banner is due. Counters are kept across launches in preferences under
 * "TitleUpperView".
 */
package jp.obdeTia;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

/*TitleUpperViewクラス*/
class TitleUpperView {
    public int shownCount = 0; // 表示した合計回数
    /**
     * showCount counts shows since the last banner, and the banner appears once it reaches
     * maxCount. After each banner maxCount grows by one and is clamped to maxCount2, which setIcon
     * sets to iconInterval + 2.
     */
    private int showCount, maxCount, maxCount2; // タイトルにUpperView表示する回数
    public FrameLayout topLayout = null; // 「無料ゲーム」と書かれた上の部分のviewコンテナ
    public AdIconView iconView = null;
    private String lastAppName = ""; // topLayoutに表示中のアプリ名。変わっていたら作り直す
    private TextView titleText = null, descriptionText = null, closeButton = null; // titleviewの部品(iconViewは別の変数)
    /**
     * closing stops repeated close taps until the next banner. loading blocks a second icon
     * request while one is pending. iconNeeded tells show to call loadIcon.
     */
    private boolean closing = false, loading = false, iconNeeded=true;
    private GameContext activity;
    private int adCycleCount = 0; // アイコン広告の選択に使うサイクル数
    private String  iconPath = "";
    private ArrayList<String> shownApps = new ArrayList<>(); // ダイアログでおすすめしたゲーム名のリスト
    private FrameLayout iconContainer = null; // 左下のおすすめ広告アイコンのコンテナ

    /**
     * [0],[1] give the point the icon animates in from, and [2],[3] give its resting position. All
     * four are unscaled and are multiplied by textRenderer.scale when used.
     */
    private float[] iconRect = new float[4]; // アイコンが動く発生点と表示位置
    private boolean adLayoutCreated = false; // AdfurikunLayoutを生成済みか
    public TitleUpperView(GameContext context) {
        activity = context;
        // The cycle count is restored from preferences, but one time in three it restarts at 0.
        this.adCycleCount = activity.utils.readPrefInt("TitleUpperView", "adSycleCount", 0);
        if(activity.utils.randomBelow(3) == 0) // 3分の1で「前回表示したかどうか」を無視
            this.adCycleCount = 0;
    }
    // アイコンビューを外して破棄する
    private void removeIconView() {
        DebugLog.logAll("_deleteIconView");
        if(iconContainer == null)
            return;
        FrameLayout parent = (FrameLayout) iconContainer.getParent();
        if(parent != null)
            parent.removeView(iconContainer);
        // Emptying the inner container frees the ad view from its parent. addIconView later adds
        // the same view object from titleAds to a fresh container, and Android refuses to add a
        // view that still has a parent.
        FrameLayout adContainer = (FrameLayout) iconContainer.getChildAt(0); // アフフリアイコンが入っているコンテナ
        if(adContainer != null)
            adContainer.removeAllViews();
        iconContainer.removeAllViews();
        iconContainer = null;
        // 既存のアフフリをpause
        for(TitleAd ad : activity.titleAds)
            if(ad.title.equals("ADFURI") && ad.view != null)
                ((AdfurikunLayout) ad.view).onPause();
    }

    /** タイトルに表示するアドフリくんのレイアウトを準備する */
    private void startAdLoading() {
        if(activity.config.adsDisabled || activity.config.rankingMode) // 広告無しの場合 or ランキングモード
            return;
        // アフフリレイアウトを作る。 追加するのはaddIconViewのタイミング

        activity.activity.runOnUiThread(new Runnable() {
            public void run() {
                for (final TitleAd ad : activity.titleAds) {
                    if (ad.priority == 0 || activity.adController.ageRating == 0) // 優先度0、または広告モード0の場合は飛ばす
                        continue;

                    if (ad.title.equals("ADFURI") && activity.config.adfuriIconKey.length() > 0  && adLayoutCreated == false) { //　アプリキーがある場合のみ
                        adLayoutCreated = true;
                        final AdfurikunLayout layout = new AdfurikunLayout(activity.activity);
                        layout.setAdfurikunAppKey(activity.config.adfuriIconKey);
                        layout.setTransitionType(-2);
                        ad.view = layout;
                    }
                }
            }
        });
    }

    /** 左下におすすめ広告アイコンを表示し、表示した広告名を返す */
    private String addIconView() {
        if (activity.config.rankingMode) // ランキングモードでは表示しない
            return null;

        // The first pass sums the priorities of the ads that can be shown: ads with a view,
        // skipping "ad" links when ads are removed or ageRating is 0.
        int max = 0;
        for (TitleAd ad : activity.titleAds)
            if (ad.view != null && !(ad.link.equals("ad") && activity.adController.adRemoved) && !(activity.adController.ageRating == 0 && ad.link.equals("ad"))) // 表示できる広告の優先度を合計
                max += ad.priority;
        for (TitleAd ad : activity.titleAds)
            if (ad.view != null && !(ad.link.equals("ad") && activity.adController.adRemoved) && max > 0 && !(activity.adController.ageRating == 0 && ad.link.equals("ad"))) {
                // 優先度に応じてランダムに選ぶ
                int threshold = activity.utils.randomBelow(max);
                if (threshold < ad.priority) {
                    if(ad.view instanceof AdIconView)
                        ((AdIconView)ad.view).clicked = false; // 再利用の場合に備える
                    // The old container is removed first, so only one lower-left icon container
                    // sits on rootLayout at a time.
                    removeIconView();
                    iconContainer = new FrameLayout(activity.activity);
                    iconContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    iconContainer.setPadding((int) (iconRect[2] * activity.textRenderer.scale), (int) (iconRect[3] * activity.textRenderer.scale), 0, 0);
                    // 画像配置
                    FrameLayout adContainer = new FrameLayout(activity.activity);
                    // The icon box is 70x70 unscaled units on a black background, with a 5-unit
                    // frame made by padding.
                    adContainer.setLayoutParams(new FrameLayout.LayoutParams((int)(activity.textRenderer.scale*70), (int)(activity.textRenderer.scale*70)));
                    adContainer.setBackgroundColor(Color.BLACK);
                    adContainer.setPadding((int)(activity.textRenderer.scale*5),(int)(activity.textRenderer.scale*5),(int)(activity.textRenderer.scale*5),(int)(activity.textRenderer.scale*5));
                    if(ad.title.equals("ADFURI")){
                        // アフフリは他と違って別処理
                        adContainer.setPadding(0, (int) (2 * activity.textRenderer.scale), 0, 0); // アフフリだけ上に少し余白
                        ((AdfurikunLayout)ad.view).startRotateAd();
                        ((AdfurikunLayout)ad.view).onResume(); // ロードし直し
                        ((AdfurikunLayout)ad.view).nextAd();
                        // Only the ADFURI view is scaled here, by scale/density. Scaling works
                        // around the view's centre, so the view is shifted by half the growth of a
                        // 60x70 box to keep its corner in place. For example, baseScale2 1.5 and
                        // scale 2 give an x offset of 60*0.5*2/2 = 30.
                        float baseScale2 = activity.textRenderer.scale / activity.density;
                        ad.view.setScaleX(baseScale2); // アフフリだけは自前でscaleをかける
                        ad.view.setScaleY(baseScale2);
                        ad.view.setX(60 * (baseScale2-1) * activity.textRenderer.scale / 2);
                        ad.view.setY(70 * (baseScale2-1) * activity.textRenderer.scale / 2);
                    }
                    adContainer.addView(ad.view); // iconを貼り付け
                    iconContainer.addView(adContainer);

                    //　タッチエリア配置
                    iconContainer.addView(new TrackedView(activity, "ad", "[a]" + activity.config.label, "icon" + ad.title + "_99"), new FrameLayout.LayoutParams((int)(activity.textRenderer.scale*70), (int)(activity.textRenderer.scale*70)));
                    // アイコンの下に付けるラベル
                    TextView hideBorder = new TextView(activity.activity);
                    hideBorder.setText(GameContext.isJapanese ? "おすすめゲーム！" : "MORE GAMEs!");
                    hideBorder.setBackgroundColor(Color.rgb(0, 0, 0));
                    hideBorder.setTextColor(Color.rgb(255, 255, 255));
                    hideBorder.setTextSize(TypedValue.COMPLEX_UNIT_PX, (GameContext.isJapanese ? 8 : 10) * activity.textRenderer.scale);
                    hideBorder.setTypeface(activity.textRenderer.getTypeface(null));
                    // At y 65 the 12-unit-high label overlaps the bottom 5 units of the 70-unit
                    // icon box.
                    hideBorder.setY(65 * activity.textRenderer.scale);
                    hideBorder.setGravity(Gravity.CENTER);
                    iconContainer.addView(hideBorder, new FrameLayout.LayoutParams((int)(activity.textRenderer.scale*70), (int)(activity.textRenderer.scale*12))); // 70幅*12高
                    activity.rootLayout.addView(iconContainer);
                    // The chosen title is returned for showIconAnimation. null means ranking mode
                    // is on or no ad was eligible.
                    return ad.title;
                }
                max -= ad.priority;
            }
        return null;
    }
    /** アイコン広告を読み込む */

    public void loadIcon() {
        DebugLog.log("TitleUpperView load", loading);
        if(loading) // 二重ロード防止
            return;
        // Cleared before the selection, so show does not retry on each call even when nothing is
        // selected. reset, or a setIcon call with no SELVEVIK entry, sets it back.
        iconNeeded = false;

        AdAppData selfAd = AdManager2.selectAdApp(activity, activity.adApps, adCycleCount, 1, "icon", null);
        if (selfAd != null) {
            // A cached drawable is applied at once. Otherwise the request goes to AdManager2, and
            // loading stays true until setIcon or reset clears it.
            if (activity.adController.drawableCache.containsKey(selfAd.name + "Icon"))// 既ロードの場合
                setIcon(activity.adController.drawableCache.get(selfAd.name + "Icon"), selfAd);
            else {
                AdManager2 adManager = new AdManager2(activity);
                adManager.requestTitleIcon(selfAd.name);
                loading = true;
            }
        }
    }
    /**
     * Lets the next show or loadIcon call request an icon again, even if an earlier request never
     * finished.
     */
    public void reset() {
        loading = false;
        iconNeeded = true;
    }
    /**
     タイトル表示時に呼ぶ。左下の広告アイコンと、規定回数ごとに上部のおすすめ表示を出す。
     */
    public void show() {
        DebugLog.log("TitleUpperView show");

        // For this one gameId the lower-left icon and the ADFURI preparation are skipped.
        if(!activity.config.gameId.equals("starVanisherUUUM")){
            startAdLoading();
            showIconAnimation();// 左下の広告アイコンを表示
        }else{
            System.out.println("icon出さない");
        }


	    if (AppConfig.debugMode) {
            // Debug mode sets showCount to 100, so after the increment the banner comes up on
            // every show unless maxCount is above 101.
            showCount = 100;
        }
        DebugLog.log("TitleUpperView iconView", iconNeeded, iconView, showCount, maxCount);
        // An icon is requested only while no banner icon exists; after setIcon, iconView is reused
        // for later shows.
        if(iconNeeded && iconView == null)
            loadIcon();
        if(iconView != null){
            showCount++;

            // With maxCount 3, the banner appears on the third counted show. showCount then resets
            // and the next banner needs 4 shows.
            if(showCount >= maxCount){
                // アイコンが変わっていたら消して作り直し
                if (topLayout != null && !iconView.appName.equals(lastAppName)) {
                    FrameLayout parent = (FrameLayout) topLayout.getParent();
                    if (parent != null) parent.removeView(topLayout);
                    topLayout.removeAllViews();
                    topLayout.clearAnimation();
                    topLayout = null;
                }
                lastAppName = iconView.appName;

                DebugLog.log("TitleUpperView topLayout?", topLayout);
                if (topLayout != null) {
                    // For the same app the existing banner is reused by making it visible again.
                    topLayout.setVisibility(View.VISIBLE);
                } else{
                    topLayout = new FrameLayout(activity.activity);
                    topLayout.setPadding(0, 0, 0, 0);
                    topLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT + Gravity.TOP));
                    RelativeLayout clickableArea = new RelativeLayout(activity.activity);
                    clickableArea.setPadding(0, 0, 0, 0);
                    // Spans the screen width and is 85 (tablet) or 105 (phone) units high, scaled,
                    // with a 230-alpha black background.
                    clickableArea.setLayoutParams(new LinearLayout.LayoutParams(GameContext.screenWidth, (int) (((activity.isTablet ? 25 : 45) + 60.0f) * activity.textRenderer.scale)));
                    clickableArea.setBackgroundColor(Color.argb(230, 0, 0, 0)); // 背景色黒
                    clickableArea.setClickable(true);
                    topLayout.addView(clickableArea);
                    float[][] clickableAreaPadding; // 各テキストの左、上の余白
                    if (activity.isTablet) {
                        // One {left, top} pair for each of adCall, titleText and descriptionText,
                        // in that order.
                        clickableAreaPadding = new float[][] { {70,2}, {80,14}, {95, 44} };
                    } else {
                        clickableAreaPadding = new float[][] { {72,10}, {80,38}, {10,72} };
                    }

                    iconView.setVisibility(View.VISIBLE); // setIconで非表示にしてあるので表示
                    int padding = 10;
                    iconView.setPadding((int)(padding*activity.textRenderer.scale), (int)(padding*activity.textRenderer.scale), 0, 0);
                    iconView.setLayoutParams(new LinearLayout.LayoutParams((int)(70*activity.textRenderer.scale), (int)(70*activity.textRenderer.scale)));
                    topLayout.addView(iconView);
                    TextView adCall = new TextView(activity.activity);
                    adCall.setPadding((int)(clickableAreaPadding[0][0] * activity.textRenderer.scale), (int)(clickableAreaPadding[0][1] * activity.textRenderer.scale), 0, 0);
                    adCall.setText(GameContext.isJapanese ? "←サンプルスタジオ無料ゲーム♪" : "←サンプルスタジオ Free Game!");
                    adCall.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * activity.textRenderer.scale);
                    topLayout.addView(adCall);
                    titleText.setPadding((int)(clickableAreaPadding[1][0] * activity.textRenderer.scale), (int)(clickableAreaPadding[1][1] * activity.textRenderer.scale), 0, 0);
                    topLayout.addView(titleText);
                    descriptionText.setPadding((int)(clickableAreaPadding[2][0] * activity.textRenderer.scale), (int)(clickableAreaPadding[2][1] * activity.textRenderer.scale), 0, 0);
                    topLayout.addView(descriptionText);
                    // If closeButton still sits in an earlier container, that container is emptied
                    // so the button can be added to the new one.
                    RelativeLayout parent = (RelativeLayout) closeButton.getParent(); // closeButtonを前のレイアウトから外す
                    if (parent != null)
                        parent.removeAllViews();
                    RelativeLayout container = new RelativeLayout(activity.activity); // 右上のcloseButton用のレイアウト
                    // A left padding of the screen width minus four text sizes pushes the close
                    // button to the right edge.
                    container.setPadding((int) (GameContext.screenWidth - closeButton.getTextSize() * 4), (int) (8 * activity.textRenderer.scale), 0, 0);
                    container.addView(closeButton);
                    topLayout.addView(container);
                    activity.rootLayout.addView(topLayout); // topLayoutを登録
                    DebugLog.log("TitleUpperView topLayout", topLayout);

                    // ランキングモードでは未表示のゲームをダイアログでもおすすめする
                    if(activity.config.rankingMode && !activity.utils.hasCurrentDialog() && !shownApps.contains(iconView.appName)){
                        shownApps.add(iconView.appName);
                        activity.utils.enqueueDialog(new AppUtilities.MessageDialogItem("☆ オススメゲーム！ ☆", titleText.getText().toString() + "\n\n" + descriptionText.getText().toString() + "\n", " 今すぐ遊ぶ!!", "とじる", null){
                            @Override
                            public void onAction() {
                                activity.utils.openUrl(iconView.url);
                            }
                        });
                    }
                }
                showCount = 0; // カウントリセット
                maxCount++;
                activity.utils.writePrefInt("TitleUpperView", "countMax", maxCount);
                shownCount++;
                // This caps the growing gap between banners. Starting from iconInterval 3, banners
                // come after 3, 4, 5, 5, ... shows.
                if(maxCount > maxCount2)
                    maxCount = maxCount2;
                // Clearing closing lets the close button work again on the banner just shown.
                closing = false; // 再び閉じられるようにする
            }
        }
    }
    public void showIconAnimation(){
        String adTitle = addIconView(); // iconView取得
        DebugLog.logAll("showIconView", adTitle);
        if(adTitle == null)
            return;

        // 左下アイコン画像の登場アニメーション
        int time = 1; // ミリ秒
        // The icon moves from the offset between the start point and the resting point back to 0.
        // The duration of 1 ms makes it appear almost at once.
        TranslateAnimation anim = new TranslateAnimation((iconRect[0]-iconRect[2])*activity.textRenderer.scale, 0f, (iconRect[1]-iconRect[3])*activity.textRenderer.scale, 0.0f);
        anim.setDuration(time);
        iconContainer.startAnimation(anim);
    }
    /**
     * True from a successful addIconView until removeIconView or hide clears the container.
     */
    public boolean hasIconView(){
        return iconContainer != null;
    }
    public void setIcon(Drawable drawable, AdAppData ad){
        loading = false;
        TitleAd selfTitle = TitleAd.find(activity.titleAds,"SELVEVIK");
        DebugLog.log("TitleUpperView set", ad, selfTitle);
        // With no SELVEVIK title ad there is nowhere to register the icon, so a later show asks
        // for one again.
        if (selfTitle == null)
            iconNeeded = true;

        if (ad == null || selfTitle == null)
            return;
        DebugLog.log("appName", ad.name);
        // The lower-left icon gets its own mutated copy of the drawable so its state is kept apart
        // from the banner's drawable of the same image.
        AdIconView selfIcon = new AdIconView(activity.activity, drawable.getConstantState().newDrawable().mutate(), activity.storeUrlPrefix + ad.path);
        selfIcon.activity = activity;
        selfIcon.appName = ad.name;
        selfIcon.slot = "icon";
        // Registering the copy as the view of the SELVEVIK title ad lets addIconView choose it for
        // the lower-left slot.
        selfTitle.view = selfIcon;
        activity.utils.writePrefInt("TitleUpperView", "adSycleCount", this.adCycleCount++);

        // The stored countMax keeps the banner rhythm across launches; one time in three it goes
        // back to the ad's own iconInterval.
        maxCount = activity.utils.readPrefInt("TitleUpperView", "countMax", ad.iconInterval);
        if(activity.utils.randomBelow(3) == 0) // 3分の1で「前回表示したかどうか」を無視
            maxCount = ad.iconInterval;

        // A new ad restarts the counting, so the first banner for it comes after maxCount further
        // shows.
        shownCount = 0;
        showCount = 0;
        maxCount2 = ad.iconInterval + 2;
        // Cached under name + "Icon", which is the key loadIcon checks before fetching.
        activity.adController.drawableCache.put(ad.name + "Icon", drawable);
        iconPath = activity.storeUrlPrefix + ad.path;
        iconView = new AdIconView(activity.activity, drawable, iconPath);
        iconView.activity = activity;
        iconView.appName = ad.name;
        iconView.slot = "upper";

        // Kept hidden until show puts it into topLayout and makes it visible.
        iconView.setVisibility(View.INVISIBLE);
        // lang picks the label row, 0 for Japanese and 1 otherwise. Each row holds the title and
        // then two description lines.
        int lang = GameContext.isJapanese ? 0 : 1; //言語スイッチ
        // titleTextのセット

        // フォント指定
        Typeface typeface = activity.textRenderer.getTypeface(null);
        if (activity.config.useBoldFont) {
            typeface = Typeface.DEFAULT_BOLD;
        }

        titleText = new TextView(activity.activity);
        titleText.setText("[" + ad.labels[lang][0] + "]");
        System.out.println("タイトルテキスト  "+titleText.getText());
        titleText.setTextColor(Color.rgb(255, 255, 0));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (activity.isTablet ? 24 : 16) * activity.textRenderer.scale);
        titleText.setTypeface(typeface);
        descriptionText = new TextView(activity.activity);
        descriptionText.setText(ad.labels[lang][1] + "\n" + ad.labels[lang][2]);
        descriptionText.setTextColor(Color.rgb(255, 255, 255));
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (activity.isTablet ? 14 : 12) * activity.textRenderer.scale);
        descriptionText.setTypeface(typeface);
        // 閉じるボタン作成
        closeButton = new TextView(activity.activity);
        closeButton.setText(GameContext.isJapanese ? "とじる" : "CLOSE");
        closeButton.setTextColor(Color.rgb(150, 150, 150));
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * activity.textRenderer.scale);
        closeButton.setTypeface(typeface);
        float[] outer = { 3, 3, 3, 3, 3, 3, 3, 3 }; // 角丸の枠
        // The outer and inner corner radii are both 3, and the 2-unit inset leaves a thin grey
        // ring as the border.
        ShapeDrawable border = new ShapeDrawable(new RoundRectShape(outer,new RectF(2, 2, 2, 2),outer));
        border.getPaint().setColor(Color.rgb(150, 150, 150));
        border.setPadding(7, 5, 7, 5);
        GameContext.applyBackground(closeButton, border);
        closeButton.setClickable(true);
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Work runs on the UI thread, and closing makes any touch after the first do
                // nothing until show clears it.
                activity.activity.runOnUiThread(new Runnable() { public void run() {
                    if(closing) return;
                    closing = true;
                    // Slides the banner up by 100 (tablet) or 150 (phone) scaled units. When the
                    // animation ends, a new icon is requested once at least one banner has been
                    // shown.
                    TranslateAnimation animate = new TranslateAnimation(0.0f, 0.0f, 0.0f, (activity.isTablet ? -100 : -150) * activity.textRenderer.scale);
                    animate.setDuration(0);
                    animate.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) { }
                        @Override public void onAnimationRepeat(Animation animation) { }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if(shownCount > 0)
                                loadIcon();
                        }
                    });
                    // The banner is found by going from the button to its container and then to
                    // topLayout. If the button is detached, nothing happens.
                    RelativeLayout parent = (RelativeLayout) v.getParent(); // closeButtonを持つレイアウト
                    if (parent == null) return;
                    FrameLayout topLayout = (FrameLayout) parent.getParent();
                    if (topLayout == null) return;
                    topLayout.startAnimation(animate);
                    topLayout.setVisibility(View.INVISIBLE);
                    }
                });
                return true;
            }
        });
    }
    /** topLayoutが表示中かどうか */
    public boolean isTopLayoutVisible() {
        if(topLayout == null)
            return false;
        return (topLayout.getVisibility() == View.VISIBLE);
    }
    /**
     * The banner is only hidden so show can make it visible again, while the lower-left icon
     * container is destroyed.
     */
    public void hide() {
        if(topLayout != null) {
            topLayout.setVisibility(View.INVISIBLE);
            topLayout.clearAnimation();
        }
        removeIconView();
    }

    /**
     * Values are unscaled and should be set before show, since addIconView and showIconAnimation
     * read them to place and animate the icon.
     */
    public void setIconRect(float x, float y, float w, float h) {
        iconRect[0] = x;
        iconRect[1] = y;
        iconRect[2] = w;
        iconRect[3] = h;
    }
}
