/*
 * Defines the abstract interface the game uses to drive its ads. It covers lifecycle hooks,
 * banners created and placed by integer id, icon ad layout, cut-in and wall ads, and switches to
 * pause, stop or suppress ads. It also holds public state that callers and implementations read
 * and set directly: stop and removal flags, drawable and movie caches keyed by string, and the
 * age-rating and wall-shown values. The lifecycle hooks and shouldBlockAds are package-private, so
 * only code in this package can call them.
 */
package jp.obdeTia;

import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class AdController {

    public boolean adsStopped = false;
    public boolean adRemoved = false;
    public boolean tapjoyPaused = false;
    /**
     * Each controller starts with empty caches, and nothing in this class clears them.
     */
    public HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
    public HashMap<String, Movie> movieCache = new HashMap<String, Movie>();


    public int jishaAd = 2;
    public int selfAdIndex = 0;

    public abstract void init(GameContext context);

    public abstract void setAdRemoved(boolean removed);

    public abstract boolean tryShowEndAd();

    public abstract boolean isReviewEnabled();

    public abstract boolean hasIconAd();

    public abstract boolean hasWallAd();

    public abstract boolean canShowAds();

    public abstract boolean isAdRunning();

    public abstract boolean showCutinAd();

    public abstract boolean countCutinGame();

    public abstract void applyAgeRating();

    abstract void onPause();

    abstract void onResume();

    abstract void onStart();

    abstract void onStop();

    abstract boolean shouldBlockAds();


    abstract void onDestroy();

    public abstract void markBannersDeleted();

    public abstract void onOpEnded();

    /**
     * Vertical alignment of a banner can be set two ways: by a float anchor ratio here, or
     * relative to another id through setBannerAlignY.
     */
    public abstract void setBannerAlignYFloat(int id, float anchorRatio);

    public abstract void removeIcons(float[][] offsets, int iconNum, int offset);

    public abstract void stopAds(boolean pause);

    public abstract void setAdsStopped(boolean stop);

    public abstract void setIconsSuppressed(boolean suppressed);

    public abstract void destroyBanner(int id);

    public abstract void setBannerAlignY(int id, int anchorId);

    public abstract void setBannerPosition(int id, float x, float y);

    public abstract void showAdIcon();

    public abstract void startAllBanners();

    public abstract void restartAds();

    public abstract void hideAllBanners();

    public abstract void hideAdIcon();

    public abstract void showAllBanners();

    public abstract void countCutinRank();

    public abstract void clearIcons();

    public abstract void refreshBanners();

    public abstract void setAdPause(boolean pause);

    public abstract void createBanner(int id, int sizeType);

    public abstract void showWallAd();

    public abstract void addBanner(int id, int xId, int yId, int sizeType, boolean firstLayout);

    public abstract void setBannerBackground(int id, String filename, int width, int height);

    public abstract ViewGroup getBannerView(int id);

    public abstract void setBannerHidden(int id, boolean hidden);

    public int ageRating = 0;

    public boolean wallShown = false;

    public abstract void close();

    public abstract int layoutIconsAt(float[][] rects, float[][] rectsOld, int iconNum, int offset);

    public abstract int layoutIcons(float[][] rects, int iconNum);


}
