package jp.obdeTia;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the studio server stand-in, runs the launcher through its real lifecycle
 * under Robolectric, lets its main looper run and prints what is on screen. Not part of the test suite (its
 * name is outside surefire's default patterns); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        try (StartedApp started = StartedApp.start()) {
            System.out.println("== server: " + started.server.baseUrl());
            // Every request the launch made, in order, with its parameters.
            for (studio.StudioServer.Request request : started.server.requests()) {
                System.out.println("  " + request.path + " " + request.params);
            }
            System.out.println("== screen:");
            print(started.activity.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Prints nothing after the heading when a dialog is showing; its views follow.
            System.out.println("== dialog: " + (dialog != null && dialog.isShowing() ? "" : "none"));
            if (dialog != null && dialog.isShowing()) {
                print(dialog.getWindow().getDecorView(), "  ");
            }
            System.out.println("== toast: " + (ShadowToast.getTextOfLatestToast() == null ? "none" : ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * Skips views that are INVISIBLE or GONE together with their whole subtree. Sizes are whatever
     * the layout pass under Robolectric gave.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews and their subclasses, such as buttons, show text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
