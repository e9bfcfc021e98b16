/*
 * Checks that what AppUtilities writes to private storage reads back after a restart, that missing
 * or altered files read as null, and that a failed unpack stops the app through a dialog. Each
 * test launches with StartedApp.start and keeps the launch in the started field so that stop() can
 * close it. A restart puts a second launch, on the same files, into that field.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Save data: the digit-key number files, string files, score records, preferences and the storage-full stop. */
@RunWith(RobolectricTestRunner.class)
public class SaveDataTest {
    /**
     * Reassigned by restart, so stop() always closes the latest launch, whose server the earlier
     * launch shared.
     */
    private StartedApp started;

    @After
    public void stop() {
        // Runs even when a test fails after its start, so the server does not outlive the test.
        started.close();
    }

    @Test
    public void numbersStringsRecordsAndPreferencesReadBackAfterARestart() throws Exception {
        started = StartedApp.start();
        AppUtilities utils = started.app.utils;
        utils.writeIntToFile("best", 123456789); // 10,000,000 or more: a chain of two records
        // A negative value checks that the sign survives the number format.
        utils.writeIntToFile("debt", -42);
        utils.writeStringToFile("userName", "プレイヤー1");
        // All three records go through this one output, which is closed after the loop and before
        // the restart reads them.
        AppUtilities.SaveOutput out = utils.openFileForWriting("records");
        // Covers a positive score, zero and the smallest int plus one at the far negative end.
        for (int score : new int[] {7, 0, -2147483647}) {
            utils.writeScoreRecord(score, 0, out);
        }
        utils.closeOutput(out);
        utils.writePrefInt("stage", "cleared", 3);

        // restart destroys the first activity and launches another, so every read below goes
        // through a fresh AppUtilities.
        started = started.restart();
        utils = started.app.utils;
        assertEquals(123456789, utils.readNumberFromFile("best").intValue());
        assertEquals(-42, utils.readNumberFromFile("debt").intValue());
        assertEquals("プレイヤー1", utils.readStringFromFile("userName"));
        assertEquals("プレイヤー1", started.app.userName); // the boot reads the name back
        List<Integer> records = new ArrayList<>();
        AppUtilities.SaveInput in = utils.openInputFile("records");
        // readScoreRecord returns null after the last record, which ends the loop, and the records
        // must come back in the order written.
        for (Number n; (n = utils.readScoreRecord(in)) != null; ) {
            records.add(n.intValue());
        }
        assertEquals(List.of(7, 0, -2147483647), records);
        assertEquals(3, utils.readPrefInt("stage", "cleared", 0));
        // A key that was never written reads as -1 here.
        assertEquals(-1, utils.readPrefIntOrUnset("stage", "lost"));
    }

    @Test
    public void aMissingOrAlteredFileReadsAsNothing() throws Exception {
        started = StartedApp.start();
        AppUtilities utils = started.app.utils;
        // A name with no file behind it reads as null for numbers and strings alike.
        assertNull(utils.readNumberFromFile("never_written"));
        assertNull(utils.readStringFromFile("never_written"));
        utils.writeIntToFile("coins", 500);
        // the files sit beside files/, named filesDir + name
        try (RandomAccessFile file = new RandomAccessFile(started.activity.getFilesDir() + "coins", "rw")) {
            // Flips the lowest bit of the last byte, and the read must then refuse the whole value
            // rather than return a different number.
            file.seek(file.length() - 1);
            int last = file.read();
            file.seek(file.length() - 1);
            file.write(last ^ 1);
        }
        assertNull(utils.readNumberFromFile("coins"));
    }

    @Test
    public void aFullStorageStopsTheAppWithADialog() throws Exception {
        started = StartedApp.start();
        GameContext app = started.app;
        // a folder that cannot be made (its parent is a file) has no free space
        File blocker = new File(started.activity.getFilesDir(), "blocker");
        // createNewFile returning true proves that blocker is a plain file, so blocker/fonts/
        // cannot be created.
        assertTrue(blocker.createNewFile());
        // The sound runs before the failure, so the later check shows that the failure paused it.
        assertFalse(app.soundManager.paused);
        // The unpack returns an empty result, and the dialog appears once settle has let the main
        // looper run.
        assertTrue(app.utils.unzipResource("font", "raw", blocker + "/fonts/").isEmpty());
        started.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(app.exiting);
        assertTrue(app.soundManager.paused); // the sound stops
        // Tapping the neutral button and letting the looper run finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        started.settle();
        assertTrue(started.activity.isFinishing());
    }
}
