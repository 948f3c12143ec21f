package vpn.status;

/**
 * Stand-in for Flutter's MethodChannel.Result: the answer to one method call, given once as a
 * value, an error or "not implemented".
 */
public interface ErrorReporter {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
