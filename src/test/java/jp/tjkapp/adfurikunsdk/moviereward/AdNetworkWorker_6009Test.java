/*
 * Checks that AdNetworkWorker_6009 passes the rewarded video's listener callbacks on to its base
 * class, verified through a Mockito spy. @Before sets the api key and ad spot id, inits the worker
 * on a started activity, preloads it and takes the created video from NendAdVideo.lastLoad. Load,
 * start, completion and close each map to a base call, with start reported only after play().
 * Destroy clears the video's listener, and load and play failures each report a failure.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.app.Activity;
import android.os.Bundle;

import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkWorker_6009Test {
    private AdNetworkWorker_6009 worker;
    private NendAdVideo video;

    @Before
    public void loadReward() {
        worker = spy(new AdNetworkWorker_6009());
        Bundle extra = new Bundle();
        extra.putString("api_key", "key");
        extra.putString("adspot_id", "123");
        worker.setExtra(extra);
        worker.init(Robolectric.buildActivity(Activity.class).setup().get());
        worker.preload();
        video = NendAdVideo.lastLoad;
        assertTrue(video instanceof NendAdRewardedVideo);
    }

    @Test
    public void loadPlayAndCloseReachTheBaseAndDestroyReleasesTheVideo() {
        // A loaded video makes the worker report a successful prepare.
        video.listener.onLoaded(video);
        verify(worker).prepareSucceeded();

        video.listener.onStarted(video); // no play on: nothing to report
        verify(worker, never()).notifyStartedPlaying();
        worker.play();
        video.listener.onStarted(video);
        verify(worker).notifyStartedPlaying();
        video.listener.onCompleted(video);
        verify(worker).notifyCompletedPlaying();
        video.listener.onClosed(video);
        verify(worker).playSucceeded();
        verify(worker).notifyClosedPlaying();

        // Destroy drops the listener, so no later callback can reach the worker.
        worker.destroy();
        assertNull(video.listener);
    }

    @Test
    public void loadAndPlayFailuresReachTheBase() {
        video.listener.onFailedToLoad(video, 204);
        // The failure carries the network key 6009 and the SDK's code 204, with no message.
        verify(worker).sendLoadFail("6009", 204, null);
        verify(worker).prepareFailed();

        // A failed play both reports the failure and closes playback.
        video.listener.onFailedToPlay(video);
        verify(worker).notifyFailedPlaying();
        verify(worker).notifyClosedPlaying();
    }
}
