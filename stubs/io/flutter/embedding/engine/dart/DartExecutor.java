// Stand-in for the Flutter engine's DartExecutor (io.flutter is not served): it joins the Android
// channels to whatever plays the Dart side.
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives every message Android sends, with its channel's name. */
    public interface DartSide {
        void receive(String channel, Object message, MethodChannel.Result reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /**
     * Dart to Android: a channel with no handler answers not implemented. As in the engine, an
     * answer is taken only on the main thread; from another thread it throws there.
     */
    public void dartSend(String channel, Object message, MethodChannel.Result reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(message, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    onMainThread();
                    reply.success(result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    onMainThread();
                    reply.error(errorCode, errorMessage, errorDetails);
                }

                @Override
                public void notImplemented() {
                    onMainThread();
                    reply.notImplemented();
                }
            });
        }
    }

    private static void onMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("answer from " + Thread.currentThread().getName() + ", not the main thread");
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, MethodChannel.Result reply) {
        // With no Dart side set, the message is dropped and reply is never answered; the engine
        // answers empty when Dart has no handler.
        if (dartSide != null) {
            dartSide.receive(channel, message, reply);
        }
    }
}
