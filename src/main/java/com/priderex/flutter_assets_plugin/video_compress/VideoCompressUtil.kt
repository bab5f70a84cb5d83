/*
 * Scales a video so its shorter side becomes 720 pixels, keeping the aspect ratio, and writes the
 * result as an MP4 file. compressVideo reads its arguments from a channel call, encodes on a
 * background thread and posts the answer to the main looper. compressVideoSync does the same work
 * on the caller's thread, writes into the cache directory and lets failures throw.
 */
package com.priderex.flutter_assets_plugin.video_compress

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.hw.videoprocessor.VideoProcessor
import com.hw.videoprocessor.VideoUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * 压缩视频
 */
object VideoCompressUtil {
    /**
     * Channel replies go through this handler so they run on the main thread.
     */
    private val sMainHandler = Handler(Looper.getMainLooper())

    fun compressVideo(call: MethodCall, result: MethodChannel.Result, context: Context) {
        val value = call.arguments as Map<*, *>
        Log.e("TAG", "onMethodCall: $value")
        val filePath = value["filePath"] as String
        val outPath: String
        // A missing or null outPath falls back to a cache-directory file named by the current time
        // in milliseconds.
        if (value.containsKey("outPath") && value["outPath"] != null) {
            outPath = value["outPath"] as String
        } else {
            //默认输出到视频缓存目录下的mp4文件
            outPath =
                File(VideoUtil.getVideoCacheDir(context).absolutePath, "${System.currentTimeMillis()}.mp4").absolutePath
        }
        val videoSize = VideoUtil.getVideoSize(VideoProcessor.MediaSource(filePath))
        val inW = videoSize.first
        val inH = videoSize.second
        val length = if (inW > inH) inH else inW
        val maxPx = 720
        // For 1920x1080 the shorter side is 1080, giving a rate of 1.5, so the output is 1280x720;
        // a shorter side under 720 gives a rate below 1 and enlarges the video.
        val whRate = 1f * length / maxPx
        // Encoding runs on a new thread so the calling thread is not blocked. A failure is answered
        // as an error.
        kotlin.concurrent.thread {
            try {
                VideoProcessor.processor(context).input(filePath).output(outPath)
                    .outWidth((inW / whRate).toInt())
                    .outHeight((inH / whRate).toInt())
                    .process()
            } catch (e: Exception) {
                sMainHandler.post { result.error("compressVideo", e.message, null) }
                // Returning here keeps a failed encode from also reporting success.
                return@thread
            }
            sMainHandler.post {
                Log.e("VideoProcessor", "success: $outPath")
                result.success(outPath)
            }
        }
    }


    /**
     * 同步压缩版本的
     */
    @Throws(Exception::class)
    fun compressVideoSync(filePath: String, context: Context): String {
        // Unlike the channel version, the output location cannot be chosen.
        val outPath: String =
            File(VideoUtil.getVideoCacheDir(context).absolutePath, "${System.currentTimeMillis()}.mp4").absolutePath

        val videoSize = VideoUtil.getVideoSize(VideoProcessor.MediaSource(filePath))
        val inW = videoSize.first
        val inH = videoSize.second
        val length = if (inW > inH) inH else inW
        val maxPx = 720
        val whRate = 1f * length / maxPx
        VideoProcessor.processor(context).input(filePath).output(outPath)
            .outWidth((inW / whRate).toInt())
            .outHeight((inH / whRate).toInt())
            .process()

        return outPath
    }
}
