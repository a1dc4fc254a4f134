// Stand-in for the engine's messenger. No Dart runs here: a caller takes the Dart side's part, sending
// method calls to a channel by its name and setting a handler for what the Android side invokes.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new TreeMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new TreeMap<>();

    /** The channels that the Android side has set up. */
    public Set<String> channels() {
        return platformHandlers.keySet();
    }

    /** Sends a call from the Dart side and returns the Android side's answer. */
    public Object send(String channel, String method, Object arguments) {
        Object[] answer = new Object[1];
        // Synchronous in this stub: an answer given after the handler returns is lost, whereas
        // Flutter replies asynchronously.
        platformHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Throws into the handler in this stub; Flutter hands the error to the Dart caller
                // as a PlatformException.
                throw new IllegalStateException(errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                throw new UnsupportedOperationException(channel + "." + method);
            }
        });
        return answer[0];
    }

    /** The Dart side's handler for what the Android side invokes on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        platformHandlers.put(channel, handler);
    }

    void deliverToDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, null);
        }
    }
}
