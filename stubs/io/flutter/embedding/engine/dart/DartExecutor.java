// Stand-in for the Flutter engine's DartExecutor (the host is not served). It plays Dart's side of the
// channels: invoke() delivers a call to a channel's handler and returns its answer, and every call that
// the platform sends to Dart is kept in events.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final List<MethodCall> events = new CopyOnWriteArrayList<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Keeps the call as it is now, as the engine's codec does when it encodes it. */
    @Override
    public void send(String channel, MethodCall call) {
        Object arguments = call.arguments instanceof Map ? new HashMap<>((Map<?, ?>) call.arguments) : call.arguments;
        events.add(new MethodCall(call.method, arguments));
    }

    /** Calls a method of a channel as Dart does; a handler that throws is answered with an error. */
    public Reply invoke(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.toString(), null);
        }
        return reply;
    }

    /** The answer of one call: kind is null until it comes. */
    public static class Reply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = errorCode + ": " + errorMessage;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return kind == null ? "no answer" : kind + (value == null ? "" : " " + value);
        }
    }
}
