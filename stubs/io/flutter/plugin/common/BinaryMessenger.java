// Stand-in for the Flutter engine's BinaryMessenger (the host is not served): without a codec, it carries
// method calls between Dart and the channels' handlers as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the handler of a channel, or removes it with null. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the platform to Dart. */
    void send(String channel, MethodCall call);
}
