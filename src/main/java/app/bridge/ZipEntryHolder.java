/*
 * A mutable pair that a caller fills with an opened archive and the entry found in it. Both fields
 * start null, and the constructor arguments are ignored.
 */
package app.bridge;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds an opened APK and the native library entry found in it. Whoever gets the holder closes
 * zipFile.
 */
public class ZipEntryHolder {
    public ZipFile zipFile;
    public ZipEntry entry;

    /** Neither argument is kept. */
    public ZipEntryHolder(int kind, boolean flag) {
    }
}
