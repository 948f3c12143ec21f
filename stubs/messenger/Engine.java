package messenger;

import android.os.Handler;
import android.os.Looper;

import channel.MethodCallHandler;
import message.MethodCall;
import vpn.status.ErrorReporter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Flutter's FlutterEngine with its DartExecutor, the messenger between the app and
 * the Dart side. The Dart side is whoever plays it (the start driver, a test): it calls into the
 * app with callFromDart and sees the app's own calls through its DartHandler.
 */
public class Engine implements Messenger {
    /** The Dart side's end: receives what the app sends on any channel. */
    public interface DartHandler {
        void onMethodCall(String channel, MethodCall call, ErrorReporter reply);
    }

    private final ConcurrentHashMap<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile DartHandler dartHandler;

    @Override
    public void setMethodCallHandler(String channel, MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Without a Dart-side handler the call is answered as not implemented, as Flutter does. */
    @Override
    public void send(String channel, MethodCall call, ErrorReporter reply) {
        DartHandler target = dartHandler;
        if (target != null) {
            target.onMethodCall(channel, call, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }

    public void setDartHandler(DartHandler handler) {
        this.dartHandler = handler;
    }

    /**
     * A call from the Dart side: it reaches the channel's handler on the main thread, and reply
     * gets the handler's answer. A channel with no handler answers not implemented; a handler that
     * throws a RuntimeException answers an "error" error, as Flutter does.
     */
    public void callFromDart(final String channel, final MethodCall call, final ErrorReporter reply) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MethodCallHandler handler = handlers.get(channel);
                if (handler == null) {
                    reply.notImplemented();
                    return;
                }
                try {
                    handler.onMethodCall(call, reply);
                } catch (RuntimeException e) {
                    // Flutter also sends the exception's stack trace with the error, while here
                    // the details are always null.
                    reply.error("error", e.getMessage(), null);
                }
            }
        });
    }
}
