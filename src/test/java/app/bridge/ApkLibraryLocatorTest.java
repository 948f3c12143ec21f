/*
 * Checks how ApkLibraryLocator finds native libraries in the app's APKs. apk writes small zip
 * archives into the cache folder, and the test points ApplicationInfo's sourceDir and
 * splitSourceDirs at them. held scans /proc/self/fd to confirm that no archive stays open
 * afterwards. The steps build on each other: first the base APK runs alone, then a base plus a
 * missing file plus a split that holds a library the base lacks.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import app.bridge.ZipEntryHolder;
import vpn.status.LibraryLoaderLogger;

/** ApkLibraryLocator on small APKs (zips) set as the app's base and split APKs. */
@RunWith(RobolectricTestRunner.class)
public class ApkLibraryLocatorTest {
    /**
     * Writes a zip at dir/name with one single-byte entry per name and answers its path. Only the
     * entry names matter to the locator, not their contents.
     */
    static String apk(File dir, String name, String... entries) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(1);
                out.closeEntry();
            }
        }
        return file.getPath();
    }

    /** Whether this process holds a descriptor open on the file (Linux's /proc/self/fd). */
    static boolean held(String path) throws Exception {
        // Compares real paths because the links under /proc/self/fd point at resolved targets, not
        // at paths that may pass through symlinks.
        Path real = Paths.get(path).toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                // A descriptor can close between the listing and the link read; that IOException
                // is skipped so the scan goes on.
                try {
                    if (Files.readSymbolicLink(fd).equals(real)) return true;
                } catch (IOException closed) {
                }
            }
        }
        return false;
    }

    @Test
    public void findsLibrariesInTheBaseApkThenTheSplits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getCacheDir();
        ApplicationInfo info = context.getApplicationInfo();
        info.sourceDir = apk(dir, "base.apk", "lib/arm64-v8a/libcore.so", "lib/x86_64/libcore.so", "classes.dex");
        info.splitSourceDirs = null;
        assertArrayEquals(new String[]{info.sourceDir}, ApkLibraryLocator.getApkPaths(context));

        // The ABI array is in preference order: x86_64 comes first in it, so that entry wins even
        // though arm64-v8a comes first in the archive.
        ZipEntryHolder found = ApkLibraryLocator.findNativeLibrary(context, new String[]{"x86_64", "arm64-v8a"}, "libcore.so", new LibraryLoaderLogger());
        assertEquals("lib/x86_64/libcore.so", found.entry.getName());
        assertEquals(info.sourceDir, found.zipFile.getName());
        // The caller owns the returned ZipFile and closes it. After that, the held check shows
        // that neither lookup nor findLibraryAbis left the base APK open.
        found.zipFile.close();
        assertEquals(new HashSet<>(Arrays.asList("arm64-v8a", "x86_64")),
                new HashSet<>(Arrays.asList(ApkLibraryLocator.findLibraryAbis(context, "libcore.so"))));
        assertFalse(held(info.sourceDir));

        String missing = new File(dir, "missing.apk").getPath();
        String split = apk(dir, "split.apk", "lib/armeabi-v7a/libextra.so");
        info.splitSourceDirs = new String[]{missing, split};
        // Paths are the base APK, then the splits in their given order; a split file that does not
        // exist is still listed, and the lookup below passes over it.
        assertArrayEquals(new String[]{info.sourceDir, missing, split}, ApkLibraryLocator.getApkPaths(context));

        found = ApkLibraryLocator.findNativeLibrary(context, new String[]{"arm64-v8a", "armeabi-v7a"}, "libextra.so", new LibraryLoaderLogger());
        assertEquals("lib/armeabi-v7a/libextra.so", found.entry.getName());
        assertEquals(split, found.zipFile.getName());
        found.zipFile.close();
        assertArrayEquals(new String[]{"armeabi-v7a"}, ApkLibraryLocator.findLibraryAbis(context, "libextra.so"));
        // None of the requested ABIs has an entry for the library, so the answer is null with no
        // fallback to another ABI.
        assertNull(ApkLibraryLocator.findNativeLibrary(context, new String[]{"x86"}, "libcore.so", new LibraryLoaderLogger()));
    }
}
