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
     * The screenshot folders under external storage's Pictures and DCIM.
     */
    private val dirs = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM).map {
        File(Environment.getExternalStoragePublicDirectory(it), "Screenshots")
    }

    private val observers = dirs.map { dir ->
        object : FileObserver(dir.absolutePath, CREATE) {
            override fun onEvent(event: Int, path: String?) {
                path?.let { mainHandler.post { callBack(it) } }
            }
        }
    }

    fun start() {
        // A folder that does not exist yet cannot be watched.
        dirs.forEach { it.mkdirs() }
        observers.forEach { it.startWatching() }
    }

    fun stop() {
        observers.forEach { it.stopWatching() }
    }
}
