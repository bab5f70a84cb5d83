/*
 * Turns the console into the Dart side of the app's channels. main runs the single Robolectric
 * test, whose run boots MainActivity, prints every call and event the app sends to Dart, and sends
 * each input line as a method call, printing its answer. A reader thread queues stdin while the
 * main thread sends lines, idles the looper and runs crop screens. pending counts unanswered calls
 * so the loop can outlast the input.
 */
package com.priderex.doctor

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The start: boots APP and MainActivity under Robolectric, then plays the Dart side on the console.
 * Each input line is `<channel> <method> [JSON arguments]`; a string "bytes:<path>" is sent as that
 * file's bytes. The optional argument is a link that the app is launched with.
 */
fun main(args: Array<String>) {
    // The link goes through a system property because JUnitCore creates the test class itself.
    args.firstOrNull()?.let { System.setProperty("doctor.link", it) }
    val result = JUnitCore.runClasses(DartConsole::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit status is 0 only when the test passed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val END = "\u0000"

@RunWith(RobolectricTestRunner::class)
class DartConsole {
    private val pending = AtomicInteger()

    @Test
    fun run() {
        // Registers GalleryProvider under MediaStore's authority so gallery saves land in its
        // files.
        Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        val link = System.getProperty("doctor.link")
        val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        dart.setDartSide { channel, message, _ ->
            if (message is MethodCall) println("call $channel ${message.method} ${show(message.arguments)}")
            else println("event $channel ${show(message)}")
        }
        // Listening from the start lets the event for a launch link be printed.
        send(activity, "com.priderex.doctor/open_app_event_channel listen")
        val lines = LinkedBlockingQueue<String>()
        // Reading blocks, so it runs on its own thread while this one keeps the looper turning.
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(END)
        }
        // After the end of input, calls still waiting for their answer get up to 60 s.
        var deadline = Long.MAX_VALUE
        while (deadline == Long.MAX_VALUE || (pending.get() > 0 && System.currentTimeMillis() < deadline)) {
            // Polling for at most 20 ms keeps the looper idling; once END has been seen, no more
            // lines are read.
            val line = if (deadline == Long.MAX_VALUE) lines.poll(20, TimeUnit.MILLISECONDS) else null.also { Thread.sleep(20) }
            if (line == END) deadline = System.currentTimeMillis() + 60_000
            else if (line != null && line.isNotBlank()) send(activity, line)
            shadowOf(Looper.getMainLooper()).idle()
            Dart.runStartedScreen(activity)
        }
    }

    private fun send(activity: MainActivity, line: String) {
        try {
            // Splitting into at most three parts lets the JSON contain spaces.
            // "flutter_assets_plugin getSystemVersion" sends getSystemVersion with null arguments
            // on com.priderex.doctor/flutter_assets_plugin.
            val parts = line.trim().split(Regex("\\s+"), 3)
            val channel = if ('/' in parts[0]) parts[0] else "com.priderex.doctor/${parts[0]}"
            val method = parts[1]
            val arguments = parts.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
            // The call is counted before sending, and every answer path decrements it once through
            // answer.
            pending.incrementAndGet()
            activity.flutterEngine.dartExecutor.dartSend(channel, MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = answer("$method -> ${show(result)}")
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                    answer("$method -> error $errorCode $errorMessage")
                override fun notImplemented() = answer("$method -> not implemented")
            })
        } catch (e: Exception) {
            println("error: $e")
        }
    }

    private fun answer(text: String) {
        pending.decrementAndGet()
        println(text)
    }

    /**
     * Strings print raw; other values print as JSON, with org.json's escaped slashes turned back
     * into plain ones.
     */
    private fun show(value: Any?): String =
        if (value is String) value else JSONObject.wrap(value)?.toString()?.replace("\\/", "/") ?: "null"

    /**
     * Turns parsed JSON into plain maps, lists and values for MethodCall;
     * {"path":"bytes:/tmp/a.jpg"} becomes a map holding that file's bytes.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        is String -> if (value.startsWith("bytes:")) File(value.removePrefix("bytes:")).readBytes() else value
        else -> value
    }
}
