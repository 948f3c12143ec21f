package channel;

import java.nio.ByteBuffer;

import messenger.Reply;

/**
 * Stand-in for Flutter's BinaryMessenger.BinaryMessageHandler: takes a raw message on a channel.
 */
public interface MessageHandler {
    void handleBuffer(ByteBuffer message, Reply reply);
}
