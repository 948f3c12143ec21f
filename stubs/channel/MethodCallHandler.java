package channel;

import message.MethodCall;
import vpn.status.ErrorReporter;

/**
 * Stand-in for Flutter's MethodChannel.MethodCallHandler: answers calls arriving on a channel.
 */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ErrorReporter result);
}
