package messenger;

import channel.MethodCallHandler;
import message.MethodCall;
import vpn.status.ErrorReporter;

/**
 * Stand-in for Flutter's BinaryMessenger: carries method calls between the app and the Dart side,
 * one named channel at a time.
 */
public interface Messenger {
    /** Calls that the Dart side makes on channel go to handler from now on; null removes it. */
    void setMethodCallHandler(String channel, MethodCallHandler handler);

    /** Sends call on channel to the Dart side; reply, when not null, gets the Dart side's answer. */
    void send(String channel, MethodCall call, ErrorReporter reply);
}
