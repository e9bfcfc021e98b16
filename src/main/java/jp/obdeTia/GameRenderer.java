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
    private Analytics scene;
    private AdController adController;
    private long lastFrameNanos = 0L;
    private RankingScreen stage;
    private long frameNanos;
    private long sleepNanos;
    private long elapsedNanos;
    private long nowNanos;

    public GameRenderer() {
    }

    public void bind(GameContext app) {
        this.app = app;
        this.scene = this.app.analytics;
        this.adController = this.app.adController;
        this.stage = this.app.rankingScreen;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Busy-waits in short sleeps until a frame interval has passed since the last frame,
        // capping the rate at config.frameRate.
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

        this.lastFrameNanos = System.nanoTime();
        if (this.app.frameCallback != null) {
            this.app.frameCallback.onDraw();
        }

        this.app.textRenderer.clearScreen();
        if (this.adController != null) {
            this.adController.refresh();
        }

        // While the scene is still pending after processing, the frame is dropped.
        if (this.scene.pendingReset) {
            this.scene.processPending();
            this.app.sceneLoader.reload();
            if (this.scene.pendingReset) {
                return;
            }
        }

        if (this.app.ready && !this.app.paused) {
            this.scene.prepare();

            Iterator ti;
            if (this.scene.isLoaded) {
                this.stage.drawFrame();
            } else {
                this.stage.update();
                // Listeners run once and are removed; the copy-on-write list allows removal while
                // iterating.
                ti = this.listeners.iterator();

                while(ti.hasNext()) {
                    FrameListener listener = (FrameListener)ti.next();
                    listener.onFrame();
                    this.listeners.remove(listener);
                }

                this.scene.loadScene();
                this.stage.drawOverlay();
                this.app.sceneLoader.reload();
                this.scene.finishLoad();
            }

            // Four black bars over the area outside the game region hide overdraw on wide or tall
            // screens.
            this.app.textRenderer.setColor(0.0F, 0.0F, 0.0F, 255.0F);
            this.app.textRenderer.fillRect(-100.0F - GameContext.offsetX, -100.0F - GameContext.offsetY, 200.0F + GameContext.width, 100.0F);
            this.app.textRenderer.fillRect(GameContext.gapX + GameContext.offsetX, -100.0F - GameContext.offsetY, 100.0F, 200.0F + GameContext.height);
            this.app.textRenderer.fillRect(-100.0F - GameContext.offsetX, GameContext.gapY + GameContext.offsetY, 200.0F + GameContext.width, 100.0F);
            this.app.textRenderer.fillRect(-100.0F - GameContext.offsetX, -100.0F - GameContext.offsetY, 100.0F, 200.0F + GameContext.height);
            GameContext.frameState.dirty = false;
        } else {
            // When not ready or paused, the whole screen is filled white.
            this.app.textRenderer.setColor(255.0F, 255.0F, 255.0F, 255.0F);
            this.app.textRenderer.fillRect(-100.0F - GameContext.offsetX, -100.0F - GameContext.offsetY, 200.0F + GameContext.width, 200.0F + GameContext.height);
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
            this.adController.layout(0, this.app.config.screenWidth, this.app.config.screenHeight, 50, true);
        }

    }

    /**
     * A new GL context loses textures, so every loaded texture is reloaded here.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        DebugLog.log(" onSurfaceCreated ");
        FragmentActivity activity = this.app.activity;
        if (this.scene.titleTex != null) {
            this.scene.titleTex.reload(activity);
        }

        if (this.scene.iconTex != null) {
            this.scene.iconTex.reload(activity);
        }

        if (this.scene.bgTex != null) {
            this.scene.bgTex.reload(activity);
        }

        if (this.scene.digitTex != null) {
            this.scene.digitTex.reload(activity);
        }

        if (this.scene.cardTex != null) {
            this.scene.cardTex.reload(activity);
        }

        if (this.scene.cardBackTex != null) {
            this.scene.cardBackTex.reload(activity);
        }

        if (this.scene.buttonTex != null) {
            this.scene.buttonTex.reload(activity);
        }

        if (this.scene.buttonBackTex != null) {
            this.scene.buttonBackTex.reload(activity);
        }

        this.scene.loadTextures();
        if (this.app.textRenderer.debugString != null) {
            this.app.textRenderer.rebuildDebugString();
        }

        // One non-null slot texture is enough to reload all of them once.
        for(int ti = 0; ti < this.app.config.slotCount && this.app.rankingScreen.textures != null; ++ti) {
            if (this.app.rankingScreen.textures[ti] != null) {
                this.app.rankingScreen.reloadAll();
                break;
            }
        }

        // Example: 60 fps gives floor(1e9/60) = 16,666,666 ns per frame.
        double nanos = (double)TimeUnit.SECONDS.toNanos(1L);
        double nanosPerFrame = nanos / (double)this.app.config.frameRate;
        this.frameNanos = (long)Math.floor(nanosPerFrame);
    }

    CopyOnWriteArrayList<FrameListener> listeners = new CopyOnWriteArrayList();

    public void addListener(FrameListener listener) {
        this.listeners.add(listener);
    }

    public static class FrameListener {
        public void onFrame() {
        }
    }
}
