// Replacement for the uCrop image cropper (com.yalantis:ucrop, not served here), with only what
// ImageCropperDelegate calls. Its screen has no hand-set crop frame: it crops the largest centered area
// of the asked aspect ratio, scales it down to the max result size and writes it as a JPEG.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException

class UCrop private constructor(private val source: Uri, private val destination: Uri) {
    private val options = Bundle()

    fun withAspectRatio(x: Float, y: Float) = apply {
        options.putFloat(EXTRA_RATIO_X, x)
        options.putFloat(EXTRA_RATIO_Y, y)
    }

    fun withMaxResultSize(width: Int, height: Int) = apply {
        options.putInt(EXTRA_MAX_WIDTH, width)
        options.putInt(EXTRA_MAX_HEIGHT, height)
    }

    fun getIntent(context: Context): Intent = Intent(context, UCropActivity::class.java)
        .setData(source).putExtra(EXTRA_OUTPUT, destination).putExtras(options)

    companion object {
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96
        internal const val EXTRA_OUTPUT = "com.yalantis.ucrop.Output"
        internal const val EXTRA_ERROR = "com.yalantis.ucrop.Error"
        internal const val EXTRA_RATIO_X = "com.yalantis.ucrop.RatioX"
        internal const val EXTRA_RATIO_Y = "com.yalantis.ucrop.RatioY"
        internal const val EXTRA_MAX_WIDTH = "com.yalantis.ucrop.MaxWidth"
        internal const val EXTRA_MAX_HEIGHT = "com.yalantis.ucrop.MaxHeight"

        fun of(source: Uri, destination: Uri) = UCrop(source, destination)

        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT)

        fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as Throwable?
    }
}

class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val output = UCrop.getOutput(intent)!!
            // Only a file path is decoded here, so a content Uri ends in RESULT_ERROR; uCrop also
            // opens content and remote Uris.
            val source = BitmapFactory.decodeFile(intent.data?.path) ?: throw IOException("cannot decode ${intent.data}")
            val ratioX = intent.getFloatExtra(UCrop.EXTRA_RATIO_X, 0f)
            val ratioY = intent.getFloatExtra(UCrop.EXTRA_RATIO_Y, 0f)
            var width = source.width
            var height = source.height
            if (ratioX > 0 && ratioY > 0) {
                if (width * ratioY > height * ratioX) width = (height * ratioX / ratioY).toInt()
                else height = (width * ratioY / ratioX).toInt()
            }
            var cropped = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
            val maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_WIDTH, width)
            val maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, height)
            val scale = minOf(1f, maxWidth.toFloat() / width, maxHeight.toFloat() / height)
            if (scale < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, (width * scale).toInt(), (height * scale).toInt(), true)
            }
            File(output.path!!).outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // Only the output Uri comes back here, while uCrop's result also carries the crop's
            // aspect ratio, width, height and offsets.
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT, output))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, e))
        }
        finish()
    }
}
