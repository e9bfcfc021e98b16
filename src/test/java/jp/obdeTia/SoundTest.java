/*
 * Checks SoundManager's music players and its effect pool through Robolectric's media shadows.
 * Before each launch, the @Before step stores master volumes of 50 and 80 and registers media info
 * for the raw bgm resource, so that players can be prepared. One test follows the looping music
 * and a one-shot jingle through pause, resume, the share pause and destroy. The other checks
 * effect volumes and that a name with no resource leaves no sound and no player behind.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The launcher's sounds through Robolectric's media shadows, with the master volumes 50 % (music) and 80 % (effects). */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Before
    public void volumesAndMusicSource() {
        Context ctx = RuntimeEnvironment.getApplication();
        // volume0 applies to music and volume1 to effects; 50 becomes a player volume of 0.5 and
        // 80 becomes 0.8.
        ctx.getSharedPreferences("pref_sound", 0).edit().putInt("volume0", 50).putInt("volume1", 80).commit();
        // The shadow player prepares only a data source it has info for: here a 1000 ms track with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse("android.resource://jp.obdeTia/raw/bgm")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void musicLoopsPausesWithTheActivityAndTheShareAndIsReleased() {
        try (StartedApp s = StartedApp.start()) {
            SoundManager sound = s.app.soundManager;
            // The launcher has already started the game's bgm player by the time start returns.
            MediaPlayer bgm = sound.players.get(s.app.game.bgm);
            ShadowMediaPlayer player = shadowOf(bgm);
            assertEquals(State.STARTED, player.getState());
            assertTrue(bgm.isLooping());
            assertEquals(0.5f, player.getLeftVolume(), 1e-6f);
            sound.loadPlayer("bgm", 20, false); // a jingle, played once to its end
            sound.loadPlayer("bgm", 21); // loaded, never played
            ShadowMediaPlayer jingle = shadowOf(sound.players.get(20));
            sound.play(20);
            // Two seconds of looper time pass the jingle's one-second length, so it completes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(State.PLAYBACK_COMPLETED, jingle.getState());

            s.controller.pause();
            assertEquals(State.PAUSED, player.getState());
            // The window regains focus after resume, and the music is checked only after both
            // steps.
            s.controller.resume().windowFocusChanged(true);
            assertEquals(State.STARTED, player.getState());
            assertEquals(State.PLAYBACK_COMPLETED, jingle.getState()); // the finished jingle does not play again

            // pauseBgm pauses without stopping: isStarted stays true while isPlaying turns false,
            // and resumeBgm plays on.
            s.app.utils.pauseBgm();
            assertFalse(s.app.music.isPlaying());
            assertTrue(s.app.music.isStarted());
            s.app.utils.resumeBgm();
            assertTrue(s.app.music.isPlaying());

            // Unlike the pause above, stop clears the started state; playing again before destroy
            // shows that destroy also releases a playing player.
            sound.stop(s.app.game.bgm);
            assertFalse(s.app.music.isStarted());
            sound.play(s.app.game.bgm);
            s.controller.pause().stop().destroy();
            // Destroy releases both the music and player 21, which never played.
            assertEquals(State.END, player.getState());
            assertEquals(State.END, shadowOf(sound.players.get(21)).getState());
        }
    }

    @Test
    public void effectsPlayAtTheirVolumeAndANameWithNoSoundIsSkipped() {
        try (StartedApp s = StartedApp.start()) {
            SoundManager sound = s.app.soundManager;
            // soundPool is a private field, so the test reaches it by reflection.
            ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sound, "soundPool"));
            sound.play(s.app.game.clickSound);
            sound.play(s.app.uiLayer.awardSoundId);
            // Effects play at the 80 % master volume, which is 0.8.
            assertEquals(0.8f, pool.getResourcePlaybacks(R.raw.click).get(0).leftVolume, 1e-6f);
            assertTrue(pool.wasResourcePlayed(R.raw.award));

            // nosuch has no raw resource, so neither load stores anything under id 9 and playing 9
            // does nothing.
            sound.loadSound("nosuch", 9);
            sound.loadPlayer("nosuch", 9);
            sound.play(9);
            assertNull(sound.soundIds.get(9));
            assertNull(sound.players.get(9));
        }
    }
}
