package vpn.status;

import channel.MethodCallHandler;
import channel.StandardCodec;
import message.MethodCall;
import messenger.Messenger;

/**
 * Stand-in for Flutter's MethodChannel: a named channel on a messenger. Calls from the Dart side go
 * to the handler set here; invokeMethod calls the Dart side.
 */
public class MessageChannel {
    private static final Object INJECTOR = new Object();

    private final Messenger messenger;
    private final String name;

    /** Calls and answers pass as Java objects here, so the codec is taken but not needed. */
    public MessageChannel(Messenger messenger, String name, StandardCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    /** The trailing int changes nothing. */
    public MessageChannel(Messenger messenger, String name, StandardCodec codec, int mergeId) {
        this(messenger, name, codec);
    }

    /** Flutter's setMethodCallHandler; null stops handling calls on this channel. */
    public void setHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Flutter's invokeMethod: calls method on the Dart side; callback may be null. */
    public void invokeMethod(String method, Object arguments, ErrorReporter callback) {
        // Flutter encodes the arguments with the codec and throws on values it cannot encode; here
        // any object passes through unchecked.
        messenger.send(name, new MethodCall(method, arguments), callback);
    }

    /**
     * Stands for FlutterInjector.instance(), the process-wide holder of Flutter's shared parts;
     * the stand-in has none to hold, so it is one shared object.
     */
    public static Object instance() {
        return INJECTOR;
    }
}
