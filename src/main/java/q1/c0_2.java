package q1;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds an opened APK (b) and the native library entry found in it (c). Whoever gets the holder
 * closes b.
 */
public class c0_2 {
    public ZipFile b;
    public ZipEntry c;

    /** Both arguments are the shrinker's variant selectors for this merged class; neither is kept. */
    public c0_2(int kind, boolean flag) {
    }
}
