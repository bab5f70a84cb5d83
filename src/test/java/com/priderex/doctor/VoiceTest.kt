/*
 * Robolectric tests of voice alerts: a notification service that queues sound clips for known
 * titles, text-to-speech in two SpeechUtils classes, local notifications whose JSON payload
 * reaches the Flutter side, and DeviceUtil brand checks. Clip queues are read from each
 * MediaPlayerUtil's static rawIds field. Clips are played by idling the main looper, which works
 * because the @Before step makes each clip last 300 ms. Dart objects act for the Flutter side and
 * keep what Android sends them in received.
 */
package com.priderex.doctor

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import com.getui.getuiflut.DeviceUtil
import com.getui.getuiflut.NotificationUtil
import com.priderex.doctor.service.NotificationService
import com.priderex.doctor.util.SpeechUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The clips waiting in a MediaPlayerUtil, the one playing first. */
    private fun queue(util: Class<*>) = ReflectionHelpers.getStaticField<List<Int>>(util, "rawIds").toList()

    /**
     * 301 ms is one past the 300 ms clip length, so the clip at the head completes while a clip
     * started after it cannot.
     */
    private fun playOneClip() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(301))

    @Before
    fun clipsLast300Ms() {
        // Every data source gets a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    @Test
    fun serviceShowsItsNotificationAndPlaysKnownTitlesInTurnWhileNoActivityIsStarted() {
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        assertEquals("语音播报", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // Posts a notification with the given title straight to the service; the package, id and
        // channel are fixed values.
        val post = { title: String ->
            val notification = Notification.Builder(app, "c").setContentTitle(title).build()
            service.onNotificationPosted(StatusBarNotification("p", "p", 1, null, 0, 0, notification, Process.myUserHandle(), null, 0))
        }
        val util = com.priderex.doctor.util.MediaPlayerUtil::class.java
        post("其他通知")
        post("药方催审")
        post("患者接收")
        // The unknown title adds nothing, and the two known titles queue speech_3 then speech_5 in
        // posting order.
        assertEquals(listOf(R.raw.speech_3, R.raw.speech_5), queue(util))
        // Each finished clip drops off the head, so two clips empty the queue.
        playOneClip()
        assertEquals(listOf(R.raw.speech_5), queue(util))
        playOneClip()
        assertEquals(listOf<Int>(), queue(util))

        // Once an activity is started, a known title queues nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        post("药方催审")
        assertEquals(listOf<Int>(), queue(util))
    }

    @Test
    fun speakTextSpeaksThroughTextToSpeech() {
        SpeechUtils.getInstance().speakText("新药方审核")
        com.getui.getuiflut.SpeechUtils.getInstance(app).speakText("患者问诊")
        for (owner in listOf(SpeechUtils.getInstance(), com.getui.getuiflut.SpeechUtils.getInstance(app))) {
            // Each SpeechUtils keeps its TextToSpeech in a private field, and its shadow records
            // the last text spoken.
            val tts = ReflectionHelpers.getField<TextToSpeech>(owner, "textToSpeech")
            assertEquals(if (owner is SpeechUtils) "新药方审核" else "患者问诊", shadowOf(tts).lastSpokenText)
        }
    }

    @Test
    fun localNotificationOpensTheAppWithItsPayloadAndQueuesItsVoice() {
        val dart = Dart()
        dart.call("open_app_event_channel", "listen")
        val payload = """{"title":"药方催审","voiceContent":"请审核","voiceName":"speech_2"}"""
        NotificationUtil.createLocalNotification(app, payload)
        // Voice names with no matching clip still post a notification, three in all, but queue no
        // sound.
        NotificationUtil.createLocalNotification(app, """{"voiceName":"speech_9"}""")
        NotificationUtil.createLocalNotification(app, """{"voiceName":"speech_x"}""")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(3, notifications.size)
        val shown = notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "药方催审" }
        assertEquals("请审核", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf(R.raw.speech_2), queue(com.getui.getuiflut.MediaPlayerUtil::class.java))
        playOneClip()
        assertEquals(listOf<Int>(), queue(com.getui.getuiflut.MediaPlayerUtil::class.java))

        // Delivers the notification's saved intent to the running activity, whose payload must
        // reach Dart with life onNewIntent.
        dart.controller.newIntent(shadowOf(shown.contentIntent).savedIntent)
        assertEquals("onNewIntent", JSONObject(dart.received.last() as String).getString("life"))
        assertEquals("请审核", JSONObject(dart.received.last() as String).getString("voiceContent"))
        // Tapped while the app is not running, it starts the app with the same payload.
        val cold = Dart(shadowOf(shown.contentIntent).savedIntent)
        cold.call("open_app_event_channel", "listen")
        // The payload gains platform and then life after its own keys, and the comparison is by
        // string, so key order is checked too.
        assertEquals(JSONObject(payload).put("platform", "Android").put("life", "onCreate").toString(),
            JSONObject(cold.received.single() as String).toString())
        NotificationUtil.cancelAllNotification(app)
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun brandChecksIgnoreCase() {
        // This is a lambda, so the checks run again after each setBrand.
        val checks = { listOf(DeviceUtil.isXM(), DeviceUtil.isOPPO(), DeviceUtil.isVIVO(), DeviceUtil.isHUAWEI()) }
        // expected is the index of the check that must pass, or -1 for none: Redmi counts as XM,
        // realme as OPPO and iQOO as VIVO, and lowercase huawei still matches.
        for ((brand, expected) in listOf("Redmi" to 0, "realme" to 1, "iQOO" to 2, "huawei" to 3, "samsung" to -1)) {
            ShadowBuild.setBrand(brand)
            assertEquals(brand, expected, checks().indexOf(true))
            // Exactly one check may pass for a known brand, and none for samsung.
            assertEquals(brand, if (expected < 0) 0 else 1, checks().count { it })
        }
    }
}
