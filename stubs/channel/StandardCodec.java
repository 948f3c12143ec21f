package channel;

/**
 * Stand-in for Flutter's StandardMethodCodec. Calls and answers stay in the same process here, so
 * they pass as Java objects and need no encoding; the codec is only named by the channels.
 */
public final class StandardCodec {
    public static final StandardCodec INSTANCE = new StandardCodec();

    private StandardCodec() {
    }
}
