package messenger;

/**
 * Stand-in for Flutter's BinaryMessenger.BinaryReply, the answer path of a raw message. The app
 * only names the type and never answers through it, so it has no members here.
 */
public interface Reply {
}
