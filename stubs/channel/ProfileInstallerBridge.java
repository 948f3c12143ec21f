package channel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the body of Flutter's isolate-channel message handler (DartExecutor): the message is
 * the Dart isolate's service id as UTF-8 text. The app keeps no place for it, so it is read and
 * dropped.
 */
public final class ProfileInstallerBridge {
    private ProfileInstallerBridge() {
    }

    public static void handle(ByteBuffer message) {
        if (message == null) return;
        ByteBuffer copy = message.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        new String(bytes, StandardCharsets.UTF_8);
    }
}
