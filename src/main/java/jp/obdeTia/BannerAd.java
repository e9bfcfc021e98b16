/*
 * Runs one ad slot laid over the game screen. It builds a root FrameLayout and an inner container,
 * asks the shared AdController2 which network to use, and shows an AdMob, Adfurikun or AppLovin
 * view, or a house banner loaded from a memory cache, a file cache or the server. Listener
 * callbacks, timers and background tasks do not touch views directly. They set deleteFlag,
 * needReload or selfAd, and the repeatedly called updateAd acts on those flags in a fixed order.
 * Positions are kept in game units and multiplied by textRenderer.scale only when they are applied
 * to views on the UI thread.
 */
package jp.obdeTia;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

class BannerAd extends Base {
    /**
     * Number given by the creator. Any non-zero id is steered away from AdMob in restartAds, and
     * the id is passed to setPendingButton when the click overlay is tapped.
     */
    private int bannerId = 0;
    private AdController2 adManager;
    private AppConfig settings;
    private GameContext context;
    /**
     * The view now in the container: a network view, the 500 ms placeholder image or a house
     * banner. When it is non-null, restartAds flags it for deletion before a new one is built.
     */
    View adView = null;
    /**
     * Overlay added over adView only when firstLayout is false. It forwards touches to the game
     * instead of letting them reach the ad.
     */
    View clickView = null;
    /**
     * Holds adView and clickView. deleteAds detaches it from rootLayout, and initLayout attaches
     * it again, so the object is reused for the life of the banner.
     */
    FrameLayout adContainer = null;
    /**
     * Shift of adView inside the container in game units, set by setBackgroundImage and applied in
     * moveAdView.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    FrameLayout rootLayout = null;
    /**
     * While true, initLayout builds views INVISIBLE, and startAds only reveals an existing
     * container instead of loading a new ad.
     */
    boolean hideFlag;
    /**
     * Deletion request consumed at the start of the next updateAd. Callbacks and timers set it
     * instead of calling deleteAds themselves.
     */
    boolean deleteFlag = false;
    /**
     * Blocks canShowAd and showSelfAd, and turns a pending reload in updateAd into a teardown.
     */
    boolean stopFlag = false;
    /**
     * Tells updateAd to build the view for currentNetwork on its next pass.
     */
    boolean needReload = false;
    /**
     * Cleared by pauseAdfurikun. While it is false, a newly built Adfurikun view has its rotation
     * stopped straight after it starts.
     */
    boolean rotatingFlag = true;
    boolean adMobOpened; // adMobの広告を開いているか
    /**
     * Failures counted across all networks and reset by a successful load. Once it passes 10,
     * restartAds gives up and retries after 30 seconds. While it is non-zero, house banners are
     * not tried.
     */
    int failCount = 0;
    /**
     * At 2 or more, an AdMob pick is replaced by AppLovin and the count drops by one. At 2 the
     * next pick becomes AppLovin and the count becomes 1, so one more AdMob failure switches
     * again.
     */
    int adMobFailCount = 0;
    private float posX = -1; // 指定した位置
    private float posY = -1,scale = 1;
    /**
     * Ad height in game units. 50 is the banner; 250 and 300 are rectangles. getAdWidth maps it to
     * a width.
     */
    private int adSize = 50;
    private int alignX=-1,yDirection; // 0:左 1:中央 2:右 -1:ユーザー指定
    /**
     * 0 pins the ad to the top and 1 to the bottom (see calcPosY); -1 uses posY as given.
     */
    int alignY=-1;
    /**
     * Index into adfuriRectangleKeys, used only for 250-high ads.
     */
    int keyIndex=0;
    String appId = null;
    private String currentNetwork =""; // 現在のネットワーク
    /**
     * Non-null during the placeholder window. While it is set, updateAd returns right after its
     * deletion step.
     */
    private Timer fakeAdTimer;
    private AdView adMobView = null;
    private AdfurikunLayout adfurikunView = null;
    AppLovinAdView appLovinView= null;
    /**
     * Network keys already tried, passed to pickAdKey. startAds clears it before a fresh round.
     */
    private ArrayList<String> usedAdIds = new ArrayList<>();
    /**
     * -1 means no AppLovin refresh counting. From 0, updateAd counts its calls and reloads the
     * AppLovin ad on every 450th call.
     */
    int appLovinCount = -1;
    AdIconView selfAdView = null;
    /**
     * When true, the constructor sizes rootLayout to the game area and attaches it. When false,
     * ads get a click overlay and house icons are made non-clickable.
     */
    boolean firstLayout = true;
    /**
     * When true, a house banner bitmap is copied into a GL texture (blurPanel) and the icon view
     * gets no drawable.
     */
    boolean useBitmapCopy = false;
    /**
     * Set by pickSelfAd and cleared by loadSelfAd on the next updateAd, so each pick loads once.
     */
    AdAppData selfAd = null; // 自社として表示する広告
    /**
     * GL texture made from the house banner bitmap when useBitmapCopy is set. It is deleted in
     * deleteAds and before a new house banner is shown.
     */
    Texture blurPanel = null;
    /**
     * Set by destroy. It stops updateAd and canShowAd.
     */
    boolean destroyed = false;

    /**
     * init must run first, because everything after it reads context, adManager and rootLayout.
     * View changes are posted to the UI thread, so the constructor can run on another thread.
     */
    BannerAd(GameContext context,int adX,int adY,boolean hiding,int size,boolean firstLayout,int no) {
        bannerId = no;
        this.firstLayout = firstLayout;
        init(context);
        // Makes the private root cover the game area in pixels, offset by the renderer margins,
        // and hangs it under the game's own root layout.
        if(firstLayout) {
            this.context.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rootLayout.setLayoutParams(new FrameLayout.LayoutParams((int) (GameContext.scaledWidth * BannerAd.this.context.textRenderer.scale), (int) (GameContext.scaledHeight * BannerAd.this.context.textRenderer.scale)));
                    rootLayout.setX(BannerAd.this.context.textRenderer.marginX);
                    rootLayout.setY(BannerAd.this.context.textRenderer.marginY);
                    rootLayout.setBackgroundColor(Color.argb(1, 255, 255, 255));
                    BannerAd.this.context.rootLayout.addView(rootLayout);
                }
            });
        }
        // This positioning runs before adSize is assigned. initLayout recomputes the position once
        // a view is actually placed.
        setAlignX(adX);
        setAlignY(adY);
        adSize = size;
        // カバー用ビューの作成
        adContainer = new FrameLayout(context.activity);
        context.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sizes round to the nearest pixel with +0.5f. For a 50-high banner at scale 2,
                // this gives (int)(640.5) by (int)(100.5), so 640 by 100.
                FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams((int) (getAdWidth() * BannerAd.this.context.textRenderer.scale + 0.5f), (int) ((adSize) * BannerAd.this.context.textRenderer.scale + 0.5f));
                // The container is added only if it is unattached, so it is never added twice;
                // otherwise only its size is updated.
                if(adContainer.getParent()==null) rootLayout.addView(adContainer,parentParams);
                else adContainer.setLayoutParams(parentParams);
            }
        });
    }

    /**
     * Maps height to width: 50 gives 320, 250 gives 300, 300 gives 450, and any other size falls
     * back to 320.
     */
    private int getAdWidth() {
        if(adSize==50) return 320;
        else if(adSize==250) return 300;
        else if(adSize==300) return 450;
        else return 320;
    }

    /**
     * Creates the AppLovin view only if none exists and hooks its listener only on creation, so
     * calling this again with a live view does nothing. Any size other than 50 uses MREC.
     */
    private void makeAppLovinAd() {
        boolean needsSetListener = false;
        if (appLovinView == null) {
            // applovinルーチン
            DebugLog.logTagged("adTrace", "applovinMake");
            appLovinCount = -1;
            appLovinView = new AppLovinAdView(adSize == 50 ? AppLovinAdSize.BANNER : AppLovinAdSize.MREC, BannerAd.this.context.activity);
            needsSetListener = true;
        }
        if (needsSetListener) {
            appLovinView.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    DebugLog.logTagged("adTrace", "applovinMake OK");
                    // Setting the counter to 0 restarts the 450-call refresh cycle in updateAd
                    // from this load.
                    appLovinCount = 0;
                    failCount = 0;
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    DebugLog.logTagged("adTrace", "applovinMake error", errorCode);
                    failCount++;
                    // restartAds runs on the listener's thread and only sets flags. The failed
                    // view is removed later by updateAd.
                    restartAds();
                }
            });
            // The view is laid out before loadNextAd, so it is already in the container when the
            // ad arrives.
            initLayout(appLovinView,new LinearLayout.LayoutParams((int) (getAdWidth() * context.textRenderer.scale+0.5f), (int) ((adSize) * context.textRenderer.scale+0.5f)));
            appLovinView.loadNextAd();
        }
    }

    /**
     * Tears down every network view, the house banner reference, its texture and all container
     * children, then detaches the container. It also clears adView and clickView, so the next
     * initLayout starts from an empty container.
     */
    private void deleteAds() {
        DebugLog.logTagged("adTrace","deleteAdsense() 画像サイズ:"+adSize);
        if (adMobView != null) {
            DebugLog.logTagged("adTrace","adMob 削除");
            // The view is destroyed first and its listener detached afterwards, so later callbacks
            // from this view no longer reach this banner.
            adMobView.destroy();
            adMobView.setAdListener(null);
            adMobView = null;
        }
        if(adfurikunView !=null){
            DebugLog.logTagged("adTrace","adfuri 削除");
            adfurikunView.destroy();
            adfurikunView =null;
        }
        if(appLovinView!=null) {
            appLovinView.destroy();
            appLovinView = null;
        }
        selfAdView = null;
        if(blurPanel!=null) {
            blurPanel.deleteTexture();
            blurPanel = null;
        }
        if(adContainer !=null) {
            DebugLog.logTagged("adTrace", "fixChildView 子数=", adContainer.getChildCount());
            if (adView != null) {
                // Animation is cleared before removal so the removed view stops drawing.
                adView.clearAnimation();
                adView.invalidate();
            }
            adContainer.removeAllViews();
            if (adContainer.getParent() != null) rootLayout.removeView(adContainer);
        }
        adView = null;
        clickView = null;
    }

    /**
     * alignX 0 pins left, 1 centres and 2 pins right; -1 keeps the stored posX. With a scaledWidth
     * of 720 and a 320-wide banner, centring gives (720 - 320) / 2 = 200.
     */
    private float calcPosX() {
        float posX_ = posX;
        if (alignX == 0) posX_ = 0;
        else if (alignX == 1) posX_ = (GameContext.scaledWidth - getAdWidth()) / 2f;
        else if (alignX == 2) posX_ = GameContext.scaledWidth - getAdWidth();
        return posX_;
    }
    /**
     * Bottom alignment subtracts the ad height per yDirection step, so a 250-high ad placed at the
     * bottom ends at the bottom edge as a 50-high one does.
     */
    private float calcPosY() {
        float posY_ = posY;
        if(alignY==0) posY_=0;
        else if(alignY==1) posY_=GameContext.scaledHeight - yDirection *adSize;
        return posY_;
    }

    /**
     * Returns true only when a house app was chosen and stored in selfAd for updateAd to load.
     * selfAdIndex advances on every call that gets past the two early exits, whether or not an app
     * is found, so selections rotate. If none is found, needReload is set so the network ad is
     * built instead.
     */
    private boolean pickSelfAd() {
        DebugLog.logTagged("adTrace","自社選択開始 現在:",selfAdView," 画像サイズ:",adSize);
        if(selfAdView!=null ) return false;
        if(context.config.suppressSelfAd ) return false;
        AdAppData appData = AdManager2.selectAdApp(context, context.adApps, adManager.selfAdIndex, adManager.jishaAd,"banner"+adSize,appId);
        adManager.selfAdIndex++;
        if(appData!=null) {
            selfAd = appData;
            DebugLog.logTagged("adTrace","自社広告作成:", selfAd.name);
        }else{
            selfAd = null;
            DebugLog.logTagged("adTrace","自社広告なし ArraySize:",context.adApps.size());
        }
        if(selfAd !=null)return true;
        else {
            needReload = true;
            return false; // 自社選択失敗
        }
    }

    /**
     * Any one of these gates stops ad work: suppression by the controller, a stopped or destroyed
     * banner, globally stopped or paused ads, ads disabled, or the opening not yet finished.
     */
    private boolean canShowAd(){
        if(adManager.shouldSuppressAds()|| stopFlag || destroyed ||adManager.adsStopped|| adManager.adPaused || ! adManager.adsEnabled || !adManager.opEnded) return false;
        return true;
    }

    /**
     * Shows a nearly invisible "ad_pr" image for 500 ms. When the timer fires, deleteFlag removes
     * the image on the next updateAd, and the needReload set by restartAds then builds the real
     * ad. The guard at the top keeps two placeholders from stacking.
     */
    private void setFakeAd() {
        if (fakeAdTimer != null) return;
        DebugLog.logTagged("adTrace", "setFakeAd()");
        final Timer timer = fakeAdTimer = new Timer();
        this.context.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int resId = BannerAd.this.context.activity.getApplicationContext().getResources().getIdentifier("ad_pr", "drawable", BannerAd.this.context.activity.getApplicationContext().getPackageName());
                // If the app has no such drawable, the timer is dropped at once, so updateAd is
                // not held back.
                if (resId == 0) {
                    timer.cancel();
                    fakeAdTimer = null;
                    return;
                }
                ImageView imageView = new ImageView(BannerAd.this.context.activity);
                imageView.setImageDrawable(BannerAd.this.context.activity.getApplicationContext().getResources().getDrawable(resId));
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Alpha 0x02 out of 255; the older API takes the same value as the float
                    // 2/255, about 0.008.
                    imageView.setImageAlpha(0x02);
                } else {
                    imageView.setAlpha(0x02 / 255f);
                }
                initLayout(imageView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                imageView.setVisibility(View.VISIBLE);
                fakeAdTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        DebugLog.logTagged("adTrace", "fakeAd 削除");
                        deleteFlag = true;
                        timer.cancel();
                        fakeAdTimer = null;
                    }
                }, 500);
            }
        });
    }

    /**
     * Coordinates are computed on the calling thread, and only the view move is posted to the UI
     * thread.
     */
    private void updatePosition() {
        posX = calcPosX();
        posY = calcPosY();
        this.context.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moveAdView(posX, posY);
            }
        });
    }

    /**
     * Like the other builders, it creates and wires the view only when none exists. In test mode,
     * the request is rebuilt with registered test devices. Sizes other than 50 use
     * MEDIUM_RECTANGLE.
     */
    private void makeAdMob() {
        boolean needsSetListener = false;
        AdRequest adRequest = null;
        // AdMob広告生成
        if (adMobView == null) {
            DebugLog.logTagged("adTrace", "adMobMake");
            needsSetListener = true;
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequest = adRequestBuilder.build();
            if (AppConfig.testMode) {
                adRequestBuilder = new AdRequest.Builder();
                adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                adRequestBuilder.addTestDevice("56A992FA5D12D8989DD10DED65EF9014");
                adRequestBuilder.addTestDevice("9AC9E6924AF601F31C81D9B5C4361469");
                adRequest = adRequestBuilder.build();
            }
            adMobView = new AdView(context.activity);
            adMobView.setAdUnitId(settings.admobBannerId);
            adMobView.setAdSize(adSize == 50 ? AdSize.BANNER : AdSize.MEDIUM_RECTANGLE);
        }
        if (needsSetListener) {
            adMobView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adMobFailCount = 0;
                    failCount = 0;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    DebugLog.logTagged("adTrace", "adMob onAdFailedToLoad", errorCode);
                    failCount++;
                    adMobFailCount++;
                    // Each failure counts toward both the global limit and the AdMob-to-AppLovin
                    // fallback in restartAds.
                    restartAds();
                }

                @Override
                public void onAdOpened() {
                    // adMobOpened tracks whether the AdMob ad is open: set here and cleared in
                    // onAdClosed.
                    adMobOpened = true;
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                    adMobOpened = false;
                }
            });
            // The load starts before the view is laid out, which is the reverse of the AppLovin
            // order.
            adMobView.loadAd(adRequest);
            initLayout(adMobView,new LinearLayout.LayoutParams((int)(getAdWidth() * context.textRenderer.scale+0.5f),(int)((adSize)*context.textRenderer.scale+0.5f)));
        }
    }

    /**
     * 250-high banners use the key at keyIndex. Other sizes rotate through four keys using the
     * shared bannerKeyCounter, for example counter 5 -> key index 1. An empty key restarts
     * the selection.
     */
    private void makeAdfurikun() {
        DebugLog.logTagged("adTrace","adfuriView??? "+adfurikunView);
        String key;
        if(adSize == 250) key =settings.adfuriRectangleKeys[keyIndex];
        else {
            // The shared counter advances on every non-250 call, even when adfurikunView already
            // exists and no view is built.
            adManager.bannerKeyCounter++;
            key = settings.adfuriBannerKeys[adManager.bannerKeyCounter % 4];
        }
        // With an empty key, restartAds picks again, and the used-key list keeps it from being
        // chosen again in this round.
        if(key.length()==0) {
            DebugLog.logTagged("adTrace","adfuriMake no key");
            restartAds();
        }else if (adfurikunView == null) {
            adfurikunView = new AdfurikunLayout(context.activity);
            adfurikunView.setAdfurikunAppKey(key);
            DebugLog.logTagged("adTrace","adfuriMake",key,context.textRenderer.scale,context.density);
            initLayout(adfurikunView,new LinearLayout.LayoutParams((int)(getAdWidth() * context.textRenderer.scale+0.5f),(int)((adSize)*context.textRenderer.scale+0.5f)));
            // The view is attached, set to rotate and resumed in that order, and then stopped at
            // once if rotation was paused.
            adfurikunView.setTransitionType(-2);
            adfurikunView.startRotateAd();
            adfurikunView.onResume();
            if (!rotatingFlag) pauseAdfurikun();
        }
    }

    /**
     * Changing alignment moves the existing container immediately.
     */
    public void setAlignX(int newAlignX) {
        alignX = newAlignX;
        updatePosition();
    }

    public void setAlignY(int newAlignY) {
        alignY = newAlignY;
        // Maps alignY 0 to -1, 1 to 1 and anything else to 0. calcPosY reads yDirection only when
        // alignY is 1.
        yDirection = alignY==0?-1:(alignY==1?1:0);
        updatePosition();
    }

    /**
     * Clearing currentNetwork and needReload means updateAd builds nothing until startAds or
     * restartAds runs again.
     */
    public void onStop() {
        DebugLog.logTagged("adTrace","banner_onStop() No:",bannerId);
        deleteAds();
        if (fakeAdTimer != null) {
            fakeAdTimer.cancel();
            fakeAdTimer = null;
        }
        currentNetwork = "";
        needReload = false;
    }

    /**
     * Picks the next network and arms the build. The order is: gates; purchased removal; the
     * failure limit; flag the current view for deletion; pick a key; adjust it for size, age
     * rating, AdMob failures and bannerId. Then either arm a house banner or network build behind
     * the placeholder, or count a failure and start over.
     */
    void restartAds(){
        DebugLog.logTagged("adTrace","reStartAdsense() isAdPause:"+adManager.adPaused," isAdStop:"+ adManager.adsStopped," 除去購入:"+ adManager.adRemoved," isAdUse:"+ adManager.adsEnabled," 選択onceSize:"+usedAdIds.size());
        if(! canShowAd()) return;
        if(adManager.adRemoved){
            DebugLog.logTagged("adTrace","isDeleteAdsence isUserBuyAdsDelete");
            deleteFlag = true;
            return;
        }
        // Past 10 failures, the banner clears the count, removes its view and retries in 30
        // seconds instead of looping.
        if(failCount>10){
            DebugLog.logTagged("adTrace","isDeleteAdsence=true in reStartAdsense 01");
            deleteFlag = true;
            failCount =0;
            scheduleRestart(30);
            return;
        }
        if(adView!=null) {
            deleteFlag = true;
            DebugLog.logTagged("adTrace", "isDeleteAdsence=true in reStartAdsense");
        }
        currentNetwork = adManager.pickAdKey(adSize ==50? AdController2.bannerAdKeys:AdController2.adfuri250Keys,usedAdIds);
        // For 250-high ads, the key's last three characters are dropped to get the network name,
        // so a nine-character key yields its first six.
        if(adSize==250&&currentNetwork !=null) currentNetwork = currentNetwork.substring(0,currentNetwork.length()-3);
        // An age rating of 0 forces AdMob even when no key was picked.
        if(adManager.ageRating ==0)currentNetwork = "adMob";
        if(currentNetwork!=null&&currentNetwork.equals("adMob")) {
            if (adMobFailCount >= 2){
                currentNetwork = "applovin";
                adMobFailCount --;
            }
        }
        // Non-zero bannerIds never get AdMob. With a non-zero rating they get Adfurikun, otherwise
        // AppLovin. So with rating 0 and bannerId 1, the result is applovin.
        if(currentNetwork!=null&&currentNetwork.equals("adMob") && bannerId !=0) currentNetwork = (adManager.ageRating !=0)? "adfuri":"applovin";
        DebugLog.logTagged("adTrace","ad確定:",currentNetwork, "  画像サイズ:"+adSize);
        if (currentNetwork != null && !currentNetwork.equals("")) {
            needReload = true;
            // A house banner is tried only after a clean run. If one is chosen, needReload is
            // dropped, and currentNetwork waits until the house banner's timer sets needReload
            // again.
            if(failCount==0) {
                if(pickSelfAd()) needReload = false;
            }
            setFakeAd();
        } else {
            // With no key, startAds clears the used list and calls back here. Each pass adds one
            // failure, so the loop ends when failCount passes 10 and the 30-second retry takes
            // over.
            failCount++;
            startAds();
        }
    }

    public void startAds() {
        // The log repeats each gate of canShowAd so the reason for skipping is visible.
        if(! canShowAd()) {
            DebugLog.logTagged("adTrace", "startAdsense(失敗) ID:" + bannerId, " isAlertOpen:" + adManager.shouldSuppressAds(), " isStopAdBanner:" + stopFlag, " isDestroy:" + destroyed, " isAdStop:" + adManager.adsStopped, " isAdPause:" + adManager.adPaused, " isAdUse:" + adManager.adsEnabled, " isOPEND_AndAdOK:" + adManager.opEnded);
        }
        if(! canShowAd()) return;
        // adsDisabled blocks only rectangle sizes; 50-high banners still load.
        if (context.config.adsDisabled &&adSize!=50) return;

        DebugLog.logTagged("adTrace","startAdsense(開始) ID:"+bannerId+ " isHide:"+hideFlag );
        // A fresh round starts unless the banner is hidden with a view already built. In that case
        // the existing ad is just made visible again.
        if(!hideFlag || adView ==null){
            hideFlag = false;
            usedAdIds.clear();
            restartAds();
        }else{ // hideで作成済みの場合だけ表示する
            DebugLog.logTagged("adTrace","広告hide だったのでshowだけ");
            context.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.setVisibility(View.VISIBLE);
                    hideFlag = false;
                }
            });
        }
    }

    /**
     * Also covers views built later, through rotatingFlag in makeAdfurikun.
     */
    void pauseAdfurikun(){
        rotatingFlag = false;
        if(adfurikunView!=null) adfurikunView.stopRotateAd();
    }

    /**
     * Places the container at the game position times the renderer scale and scales it by scale.
     * adView sits at the background offset inside it. 250-high network ads get an extra shift
     * based on density. For example, with scale 3 and density 2, the shift is 300·(1 - 2/3) = 100
     * horizontally and 250/3 ≈ 83.3 vertically.
     */
    private void moveAdView(float x,float y) {
        if (adContainer != null) { // 生成済みの場合のみ動かす
            adContainer.setX(x * context.textRenderer.scale);
            adContainer.setY(y * context.textRenderer.scale);
            adContainer.setScaleX(scale);
            adContainer.setScaleY(scale);
            if (adView != null) {
                adView.setX(offsetX * context.textRenderer.scale);
                adView.setY(offsetY * context.textRenderer.scale);
                if (adSize == 250) {
                    float wAdd = getAdWidth() * (1 - context.density / context.textRenderer.scale);
                    // House banners get no shift on either axis, and Adfurikun views get no
                    // horizontal shift.
                    if(selfAdView!=null) wAdd = 0;
                    if(adfurikunView!=null) wAdd = 0;
                    float hAdd = adSize * (1 - context.density / context.textRenderer.scale);
                    if(selfAdView!=null) hAdd = 0;
                    // When scale is below density, for example scale 1.5 and density 2 (ratio
                    // 0.75), the view shrinks to 0.75. The shift of 300·(1 - 2/1.5) = -100 becomes
                    // -75, and the vertical shift of about -83.3 becomes -62.5.
                    if(context.textRenderer.scale/context.density<1&&selfAdView==null) { // 密度に対して縮小表示されるよう補正
                        float ratio = context.textRenderer.scale / context.density;
                        wAdd *= ratio;
                        hAdd *= ratio;
                        adView.setScaleX(ratio);
                        adView.setScaleY(ratio);
                    }
                    adView.setX(offsetX * context.textRenderer.scale + wAdd);
                    adView.setY(offsetY * context.textRenderer.scale + hAdd);
                }
            }
            // The overlay follows the same offset as the ad so that it covers the ad.
            if(clickView!=null) {
                clickView.setX(offsetX * context.textRenderer.scale);
                clickView.setY(offsetY * context.textRenderer.scale);
            }
        }
    }

    /**
     * Adds at most one overlay, and only over an existing ad. It is sized to the ad. A click
     * reports this bannerId to setPendingButton, and a touch is passed to the game together with
     * the container position.
     */
    void addClickOverlay(){
        if(clickView !=null) return;
        if(adView==null) return;
        clickView = new View(context.activity);
        clickView.setLayoutParams(new FrameLayout.LayoutParams((int) (getAdWidth() * context.textRenderer.scale+0.5f), (int) ((adSize) * context.textRenderer.scale+0.5f)));
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.logTagged("adTrace", "onClick onTouch onClick");
                context.utils.setPendingButton(bannerId);
            }
        });
        clickView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(adContainer !=null) context.queueTouchEvent(motionEvent,adContainer.getX(),adContainer.getY());
                // Returning true consumes the touch, so the ad view underneath does not receive
                // it.
                return true;
            }
        });
        adContainer.addView(clickView);
    }

    /**
     * Must run before any method that touches adManager, settings or rootLayout. The constructor
     * calls it first.
     */
    private void init(GameContext context_){
        adManager = (AdController2) context_.adController;
        settings = context_.config;
        context = context_;
        rootLayout = new FrameLayout(context.activity) ;
    }

    /**
     * Loads a drawable by resource name as the container background and sizes the container from
     * its intrinsic size times scale / 2 / density. For example, 640 px at scale 3 and density 2
     * gives 640·3/2/2 = 480.
     */
    public void setBackgroundImage(final String src,final int x,final int y) {
        offsetX = x;
        offsetY = y;
        context.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.logTagged("adTrace","dddd",context.textRenderer.scale,context.density,context.textRenderer.scale/context.density);
                adContainer.setBackgroundResource(BannerAd.this.context.activity.getResources().getIdentifier(src, "drawable", BannerAd.this.context.activity.getPackageName()));
                DebugLog.logTagged("adTrace","aaas",adContainer.getBackground());
                // getBackground() is read right after setBackgroundResource, so a name that
                // matches no drawable leaves these calls without a background.
                DebugLog.logTagged("adTrace","????",adContainer.getBackground().getIntrinsicWidth(),adContainer.getBackground().getIntrinsicHeight());
                adContainer.setLayoutParams(new FrameLayout.LayoutParams((int) (adContainer.getBackground().getIntrinsicWidth() * context.textRenderer.scale/2/context.density), (int) (adContainer.getBackground().getIntrinsicHeight() * context.textRenderer.scale/2/context.density)));
            }
        });
    }

    /**
     * With alignY -1, calcPosY keeps the stored posY, and yDirection becomes 0.
     */
    public void setAlignYFloat(float y) {
        posY = y;
        setAlignY(-1);
    }

    /**
     * Both alignments become -1, so the given coordinates are used exactly.
     */
    public void setPosition(float x,float y) {
        posX = x;
        alignX = -1;
        posY = y;
        alignY = -1;
        updatePosition();
    }

    /**
     * Puts a new view into the container and positions it. If ads were stopped meanwhile, the view
     * is still added but flagged, so the next updateAd removes it. The container is re-attached
     * here because deleteAds detaches it.
     */
    private void initLayout(View view, ViewGroup.LayoutParams params) {
        if (adManager.adPaused || adManager.adsStopped || adManager.adRemoved || !adManager.adsEnabled || destroyed) {
            deleteFlag = true;
            DebugLog.logTagged("adTrace", "isDeleteAdsence=true in initLayout");
        }
        adView = view;
        adContainer.addView(adView, params);
        // Only non-first layouts get the click overlay.
        if(! firstLayout) addClickOverlay();

        // Position is recomputed here because adSize and alignment may have changed since the
        // constructor ran.
        posX = calcPosX();
        posY = calcPosY();
        moveAdView(posX, posY);
        if (hideFlag) {
            adContainer.setVisibility(View.INVISIBLE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
        DebugLog.logTagged("adTrace","initLayout ID:",bannerId,hideFlag,adContainer.getAlpha(),rootLayout.getVisibility(),rootLayout.getAlpha());
        if(adContainer.getParent()==null) rootLayout.addView(adContainer); // 既にあるなら2回目はいらない
    }

    /**
     * Drives the slot on each call. Deletion comes first. The method then waits while the
     * placeholder is active, loads a pending house banner, builds the network view when needReload
     * is set, and counts calls for AppLovin refreshes. Because the flags are handled here, views
     * are never built from inside listener callbacks.
     */
    public void updateAd() {
        if(destroyed) return;
        if(deleteFlag) {
            deleteAds();
            deleteFlag = false;
        }
        // While the placeholder timer runs, nothing else happens, so the real ad is built only
        // after the placeholder has been removed.
        if(fakeAdTimer!=null) return;

        if(selfAd!=null) loadSelfAd(selfAd);
        if(needReload) {
            // Any view still present is removed before the new one is built, so the container
            // holds one ad.
            if(adView !=null) deleteAds();
            if(stopFlag) {
                needReload = false;
                deleteAds();
                return;
            }
            DebugLog.logTagged("adTrace","アド作成:"+currentNetwork+"  adView="+adView);
            if (currentNetwork.equals("adMob")) makeAdMob();
            else if (currentNetwork.equals("adfuri")) makeAdfurikun();
            else if (currentNetwork.equals("applovin")) {
                makeAppLovinAd();
                // Counting starts from the build, not from adReceived, so the first refresh comes
                // 450 calls later even if the load is still pending.
                appLovinCount = 0;
            } else {
                // An unrecognised network name, including an empty one, starts a fresh round.
                startAds();
            }
            needReload = false;
        }
        // A removal purchase made while an ad is up takes effect on the next call.
        if(adManager.adRemoved && adView !=null) {
            deleteFlag = true;
        }
        if(appLovinView!=null&& appLovinCount>=0){
            appLovinCount++;
            // If updateAd runs 60 times per second, 450 calls is 7.5 seconds.
            if(appLovinCount%450==0) { // 一定フレームごとに再読み込み
                appLovinView.loadNextAd();
            }
        }
    }

    /**
     * Restarts on the UI thread after the given number of seconds; each call creates a separate
     * Timer, cancelled once its task has run.
     */
    void scheduleRestart(int second){
        DebugLog.logTagged("adTrace",second+"秒後 bannerID:"+bannerId+" 再開");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                context.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // startAds re-checks canShowAd, so a banner stopped during the wait stays
                        // stopped.
                        startAds();
                    }
                });
            }
        }, second*1000);
    }

    /**
     * Loads one house banner image, picked by a random index into the app's images for this size.
     * Memory caches are checked first; otherwise a background task reads it from the file cache or
     * the server. It then calls showSelfAd. On failure it sets needReload so the network ad is
     * built.
     */
    private void loadSelfAd(final AdAppData adApp) {
        if(adApp==null) return;
        DebugLog.logTagged("adTrace","自社ロード？ appId=", adApp.name,"  サイズ:",adSize);
        selfAd = null; // 重複起動させないため
        // キャッシュチェック
        final String key = adApp.name +adSize+"_"+context.utils.randomBelow(adApp.getImageCount(adSize));
        if(adManager.drawableCache.containsKey(key)){
            DebugLog.logTagged("adTrace","ロード済み");
            showSelfAd(adManager.drawableCache.get(key),null,adApp.name);
            return;
        }else if(adManager.movieCache.containsKey(key)){
            DebugLog.logTagged("adTrace","ロード済み");
            showSelfAd(null,adManager.movieCache.get(key),adApp.name);
            return;
        }
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... views) {
                Drawable drawable = null;
                Movie movie = null;
                DebugLog.logTagged("adTrace","自社 ロード開始");
                // Status codes trace how far a cached load got. A file found gives 101, then 102
                // before decoding and 103 after. A download gives 1, then 2 after saving and 3 as
                // the base, 4 before decoding and 5 after. A null decode adds 1000 (for example
                // 1005), and a null reopen gives base + 10000.
                int status = -1; // 失敗報告用の進行状況 -1は報告しない
                String errorName = "";
                String errorMessage = "";
                int version = adApp.getImageVersion(adSize);
                String ex = adApp.getExtension(adSize);
                // The extension and image version are part of the file name, so a new version is
                // stored as a new file rather than reusing the old one.
                String cacheName = key +"_"+ ex+"_"+version; // サイズ分け
                try {
                    DebugLog.logTagged("adTrace","URLConnection","https://ads.example/" +"php/newApp/adBannerImage/"+key+"_"+ (GameContext.isJapanese?"j":"e") +"."+ex);
                    // A version of -1 means the image is fetched directly without touching the
                    // file cache, and failures are not reported.
                    if (version == -1) { // キャッシュを使わず直接読み込む
                        URLConnection urlConnection = new URL(Analytics.serverUrl("https://ads.example/" +"php/newApp/adBannerImage/"+key+"_"+(GameContext.isJapanese?"j":"e")+"."+ex)).openConnection();
                        // Read and connect timeouts are 2 seconds each, so a slow server fails
                        // quickly into the network fallback.
                        urlConnection.setReadTimeout(2000);
                        urlConnection.setConnectTimeout(2000);
                        InputStream inputStream = urlConnection.getInputStream();
                        try {
                            // GIFs become a Movie and use the content length as the mark limit.
                            // Other formats become a Drawable.
                            if(ex.equals("gif")){
                                movie = decodeGif(inputStream,urlConnection.getContentLength());
                            }
                            else drawable = Drawable.createFromStream(inputStream, "");
                        } finally {
                            inputStream.close();
                        }
                        // The result is cached in memory under the key, so the next pick of the
                        // same image skips the network.
                        if (movie != null || drawable != null) {
                            // キャッシュに保存
                            if (movie != null) adManager.movieCache.put(key, movie);
                            else adManager.drawableCache.put(key, drawable.mutate());
                            // This is called from the background thread, and showSelfAd posts its
                            // view work to the UI thread itself.
                            showSelfAd(drawable, movie, adApp.name);
                        }
                    } else {
                        status = 0;
                        InputStream inputStream = context.utils.openFileForReading(cacheName);
                        int baseStatus;
                        if(inputStream==null) {
                            status = 1;
                            URLConnection urlConnection = new URL(Analytics.serverUrl("https://ads.example/" + "php/newApp/adBannerImage/" + key + "_" + (GameContext.isJapanese ? "j" : "e") + "." + ex)).openConnection();
                            urlConnection.setReadTimeout(2000);
                            urlConnection.setConnectTimeout(2000);
                            // The GIF's content length is saved next to the file, because
                            // decodeGif needs it when the image is later read from disk.
                            if(ex.equals("gif")) context.utils.writeIntToFile(cacheName+"_size",urlConnection.getContentLength()); // 保存
                            context.utils.writeStreamToFile(cacheName,urlConnection.getInputStream());
                            status = 2;
                            inputStream = context.utils.openFileForReading(cacheName);
                            baseStatus = 3;
                        } else {
                            DebugLog.logTagged("adTrace","URLConnection 保存済み",cacheName);
                            baseStatus = 101;
                        }
                        if(inputStream!=null) {
                            status = baseStatus + 1;
                            try {
                                if (ex.equals("gif")) {
                                    movie = decodeGif(inputStream,context.utils.readNumberFromFile(cacheName+"_size").intValue());
                                } else drawable = Drawable.createFromStream(inputStream, "");
                                status++;
                            } finally {
                                inputStream.close();
                            }
                            // When nothing decodes, the file is read again only to measure its
                            // size for the report. An empty file ("inSize_0byte") is deleted so
                            // the next attempt downloads it afresh.
                            if((drawable==null && movie==null)) {
                                status += 1000;
                                errorName = "draw_Null";
                                inputStream = context.utils.openFileForReading(cacheName);
                                if (inputStream != null) {
                                    int inSize = 0;
                                    byte[] b = new byte[1024*5];
                                    while (true) {
                                        final int size = inputStream.read(b, 0, b.length);
                                        if (size == -1) break;
                                        inSize += size;
                                    }
                                    errorMessage = "inSize_" + inSize + "byte";
                                    inputStream.close();
                                } else {
                                    errorMessage = "";
                                }
                                if(errorMessage!=null && errorMessage.equals("inSize_0byte")) context.activity.deleteFile(cacheName); // 空ファイルなら消してやりなおし
                            } else {
                                // キャッシュに保存
                                if (movie != null) adManager.movieCache.put(key, movie);
                                else adManager.drawableCache.put(key, drawable.mutate());
                                showSelfAd(drawable, movie, adApp.name);
                            }
                        }else{
                            status = baseStatus + 10000;
                            errorName = "in_Null";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorName = e.getClass().getName();
                    errorMessage = e.getLocalizedMessage();
                }

                DebugLog.logTagged("adTrace","ロードできた？ gif:",movie!=null,"  png:",drawable!=null);
                if (drawable == null &&movie ==null) {
                    DebugLog.logTagged("adTrace","loadHouseBanner doInBackground NG",key,status,errorName,errorMessage);
                    // Failing here lets updateAd fall back to currentNetwork on its next pass.
                    needReload = true;
                    // Only the file-cache path sets status, so failures on the direct path are not
                    // reported.
                    if(status>=0) {
                        Analytics.HttpRequest request = new Analytics.HttpRequest("otherPHP/bannerBreakDataSet.php") {
                        };
                        Analytics.prepareRequest(context, request);
                        request.addParam("bName", key);
                        request.addParam("eName", errorName);
                        request.addParam("error", errorMessage + " " + (GameContext.isJapanese ? "j" : "e"));
                        request.addParam("eStat", "" + status);
                        request.send();
                    }
                }
                return null;
            }
        };

        task.execute(this);
    }

    /**
     * Marks the buffer up to the given size so the decoder can rewind within it while parsing,
     * then closes the buffered stream.
     */
    private Movie decodeGif(InputStream inputStream,int size) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        bis.mark(size);
        Movie movie = Movie.decodeStream(bis);
        bis.close();
        return movie;
    }

    /**
     * Builds the house banner view on the UI thread for the named app, optionally makes a GL
     * texture copy of the bitmap, and lays the view out. A timer then hands the slot back to the
     * network after 10 seconds, or 3 in test mode.
     */
    private void showSelfAd(final Drawable drawable,final Movie movie,final String appName) {
        if(stopFlag) return;
        if(blurPanel!=null) {
            blurPanel.deleteTexture();
            blurPanel = null;
        }
        DebugLog.logTagged("adTrace","自社セット :",appName);
        if(drawable !=null || movie!=null) {
            if(appName ==null) return;
            context.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The app is looked up again by name on the UI thread. If it is no longer in
                    // the list, needReload builds the network ad instead.
                    AdAppData app = AdAppData.findByName(context.adApps, appName);
                    if (app != null) {
                        if(drawable!=null&&useBitmapCopy) {
                            // The texture is created on the GL thread through glView.queueEvent.
                            // The icon then gets no drawable, so the banner is drawn from the
                            // texture.
                            context.glView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap().copy(Bitmap.Config.ARGB_8888,true);
                                    blurPanel = new Texture(context.textRenderer,bitmap);
                                }
                            });
                        }
                        if(drawable != null) {
                            adView = selfAdView = new AdIconView(context.activity, useBitmapCopy?null:drawable, context.storeUrlPrefix + app.path);
                        }
                        else{
                            adView = selfAdView = new AdIconView(context.activity, movie, context.storeUrlPrefix + app.path);
                            // A Movie has no intrinsic layout size here, so it is given the pixel
                            // size of the slot.
                            selfAdView.setSize((int)(getAdWidth() * context.textRenderer.scale),(int)(adSize*context.textRenderer.scale));
                        }
                        selfAdView.appName = appName;
                        selfAdView.slot = "banner" + adSize;
                        selfAdView.activity = context;
                        selfAdView.setMinimumWidth((int)(getAdWidth() * context.textRenderer.scale));
                        selfAdView.setMinimumHeight((int)(adSize*context.textRenderer.scale));
                        // Here firstLayout is false, so the icon is made non-clickable and the
                        // overlay added in initLayout handles taps.
                        if(!firstLayout) selfAdView.setClickableState(firstLayout);
                        initLayout(selfAdView,new LinearLayout.LayoutParams((int)(getAdWidth()*context.textRenderer.scale),(int)(adSize*context.textRenderer.scale)));
                        // 一定時間後に次の広告へ切り替える
                        final AdIconView adIcon = selfAdView;
                        final Timer switchTimer = new java.util.Timer();
                        switchTimer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        switchTimer.cancel();
                                        // The identity check keeps a stale timer from deleting a
                                        // newer ad that has replaced this icon.
                                        if (adIcon==selfAdView) {
                                            DebugLog.logTagged("adTrace","自社 表示終わり  次の他社=",currentNetwork);
                                            deleteFlag = true;
                                            needReload =true;
                                        }else DebugLog.logTagged("adTrace", "自社 削除しようとしたら すでに削除済み");
                                    }
                                },  (AppConfig.testMode ?3:10)*1000  );
                    } else needReload = true; // 該当する自社広告がない
                }
            });
        }
    }

    /**
     * destroyed is set at once on the calling thread, so updateAd and canShowAd stop immediately.
     * The view teardown in onStop runs later on the UI thread.
     */
    public void destroy(){
        DebugLog.logTagged("adTrace","banner_destroy() No:",bannerId);
        destroyed = true;
        context.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStop();
            }
        });
    }
}
