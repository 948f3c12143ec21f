/*
 * Static helpers for streams, comparisons, hex and small collections, plus three app steps:
 * checking a payment URL, splitting the runtime config text into its two configs, and switching an
 * outbound with rollback. The switch has a fixed order: select, then commit, then close the old
 * connections. Any commit failure is undone, or reported as unconfirmed, before it reaches the
 * caller.
 */
package util;

import android.util.Log;

import app.bridge.ResolveStateException;
import app.bridge.RuntimeConfig;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import text.StringUtils;

/** Stream, comparison and collection helpers, and the app's payment-URL, config and switch steps. */
public final class IoUtils {
    private IoUtils() {
    }

    /** Null-safe compareTo: null sorts first. */
    public static int compareValues(Comparable a, Comparable b) {
        // The same reference, including two nulls, is equal before either value is dereferenced.
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /** Lowercase hex of the bytes. */
    public static String encode(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The shift keeps the sign, so masking with 0xF is what limits the index to 0..15. For
            // example, byte -1 gives digits 15 and 15, which is "ff".
            sb.append(digits[(b >> 4) & 0xF]).append(digits[b & 0xF]);
        }
        return sb.toString();
    }

    /** A one-element list. */
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    /** A set of the elements in their given order, duplicates dropped. */
    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        // LinkedHashSet keeps first-seen order, so setOf("a", "b", "a") iterates a then b.
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    /**
     * Closes c after a failure: an exception from close is added to cause as suppressed, so the
     * caller can rethrow cause unchanged. Without a cause it simply closes.
     */
    public static void closeFinally(Closeable c, Throwable cause) {
        // A null resource is a no-op, as with try-with-resources.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException closeException) {
            // With no primary failure there is nothing to attach to, so the close failure itself
            // is thrown, with an IOException wrapped as unchecked.
            if (cause == null) {
                throw new UncheckedIOException(closeException);
            }
            cause.addSuppressed(closeException);
        } catch (RuntimeException | Error closeException) {
            if (cause == null) {
                throw closeException;
            }
            cause.addSuppressed(closeException);
        }
    }

    /** Writes the text to the stream in the charset (the stream is left open). */
    public static void writeText(OutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }

    /** Calls action with each line of the file, read as UTF-8. */
    public static void forEachLine(File file, Function1 action) throws IOException {
        // try-with-resources closes the file even if action throws. InputStreamReader replaces
        // malformed bytes rather than failing, unlike readUtf8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                action.invoke(line);
            }
        }
    }

    /** Reads the rest of the stream as UTF-8 text; bytes that are not UTF-8 fail. The stream stays open. */
    public static String readUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream. All bytes are collected before decoding, so a
        // multi-byte char split across two reads still decodes.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        // REPORT makes invalid bytes throw a CharacterCodingException, which is an IOException,
        // instead of turning them into replacement chars.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(out.toByteArray()))
                .toString();
    }

    /** The allowed payment URL: https with a non-blank host. */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            // URI syntax errors are caught and give false. getHost is null for forms such as
            // "https:foo" that have no server part.
            URI uri = new URI(url);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null && !StringUtils.isBlank(host);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Splits the runtime config: a JSON object with a "singBox" member gives that member as the
     * sing-box config and its optional "xray" member as the Xray config, each as JSON text. Any
     * other text is the sing-box config alone, with no Xray part.
     */
    public static RuntimeConfig parseRuntimeConfig(String configText) {
        JSONObject root;
        try {
            // Text that is not a JSON object is taken whole as the first config, with no second
            // part.
            root = new JSONObject(configText);
        } catch (JSONException e) {
            return new RuntimeConfig(configText, null);
        }
        Object singBox = root.opt("singBox");
        // A missing or JSON-null singBox member means the object is itself the first config, so
        // the original text is kept unchanged.
        if (singBox == null || singBox == JSONObject.NULL) {
            return new RuntimeConfig(configText, null);
        }
        Object xray = root.opt("xray");
        // toString renders an object member as compact JSON text. For example,
        // {"singBox":{...},"xray":null} gives the inner object and no second config.
        return new RuntimeConfig(singBox.toString(), xray == null || xray == JSONObject.NULL ? null : xray.toString());
    }

    /**
     * Switches a selector group from current to target. select moves the core to target, then
     * commit records it. When commit fails the core is moved back to current and the failure is
     * rethrown; when that is not possible the outcome cannot be confirmed, which is a
     * ResolveStateException. Afterwards closeConnections drops connections still on the old
     * outbound; a failure there is logged and the switch still counts.
     */
    public static void sendRequest(String current, String target, Function1 select, Function1 commit, Function0 closeConnections) {
        // select runs before commit, so the core is already on target when the choice is recorded.
        select.invoke(target);
        try {
            commit.invoke(target);
        } catch (Throwable failure) {
            // A blank current leaves nothing to move back to, so the failure is wrapped as an
            // unconfirmed state rather than rethrown on its own.
            if (StringUtils.isBlank(current)) {
                throw new ResolveStateException("Outbound switch could not be rolled back: no previous outbound", failure);
            }
            try {
                select.invoke(current);
            } catch (Throwable rollbackFailure) {
                // The rollback error is attached as suppressed, so the original commit failure
                // stays the cause.
                failure.addSuppressed(rollbackFailure);
                throw new ResolveStateException("Outbound switch could not be rolled back to " + current, failure);
            }
            // The rollback worked, so the core is back on current and the commit failure is
            // rethrown unchanged.
            throw failure;
        }
        try {
            // Reached only after a confirmed commit. Closing is best effort: a failure is logged
            // and does not undo the switch.
            closeConnections.invoke();
        } catch (Throwable t) {
            Log.w("PELTEZOVpnService", "failed to close connections after outbound switch", t);
        }
    }
}
