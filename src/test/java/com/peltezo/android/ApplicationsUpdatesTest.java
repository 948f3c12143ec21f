/*
 * Exercises the applications and update method channels through MainActivity's engine:
 * MainActivityChannelsTest.call sends a method on a channel, and the test reads the answer.
 * Launcher apps are installed through Host, either as the shared set or one at a time. Update
 * tests write files under the cache and check the intents the activity starts through
 * Robolectric's shadows.
 */
package com.peltezo.android;

import static com.peltezo.android.MainActivityChannelsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import messenger.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import start.Host;

/** The applications and update channels, with launcher apps installed as the start's host has them. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsUpdatesTest {
    /**
     * Each test builds and sets up its own activity and takes the engine from it once.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Engine engine = activity.getFlutterEngine();

    /** FileProvider keeps the roots it read in a static map; each test has its own data folder. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Sends installApk with the path in a one-entry map and answers the reply map, which holds a
     * status and sometimes an error.
     */
    Map<?, ?> install(String path) {
        return (Map<?, ?>) call(engine, "peltezo/update", "installApk", Collections.singletonMap("path", path)).value;
    }

    @Test
    public void listApplicationsGivesLauncherAppsOnceSortedByNameIgnoringCase() {
        Host.installLauncherApps(activity);
        // A lowercase label "mail" sorts next to "Mail", since names compare ignoring case.
        Host.installLauncherApp(activity, "com.example.zmail", "mail", 0xff000000, "Main");
        // A blank label falls back to the package name, which then sorts as the display name
        // between mail and weather.
        Host.installLauncherApp(activity, "net.example.atlas", "  ", 0xff000000, "Main");
        Host.installLauncherApp(activity, "com.example.daemon", "Daemon", 0xff000000);
        List<String> listed = new ArrayList<>();
        for (Object app : (List<?>) call(engine, "peltezo/applications", "listApplications", null).value) {
            listed.add(((Map<?, ?>) app).get("packageName") + "=" + ((Map<?, ?>) app).get("displayName"));
        }
        // This app and the app without a launcher activity are left out; Mail's two activities give one entry.
        assertEquals(List.of("com.example.camera=Camera", "com.example.zmail=mail", "org.example.mail=Mail",
            "net.example.atlas=net.example.atlas", "com.example.weather=weather"), listed);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void getApplicationIconGives48PixelPngOrNull() {
        Host.installLauncherApps(activity);
        // The icon comes back as PNG bytes; decoding them shows a 48 by 48 image whose center
        // pixel has the camera's installed color.
        byte[] png = (byte[]) call(engine, "peltezo/applications", "getApplicationIcon", "com.example.camera").value;
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(48, icon.getWidth());
        assertEquals(48, icon.getHeight());
        assertEquals(0xff3366cc, icon.getPixel(24, 24));
        // An unknown or blank package name answers null rather than an error.
        assertNull(call(engine, "peltezo/applications", "getApplicationIcon", "com.example.missing").value);
        assertNull(call(engine, "peltezo/applications", "getApplicationIcon", " ").value);
    }

    @Test
    public void prepareInstallationFollowsTheInstallPermission() {
        // With the install permission granted, prepareInstallation answers ready and starts
        // nothing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(Map.of("status", "ready"), call(engine, "peltezo/update", "prepareInstallation", null).value);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(Map.of("status", "permission_required"), call(engine, "peltezo/update", "prepareInstallation", null).value);
        // Without the permission, the answer is permission_required, and the unknown-sources
        // settings screen opens for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.peltezo.android"), settings.getData());
    }

    @Test
    public void installApkLaunchesTheInstallerWithTheFileProviderUri() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Asks the channel for the update cache folder so the file lands where installApk accepts
        // it; the content only needs to be non-empty.
        File apk = new File(call(engine, "peltezo/update", "getUpdateCacheDirectory", null).value + "/app.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});

        assertEquals(Map.of("status", "launched"), install(apk.getPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The URI is built from the provider authority and the verified_updates root name, not
        // from the raw file path, and read permission is granted to the installer.
        assertEquals(Uri.parse("content://com.peltezo.android.update-files/verified_updates/app.apk"), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkRefusesFilesOutsideTheCacheEmptyOrWithoutPermission() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File updates = new File(activity.getCacheDir(), "verified-updates");
        updates.mkdirs();
        File outside = new File(activity.getFilesDir(), "app.apk");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[]{1});
        File empty = new File(updates, "empty.apk");
        empty.createNewFile();
        File notShared = new File(activity.getCacheDir(), "loose.apk");
        Files.write(notShared.toPath(), new byte[]{1});

        String refused = "APK is outside the application cache or is empty";
        // Escaping through "..", an empty file and a missing file all get the same refusal
        // message.
        for (String path : new String[]{updates + "/../../files/app.apk", empty.getPath(), updates + "/missing.apk"}) {
            assertEquals(path, Map.of("status", "failed", "error", refused), install(path));
        }
        // In the cache, but not under the FileProvider's verified-updates root.
        Map<?, ?> loose = install(notShared.getPath());
        // This file is in the cache but not under the provider's root, so the refusal comes from
        // the root check, and its message mentions the root.
        assertEquals("failed", loose.get("status"));
        assertTrue(String.valueOf(loose.get("error")), String.valueOf(loose.get("error")).contains("root"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Files.write(new File(updates, "app.apk").toPath(), new byte[]{1});
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // A valid file under the root still needs the permission; without it, the answer is
        // permission_required.
        assertEquals(Map.of("status", "permission_required"), install(updates + "/app.apk"));
    }
}
