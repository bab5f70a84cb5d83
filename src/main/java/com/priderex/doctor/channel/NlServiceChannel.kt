/*
 * Lets Dart inspect and manage the app's notification listener, NotificationService. Dart can
 * check whether notifications are allowed, whether listener access is granted and whether the
 * service is running. It can also open the listener settings, start or stop the service, or open a
 * start-up screen. Starting and stopping change the component's enabled state through
 * PackageManager as well as starting or stopping the service, and starting an already running
 * service only toggles the component. Every helper reaches the system through APP.get(), so
 * APP.onCreate must have run first.
 */
package com.priderex.doctor.channel

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.priderex.doctor.APP
import com.priderex.doctor.service.NotificationService
import com.priderex.doctor.util.StartUpUtil

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 *   des : 监听消息服务状态 channel
 */
object NlServiceChannel {
    private const val CHANNEL_NAME = "com.priderex.doctor/service_channel"
    private var methodChannel: MethodChannel? = null

    private const val TAG: String = "NlServiceChannel"

    private const val SERVICE_CODE = 1001

    fun init(flutterEngine: FlutterEngine, activity: Activity) {
        methodChannel = MethodChannel(flutterEngine.dartExecutor, CHANNEL_NAME)
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "areNotificationsEnabled" -> {
                    result.success(areNotificationsEnabled()) // 获取通知权限
                }
                "isNLServiceEnabled" -> {
                    result.success(isServiceEnabled())
                } // 检查 Notification Listener 服务是否已授权
                "requestNLService" -> {
                    requestNLService(activity)
                    result.success(null)
                } // 跳转到系统设置 Notification Listener 界面
                "isServiceRunning" -> {
                    // Running services are matched by this literal class name, which has to stay
                    // equal to NotificationService's fully qualified name.
                    result.success(isServiceRunning("com.priderex.doctor.service.NotificationService"))
                } // 服务是否正在运行
                "startService" -> {
                    startService(activity)
                    result.success(null)
                } // 启动服务
                "stopService" -> {
                    // Sends Dart the boolean from stopService, which is true when a started
                    // service was found and stopped.
                    result.success(stopService(activity))
                } // 停止服务
                "goStartUpActivity" -> {
                    // The value returned by StartUpUtil.goStartUpActivity is passed to Dart as it
                    // is.
                    result.success(StartUpUtil.goStartUpActivity())
                } // 自启动， true、自启动设置
                else -> result.notImplemented()
            }
        }
    }

    private fun areNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(APP.get().applicationContext).areNotificationsEnabled()
    }

    /**
     * This is the fallback below API 27. It checks only whether this package is among the enabled
     * listener packages, not which of its components is enabled.
     */
    private fun isNLServiceEnabled(): Boolean {
        val pkgNames: Set<String> = NotificationManagerCompat.getEnabledListenerPackages(
            APP.get().applicationContext
        )
        return pkgNames.contains(APP.get().packageName)
    }

    /**
     * 检查  Notification Listener 权限是否打开
     */
    private fun isServiceEnabled(): Boolean {
        val compName = ComponentName(APP.get().applicationContext, NotificationService::class.java)
        // From API 23 the typed getSystemService is used; below that, the string name is used with
        // a cast.
        val notificationManager: NotificationManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            APP.get().getSystemService(NotificationManager::class.java)
        } else {
            APP.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        // isNotificationListenerAccessGranted exists from API 27 (O_MR1) and checks this exact
        // component. Older versions use the package-level check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            notificationManager.isNotificationListenerAccessGranted(compName)
        } else isNLServiceEnabled()
    }

    /**
     * Disables and then re-enables the service component, both with DONT_KILL_APP, so the process
     * keeps running and the component ends enabled.
     */
    private fun stopStartNLService() {
        val pm = APP.get().packageManager
        pm.setComponentEnabledSetting(
            ComponentName(APP.get().applicationContext, NotificationService::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            ComponentName(APP.get().applicationContext, NotificationService::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * 请求打开 notification listener 权限
     */
    private fun requestNLService(activity: Activity) {
        val intent = Intent()
        intent.action = Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
        activity.startActivityForResult(intent, SERVICE_CODE)
    }

    /**
     * 服务是否正在运行
     */
    private fun isServiceRunning(serviceName: String): Boolean {
        val activityManager = APP.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every entry. Since API 26 this call returns only the caller's own
        // services, which covers this app's service name.
        val runningServices = activityManager.getRunningServices(Int.MAX_VALUE)
        var i = 0
        while (i < runningServices.size) {
            val info = runningServices[i]
            Log.e("serviceUtil", "运行的service:" + info.service.className + " :" + serviceName)
            if (info.service.className == serviceName) {
                return true
            }
            i++
        }
        return false
    }

    /**
     * 启动服务
     */
    private fun startService(activity: Activity) {
        // When the service is already running, only the component is toggled and no new start
        // request is sent.
        if (isServiceRunning("com.priderex.doctor.service.NotificationService")) {
            stopStartNLService()
            return
        }
        val pm = APP.get().packageManager
        // The component is enabled before the start because stopService may have left it disabled,
        // and a disabled service cannot be started.
        pm.setComponentEnabledSetting(
            ComponentName(APP.get().applicationContext, NotificationService::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        val intent = Intent(activity, NotificationService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a service started this way must call startForeground shortly after it
            // starts, or the system stops the app.
            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }
    }

    /**
     * 停止服务
     */
    private fun stopService(activity: Activity): Boolean {
        Log.e(TAG, "stopService: ")
        val pm = APP.get().packageManager
        // The component stays disabled after the stop, so a later start has to go through
        // startService, which enables it again.
        pm.setComponentEnabledSetting(
            ComponentName(APP.get().applicationContext, NotificationService::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        val intent = Intent(activity, NotificationService::class.java)
        return activity.stopService(intent)
    }
}
