/*
 * Tests the in-app update against a server on fixed port 8765 that offers a newer version than the
 * manifest's. A newer version must be offered in a dialog, downloaded into the cache and handed to
 * the package installer as a readable content URI. When the versions match, checkNow must say so
 * while check shows nothing. JUnit builds a new instance for each test, so each test gets its own
 * server and plain Activity, with nothing logged in.
 */
package com.midarix.scan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.midarix.scan.Stub.dialog;
import static com.midarix.scan.Stub.tap;
import static com.midarix.scan.Stub.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the hub (official_hub's port) offers 1.1.0; the app's manifest says 1.0.0. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fixed port instead of a free one, and no login or stored server: Update is expected to
     * reach the server on this port.
     */
    private final Stub s = Stub.start(8765);
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    @After public void close() { s.close(); }

    /**
     * Joins the latest dialog's texts with "|", or answers "" before any dialog, so until can poll
     * from the start.
     */
    private static String said() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : String.join("|", texts(dialog()));
    }

    @Test public void newerIsOfferedDownloadedAndHandedToInstaller() throws Exception {
        Update.checkNow(a);
        Stub.until(() -> said().contains("有新版本 1.1.0"));
        tap(dialog(), "现在更新");
        // The download runs in the background, so this waits for the installer launch.
        Stub.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The APK is shared through the app's file provider authority as cache/update.apk, not as
        // a file path.
        assertEquals("content://com.midarix.scan.files/cache/update.apk", i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The cached file must equal the APK the server serves, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/app.apk").toPath()),
                Files.readAllBytes(new File(a.getCacheDir(), "update.apk").toPath()));
    }

    @Test public void sameVersionCheckNowSaysSoAndCheckStaysQuiet() {
        // Makes the installed version equal the one offered.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.1.0";
        Update.check(a);
        Update.checkNow(a);
        Stub.until(() -> said().contains("已经是最新版 1.1.0"));
        long t = System.currentTimeMillis();
        // Waits half a second more so a late dialog from check would have shown.
        Stub.until(() -> System.currentTimeMillis() - t > 500);
        // Exactly one dialog, the one from checkNow, proves check stayed quiet.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
