/*
 * Opens a device maker's auto-start settings screen from the application context.
 * goStartUpActivity upper-cases Build.BRAND, matches it against fixed brand names, fills an
 * intent's action and component for that brand and starts it in a new task. The private helpers go
 * through the two showActivity overloads instead, one by explicit component and one by the
 * package's launch intent, and each reports success as a Boolean.
 */
package com.priderex.doctor.util

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.util.Log
import com.priderex.doctor.APP
import java.util.Locale

/**
 * ClassName: StartUpUtil
 * Description: 跳转到对应的厂商自启动界面
 */
object StartUpUtil {
    private const val TAG="StartUpUtil"
    /**
     * 跳转显示指定应用的指定页面
     */
    private fun showActivity(packageName: String, activityName: String) {
        val intent = Intent()
        intent.component = ComponentName(packageName, activityName)
        // NEW_TASK is required because startActivity is called on the application context rather
        // than on an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        APP.instance.applicationContext.startActivity(intent)
    }

    /**
     * 跳转显示指定应用
     *
     * @return 找不到启动入口时返回false
     */
    private fun showActivity(packageName: String):Boolean {
        // getLaunchIntentForPackage yields null when the package has no launcher entry, for
        // example when it is not installed, and then nothing is started.
        val intent =
            APP.instance.applicationContext.packageManager.getLaunchIntentForPackage(packageName)
                ?: return false
        APP.instance.applicationContext.startActivity(intent)
        return true
    }

    /**
     * 获取设备品牌（大写）
     */
    private val deviceName: String
        get() = if (Build.BRAND == null) "" else Build.BRAND.uppercase(Locale.ROOT)

    /**
     * 是否为 OPPO 系品牌
     */
    private val isOppo: Boolean
        get() = listOf(
            "OPPO",
            "REALME",
            "ONEPLUS"
        ).contains(deviceName)

    /**
     * An exact match on one name, unlike the neighbouring checks that accept any of several names.
     */
    private val isHuawei: Boolean
        get() = "HUAWEI" == deviceName

    /**
     * 是否为小米系品牌
     */
    private val isXiaomi: Boolean
        get() = listOf(
            "XIAOMI",
            "REDMI"
        ).contains(deviceName)

    private val isVivo: Boolean
        get() = listOf(
            "VIVO",
            "IQOO"
        ).contains(deviceName)

    /**
     * 去自启动页面
     *
     * @return true成功，false失败
     */
    fun goStartUpActivity(): Boolean {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Branches are tried in order and the first matching brand wins; a brand in none of them
        // returns false before any activity is started.
        when {
            isXiaomi -> {
                intent.action = "miui.intent.action.OP_AUTO_START"
                intent.component = ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
            }

            isHuawei -> {
                // Only an action is set here, so the system resolves which activity handles it.
                intent.action = "huawei.intent.action.HSM_BOOTAPP_MANAGER"
            }

            isVivo -> {
                // The action string equals the target package name; the explicit component decides
                // which activity opens.
                intent.action = "com.iqoo.secure"
                intent.component = ComponentName(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                )
            }

            else -> {
                return false
            }
        }
        // True as soon as startActivity returns; a thrown Error is printed and turned into false.
        return try {
            APP.instance.startActivity(intent)
            true
        } catch (e: Error) {
            e.printStackTrace()
            false
        }
    }

    /**
     * OPPO
     *
     * @return true成功，false失败
     */
    private fun goOppoSetting(): Boolean {
        // Starts true and is set to false only when showActivity throws an Error.
        var executeResult = true
        try {
            showActivity("com.coloros.phonemanager")
        }
        catch (e: Error) {
            Log.e(TAG, "goOppoSetting: $e", )
            executeResult = false
        }
        return executeResult
    }

    /**
     * Xiaomi
     *
     * @return true成功，false失败
     */
    private fun goXiaomiSetting(): Boolean {
        var executeResult = true
        try {
            showActivity(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        }
        catch (e: Error) {
            Log.e(TAG, "goXiaomiSetting: $e", )
            executeResult = false
        }
        return executeResult
    }

    /**
     * Vivo
     *
     * @return true成功，false失败
     */
    private fun goVivoSetting(): Boolean {
        // Opens the package's launch entry rather than a named activity, as the two-argument
        // helpers do.
        var executeResult = true
        try {
            showActivity("com.iqoo.secure")
        } catch (e: Error) {
            Log.e(TAG, "goVivoSetting: $e", )
            executeResult = false
        }
        return executeResult
    }

    /**
     * Huawei
     *
     * @return true成功，false失败
     */
    private fun goHuaweiSetting(): Boolean {
        var executeResult = true
        try {
            showActivity(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
        } catch (e: Error) {
            Log.e(TAG, "Error: $e", )
            // When the first screen throws, the second activity in the same package is tried;
            // false is returned only if both throw.
            try {
                // 第一个页面打不开时尝试备用页面
                showActivity(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"
                )
            } catch (e2: Error) {
                Log.e(TAG, "Error: $e2", )
                executeResult = false
            }
        }
        return executeResult
    }
}
