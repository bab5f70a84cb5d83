/*
 * Checks the flutter_assets_plugin channel through Dart. Each test makes input files in the cache
 * directory, calls one method, and checks both the answer and the written files. After the
 * compression tests, poolThreads confirms that the worker executors were shut down.
 */
package com.priderex.doctor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import com.yalantis.ucrop.UCrop
import org.jcodec.api.FrameGrab
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FlutterAssetsPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A JPEG of noise, so that it does not shrink to nothing. */
    private fun jpeg(name: String, width: Int, height: Int): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The generator is seeded with the width, so each size gives the same pixels on every run.
        val random = Random(width)
        // The top byte is alpha in ARGB_8888, so every pixel is opaque.
        bitmap.setPixels(IntArray(width * height) { random.nextInt() or (0xff shl 24) }, 0, width, 0, 0, width, height)
        return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) } }
    }

    private fun mp4(width: Int, height: Int) = File(app.cacheDir, "in.mp4").apply {
        // Two frames at 25 per second make a readable MP4 of the given size.
        val encoder = SequenceEncoder.createSequenceEncoder(this, 25)
        repeat(2) { encoder.encodeNativeFrame(Picture.create(width, height, ColorSpace.RGB)) }
        encoder.finish()
    }

    private fun imageSize(path: Any?) = BitmapFactory.Options().apply {
        // Only the header is read, filling outWidth and outHeight without decoding pixels.
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(path as String, this)
    }.let { it.outWidth to it.outHeight }

    private fun videoSize(path: Any?) = NIOUtils.readableChannel(File(path as String)).use {
        FrameGrab.createFrameGrab(it).mediaInfo.dim.let { size -> size.width to size.height }
    }

    /** Worker threads of executors, which end once their executor is shut down. */
    private fun poolThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("pool-") }

    private fun answers(answer: Any?) = (answer as List<*>).map { it as Map<*, *> }

    @Test
    fun compressImageWritesASmallerCopyUnlessUnderTheIgnoredSize() {
        val dart = Dart()
        val big = jpeg("big.jpg", 2600, 1300)
        val answer = dart.call("flutter_assets_plugin", "compressImage",
            mapOf("path" to mapOf("file" to big.path), "key" to "file", "compressMaxSize" to 1, "ignoreCompressSize" to 100)) as Map<*, *>
        val target = File(answer["targetPath"] as String)
        // The compressed copy goes into the cache's image_compress folder, while file still holds
        // the source path.
        assertEquals(File(app.cacheDir, "image_compress"), target.parentFile)
        assertEquals(big.path, answer["file"])
        assertTrue(target.length() < big.length())
        // 2600 by 1300 comes back as 1300 by 650: each side is halved, keeping the 2:1 shape.
        assertEquals(1300 to 650, imageSize(target.path))

        val small = jpeg("small.jpg", 40, 40)
        val kept = dart.call("flutter_assets_plugin", "compressImage",
            mapOf("path" to mapOf("file" to small.path), "key" to "file", "compressMaxSize" to 1, "ignoreCompressSize" to 100)) as Map<*, *>
        // A 40 by 40 image counts as under the ignored size, so the answer points at the source
        // itself.
        assertEquals(small.path, kept["targetPath"])
        // Every pool- thread must end within 5 seconds once the work is done.
        assertTrue(Dart.waitFor(5) { poolThreads() == 0 })
    }

    @Test
    fun compressImagesAnswersEveryItemInOrder() {
        val dart = Dart()
        val unreadable = File(app.cacheDir, "broken.mp4").apply { writeText("not a video") }
        // As paired here, typeInt 1 goes with the image and 2 with the videos.
        val items = listOf(jpeg("a.jpg", 300, 200) to 1, mp4(64, 48) to 2, unreadable to 2)
            .map { (file, type) -> mapOf("file" to file.path, "typeInt" to type) }
        val answer = answers(dart.call("flutter_assets_plugin", "compressImages",
            mapOf("paths" to items, "key" to "file", "compressMaxSize" to 0, "ignoreCompressSize" to 0), seconds = 60))
        // Apart from targetPath, every answered map equals its input, in the same order.
        assertEquals(items, answer.map { it - "targetPath" })
        assertEquals(300 to 200, imageSize(answer[0]["targetPath"]))
        // The 64 by 48 video grows to 960 by 720: the shorter side, 48, is scaled by 15 to 720,
        // and 64 times 15 is 960.
        assertEquals(960 to 720, videoSize(answer[1]["targetPath"]))
        // A file that does not decode as video is answered with its own path.
        assertEquals(unreadable.path, answer[2]["targetPath"])
        assertTrue(Dart.waitFor(5) { poolThreads() == 0 })
    }

    @Test
    fun compressVideoScalesTheShorterSideTo720() {
        val dart = Dart()
        val answer = dart.call("flutter_assets_plugin", "compressVideo", mapOf("filePath" to mp4(48, 64).path), seconds = 60)
        assertEquals(720 to 960, videoSize(answer))
        // An outPath in a folder that does not exist answers the error code compressVideo.
        assertEquals("error compressVideo", dart.call("flutter_assets_plugin", "compressVideo",
            mapOf("filePath" to mp4(48, 64).path, "outPath" to File(app.cacheDir, "missing/out.mp4").path), seconds = 60))
    }

    @Test
    fun savesImagesAndFilesIntoTheGallery() {
        // The provider is kept so the test can look up the file behind each answered content URI.
        val gallery = Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        val dart = Dart()
        val image = jpeg("photo.jpg", 30, 20)
        val saved = dart.call("flutter_assets_plugin", "saveImageToGallery",
            mapOf("imageBytes" to image.readBytes(), "quality" to 80, "name" to "shot")) as Map<*, *>
        assertEquals(true, saved["isSuccess"])
        val savedImage = gallery.file(android.net.Uri.parse(saved["filePath"] as String))!!
        // The item is named from name plus .jpg, and its size stays 30 by 20.
        assertEquals("shot.jpg", savedImage.name)
        assertEquals(30 to 20, imageSize(savedImage.path))

        val video = mp4(32, 32)
        val file = dart.call("flutter_assets_plugin", "saveFileToGallery", mapOf("file" to video.path, "name" to "clip")) as Map<*, *>
        // The MP4 goes to the video collection and is copied byte for byte.
        assertTrue((file["filePath"] as String).startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
        assertArrayEquals(video.readBytes(), gallery.file(android.net.Uri.parse(file["filePath"] as String))!!.readBytes())

        val missing = dart.call("flutter_assets_plugin", "saveFileToGallery", mapOf("file" to "/nowhere/x.png")) as Map<*, *>
        assertEquals(false, missing["isSuccess"])
        // The exception text, which names the missing file, becomes errorMessage.
        assertTrue((missing["errorMessage"] as String).contains("x.png"))
        // The failed save inserted item 3 after the two earlier ones, and it must have been
        // deleted again.
        assertNull(gallery.file(android.net.Uri.parse("content://media/external/images/media/3")))
    }

    @Test
    fun getSystemVersionAnswersTheSdkLevel() {
        assertEquals(Build.VERSION.SDK_INT, Dart().call("flutter_assets_plugin", "getSystemVersion"))
    }

    @Test
    fun cropImageAnswersTheCroppedSquareOrNullAndRecoverImageAnswersOnce() {
        val dart = Dart()
        val crop = mapOf("source_path" to jpeg("wide.jpg", 400, 200).path, "ratio_x" to 1.0, "ratio_y" to 1.0,
            "max_width" to 100, "max_height" to 100)
        // Dart.call runs the crop screen and hands its result back while waiting.
        val cropped = dart.call("flutter_assets_plugin", "cropImage", crop)
        assertEquals(app.cacheDir, File(cropped as String).parentFile)
        // A 400 by 200 source cut to 1:1 and held to 100 by 100 gives a 100 by 100 image.
        assertEquals(100 to 100, imageSize(cropped))

        for ((resultCode, expected) in listOf(Activity.RESULT_CANCELED to null, UCrop.RESULT_ERROR to "error crop_error")) {
            // With zero seconds and no screens, the crop is started but left open, so its result
            // can be sent by hand.
            dart.call("flutter_assets_plugin", "cropImage", crop, seconds = 0, screens = false)
            val started = shadowOf(dart.activity).nextStartedActivityForResult
            // With a null Intent, cancel answers null and error answers crop_error.
            shadowOf(dart.activity).receiveResult(started.intent, resultCode, null)
            assertEquals(expected, dart.answer.get())
        }

        // The activity is recreated while the crop screen runs: its result is kept for recoverImage.
        dart.call("flutter_assets_plugin", "cropImage", crop.plus("max_width" to 50), seconds = 0, screens = false)
        dart.controller.recreate()
        // The screen's result reaches the new activity, whose delegate has no waiting call and
        // stores the path.
        Dart.runStartedScreen(dart.activity)
        assertEquals(50 to 50, imageSize(dart.call("flutter_assets_plugin", "recoverImage")))
        // The stored path is removed when read, so a second call answers null.
        assertNull(dart.call("flutter_assets_plugin", "recoverImage"))
    }
}
