/*
 * Answers Dart's "checkGPS" with whether location is switched on and opens the system location
 * settings for "openGPS"; any other method is reported as not implemented.
 */
package com.priderex.doctor.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings

import com.priderex.doctor.APP

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

object GPSChannel {

    private const val CHANNEL_NAME = "com.priderex.doctor/gps_channel"
    private var methodChannel: MethodChannel? = null
    private const val GPS_CODE = 101

    fun init(flutterEngine: FlutterEngine, activity: Activity) {
        methodChannel = MethodChannel(flutterEngine.dartExecutor, CHANNEL_NAME)
        methodChannel?.setMethodCallHandler { call, result ->
            if (call.method == "checkGPS") {
                // isOpen is true if either the GPS or the network provider is enabled, so a
                // network-only location mode also reports true.
                result.success(isOpen())
            } else if (call.method == "openGPS") {
                // Replies right after launching the settings screen, without waiting for the user.
                // The request code 101 result comes back through the activity's onActivityResult.
                openGPSSetting(activity)
                result.success("openGPS")
            } else {
                result.notImplemented()
            }
        }
    }

    private fun isOpen(): Boolean {
        val locationManager = APP.get().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // 判断GPS模块是否开启
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) // 无所谓,作为备用
        return gps || network
    }

    private fun openGPSSetting(activity: Activity) {
        val intent = Intent()
        intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        activity.startActivityForResult(intent, GPS_CODE)
    }
}
