// Replacement for VideoProcessor (com.github.yellowcath:VideoProcessor, not served here), with only
// what VideoCompressUtil calls. jcodec decodes the input and encodes the output as H.264 MP4 at the
// asked size, video only: no audio track is kept.
package com.hw.videoprocessor

import android.content.Context
import org.jcodec.api.FrameGrab
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import java.io.File
import kotlin.math.roundToInt

object VideoProcessor {
    class MediaSource(val path: String)

    class Processor {
        private lateinit var input: String
        private lateinit var output: String
        private var outWidth = 0
        private var outHeight = 0

        fun input(path: String) = apply { input = path }

        fun output(path: String) = apply { output = path }

        /** H.264 in 4:2:0 needs even sizes: an odd one is rounded up. */
        fun outWidth(width: Int) = apply { outWidth = (width + 1) / 2 * 2 }

        fun outHeight(height: Int) = apply { outHeight = (height + 1) / 2 * 2 }

        /** Blocks until the output is written. */
        fun process() {
            NIOUtils.readableChannel(File(input)).use { channel ->
                val grab = FrameGrab.createFrameGrab(channel)
                val meta = grab.videoTrack.meta
                val fps = (meta.totalFrames / meta.totalDuration).roundToInt().coerceAtLeast(1)
                val encoder = SequenceEncoder.createSequenceEncoder(File(output), fps)
                while (true) {
                    val frame = grab.nativeFrame ?: break
                    encoder.encodeNativeFrame(scale(frame))
                }
                encoder.finish()
            }
        }

        /** The frame in RGB at the output size, each pixel taken from the nearest source pixel. */
        private fun scale(frame: Picture): Picture {
            val rgb = Picture.create(frame.width, frame.height, ColorSpace.RGB)
            ColorUtil.getTransform(frame.color, ColorSpace.RGB).transform(frame, rgb)
            val scaled = Picture.create(outWidth, outHeight, ColorSpace.RGB)
            val from = rgb.getPlaneData(0)
            val to = scaled.getPlaneData(0)
            for (y in 0 until outHeight) {
                val row = (y * frame.croppedHeight / outHeight) * rgb.width
                for (x in 0 until outWidth) {
                    System.arraycopy(from, (row + x * frame.croppedWidth / outWidth) * 3, to, (y * outWidth + x) * 3, 3)
                }
            }
            return scaled
        }
    }

    /**
     * The context is ignored here, while the library's processor keeps it for its media work.
     */
    fun processor(context: Context) = Processor()
}

object VideoUtil {
    /** The video's width and height. */
    fun getVideoSize(source: VideoProcessor.MediaSource): Pair<Int, Int> =
        NIOUtils.readableChannel(File(source.path)).use { channel ->
            val size = FrameGrab.createFrameGrab(channel).mediaInfo.dim
            Pair(size.width, size.height)
        }

    fun getVideoCacheDir(context: Context): File = File(context.cacheDir, "video_cache").apply { mkdirs() }
}
