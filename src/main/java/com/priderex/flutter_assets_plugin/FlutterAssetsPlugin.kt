/*
 * Registers a method channel and routes each Dart call by its method name to the compression,
 * gallery-saving, SDK-version or crop helpers, which answer through the supplied Result. The
 * engine binding supplies the application context used by compression and saving. Attaching to an
 * activity creates the crop delegate and registers it for activity results, so cropImage and
 * recoverImage do nothing while no activity is attached. Config-change detach and reattach reuse
 * the full detach and attach paths, so a fresh delegate replaces the old one each time.
 */
package com.priderex.flutter_assets_plugin

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory

import com.priderex.flutter_assets_plugin.image_compress.ImageCompressUtil
import com.priderex.flutter_assets_plugin.image_crop.ImageCropperDelegate
import com.priderex.flutter_assets_plugin.image_saver.ImageGallerySaverUtil
import com.priderex.flutter_assets_plugin.video_compress.VideoCompressUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FlutterAssetsPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var context: Context
  private lateinit var activity: Activity
  private lateinit var channel: MethodChannel
  /**
   * Non-null only between attaching to and detaching from an activity; it also listens for
   * activity results, so it must be unregistered before being cleared.
   */
  private var delegate: ImageCropperDelegate? = null
  /**
   * Kept so the listener can be removed from the same binding it was added to.
   */
  private var activityPluginBinding: ActivityPluginBinding? = null


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    // Dart code must open a channel with this exact name for its calls to arrive here.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.priderex.doctor/flutter_assets_plugin")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method){
      "compressVideo" -> {
        VideoCompressUtil.compressVideo(call, result,context)
      }
      "compressImages" -> {
        ImageCompressUtil.compressImages(context, call, result)
      }
      "compressImage" -> {
        ImageCompressUtil.compressImage(context, call, result)
      }
      "saveImageToGallery" -> {
        val imageBytes = call.argument<ByteArray>("imageBytes") ?: return
        val quality = call.argument<Int>("quality") ?: return
        val name = call.argument<String>("name")
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        result.success( ImageGallerySaverUtil.saveImageToGallery(bitmap, quality, name,context))
      }
      "saveFileToGallery" -> {
        val file = call.argument<String>("file") ?: return
        val name = call.argument<String>("name")
        result.success( ImageGallerySaverUtil.saveFileToGallery(file, name,context))
      }
      "getSystemVersion" -> {
        // Replies with the device's Android API level as an integer.
        result.success(android.os.Build.VERSION.SDK_INT)
      }
      "cropImage" -> {
        delegate?.startCrop(call, result)
      }
      "recoverImage" -> {
        delegate?.recoverImage(call, result)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    delegate = ImageCropperDelegate(activity)
    activityPluginBinding = binding
    // The delegate was assigned just above, so it is non-null here; registering it routes the crop
    // activity's results back to it.
    binding.addActivityResultListener(delegate!!)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    // The listener is removed before the reference is dropped, so an old delegate stops getting
    // results once a new activity is attached.
    delegate?.let { activityPluginBinding?.removeActivityResultListener(it) }
    activityPluginBinding = null
    delegate = null
  }
}
