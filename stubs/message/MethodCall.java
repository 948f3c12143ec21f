package message;

import java.util.Map;

/**
 * Stand-in for Flutter's MethodCall: a method name and its arguments as the codec gave them.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) throw new IllegalArgumentException("method must not be null");
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value under key when the arguments are a map; null when there are no arguments or the
     * key is absent.
     */
    public Object argument(String key) {
        if (arguments == null) return null;
        // Flutter also reads keys from an org.json JSONObject; here that throws
        // ClassCastException.
        if (arguments instanceof Map) return ((Map) arguments).get(key);
        throw new ClassCastException("Method call arguments are not a map: " + arguments.getClass().getName());
    }
}
