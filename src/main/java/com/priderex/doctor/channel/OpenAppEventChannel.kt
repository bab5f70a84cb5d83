/*
 * Exposes an event stream that native code uses to push app-open payloads to Dart. init registers
 * the stream handler, and openApp emits only while a Dart listener is subscribed.
 */
package com.priderex.doctor.channel

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

/**
 * 启动app监听
 */
object OpenAppEventChannel {
    private const val START_EVENT_NAME =
        "com.priderex.doctor/open_app_event_channel"
    /**
     * Null until Dart starts listening and reset on cancel, so openApp drops any payload sent
     * outside that window.
     */
    var eventSink: EventSink? = null

    fun init(flutterEngine: FlutterEngine, callBack: (eventSink: EventSink) -> Unit) {
        EventChannel(flutterEngine.dartExecutor, START_EVENT_NAME).setStreamHandler(object :
            EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {
                eventSink = null
            }

            override fun onListen(arguments: Any?, events: EventSink?) {
                if(events!=null) {
                    callBack(events)
                    eventSink = events
                }
            }
        })
    }
    fun openApp(payload: String) {
        eventSink?.success(payload)
    }
}
