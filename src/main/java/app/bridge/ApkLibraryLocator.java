/*
 * Locates native libraries packed inside the app's installed APKs. getApkPaths lists the base APK,
 * then any split APKs. findLibraryAbis scans every entry of each APK for lib/<abi>/<libName> and
 * collects the ABI folder names. findNativeLibrary probes a caller-supplied ABI list in order and
 * returns the first matching entry together with its still-open ZipFile. APKs that cannot be
 * opened are skipped rather than ending the search, and as a NetworkInterfaceIterator the class
 * reports no elements.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import vpn.status.LibraryLoaderLogger;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkLibraryLocator implements NetworkInterfaceIterator {

    /**
     * A null argument is ignored, and an IOException thrown by close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns null when no APK holds the library under any given ABI; on success the ZipFile stays
     * open because the returned holder carries it for reading the entry.
     */
    public static ZipEntryHolder findNativeLibrary(
            Context context,
            String[] abis,
            String libName,
            LibraryLoaderLogger tag) {
        for (String apkPath : getApkPaths(context)) {
            ZipFile zipFile = null;
            // Try up to five times to open the APK
            int attempt = 0;
            // Attempts 0 through 4 each try to open the APK; after the fifth failure the loop
            // exits with zipFile still null, and this APK is skipped.
            while (true) {
                int nextAttempt = attempt + 1;
                if (attempt >= 5) {
                    break;
                }
                try {
                    zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                    break;
                } catch (IOException e) {
                    attempt = nextAttempt;
                }
            }

            if (zipFile != null) {
                int pass = 0;
                while (true) {
                    int nextPass = pass + 1;
                    if (pass >= 5) {
                        break;
                    }

                    // ABIs are tried in array order, so the earliest listed one wins; with
                    // {"arm64-v8a", "armeabi-v7a"} and both present, arm64-v8a is returned.
                    for (String abi : abis) {
                        char c = File.separatorChar;
                        String entryPath = "lib" + c + abi + c + libName;

                        tag.log("Looking for %s in APK %s...", new Object[]{entryPath, apkPath});

                        ZipEntry entry = zipFile.getEntry(entryPath);
                        if (entry != null) {
                            ZipEntryHolder holder = new ZipEntryHolder(2, false);

                            holder.zipFile = zipFile;
                            holder.entry = entry;
                            return holder;
                        }
                    }
                    pass = nextPass;
                }

                // Reached only when no ABI matched in this APK, so its ZipFile is released before
                // the next path is tried.
                closeQuietly(zipFile);
            }
        }
        return null;
    }

    public static String[] findLibraryAbis(Context context, String libName) {
        char c = File.separatorChar;

        // Builds lib<sep>([^<sep>]*)<sep><libName>, where group 1 is a single directory level;
        // with '/' and libName libfoo.so, the entry lib/x86_64/libfoo.so yields x86_64, and
        // matches() requires the whole entry name to fit.
        Pattern compile = Pattern.compile("lib"
                + c
                + "([^\\"
                + c
                + "]*)"
                + c
                + libName);

        // A set, so an ABI found in both the base and a split APK is reported once; the order of
        // the returned array is not defined.
        HashSet hashSet = new HashSet();
        for (String apkPath : getApkPaths(context)) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            } catch (IOException e) {
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                Matcher matcher = compile.matcher(entries.nextElement().getName());
                if (matcher.matches()) {
                    hashSet.add(matcher.group(1));
                }
            }
            closeQuietly(zipFile);
        }

        Object[] array = hashSet.toArray(new String[hashSet.size()]);
        return (String[]) array;
    }

    /**
     * The base APK comes first, followed by the splits in ApplicationInfo order; with no splits
     * the result holds exactly one path.
     */
    public static String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitSourceDirs == null || splitSourceDirs.length == 0) {
            return new String[]{applicationInfo.sourceDir};
        }
        String[] paths = new String[splitSourceDirs.length + 1];
        paths[0] = applicationInfo.sourceDir;
        System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.length);

        return paths;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public NetworkInterface next() {
        return new NetworkInterface();
    }
}
