/*
 * Drives the per-frame GL work of the game; bind must run before the GLSurfaceView calls any
 * Renderer method, since it wires in the game, ad controller and UI layer from a GameContext.
 * onSurfaceCreated reloads textures for the new GL context and derives the frame interval from
 * config.frameRate. onDrawFrame waits out that interval, then handles pending resets, draws either
 * the ranking screen or the game with its one-shot FrameListeners, and masks the letterbox
 * borders. onSurfaceChanged resizes the text renderer, resumes sound and adds the default banner.
 */
package jp.obdeTia;

import android.opengl.GLSurfaceView;

import androidx.fragment.app.FragmentActivity;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
    private GameContext app;
    private Analytics game;
    private AdController adController;
    /**
     * Starting at 0 makes the first elapsed time huge, so the first frame never waits.
     */
    private long lastFrameNanos = 0L;
    private RankingScreen uiLayer;
    /**
     * Zero until onSurfaceCreated runs, and a zero interval disables the wait.
     */
    private long frameNanos;
    private long sleepNanos;
    private long elapsedNanos;
    private long nowNanos;

    public GameRenderer() {
    }

    public void bind(GameContext app) {
        this.app = app;
        this.game = this.app.game;
        this.adController = this.app.adController;
        this.uiLayer = this.app.uiLayer;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Sleeps briefly and re-checks until a full interval has passed since the last frame; e.g.
        // at 60 fps the interval is 16666666 ns, so a frame 10 ms after the last one keeps looping
        // for about 6.7 ms.
        do {
            try {
                TimeUnit.NANOSECONDS.sleep(50L);
            } catch (InterruptedException exception) {
                ;
            }

            this.nowNanos = System.nanoTime();
            this.elapsedNanos = this.nowNanos - this.lastFrameNanos;
            this.sleepNanos = this.frameNanos - this.elapsedNanos;
        } while (this.sleepNanos > 0L);

        // Stamped after the wait and before drawing, so the interval is measured from the start of
        // one frame's work to the start of the next.
        this.lastFrameNanos = System.nanoTime();
        if (this.app.frameCallback != null) {
            this.app.frameCallback.onDraw();
        }

        this.app.textRenderer.clearScreen();
        if (this.adController != null) {
            this.adController.refreshBanners();
        }

        // While a reset is still pending after processing, the frame is dropped.
        if (this.game.pendingReset) {
            this.game.processPending();
            this.app.overlay.update();
            if (this.game.pendingReset) {
                return;
            }
        }

        if (this.app.ready && this.app.isRunning) {
            this.game.prepare();

            Iterator it;
            if (this.game.rankingOpen) {
                this.uiLayer.drawFrame();
            } else {
                this.uiLayer.update();
                // The copy-on-write iterator walks a snapshot, so removing each listener inside
                // the loop is allowed and every queued listener runs exactly once; listeners added
                // during the loop wait for the next frame.
                it = this.listeners.iterator();

                while(it.hasNext()) {
                    FrameListener listener = (FrameListener)it.next();
                    listener.onFrame();
                    this.listeners.remove(listener);
                }

                this.game.loadScene();
                this.uiLayer.drawOverlay();
                this.app.overlay.update();
                this.game.finishLoad();
            }

            // Four black bars, each extending 100 units past the game area, cover the top, right,
            // bottom and left margins around the scaled game area.
            this.app.textRenderer.setColor(0.0F, 0.0F, 0.0F, 255.0F);
            this.app.textRenderer.fillRect(-100.0F - GameContext.offsetX, -100.0F - GameContext.offsetY, 200.0F + GameContext.scaledWidth, 100.0F);
            this.app.textRenderer.fillRect(GameContext.gameWidth + GameContext.offsetX, -100.0F - GameContext.offsetY, 100.0F, 200.0F + GameContext.scaledHeight);
            this.app.textRenderer.fillRect(-100.0F - GameContext.offsetX, GameContext.gameHeight + GameContext.offsetY, 200.0F + GameContext.scaledWidth, 100.0F);
            this.app.textRenderer.fillRect(-100.0F - GameContext.offsetX, -100.0F - GameContext.offsetY, 100.0F, 200.0F + GameContext.scaledHeight);
            // Cleared after every drawn frame, so a tap is seen by one frame only.
            GameContext.touchState.isTap = false;
        } else {
            // Until the app is ready and running, the whole screen is filled with one solid
            // colour.
            this.app.textRenderer.setColor(255.0F, 255.0F, 255.0F, 255.0F);
            this.app.textRenderer.fillRect(-100.0F - GameContext.offsetX, -100.0F - GameContext.offsetY, 200.0F + GameContext.scaledWidth, 200.0F + GameContext.scaledHeight);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        DebugLog.log(" onSurfaceChanged ", width, height);
        this.app.textRenderer.resize(width, height);
        if (this.app.soundManager != null && this.app.ready) {
            this.app.soundManager.resume();
        }

        if (this.adController != null) {
            // Runs on every surface change, including rotation and resume, each time asking for
            // the default 50-high banner.
            this.adController.addBanner(0, this.app.config.defaultBannerXId, this.app.config.defaultBannerYId, 50, true);
        }

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        DebugLog.log(" onSurfaceCreated ");
        FragmentActivity activity = this.app.activity;
        // A new surface means a new GL context, so every texture already loaded must be reloaded;
        // null ones were never loaded and are skipped.
        if (this.game.titleTex != null) {
            this.game.titleTex.reload(activity);
        }

        if (this.game.iconTex != null) {
            this.game.iconTex.reload(activity);
        }

        if (this.game.bgTex != null) {
            this.game.bgTex.reload(activity);
        }

        if (this.game.digitTex != null) {
            this.game.digitTex.reload(activity);
        }

        if (this.game.cardTex != null) {
            this.game.cardTex.reload(activity);
        }

        if (this.game.cardBackTex != null) {
            this.game.cardBackTex.reload(activity);
        }

        if (this.game.buttonTex != null) {
            this.game.buttonTex.reload(activity);
        }

        if (this.game.buttonBackTex != null) {
            this.game.buttonBackTex.reload(activity);
        }

        this.game.loadTextures();
        if (this.app.textRenderer.debugString != null) {
            this.app.textRenderer.rebuildDebugString();
        }

        // One non-null slot texture is enough to reload all of them once. The loop runs over
        // every slot of textures (one per stage).
        for(int i = 0; this.app.uiLayer.textures != null && i < this.app.uiLayer.textures.length; ++i) {
            if (this.app.uiLayer.textures[i] != null) {
                this.app.uiLayer.reloadAll();
                break;
            }
        }

        // E.g. a frameRate of 60 gives floor(1e9 / 60) = 16666666 ns per frame.
        double nanos = TimeUnit.SECONDS.toNanos(1L);
        double nanosPerFrame = nanos / this.app.config.frameRate;
        this.frameNanos = (long)Math.floor(nanosPerFrame);
    }

    /**
     * One-shot listeners run once at the start of the next normal game frame; the copy-on-write
     * list lets other threads add while the GL thread iterates.
     */
    CopyOnWriteArrayList<FrameListener> listeners = new CopyOnWriteArrayList();

    public void addListener(FrameListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Base with an empty onFrame; callers override it and queue an instance with addListener.
     */
    public static class FrameListener {
        public void onFrame() {
        }
    }
}
