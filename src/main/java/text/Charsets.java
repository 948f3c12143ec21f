/*
 * One shared constant, so text reads and writes use UTF-8 instead of the platform default.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset for text I/O (Kotlin Charsets.UTF_8). */
public final class Charsets {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
