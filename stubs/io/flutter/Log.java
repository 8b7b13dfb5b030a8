// Stand-in for the Flutter engine's io.flutter.Log (the host is not served): logs through android.util.Log.
package io.flutter;

public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
