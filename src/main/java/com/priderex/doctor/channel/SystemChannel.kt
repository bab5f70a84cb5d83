/*
 * Answers Dart requests on a method channel to keep the screen awake and to read the media volume.
 * The wake-lock calls toggle the keep-screen-on flag on the window of the Activity passed to init,
 * so they affect only that window. The volume call reads the music stream through the
 * application's audio service.
 */
package com.priderex.doctor.channel

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import com.priderex.doctor.APP
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

object SystemChannel {

    private const val CHANNEL_NAME = "com.priderex.doctor/system_channel"
    private lateinit var methodChannel: MethodChannel
    /**
     * Must run before Dart uses the channel, and the handler holds on to this activity for as long
     * as it is registered.
     */
    fun init(flutterEngine: FlutterEngine, activity: Activity) {
        methodChannel =
            MethodChannel(flutterEngine.dartExecutor, CHANNEL_NAME).apply {
                setMethodCallHandler { call, result ->
                    when (call.method) {
                        "enableWakelock" -> {
                            enableWakelock(activity)
                            result.success(null)
                        }
                        "disableWakelock" -> {
                            disableWakelock(activity)
                            result.success(null)
                        }
                        "getCurrentVolume" -> result.success(getCurrentVolume())
                        else -> result.notImplemented()
                    }
                }
            }
    }

    private fun getCurrentVolume(): Double {
        val mAudioManager = APP.instance.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 获取当前音量
        val current =
            mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max =
            mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Returns a fraction from 0 to 1, so volume 5 of a max of 15 gives about 0.333. A max of 0
        // is replaced by 1, which avoids dividing by zero.
        return current.toDouble() / if (max == 0) 1 else max
    }

    private fun enableWakelock(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun disableWakelock(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
