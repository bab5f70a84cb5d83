/*
 * Runs a crop through the UCrop screen and answers the Dart call with the cropped file's path.
 * startCrop keeps the call's result in pendingResult and starts the screen. onActivityResult takes
 * that result back, clears the field and answers it. When the activity was recreated and no call
 * is waiting, it stores the path in private preferences instead, and recoverImage hands it out
 * once and removes it.
 */
package com.priderex.flutter_assets_plugin.image_crop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.yalantis.ucrop.UCrop

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.File

/**
 * 图片裁剪: opens the crop screen and answers cropImage with the cropped file's path.
 */
class ImageCropperDelegate(private val activity: Activity) : PluginRegistry.ActivityResultListener {
    private val preferences = activity.getSharedPreferences("image_cropper", Context.MODE_PRIVATE)
    private var pendingResult: MethodChannel.Result? = null

    fun startCrop(call: MethodCall, result: MethodChannel.Result) {
        val sourcePath = call.argument<String>("source_path") ?: return
        // Ratios are read as Number so Dart may send 1 or 1.0; each pair is applied only when both
        // of its values are present.
        val ratioX = call.argument<Number>("ratio_x")
        val ratioY = call.argument<Number>("ratio_y")
        val maxWidth = call.argument<Int>("max_width")
        val maxHeight = call.argument<Int>("max_height")
        // Each crop gets a new timestamped JPEG in the cache directory, so earlier results are not
        // overwritten.
        val outputFile = File(activity.cacheDir, "image_cropper_${System.currentTimeMillis()}.jpg")
        val uCrop = UCrop.of(Uri.fromFile(File(sourcePath)), Uri.fromFile(outputFile))
        if (ratioX != null && ratioY != null) {
            uCrop.withAspectRatio(ratioX.toFloat(), ratioY.toFloat())
        }
        if (maxWidth != null && maxHeight != null) {
            uCrop.withMaxResultSize(maxWidth, maxHeight)
        }
        pendingResult = result
        activity.startActivityForResult(uCrop.getIntent(activity), UCrop.REQUEST_CROP)
    }

    /**
     * Answers once with a crop result that arrived while no call was waiting, else null.
     */
    fun recoverImage(call: MethodCall, result: MethodChannel.Result) {
        result.success(preferences.getString(KEY_CROPPED_PATH, null))
        preferences.edit().remove(KEY_CROPPED_PATH).apply()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false leaves other request codes to other listeners.
        if (requestCode != UCrop.REQUEST_CROP) {
            return false
        }
        val result = pendingResult
        // The field is cleared before answering, so one crop result answers its call at most once.
        pendingResult = null
        // Cancelling, or any code other than OK and the UCrop error, answers null.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val path = UCrop.getOutput(data!!)?.path
                // With no call waiting (the activity was recreated), the path is kept for recoverImage.
                if (result == null) {
                    preferences.edit().putString(KEY_CROPPED_PATH, path).apply()
                } else {
                    result.success(path)
                }
            }
            // An error that comes with no Intent still answers, with a null message.
            UCrop.RESULT_ERROR -> result?.error("crop_error", data?.let { UCrop.getError(it)?.message }, null)
            else -> result?.success(null)
        }
        return true
    }

    companion object {
        private const val KEY_CROPPED_PATH = "cropped_path"
    }
}
