/*
 * Starts MainActivity under Robolectric and checks what it sets up: a bridge holding the
 * BovedaUpdate plugin, a window blocked from screenshots unless the app is debuggable, and .jpg
 * files in the app's external Pictures folder removed at start, with old ones also removed on
 * stop. BovedaUpdateTest uses start() to get a running activity.
 */
package es.selnono.bovedadnns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The device's part: an installed WebView, which Capacitor's bridge asks for.
    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so start-time work has
        // already run when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startBuildsTheBridgeWithTheUpdatePlugin() {
        assertNotNull(start().get().getBridge().getPlugin("BovedaUpdate"));
    }

    @Test
    public void screenshotsAreBlockedUnlessDebuggable() {
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        // These flags belong to the shared application, so each start() sees whatever was set
        // last; clearing first makes the non-debuggable case explicit.
        app.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(secure, start().get().getWindow().getAttributes().flags & secure);
        app.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // With FLAG_DEBUGGABLE set, FLAG_SECURE is left off.
        assertEquals(0, start().get().getWindow().getAttributes().flags & secure);
    }

    @Test
    public void cameraPhotosGoAtStartAndOldOnesOnStop() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photo = new File(dir, "foto.jpg");
        File other = new File(dir, "nota.png");
        File folder = new File(dir, "album.jpg");
        // A .png and a directory named album.jpg sit next to the .jpg file to show that only
        // regular .jpg files are removed.
        assertTrue(photo.createNewFile() && other.createNewFile() && folder.mkdir());
        ActivityController<MainActivity> activity = start();
        // Removed at start even though it was just created, so age plays no part then.
        assertFalse(photo.exists());
        assertTrue(other.exists() && folder.exists());

        File old = new File(dir, "vieja.jpg");
        File recent = new File(dir, "reciente.jpg");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Five minutes and one second ago, just past the age that stop removes; recent keeps the
        // current time and survives.
        old.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000L - 1000);
        activity.pause().stop();
        assertFalse(old.exists());
        assertTrue(recent.exists() && other.exists());
    }
}
