/*
 * Checks MainActivity's channels by driving the activity through Dart and verifying both the
 * answer and its effect: started activities and services, component states, window flags and
 * events sent to Dart. Shadows of system services set up the device state each answer depends on,
 * such as location providers, notification access, running services, the brand and the stream
 * volume.
 */
package com.priderex.doctor

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.WindowManager
import com.priderex.doctor.Dart.Companion.NOT_IMPLEMENTED
import com.priderex.doctor.service.NotificationService
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Re-serialises an event string through JSONObject so it compares equal to an expected
     * JSONObject's text.
     */
    private fun json(event: Any?) = JSONObject(event as String).toString()

    @Test
    fun startJoinsAppActivityPluginAndSixChannels() {
        val dart = Dart()
        // APP must hold the running application once the activity exists.
        assertSame(app, APP.get())
        for ((channel, method) in listOf(
            "gps_channel" to "checkGPS", "service_channel" to "isNLServiceEnabled", "app_store" to "getBrand",
            "screenshot_callback" to "dispose", "system_channel" to "getCurrentVolume",
            "open_app_event_channel" to "listen", "flutter_assets_plugin" to "getSystemVersion"
        )) {
            // The channel name is the assertion message; any answer other than not implemented
            // shows that the channel's handler is set up.
            assertNotEquals(channel, NOT_IMPLEMENTED, dart.call(channel, method, mapOf<String, Any>()))
        }
    }

    @Test
    fun launchDataReachesDartOnceAndNewIntentsAfterIt() {
        val dart = Dart(Intent(Intent.ACTION_VIEW, Uri.parse("priderex://open?id=7")))
        // Nothing goes out before Dart listens.
        assertTrue(dart.received.isEmpty())
        dart.call("open_app_event_channel", "listen")
        dart.call("open_app_event_channel", "cancel")
        dart.call("open_app_event_channel", "listen")
        // listen, cancel and listen again still give one event: the launch data is delivered once,
        // with the query's id and life onCreate.
        assertEquals(listOf(JSONObject(mapOf("id" to "7", "platform" to "Android", "life" to "onCreate")).toString()),
            dart.received.map(::json))

        // With no listener, a new link is kept until Dart listens (a payload is in VoiceTest).
        dart.call("open_app_event_channel", "cancel")
        dart.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("priderex://open?id=8")))
        // The new link is not sent while no one listens.
        assertEquals(1, dart.received.size)
        dart.call("open_app_event_channel", "listen")
        // It arrives on the next listen, marked onNewIntent.
        assertEquals(JSONObject(mapOf("id" to "8", "platform" to "Android", "life" to "onNewIntent")).toString(),
            json(dart.received.last()))
    }

    @Test
    fun gpsIsCheckedAndItsSettingsOpened() {
        val dart = Dart()
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With the GPS and network providers both off, the check fails; the network provider alone
        // is enough for true.
        assertEquals(false, dart.call("gps_channel", "checkGPS"))
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertEquals(true, dart.call("gps_channel", "checkGPS"))
        // openGPS answers its own name and opens the location settings screen.
        assertEquals("openGPS", dart.call("gps_channel", "openGPS"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dart.activity).nextStartedActivity.action)
    }

    @Test
    fun notificationPermissionAndListenerAccess() {
        val dart = Dart()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        assertEquals(false, dart.call("service_channel", "areNotificationsEnabled"))
        assertEquals(false, dart.call("service_channel", "isNLServiceEnabled"))
        // Listener access is granted per component, here NotificationService.
        notifications.setNotificationListenerAccessGranted(ComponentName(app, NotificationService::class.java), true)
        assertEquals(true, dart.call("service_channel", "isNLServiceEnabled"))
        // With screens off, the call does not touch started activities, so the settings intent is
        // still queued for the next line.
        assertEquals(null, dart.call("service_channel", "requestNLService", screens = false))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(dart.activity).nextStartedActivity.action)
    }

    @Test
    fun voiceServiceIsStartedRebindedAndStopped() {
        val dart = Dart()
        val component = ComponentName(app, NotificationService::class.java)
        assertEquals(false, dart.call("service_channel", "isServiceRunning"))
        app.packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        // startService enables the disabled NotificationService component and starts it.
        assertEquals(null, dart.call("service_channel", "startService"))
        assertEquals(component, shadowOf(app).peekNextStartedService().component)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(component))

        // A running service is not started again.
        val running = ActivityManager.RunningServiceInfo().apply { service = component }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        assertEquals(true, dart.call("service_channel", "isServiceRunning"))
        assertEquals(null, dart.call("service_channel", "startService"))
        // Only the one start from before remains.
        assertEquals(1, shadowOf(app).allStartedServices.size)

        assertEquals(true, dart.call("service_channel", "stopService"))
        // stopService disables the component again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(component))
    }

    @Test
    fun autoStartPageByBrand() {
        val dart = Dart()
        // The brand is set on the shadow before each call; the pages are started from the
        // application, so its shadow is read.
        ShadowBuild.setBrand("Redmi")
        assertEquals(true, dart.call("service_channel", "goStartUpActivity"))
        assertEquals("com.miui.securitycenter", shadowOf(app).nextStartedActivity.component!!.packageName)
        ShadowBuild.setBrand("HUAWEI")
        assertEquals(true, dart.call("service_channel", "goStartUpActivity"))
        assertEquals("huawei.intent.action.HSM_BOOTAPP_MANAGER", shadowOf(app).nextStartedActivity.action)
        ShadowBuild.setBrand("oppo")
        // For oppo the call answers false and starts nothing.
        assertEquals(false, dart.call("service_channel", "goStartUpActivity"))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun appStoreAnswersAndOpensInstallerAndMarket() {
        val dart = Dart()
        ShadowBuild.setBrand("vivo")
        // The brand is answered in upper case.
        assertEquals("VIVO", dart.call("app_store", "getBrand"))
        assertEquals(35, dart.call("app_store", "androidSdkInt"))
        val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
        assertEquals(null, dart.call("app_store", "installAPK", apk.path))
        val install = shadowOf(dart.activity).nextStartedActivity
        // The APK is shared through the app's FileProvider as a content URI under cache/, with
        // read permission granted to the installer.
        assertEquals("content://com.priderex.doctor.installFileProvider.install/cache/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver proves that the URI resolves to the file.
        assertEquals("apk", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
        assertEquals(null, dart.call("app_store", "goMarket", "com.priderex.doctor"))
        // goMarket opens the market details page of the given package.
        assertEquals("market://details?id=com.priderex.doctor", shadowOf(dart.activity).nextStartedActivity.dataString)
    }

    @Test
    fun eachScreenshotCallsDartUntilTheLastIdIsDisposed() {
        val dart = Dart()
        // Writing a new file here is a CREATE event for the Pictures observer.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots")
        val callbacks = { dart.received.filterIsInstance<MethodCall>() }
        dart.call("screenshot_callback", "initialize", mapOf("id" to "a"))
        // Two ids are registered; only the latest, b, is called back.
        dart.call("screenshot_callback", "initialize", mapOf("id" to "b"))
        File(folder, "1.png").writeText("1")
        assertTrue(Dart.waitFor(10) { callbacks().size == 1 })
        File(folder, "2.png").writeText("2")
        assertTrue(Dart.waitFor(10) { callbacks().size == 2 })
        assertEquals(listOf("onCallback" to mapOf("id" to "b")), callbacks().map { it.method to it.arguments }.distinct())

        dart.call("screenshot_callback", "dispose", mapOf("id" to "b"))
        File(folder, "3.png").writeText("3")
        assertTrue(Dart.waitFor(10) { callbacks().size == 3 })
        // Disposing b makes a, the one before it, the id called back.
        assertEquals(mapOf("id" to "a"), callbacks().last().arguments)
        dart.call("screenshot_callback", "dispose", mapOf("id" to "a"))
        File(folder, "4.png").writeText("4")
        // After the last id is disposed, no callback comes within a second.
        assertFalse(Dart.waitFor(1) { callbacks().size == 4 })
    }

    @Test
    fun keepsScreenOnAndTellsTheVolume() {
        val dart = Dart()
        val flags = { dart.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertEquals(null, dart.call("system_channel", "enableWakelock"))
        // enableWakelock sets FLAG_KEEP_SCREEN_ON on the window, and disableWakelock clears it.
        assertNotEquals(0, flags())
        assertEquals(null, dart.call("system_channel", "disableWakelock"))
        assertEquals(0, flags())
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // The volume is answered as a fraction of the music stream's maximum: 3 with a maximum of
        // 15 would answer 0.2.
        assertEquals(3.0 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), dart.call("system_channel", "getCurrentVolume"))
    }
}
