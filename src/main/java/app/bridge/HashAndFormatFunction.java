/*
 * A function object switched by kind. Kind 0 returns a Network's string form, and kind 1 returns
 * the SHA-256 digest of a string as hex. Any other kind formats one Byte as two hex digits, and
 * kind 1 uses that form for each byte.
 */
package app.bridge;

import android.net.Network;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashAndFormatFunction implements Function1 {
    public final int kind;

    public HashAndFormatFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Network network = (Network) obj;
                network.getClass();
                return network.toString();

            case 1:
                String str = (String) obj;

                str.getClass();
                MessageDigest instance;
                try {
                    // The checked NoSuchAlgorithmException is rethrown unchecked because invoke
                    // cannot declare it.
                    instance = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw sneakyThrow(e);
                }
                byte[] bytes = str.getBytes(text.Charsets.DEFAULT);
                byte[] digest = instance.digest(bytes);
                // An empty separator, prefix and postfix with limit -1 join all 32 digest bytes
                // into a 64-character string.
                return ArraysKt.joinToString(digest, "", "", "", -1, "...",
                        new HashAndFormatFunction(2));

            default:
                Byte b = (Byte) obj;
                // A negative byte prints as its unsigned value, so -1 becomes ff and 15 becomes
                // 0f.
                return String.format("%02x", b.byteValue());

        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
