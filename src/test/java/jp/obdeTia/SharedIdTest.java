/*
 * Checks that the launcher makes one random UUID, keeps it and a non-empty share id across a
 * restart, and hands the id to another app through DataBroadcastReceiver. An ordered broadcast
 * addressed to that receiver is answered through its result extras, which the final receiver reads
 * once the main looper has run.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The id shared with sibling apps (DataBroadcastReceiver), from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SharedIdTest {

    @Test
    public void uuidIsMadeOnceAndAnsweredToASibling() {
        try (StartedApp first = StartedApp.start()) {
            String id = first.activity.getSharedPreferences("jp.obdeTia.id", 0).getString("id", null);
            // fromString throws unless the stored id is a well-formed UUID, and that throw is the
            // whole check.
            UUID.fromString(id);
            String shareId = first.app.pendingShareId;
            assertNotEquals("", shareId);

            // second runs on first's files, so the same ids must come back instead of new ones;
            // try closes first, whose server second also uses.
            StartedApp second = first.restart();
            assertEquals(shareId, second.app.pendingShareId);
            assertEquals(id, second.activity.getSharedPreferences("jp.obdeTia.id", 0).getString("id", null));

            // The one-slot array lets the anonymous receiver pass its result out of the callback.
            final Bundle[] answer = new Bundle[1];
            Intent ask = new Intent().setComponent(new ComponentName("jp.obdeTia", "jp.obdeTia.DataBroadcastReceiver"));
            second.activity.sendOrderedBroadcast(ask, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    answer[0] = getResultExtras(false);
                }
            }, null, 0, null, null);
            // The ordered broadcast is delivered only when the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id, answer[0].getString("id"));
            assertEquals("jp.obdeTia", answer[0].getString("PackageName"));
            assertEquals(Analytics.getBootMonth(), answer[0].getInt("BootM"));
        }
    }
}
