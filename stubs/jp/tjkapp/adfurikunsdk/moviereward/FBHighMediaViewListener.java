// Stand-in for the Adfurikun SDK's video-view listener of its newer-API Audience Network wrapper.
package jp.tjkapp.adfurikunsdk.moviereward;

import com.facebook.ads.MediaView;

public interface FBHighMediaViewListener {
    void onComplete(MediaView mediaView);
    void onEnterFullscreen(MediaView mediaView);
    void onExitFullscreen(MediaView mediaView);
    void onFullscreenBackground(MediaView mediaView);
    void onFullscreenForeground(MediaView mediaView);
    void onPause(MediaView mediaView);
    void onPlay(MediaView mediaView);
    void onVolumeChange(MediaView mediaView, float volume);
}
