/*
 * Installs packages into Robolectric's package manager before boot. It then checks what the boot
 * finds: LINE, which enables image sharing, and the studio's sibling apps, with system-flagged
 * apps left out. findInstalledPackages is called directly to show prefix and exact matching.
 * buildShareText shows that the App Pass build's share text ends with the sibling's link.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Installed-package checks through the package manager: LINE and the sibling apps, system apps left out. */
@RunWith(RobolectricTestRunner.class)
public class InstalledPackagesTest {
    private StartedApp started;

    @After
    public void stop() {
        started.close();
    }

    /**
     * flags carries ApplicationInfo bits; FLAG_SYSTEM marks an app that the boot scan leaves out.
     */
    private static void install(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void theBootFindsLineAndTheSiblingAppsButNoSystemApp() {
        install("jp.naver.line.android", 0);
        install("jp.selvevik.iaigiriheroap", 0);
        // A sibling-named app that carries the system flag.
        install("jp.selvevik.preinstalled", ApplicationInfo.FLAG_SYSTEM);
        started = StartedApp.start();
        GameContext app = started.app;
        assertTrue(app.imageShareEnabled);
        assertTrue(app.game.lineInstalled);
        // Only the non-system sibling appears in the list.
        assertEquals("jp.selvevik.iaigiriheroap", app.installedPackages);
        // With false, the name is matched as a prefix, so "jp.naver.line" finds
        // "jp.naver.line.android".
        assertEquals(List.of("jp.naver.line.android"), app.utils.findInstalledPackages("jp.naver.line", false));
        assertTrue(app.utils.findInstalledPackages("jp.naver.line", true).isEmpty()); // exact: only the full name

        app.config.appPass = true; // the App Pass build's tweet links the installed sibling's page
        app.utils.buildShareText("I scored 100");
        // The share text ends with the sibling's page link.
        assertTrue(app.shareMessage.endsWith("/twitterPRiai.html"));
    }

    @Test
    public void withoutLineOrSiblingsNothingIsFound() {
        started = StartedApp.start();
        assertFalse(started.app.imageShareEnabled);
        assertFalse(started.app.game.lineInstalled);
        // With nothing found, the list is an empty string, not null.
        assertEquals("", started.app.installedPackages);
    }
}
