/*
 * Plays game audio through two back ends: MediaPlayer instances for music, keyed by caller ids and
 * loaded with loadPlayer, and one SoundPool for short effects, loaded with loadSound. The play,
 * stop and setVolume methods check the player map first and fall back to the pool, so an id with a
 * player takes the MediaPlayer path. Each volume is a per-id factor times a global factor per back
 * end, read from preferences. init must run before any other call. pause and resume bracket app
 * suspension, with playingPlayers and loopPlaying recording what to restart.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 音再生用のクラス
 */
public class SoundManager implements MediaPlayer.OnCompletionListener {
    //
    // サウンド関連
    //
    // 再生中のプレーヤー
    ArrayList<MediaPlayer> playingPlayers;
    // プレーヤー
    HashMap<Integer, MediaPlayer> players;
    // プレーヤー個別の音量(通常音量の倍率)
    HashMap<Integer, Float> playerVolumes;

    // ループ再生中の音
    ArrayList<Integer> loopIds;
    /**
     * Parallel to loopIds: the flag at index i says whether loopIds[i] should be restarted on
     * resume; playAt sets it and stopStream clears it.
     */
    ArrayList<Boolean> loopPlaying;  // ループ再生中か
    // サウンド個別の音量
    HashMap<Integer, Float> soundVolumes;
    // サウンド別の再生優先度
    HashMap<Integer, Integer> loops;
    // サウンドとその識別子
    HashMap<Integer, Integer> soundIds;
    // 再生中のストリーム
    HashMap<Integer, Integer> streamIds;

    // 一時停止中か
    boolean paused;
    /**
     * While true, startPlayer and stopPlayer return without acting; pause, resume and release set
     * it for their duration.
     */
    boolean suspended = false;

    /**
     * サウンドプール
     */
    private SoundPool soundPool;
    /*
     * 設定とコンテキストを保持するクラス.
     */
    private GameContext gameContext;

    /**
     * サウンド音量 [0]:MediaPlayer [1]:SoundPool
     */
    private float[] volumes = {1.0F, 1.0F};

    /**
     * Restarts a player from the beginning. A player already tracked is first stopped and
     * re-prepared through stopPlayer, then registered in playingPlayers so that pause, resume and
     * onCompletion can find it.
     */
    private void startPlayer(int id) {
        if (suspended)
            return;
        MediaPlayer player = players.get(id);
        if (player == null)
            return;

        if (playingPlayers.contains(player))
            stopPlayer(id);

        player.start();
        // Seeking to 0 after start rewinds a player that was paused mid-track, because stopPlayer
        // only stops and re-prepares players that are actually playing.
        player.seekTo(0);
        player.setOnCompletionListener(this);
        playingPlayers.add(player);
    }

    private void stopPlayer(int id) {
        if (suspended)
            return;
        MediaPlayer player = players.get(id);
        if (player == null)
            return;

        // A stopped MediaPlayer must be prepared again before its next start; a paused player is
        // left as is and only dropped from the list.
        if (player.isPlaying()) {
            player.stop();
            player.setOnCompletionListener(null);
            try {
                player.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        playingPlayers.remove(player);
    }

    /**
     * Stops the tracked stream for a caller id: the id maps to a pool sound id, which in turn maps
     * to its latest stream.
     */
    private void stopStream(int id) {
        Integer soundId = soundIds.get(id);
        if (soundId == null)
            return;

        Integer streamId = streamIds.get(soundId);

        if (streamId != null) {
            soundPool.stop(streamId);
            streamIds.remove(soundId);
        }

        // Clearing the flag keeps restartLoops from bringing this loop back on resume.
        if (loopIds.contains(id))
            loopPlaying.set(loopIds.indexOf(id), false);
    }


    public void init(GameContext c) {
        gameContext = c;

        // At most five pool streams play at once, on the music audio stream.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        paused = false;

        playingPlayers = new ArrayList<MediaPlayer>();
        players = new HashMap<Integer, MediaPlayer>();
        playerVolumes = new HashMap<Integer, Float>();

        loopIds = new ArrayList<Integer>();
        loopPlaying = new ArrayList<Boolean>();

        soundVolumes = new HashMap<Integer, Float>();

        loops = new HashMap<Integer, Integer>();
        soundIds = new HashMap<Integer, Integer>();
        streamIds = new HashMap<Integer, Integer>();

        suspended = false;

        // Preferences hold percentages, so a stored 80 gives a factor of 0.8; 100 is the default.
        volumes[0] = gameContext.utils.readPrefInt("sound", "volume0", 100) * 0.01f;
        volumes[1] = gameContext.utils.readPrefInt("sound", "volume1", 100) * 0.01f;
    }

    /**
     * サウンドのロード
     *
     * @param soundName サウンド名
     * @param id        ロードしたサウンドを割り当てるリソースID
     */
    public void loadSound(String soundName, int id) {
        final Context context = gameContext.activity.getApplicationContext();
        Resources r = context.getResources();
        // getIdentifier returns 0 for an unknown raw resource, so unknown names are ignored
        // silently.
        int resId = r.getIdentifier(soundName, "raw", context.getPackageName());
        if (resId == 0)
            return;

        try {
            int loadId = soundPool.load(context, resId, 1);
            soundIds.put(id, loadId);
            loops.put(id, 0); // デフォルトの優先度
        } catch (Resources.NotFoundException e) {
            DebugLog.logTagged("NotFoundException", e.toString());
        }
    }

    /**
     * 再生されたサウンドを停止する
     *
     * @param id リソースID
     */
    public void stop(int id) {
        // Ids with a MediaPlayer are music; all other ids are treated as SoundPool sounds.
        MediaPlayer player = players.get(id);
        if (player != null)
            stopPlayer(id);
        else
            stopStream(id);
    }

    /**
     * あるサウンドのみを再生したい場合に使う
     *
     * @param soundId 再生サウンドのリソースID
     */
    public void stopOthers(int soundId) {
        // A size of 1 makes stopAllExcept keep only this one id.
        stopAllExcept(new int[]{soundId}, 1);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        DebugLog.log("サウンド再生終了時に呼ばれる");
        playingPlayers.remove(player);
    }

    /**
     * ループ再生を行っていた音の再開
     */
    private void restartLoops() {
        int size = loopIds.size();

        // Each flagged loop is replayed at level 100, which playAt scales by volumes[1].
        for (int i = 0; i < size; i++) {
            if (loopPlaying.get(i))
                playAt(100f, loopIds.get(i));
        }
    }

    public void pause() {
        // Pool streams are stopped, not paused, and dropped from streamIds; looping ones keep
        // their loopPlaying flag, so resume starts them again from the start.
        for (Integer soundId : soundIds.values()) {
            Integer streamId = streamIds.get(soundId);
            if (streamId != null) {
                soundPool.stop(streamId);
                streamIds.remove(soundId);
            }
        }

        suspended = true;

        // Players are paused but left in playingPlayers, which resume uses as its list of tracks
        // to restart; the completion listener is removed while they are paused.
        Iterator<MediaPlayer> iter = playingPlayers.iterator();
        while (iter.hasNext()) {
            MediaPlayer player;

            player = iter.next();
            if (player == null)
                continue;

            try {
                if (player.isPlaying()) {
                    player.pause();
                    player.setOnCompletionListener(null);
                }
            } catch (IllegalStateException e) {
            }
        }

        // resume does nothing unless this flag is set, so it only acts after pause has run.
        paused = true;
        suspended = false;
    }

    public void play(int id) {
        MediaPlayer player = players.get(id);
        if (player != null) {
            startPlayer(id);
        } else {
            // Example: a stored factor of 0.5 gives 50, which playAt turns into 0.5 times
            // volumes[1].
            float vol = 100f;
            if (soundVolumes.get(id) != null)
                vol *= soundVolumes.get(id);
            playAt(vol, id);
        }
    }

    /**
     * 指定の音量で音を再生する
     *
     * @param v   0 ~ 100の範囲
     * @param id リソースID
     */
    private void playAt(float v, int id) {
        Integer soundId = soundIds.get(id);

        if (soundId == null)
            return;

        // Converts the 0 to 100 level to a factor and applies the global pool factor: v 50 with
        // volumes[1] 0.8 gives 0.4.
        float volume = v * 0.01f;
        volume *= volumes[1];

        if (loopIds.contains(id)) {  // Ids.contains() is O(n)
            // A looping sound keeps one stream: any earlier stream of it is stopped before it
            // plays with loop -1, which repeats until stopped.
            Integer nowStreamId = streamIds.get(soundId);
            if (nowStreamId != null) {
                soundPool.stop(nowStreamId);
            }

            int streamId = soundPool.play(soundId, volume, volume, 0, -1, 1);
            streamIds.put(soundId, streamId);

            loopPlaying.set(loopIds.indexOf(id), true);
        } else {
            // One-shot play uses the stored priority and loop 0; streamIds keeps only the newest
            // stream, so stop reaches only that one.
            int streamId = soundPool.play(soundId, volume, volume, loops.get(id), 0, 1);
            streamIds.put(soundId, streamId);
        }
    }

    public void loadPlayer(String name, int id) {
        // Players created through this overload loop by default.
        loadPlayer(name, id, true);
    }

    /**
     * サウンド再生のロード
     *
     * @param name     音の名前
     * @param id       ロード先リソースID
     */
    public void loadPlayer(String name, int id, boolean loop) {
        Context context = gameContext.activity.getApplicationContext();
        if (context.getResources().getIdentifier(name, "raw", context.getPackageName()) == 0) {
            return;
        }
        // Reloading an id stops, releases and removes the previous player before a new one is created.
        MediaPlayer mp = players.get(id);
        if (mp != null) {
            stopPlayer(id);
            mp.release();
            players.remove(id);
            mp = null;
        }

        try {
            mp = MediaPlayer.create(context,
                    Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name));
        } catch (Resources.NotFoundException e) {
        }

        // If creation fails, the id is left with no player.
        if (mp == null) {
            return;
        }

         players.put(id, mp);
        // A new player starts at factor 1, so getVolume reports 100 until setVolume changes it.
        playerVolumes.put(id, 1f);
        mp.setVolume(1f * volumes[0], 1f * volumes[0]);
        mp.setLooping(loop);
    }

    public void resume() {
        if (!paused)
            return;

        suspended = true;

        Iterator<MediaPlayer> iter = playingPlayers.iterator();
        while (iter.hasNext()) {
            // Every player still listed is started again; finished players were removed by
            // onCompletion, and stopped ones by stopPlayer.
            MediaPlayer player = iter.next();

            if (player != null) {
                player.start();
                player.setOnCompletionListener(this);
            }
        }

        restartLoops();
        paused = false;
        suspended = false;
    }

    /**
     * 指定したサウンド以外をすべて停止する
     *
     * @param soundId 停止しないサウンドのリソースIDの配列
     * @param size    配列のうち使用する要素数
     */
    public void stopAllExcept(int[] soundId, int size) {
        // The loops iterate copies of the key sets of both maps, so an id known to both back ends
        // is checked in each.
        HashSet<Integer> soundResources = new HashSet<Integer>(soundIds.keySet());
        Iterator<Integer> iterSR = soundResources.iterator();
        HashSet<Integer> musicResources = new HashSet<Integer>(players.keySet());
        Iterator<Integer> iterMR = musicResources.iterator();
        while (iterSR.hasNext()) {
            Integer id = iterSR.next();
            boolean flg = true;
            for (int i = 0; i < size; i++) {
                // soundId[i] is an int, so the Integer id is unboxed and compared by value; only
                // the first size entries count.
                if (soundId[i] == id)
                    flg = false;
            }
            if (flg) stopStream(id);
        }
        while (iterMR.hasNext()) {
            Integer id = iterMR.next();
            boolean flg = true;
            for (int i = 0; i < size; i++) {
                if (soundId[i] == id)
                    flg = false;
            }
            if (flg) stopPlayer(id);
        }
    }

    /**
     * 指定したリソースの設定された音量を返す
     *
     * @param id 音量を取得するリソースのID
     * @return 音量(0 ~ 100)
     */
    public float getVolume(int id) {
        float ret;

        // Lookup order is player factor, then stored sound factor, then 1 for any loaded sound,
        // else 0; the result is a percentage, so a factor of 0.3 gives 30.
        Float v = playerVolumes.get(id);
        if (v != null) {
            ret = v;
        } else {
            v = soundVolumes.get(id);
            if (v == null) {
                if (soundIds.get(id) != null) {
                    ret = 1.0f;
                } else {
                    ret = 0f;
                }
            } else {
                ret = v;
            }
        }

        return ret * 100.0f;
    }

    /**
     * サウンドの音量を設定
     *
     * @param volume 音量(0 ~ 100)
     * @param id     音量を設定するリソースのID
     */
    public void setVolume(float volume, int id) {
        MediaPlayer player = players.get(id);
        if (player != null) {
            float v = volume / 100.0f;
            // Applied at once with the music factor: volume 50 and volumes[0] 0.8 give 0.4, while
            // the stored factor is 0.5, without the global part.
            player.setVolume(v * volumes[0], v * volumes[0]);
            playerVolumes.put(id, volume * 0.01f);
        } else {
            Integer soundId = soundIds.get(id);

            if (soundId == null)
                return;

            Integer streamId = streamIds.get(soundId);

            // A sound with no tracked stream is left unchanged, and nothing is stored for it.
            if (streamId == null)
                return;

            float v = volume / 100.0f;
            soundPool.setVolume(streamId, v * volumes[1], v * volumes[1]);

            // Only looping sounds keep the factor, which play then reuses; one-shot sounds fall
            // back to 100 on their next play.
            if (loopIds.contains(id))
                soundVolumes.put(id, volume * 0.01f);
        }
    }

    /** True while a BGM player is playing. */
    public boolean isPlaying() {
        // Paused players stay listed but report false here.
        for (MediaPlayer player : playingPlayers) {
            if (player.isPlaying())
                return true;
        }
        return false;
    }

    /** True while a BGM player is started, also when paused. */
    public boolean isStarted() {
        return !playingPlayers.isEmpty();
    }

    public void release() {
        suspended = true;

        // Every loaded player is released here, played or not.
        Iterator<MediaPlayer> iter = players.values().iterator();
        while (iter.hasNext()) {
            MediaPlayer player = iter.next();
            player.release();
        }

        // Before further playback, init and the load methods have to run again, because the maps
        // still hold the released objects.
        soundPool.release();

        suspended = false;
    }
}
