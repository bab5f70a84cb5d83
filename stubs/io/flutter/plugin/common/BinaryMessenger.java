// Stand-in for the Flutter engine's messenger (io.flutter is not served): messages between Dart and
// Android pass as objects, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }

    /** Android side: handles what Dart sends on the channel; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Android to Dart; reply may be null. */
    void send(String channel, Object message, MethodChannel.Result reply);
}
