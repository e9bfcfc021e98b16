package jp.obdeTia;

import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class AdController {

    public boolean ready = false;
    public boolean loading = false;
    public boolean finished = false;
    public HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
    public HashMap<String, Movie> movies = new HashMap<String, Movie>();


    public int state = 2;
    public int frameCount = 0;

    public abstract void attach(AppContext app);

    public abstract void setLocked(boolean state);

    public abstract boolean isDirty();

    public abstract boolean hasChanged();

    public abstract boolean isAnimating();

    public abstract boolean isFinished();

    public abstract boolean isLoaded();

    public abstract boolean isRunning();

    public abstract boolean isPaused();

    public abstract boolean isVisible();

    public abstract void update();

    abstract void prepare();

    abstract void flush();

    abstract void commit();

    abstract void begin();

    abstract boolean canUpdate();


    abstract void recycle();

    public abstract void dispose();

    public abstract void load();

    public abstract void setAlpha(int color, float alpha);

    public abstract void fill(float[][] gridData, int frameCount, int color);

    public abstract void setEnabled(boolean value);

    public abstract void setSelected(boolean value);

    public abstract void setFocused(boolean value);

    public abstract void setLevel(int level);

    public abstract void setSize(int color, int size);

    public abstract void setPosition(int color, float x, float y);

    public abstract void start();

    public abstract void restart();

    public abstract void finish();

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract void skip();

    public abstract void clear();

    public abstract void refresh();

    public abstract void setVisible(boolean value);

    public abstract void move(int idx, int level);

    public abstract void draw();

    public abstract void setRect(int left, int top, int right, int bottom, boolean reset);

    public abstract void drawText(int color, String text, int left, int top);

    public abstract ViewGroup getLayer(int layer);

    public abstract int compareGrid(float[][] gridData, float[][] gridData2, int color, int color2);

    public abstract int findRow(float[][] gridData, int color);


}
