/*
 * Exercises the renderer's callbacks and the text renderer through the RecordingGL shadow. The
 * tests cover letterbox scaling on two screen shapes, the order of draws in a frame, the text
 * texture cache, two-unit masked textures, texture reload after a new surface, and a flip value
 * outside 0 to 6. RecordingGL keeps its log in static lists shared by all tests. Each test
 * therefore clears calls before the part it measures, then reads the log through draws, count and
 * called. Every test starts from a booted app with a 1080x1920 surface.
 */
package jp.obdeTia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.nio.Buffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The frame loop and the GL layer from the launcher. No GL thread runs under Robolectric: each test plays it by
 * calling the renderer's callbacks, and RecordingGL records the GL calls to show what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameLoopTest.RecordingGL.class)
public class FrameLoopTest {
    /** The four letterbox bars on a 1080x1920 screen (44 design units above and below the 640x960 design). */
    static final List<String> BARS = Arrays.asList("fill -100,-144 840x100 rgba 0,0,0,1", "fill 640,-144 100x1248 rgba 0,0,0,1",
            "fill -100,1004 840x100 rgba 0,0,0,1", "fill -100,-144 100x1248 rgba 0,0,0,1");

    /** Test-only GLES20: hands out ids and records binds, viewports, deletes and draws (rect of the first vertex array). */
    @Implements(GLES20.class)
    public static class RecordingGL {
        /**
         * Static and shared across tests; a test clears it before the stretch it checks.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * These are the vertex arrays set since the last draw: positions first, then texcoords if
         * the draw is textured.
         */
        static final List<float[]> arrays = new ArrayList<>();
        /**
         * Holds the last 4-component attribute, which the draw log prints as the colour.
         */
        static float[] color;
        static float[] texcoords;
        /**
         * Never reset, so texture and program ids keep rising for the whole run and none repeats.
         */
        static int lastId;

        @Implementation
        protected static void glGenTextures(int n, int[] ids, int offset) {
            ids[offset] = ++lastId;
            calls.add("gen " + lastId);
        }

        @Implementation
        protected static int glCreateProgram() {
            return ++lastId;
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] ids, int offset) {
            calls.add("delete " + ids[offset]);
        }

        @Implementation
        protected static void glViewport(int x, int y, int w, int h) {
            calls.add("viewport " + x + "," + y + " " + w + "x" + h);
        }

        @Implementation
        protected static void glActiveTexture(int unit) {
            // Logs the unit index relative to GL_TEXTURE0, so GL_TEXTURE1 is logged as "unit 1".
            calls.add("unit " + (unit - GLES20.GL_TEXTURE0));
        }

        @Implementation
        protected static void glBindTexture(int target, int id) {
            calls.add("bind " + id);
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) {
            // Reads through a duplicate, so the buffer's own position is left as the renderer set
            // it.
            float[] v = new float[((FloatBuffer) data).remaining()];
            ((FloatBuffer) data).duplicate().get(v);
            // Size-4 data is taken as colour; any other size is treated as positions or texcoords.
            if (size == 4) {
                color = v;
            } else {
                arrays.add(v);
            }
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Reads the positions as (x0,y0),(x0,y1),(x1,…), giving width p[4]-p[0] and height
            // p[3]-p[1]. The +0f turns -0 into 0, so "-0" never appears in the log.
            float[] p = arrays.get(0);
            calls.add(String.format("%s %.0f,%.0f %.0fx%.0f rgba %.0f,%.0f,%.0f,%.0f", arrays.size() > 1 ? "tex" : "fill",
                    p[0] + 0f, p[1] + 0f, p[4] - p[0], p[3] - p[1], color[0], color[1], color[2], color[3]));
            // Kept for the flip test, which compares the texcoords of successive draws.
            texcoords = arrays.size() > 1 ? arrays.get(1) : null;
            // Cleared so the next draw starts with its own positions at index 0.
            arrays.clear();
        }
    }

    StartedApp started;
    GameContext app;

    @Before
    public void start() {
        started = StartedApp.start();
        app = started.app;
        // No quad buffer exists until the surface has been created.
        assertNull(app.textRenderer.quadBuffer);
        StartedApp.beginBehindKeyCheck(app);
        // Stands in for the GL thread: the surface is created first, then sized to 1080x1920.
        app.renderer.onSurfaceCreated(null, null);
        app.renderer.onSurfaceChanged(null, 1080, 1920);
    }

    @After
    public void stop() {
        started.close();
    }

    List<String> draws() {
        List<String> draws = new ArrayList<>();
        for (String call : RecordingGL.calls) {
            if (call.startsWith("fill") || call.startsWith("tex")) {
                draws.add(call);
            }
        }
        return draws;
    }

    /**
     * The trailing space makes "gen" match only entries logged as "gen <id>".
     */
    int count(String kind) {
        int n = 0;
        for (String call : RecordingGL.calls) {
            n += call.startsWith(kind + " ") ? 1 : 0;
        }
        return n;
    }

    boolean called(String... run) {
        // True when the given calls appear back to back somewhere in the log.
        return Collections.indexOfSubList(RecordingGL.calls, Arrays.asList(run)) >= 0;
    }

    @Test
    public void resizeFitsTheDesignOnTallerAndWiderScreens() throws InterruptedException {
        // 1080/640 = 1.6875 < 1920/960: the 88 spare design units above and below are capped at 44, the rest
        // becomes a 75 px margin.
        assertEquals(1.6875f, app.textRenderer.scale, 0);
        assertEquals(0f, GameContext.offsetX, 0);
        assertEquals(44f, GameContext.offsetY, 0);
        // 960 plus 44 on each side gives a design height of 1048.
        assertEquals(1048f, GameContext.scaledHeight, 0);
        // 1048 × 1.6875 = 1768.5, which becomes a viewport height of 1768 above the 75 px margin.
        assertTrue(called("viewport 0,75 1080x1768"));
        // A wider screen: the height decides the scale and the sides get pixel margins.
        app.renderer.onSurfaceChanged(null, 1536, 2048);
        // 2048/960 ≈ 2.1333; the design width becomes 640 × 2.1333 = 1365.3 → 1365 px, and the
        // side margin (1536 − 1365)/2 = 85.5 → 85.
        assertEquals(2048f / 960, app.textRenderer.scale, 1e-6);
        assertEquals(0f, GameContext.offsetY, 0);
        assertEquals(85, app.textRenderer.marginX);
        assertTrue(called("viewport 85,0 1365x2048"));
        // With no font name the font check's thread ends quietly and the scale stays.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // The font check runs on its own thread, so its exceptions would reach the default
        // handler; the handler is swapped in here and restored afterwards.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        app.fontName = null;
        app.renderer.onSurfaceChanged(null, 1080, 1920);
        // Gives the check's thread time to finish before the handler is put back.
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), crashes);
        assertEquals(1.6875f, app.textRenderer.scale, 0);
    }

    @Test
    public void aFrameDrawsThePopupOrTheOpenRankingThenTheBarsAndOnlyWhiteWhenNotReady() {
        // A popup with a no-op action, so the first frame has a dialog to draw.
        app.utils.enqueueDialog(new AppUtilities.MessageDialogItem("Title", "Message", "OK", null, null) {
            @Override
            public void onAction() {
            }
        });
        RecordingGL.calls.clear();
        app.renderer.onDrawFrame(null);
        List<String> draws = draws();
        // The game layer (Analytics.loadScene, a plain hook here) draws nothing; then the popup: its backdrop over
        // the whole design area, its frame and texts; then the bars.
        assertEquals("fill 0,-44 640x1048 rgba 0,0,0,0", draws.get(0));
        // Every draw between the backdrop and the bars is textured.
        assertTrue(draws.subList(1, draws.size() - 4).stream().allMatch(d -> d.startsWith("tex")));
        assertEquals(BARS, draws.subList(draws.size() - 4, draws.size()));

        // The ranking board in place of the card overlay and the popup: its black background, then the bars.
        app.uiLayer.loadRanking(0, true, false);
        RecordingGL.calls.clear();
        app.renderer.onDrawFrame(null);
        // The board's background covers the whole screen, bar area included: -100,-144 840x1248.
        List<String> board = new ArrayList<>(Collections.singletonList("fill -100,-144 840x1248 rgba 0,0,0,1"));
        board.addAll(BARS);
        assertEquals(board, draws());

        // When the app is not ready, a frame draws only a white full-screen fill, without the
        // bars.
        app.ready = false;
        RecordingGL.calls.clear();
        app.renderer.onDrawFrame(null);
        assertEquals(Collections.singletonList("fill -100,-144 840x1248 rgba 1,1,1,1"), draws());
    }

    @Test
    public void aStringDrawnTwiceUsesOneCachedTextureAndAFullCacheIsCleared() {
        RecordingGL.calls.clear();
        app.textRenderer.drawText("score", 0, 0);
        app.textRenderer.drawText("score", 0, 20);
        // Drawing the same string a second time at another position reuses its texture, so only
        // one texture is generated.
        assertEquals(1, count("gen"));
        // "score" plus cacheCapacity − 1 other strings fill the cache exactly, so nothing is
        // deleted yet.
        for (int i = 1; i < GLTextRenderer.cacheCapacity; i++) {
            app.textRenderer.drawText("s" + i, 0, 0);
        }
        assertEquals(0, count("delete"));
        // The string that overflows the cache clears it: cacheCapacity deletes, then one more gen
        // for the new string.
        app.textRenderer.drawText("one more", 0, 0);
        assertEquals(GLTextRenderer.cacheCapacity, count("delete"));
        assertEquals(GLTextRenderer.cacheCapacity + 1, count("gen"));
    }

    @Test
    public void aMaskedTextureBindsTwoTexturesAndALostContextReloadsEveryLiveTexture() {
        RecordingGL.calls.clear();
        Texture effects = new Texture(app.textRenderer, app.activity, "r000");
        app.textRenderer.drawGlyph(effects, 0, 0, 64, 64, 0, 0, 64, 64);
        // The masked texture binds its first id on unit 0 and its second on unit 1.
        assertTrue(called("unit 0", "bind " + effects.getTextureId(0), "unit 1", "bind " + effects.getTextureId(1)));
        // A string first drawn after it is bound on the single-texture unit, not left on unit 1.
        app.textRenderer.drawText("after", 0, 0);
        // Looks up the cached texture of "after" through its slot, keyed with no second argument.
        int text = app.textRenderer.cacheEntries[app.textRenderer.getCacheSlot("after", null)].getTextureId(0);
        assertTrue(called("unit 2", "bind " + text));
        assertFalse(app.textRenderer.cacheEntries[app.textRenderer.getCacheSlot("after", null)].hasMask());

        // The game's three textures that are live at this point.
        Texture[] live = {app.game.uiTexture, app.game.sheet, app.game.atlas};
        int[] before = {live[0].getTextureId(0), live[1].getTextureId(0), live[2].getTextureId(0)};
        RecordingGL.calls.clear();
        // A second onSurfaceCreated plays a lost context: exactly one gen per live texture, each
        // with a new id.
        app.renderer.onSurfaceCreated(null, null);
        assertEquals(live.length, count("gen"));
        for (int i = 0; i < live.length; i++) {
            assertNotEquals(before[i], live[i].getTextureId(0));
        }
    }

    @Test
    public void aFlipOutside0To6DrawsTheTexcoordsAsGivenOnEveryDraw() {
        Texture effects = new Texture(app.textRenderer, app.activity, "r000");
        app.textRenderer.drawGlyph(effects, 0, 0, 64, 64, 0, 0, 64, 64);
        float[] unflipped = RecordingGL.texcoords;
        // 7 lies outside 0 to 6; both the next draw and the one after it keep the unflipped
        // texcoords.
        app.textRenderer.setFlip(7);
        app.textRenderer.drawGlyph(effects, 0, 0, 64, 64, 0, 0, 64, 64);
        assertArrayEquals(unflipped, RecordingGL.texcoords, 0);
        app.textRenderer.drawGlyph(effects, 0, 0, 64, 64, 0, 0, 64, 64);
        assertArrayEquals(unflipped, RecordingGL.texcoords, 0);
    }
}
