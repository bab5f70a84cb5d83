/*
 * Saves a bitmap or an existing file into the device gallery and answers with a map built by
 * SaveResultModel. Both public functions only choose a file name and MIME type and give save a
 * writer that fills an OutputStream. save picks the storage route by SDK level, runs the writer,
 * and turns success or any exception into the result map instead of throwing.
 */
package com.priderex.flutter_assets_plugin.image_saver

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * 保存图片、文件到相册
 */
object ImageGallerySaverUtil {

    fun saveImageToGallery(bitmap: Bitmap, quality: Int, name: String?, context: Context): HashMap<String, Any?> {
        // Without a name, the current time in milliseconds becomes the name; the .jpg suffix is
        // always added, so name "shot" gives "shot.jpg".
        val fileName = "${name ?: System.currentTimeMillis()}.jpg"
        return save(context, fileName, "image/jpeg") { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    fun saveFileToGallery(filePath: String, name: String?, context: Context): HashMap<String, Any?> {
        val file = File(filePath)
        // The source extension is kept: "/a/clip.mp4" with name "x" becomes "x.mp4". An unknown
        // extension gives a null MIME type, which save files as an image.
        val fileName = if (name == null) file.name else "$name.${file.extension}"
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        return save(context, fileName, mimeType) { out -> file.inputStream().use { it.copyTo(out) } }
    }

    /**
     * From Android Q the item goes through MediaStore (videos under Movies, the rest under Pictures);
     * before it, into the public Pictures folder, then the media scanner is told.
     */
    private fun save(context: Context, fileName: String, mimeType: String?, write: (OutputStream) -> Unit): HashMap<String, Any?> {
        var uri: Uri? = null
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val isVideo = mimeType?.startsWith("video") == true
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
                }
                val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // uri is set before writing so that, if the writer fails, the catch below can
                // delete the empty item; a null from insert becomes an IOException.
                uri = context.contentResolver.insert(collection, values) ?: throw IOException("MediaStore did not take $fileName")
                context.contentResolver.openOutputStream(uri)!!.use(write)
            } else {
                val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName)
                file.parentFile?.mkdirs()
                file.outputStream().use(write)
                // On this route the answered path is a file URI; on Q and later it is a content
                // URI.
                uri = Uri.fromFile(file)
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            }
            SaveResultModel(true, uri.toString()).toHashMap()
        } catch (e: Exception) {
            // An item that was inserted but not written is taken out again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) uri?.let { context.contentResolver.delete(it, null, null) }
            SaveResultModel(false, null, e.toString()).toHashMap()
        }
    }
}
