/*
 * Lets Dart screens register for system screenshot notifications by id over a method channel. The
 * first "initialize" creates one shared ScreenshotUtil watcher, and a "dispose" that empties the
 * id list stops it. Each detected screenshot is reported back through "onCallback" with the most
 * recently registered id. init must run first, because the callback uses methodChannel.
 */
package com.priderex.doctor.channel

import android.util.Log
import com.priderex.doctor.util.ScreenshotUtil
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 系统截屏监听
 */
object ScreenShotChannel {
    private const val CHANNEL_NAME = "com.priderex.doctor/screenshot_callback"
    /**
     * Keeps ids in registration order with duplicates, so an id registered twice stays listed
     * until it has been disposed twice.
     */
    private val screenshotIds = mutableListOf<String>()
    private lateinit var methodChannel: MethodChannel
    private var screenshotUtil: ScreenshotUtil? = null
    private var lastScreenshotName: String? = null

    fun init(flutterEngine: FlutterEngine) {
        methodChannel =
            MethodChannel(flutterEngine.dartExecutor, CHANNEL_NAME).apply {
                setMethodCallHandler { call, result ->
                    when (call.method) {
                        "initialize" -> initScreenShot(call, result)
                        "dispose" -> dispose(call, result)
                        else -> result.notImplemented()
                    }
                }
            }
    }

    private fun initScreenShot(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id")
        id?.let {
            screenshotIds.add(it)
            if (screenshotUtil == null) {
                screenshotUtil = ScreenshotUtil {
                    if(it==lastScreenshotName){
                        return@ScreenshotUtil//防止重复回调
                    }
                    lastScreenshotName = it
                    //获取截屏的回调
                    val map = mutableMapOf<String, Any>()
                    // Only the last-added id is reported, so with ids ["a","b"] a screenshot
                    // notifies "b" alone.
                    map["id"] = screenshotIds.last()
                    Log.d("TAG", "initScreenShot: ${screenshotIds.last()}")
                    methodChannel.invokeMethod("onCallback", map)
                }.apply {
                    start()
                }
            }
        }
        result.success(null)
    }

    private fun dispose(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id")
        id?.let { screenshotIds.remove(it) }
        // A null id removes nothing, but the watcher is still stopped if the list is already
        // empty.
        if (screenshotIds.isEmpty()) {
            screenshotUtil?.stop()
            screenshotUtil = null
        }
        result.success(null)
    }
}
