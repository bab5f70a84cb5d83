/*
 * Watches the Screenshots folders of the public Pictures and DCIM directories for newly created
 * files and passes each file's name to the callback; start and stop switch watching on and off for
 * both folders together.
 */
package com.priderex.doctor.util

import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * ClassName: ScreenshotUtil
 * Description: 截屏监听, 新截图的文件名在主线程回调
 */
class ScreenshotUtil(private val callBack: (name: String) -> Unit) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The screenshot folders under external storage's Pictures and DCIM, made when missing: a folder
     * that does not exist yet cannot be watched.
     */
    private val observers = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM).map {
        val dir = File(Environment.getExternalStoragePublicDirectory(it), "Screenshots").apply { mkdirs() }
        object : FileObserver(dir.absolutePath, CREATE) {
            override fun onEvent(event: Int, path: String?) {
                // onEvent runs on FileObserver's own thread, hence the post to the main looper;
                // path is relative to the watched folder, and null paths are dropped.
                path?.let { mainHandler.post { callBack(it) } }
            }
        }
    }

    fun start() {
        observers.forEach { it.startWatching() }
    }

    fun stop() {
        observers.forEach { it.stopWatching() }
    }
}
