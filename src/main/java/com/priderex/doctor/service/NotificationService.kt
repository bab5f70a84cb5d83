/*
 * Runs as a notification listener that plays a bundled audio clip when a newly posted
 * notification's title matches a fixed map, but only while no app Activity is counted as active.
 * It keeps itself in the foreground with an ongoing, non-clearable notification, posted from both
 * onCreate and onStartCommand, and returns START_STICKY so the system restarts it. Playback goes
 * through MediaPlayerUtil, and titles missing from the map are ignored.
 */
package com.priderex.doctor.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import com.priderex.doctor.APP
import com.priderex.doctor.MainActivity
import com.priderex.doctor.R
import com.priderex.doctor.util.MediaPlayerUtil
import com.priderex.doctor.util.SpeechUtils

class NotificationService : NotificationListenerService() {
    private val TAG = "NotificationService"
    private var speechUtils: SpeechUtils? = null

    /**
     * Compares the given class name against each entry in the running-service list from
     * ActivityManager, so a null name never matches.
     */
    private fun isServiceRunning(serviceName: String?): Boolean {
        val activityManager = APP.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.getRunningServices(Int.MAX_VALUE).any {
            it.service.className == serviceName
        }
    }

    /**
     * A lookup only succeeds when a notification title equals a key character for character.
     */
    private val titles = mapOf(
        Pair("新药方审核", R.raw.speech_1),
        Pair("药方审核超时", R.raw.speech_2),
        Pair("药方催审", R.raw.speech_3),
        Pair("药方即将过期", R.raw.speech_4),
        Pair("患者接收", R.raw.speech_5),
        Pair("患者方案审核", R.raw.speech_6),
        Pair("患者问诊", R.raw.speech_7),
        Pair("接诊即将超时", R.raw.speech_8)
    )

    //任务栏弹出信息时回调此处,根据标题播放对应语音
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // Uses the activity counter kept by APP, so any counted Activity suppresses playback.
        if (APP.instance.mActivityCount > 0) {
            Log.d(TAG, "onNotificationPosted: 应用处于前台-> 不播报")
            return
        }
        // Playback is also skipped while this specific named service class is running.
        if (isServiceRunning("com.getui.getuiflut.FlutterIntentService")) {
            Log.d(TAG, "onNotificationPosted: FlutterIntentService服务运行中-> 不播报")
            return
        }
        if (sbn == null) {
            Log.d(TAG, "onNotificationPosted: 消息为空-> 不播报")
            return
        }
        // If the notification, its extras or its title is missing, the callback returns silently
        // without reaching super.
        val notification = sbn.notification ?: return
        val bundle: Bundle = notification.extras ?: return
        val title = bundle.getString(Notification.EXTRA_TITLE) ?: return
        val packageName = sbn.packageName
        Log.e(
            TAG,
            "onNotificationPosted: " + "${packageName},'title:$title"
        )
        titles[title]?.let {
            MediaPlayerUtil.startPlay(
                it
            )
        }
        super.onNotificationPosted(sbn)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.e(TAG, "onUnbind: ")
        return super.onUnbind(intent)
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onCreate() {
        super.onCreate()
        val notification = createForegroundNotification().apply {
            // FLAG_NO_CLEAR, as in onStartCommand, so the notification cannot be cleared by the user.
            flags = Notification.FLAG_NO_CLEAR
        }
        // onStartCommand reuses id 1, so its call replaces this notification instead of adding a
        // second one.
        startForeground(1, notification)
        speechUtils = SpeechUtils.getInstance()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return super.onBind(intent)
    }

    /**
     * Reposts the foreground notification on every start request, and each repost keeps a single
     * notification under id 1.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = createForegroundNotification().apply {
            this.flags = this.flags or Notification.FLAG_NO_CLEAR
        }
        startForeground(1, notification)
        return START_STICKY
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy: ")
        // Passing true also removes the foreground notification when the service ends.
        stopForeground(true)
        super.onDestroy()
    }

    /**
     * 创建前台服务通知
     */
    private fun createForegroundNotification(): Notification {
        val CHANNEL_ID = "NotificationService"
        // Notification channels exist only from Android O. On older versions the notification is
        // built without a channel, and NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "语音播报",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.lightColor = Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            service.createNotificationChannel(channel)
        }
        //点击通知后跳转到MainActivity
        val pendingIntentAct =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                0
            )
        // The notification is ongoing and not auto-cancelled, so tapping it opens MainActivity but
        // leaves it in place.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("语音播报")
            .setContentText("为保持语音播报流畅,勿关闭此服务")
            .setSmallIcon(R.mipmap.notification_icon)
            .setContentIntent(pendingIntentAct)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setOngoing(true)
            .build()
    }
}
