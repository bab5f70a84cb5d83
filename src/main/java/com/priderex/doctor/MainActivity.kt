/*
 * Hosts the Flutter UI and turns each launch intent into a JSON object string for Dart. onCreate
 * builds that string from either a "payload" extra or the URI query parameters and stores it in
 * data. The OpenAppEventChannel callback then hands it to Dart once and clears it. onNewIntent
 * builds a string the same way. It pushes the string at once through OpenAppEventChannel.openApp
 * when an event sink exists, and otherwise keeps it in data for Dart to pull later.
 */
package com.priderex.doctor

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.priderex.doctor.channel.AppStoreChannel
import com.priderex.doctor.channel.GPSChannel
import com.priderex.doctor.channel.NlServiceChannel
import com.priderex.doctor.channel.OpenAppEventChannel
import com.priderex.doctor.channel.ScreenShotChannel
import com.priderex.doctor.channel.SystemChannel

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

import org.json.JSONObject

class MainActivity : FlutterActivity() {

    private val TAG = "MainActivity"
    /**
     * Launch JSON that Dart has not received yet; it is null once delivered or when nothing is
     * pending.
     */
    private var data: String? = null
    /**
     * Each channel object keeps its own MethodChannel on this engine. The activity is passed to
     * the channels that start settings screens, installers or services.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        GPSChannel.init(flutterEngine, this)
        // Replies with the pending string only when it is non-empty, then clears it so the same
        // launch is not reported twice; with null or empty data nothing is sent back.
        OpenAppEventChannel.init(flutterEngine) {
            Log.e(TAG, "configureFlutterEngine: callBack :${data}")
            if (data?.isNotEmpty() == true) {
                it.success(data)
                data = null
            }
        }
        NlServiceChannel.init(flutterEngine, this)
        AppStoreChannel.init(flutterEngine, this)
        ScreenShotChannel.init(flutterEngine)
        SystemChannel.init(flutterEngine, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Holds preformatted "key":value fragments that are joined into JSON object text further
        // down.
        val map = mutableListOf<String>()
        intent?.let {
            // Query parameters are read only when no payload extra is present; else the payload's
            // fields are.
            if (intent?.getStringExtra("payload") == null) {
                // 处理从外部进来的 uri参数
                val uri = intent?.data
                uri?.queryParameterNames?.forEach { name ->
                    map.add(" ${JSONObject.quote(name)}:${JSONObject.quote(uri.getQueryParameter(name).toString())} ")
                }
            } else {
                // The payload must be a JSON object string, as in onNewIntent.
                val payload = JSONObject(intent.getStringExtra("payload")!!)
                payload.keys().forEach { name ->
                    val value = payload.get(name)
                    // String values are quoted again, while numbers, booleans and nested objects
                    // use their own toString; {"id":5,"t":"x"} yields the fragments "id":5 and
                    // "t":"x".
                    map.add(" ${JSONObject.quote(name)}:${if (value is String) JSONObject.quote(value) else value} ")
                }
            }
        }

        map.add(" \"platform\":\"Android\" ")
        map.add(" \"life\":\"onCreate\" ")
        // For a URI ending in ?a=1 this gives { "a":"1" , "platform":"Android" , "life":"onCreate"
        // }, with the padding spaces kept.
        this.data = map.joinToString(prefix = "{", postfix = "}", separator = ",")

        Log.e(TAG, "onCreate: ${this.data}")
        // data is set before super.onCreate, where FlutterActivity sets up the engine and calls
        // configureFlutterEngine.
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val data = intent.getStringExtra("payload")
        Log.e(TAG, "onNewIntent: $data")
        if (data != null) {
            // The payload is parsed as a JSON object, so put keeps its other keys and overwrites
            // any "platform" or "life" it already has.
            val jsonObject = JSONObject(data)
            jsonObject.put("platform", "Android")
            jsonObject.put("life", "onNewIntent")
            val dataString: String = jsonObject.toString()
            // A null sink means Dart is not listening yet, so the string waits in data for the
            // pull callback; a newer intent replaces one that was not delivered.
            if (OpenAppEventChannel.eventSink == null) {
                this.data = dataString
            } else {
                OpenAppEventChannel.openApp(dataString)
            }
        } else {
            // 处理从外部进来的 uri参数
            val uri = intent.data
            val map = mutableListOf<String>()
            val names = uri?.queryParameterNames
            Log.e(TAG, "onNewIntent: $names")
            names?.forEach { name ->
                map.add(" ${JSONObject.quote(name)}:${JSONObject.quote(uri.getQueryParameter(name).toString())} ")
            }
            map.add(" \"platform\":\"Android\" ")
            map.add(" \"life\":\"onNewIntent\" ")
            val jsonString = map.joinToString(prefix = "{", postfix = "}", separator = ",")
            if (OpenAppEventChannel.eventSink == null) {
                this.data = jsonString
            } else {
                OpenAppEventChannel.openApp(jsonString)
            }
            Log.e(TAG, "onNewIntent: $jsonString")
        }
    }
}
