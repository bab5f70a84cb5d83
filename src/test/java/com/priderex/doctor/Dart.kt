package com.priderex.doctor

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * Plays the Dart side in tests: starts MainActivity, sends calls through its engine and keeps what
 * Android sends to Dart.
 */
class Dart(intent: Intent = Intent(Intent.ACTION_MAIN)) {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    val received = CopyOnWriteArrayList<Any?>()

    init {
        activity.flutterEngine.dartExecutor.setDartSide { _, message, _ -> received.add(message) }
    }

    /** Sends a call; waits up to [seconds] for its answer, which stays NO_ANSWER when none came. */
    fun call(channel: String, method: String, arguments: Any? = null, seconds: Int = 10): Any? {
        val answer = AtomicReference<Any?>(NO_ANSWER)
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer.set(result)
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = answer.set("error $errorCode")
            override fun notImplemented() = answer.set(NOT_IMPLEMENTED)
        }
        activity.flutterEngine.dartExecutor.dartSend("com.priderex.doctor/$channel", MethodCall(method, arguments), result)
        waitFor(seconds) { answer.get() !== NO_ANSWER }
        return answer.get()
    }

    companion object {
        val NO_ANSWER = Any()
        const val NOT_IMPLEMENTED = "not implemented"

        /** Runs the main looper until [done] or [seconds] pass. */
        fun waitFor(seconds: Int, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return done()
        }
    }
}
