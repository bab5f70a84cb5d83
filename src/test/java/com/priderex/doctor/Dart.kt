/*
 * Drives MainActivity under Robolectric as if it were Dart. call sends a method call through the
 * activity's engine and spins the main looper until the answer arrives, while received gathers
 * every message Android sends back. runStartedScreen and waitFor are shared with DartConsole and
 * the tests.
 */
package com.priderex.doctor

import android.app.Activity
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
    /**
     * setup runs the activity through create, start and resume, so its engine and channels exist
     * before the init block.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    /**
     * This is a getter, so after controller.recreate it returns the new activity.
     */
    val activity: MainActivity get() = controller.get()
    val received = CopyOnWriteArrayList<Any?>()

    init {
        activity.flutterEngine.dartExecutor.setDartSide { _, message, _ -> received.add(message) }
    }

    /** The answer to the last call, NO_ANSWER until it comes. */
    val answer = AtomicReference<Any?>(NO_ANSWER)

    /**
     * Sends a call and waits up to [seconds] for its answer; while waiting, a screen of the app that
     * was started for a result runs unless [screens] is false.
     */
    fun call(channel: String, method: String, arguments: Any? = null, seconds: Int = 10, screens: Boolean = true): Any? {
        // The answer is reset first so that one left by an earlier call is not taken for this one.
        answer.set(NO_ANSWER)
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer.set(result)
            // Errors become "error <code>" strings, so tests can compare them like ordinary
            // answers.
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = answer.set("error $errorCode")
            override fun notImplemented() = answer.set(NOT_IMPLEMENTED)
        }
        activity.flutterEngine.dartExecutor.dartSend("com.priderex.doctor/$channel", MethodCall(method, arguments), result)
        waitFor(seconds) {
            if (screens) runStartedScreen(activity)
            answer.get() !== NO_ANSWER
        }
        return answer.get()
    }

    companion object {
        /** Runs an activity of the app that was started for a result (the crop screen) and hands its result back. */
        fun runStartedScreen(activity: Activity) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: return
            // Intents aimed at other packages, such as system settings, are taken off the queue
            // but not run.
            if (started.intent.component?.packageName != activity.packageName) return
            @Suppress("UNCHECKED_CAST")
            val screenClass = Class.forName(started.intent.component!!.className) as Class<Activity>
            val screen = shadowOf(Robolectric.buildActivity(screenClass, started.intent).setup().get())
            // Delivers the screen's setResult values to the caller, which reaches its
            // onActivityResult listeners.
            shadowOf(activity).receiveResult(started.intent, screen.resultCode, screen.resultIntent)
        }

        /**
         * A private object is used because null is a valid answer.
         */
        val NO_ANSWER = Any()
        const val NOT_IMPLEMENTED = "not implemented"

        /** Runs the main looper until [done] or [seconds] pass. */
        fun waitFor(seconds: Int, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                // The short sleep gives worker threads and file observers time between looper
                // passes.
                Thread.sleep(10)
            }
            return done()
        }
    }
}
