/*
 * Serves Dart's app-store calls over one method channel: the SDK level, the device brand in upper
 * case, opening a store page, and launching the package installer for a local APK path. installAPK
 * and goMarket cast the call arguments to String, so any other argument type throws inside the
 * handler before result is answered.
 */
package com.priderex.doctor.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File

object AppStoreChannel {
    private const val CHANNEL_NAME = "com.priderex.doctor/app_store"

    private var methodChannel: MethodChannel? = null

    fun init(flutterEngine: FlutterEngine, activity: Activity) {
        // Each init replaces the stored channel, and the handler keeps the activity passed in for
        // later installs and store links.
        methodChannel = MethodChannel(flutterEngine.dartExecutor, CHANNEL_NAME)
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "androidSdkInt" -> result.success(androidSdkInt())
                "installAPK" -> {
                    installAPK(activity, call.arguments as String)
                    result.success(null)
                }
                "goMarket" -> {
                    goMarket(activity, call.arguments as String)
                    result.success(null)
                }
                "getBrand" -> result.success(getBrand())
                else -> result.notImplemented()
            }
        }
    }

    private fun getBrand(): String {
        return Build.BRAND.uppercase()
    }

    private fun goMarket(context: Context, packageName: String) {
        val uri: Uri = Uri.parse("market://details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun installAPK(context: Context, filePath: String) {
        // 判断是否是AndroidN以及更高的版本
        val intent = Intent(Intent.ACTION_VIEW)
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        val file = File(filePath)
        val uri: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(file)
        } else {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.installFileProvider.install",
                file
            )
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //对目标应用临时授权该Uri所代表的文件
            // Assigning flags replaces any earlier ones, which is why NEW_TASK is added
            // afterwards. The read grant lets the installer open the content URI.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun androidSdkInt(): Int = Build.VERSION.SDK_INT
}
