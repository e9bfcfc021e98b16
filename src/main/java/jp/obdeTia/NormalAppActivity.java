/*
 * Base activity that creates a GameContext in onCreate and forwards lifecycle, key, back-press and
 * window-focus events to it; subclasses supply only setupViews.
 */
package jp.obdeTia;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

/**
 * Base activity class.
 */
public abstract class NormalAppActivity extends FragmentActivity {

    public GameContext appManager = null;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("LoginManager onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When GameContext reports the back key blocked, the default back handling is skipped
        // entirely.
        if (appManager.isBackBlocked()) return;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        System.out.println("onConfigurationChanged " + newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up views.
     */
    public abstract void setupViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appManager is created before setupViews, so it already exists during the subclass's view
        // setup and in every later callback.
        appManager = new GameContext();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press goes to GameContext, whose result alone decides whether it counts as
        // handled; super.onKeyDown is never called.
        return appManager.handleKeyEvent(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Pause and resume reach the manager before the superclass call, while start, stop and
        // destroy reach it after.
        appManager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        appManager.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        appManager.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        appManager.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        System.out.println("onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        appManager.setForeground(hasFocus);

    }

}
