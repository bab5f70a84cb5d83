// Replacement for the Luban image compressor (top.zibin:Luban, not served here), with only what
// ImageCompressUtil calls: a file at or under ignoreBy KB comes back as it is; a larger one is decoded
// with a sample size that keeps its longer side near phone-screen size and written as a new JPEG.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

class Luban private constructor(private val context: Context) {
    private val paths = mutableListOf<String>()
    private var ignoreBy = 100
    private var targetDir: String? = null

    fun load(path: String) = apply { paths.add(path) }

    fun load(list: List<String>) = apply { paths.addAll(list) }

    fun ignoreBy(size: Int) = apply { ignoreBy = size }

    fun setTargetDir(dir: String) = apply { targetDir = dir }

    /** One file per loaded path, in the same order; blocks while it compresses. */
    fun get(): List<File> = paths.map { compress(File(it)) }

    private fun compress(file: File): File {
        if (file.length() <= ignoreBy * 1024L) {
            return file
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= SCREEN_SIZE) {
            sampleSize *= 2
        }
        // EXIF orientation is not applied here, so a rotated photo is saved sideways; Luban turns
        // it upright.
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: throw IOException("cannot decode $file")
        val target = File.createTempFile("luban_", ".jpg", File(targetDir ?: context.cacheDir.path))
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return target
    }

    companion object {
        private const val SCREEN_SIZE = 1280
        private const val QUALITY = 60

        fun with(context: Context) = Luban(context)
    }
}
