/*
 * Posts local notifications built from a JSON payload and may queue a numbered voice clip.
 * createLocalNotification ensures the channel exists, reads title, voiceName and voiceContent with
 * defaults, and attaches the whole payload to a launch intent. A separate try block then plays the
 * sound, so a failed notification does not stop the voice.
 */
package com.getui.getuiflut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

public class NotificationUtil {

    private static final String TAG = "NotificationUtil";
    /**
     * Used both to look up or create the channel and to build each notification, which keeps the
     * two on one channel.
     */
    public static String channelId = "voice_broadcast";
    /**
     * Incremented before each post, so the first notification gets id 2. Distinct ids keep earlier
     * notifications and their PendingIntents from being replaced.
     */
    private static int notificationId = 1;

    /**
     * 创建系统通知栏渠道
     */
    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26; older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        // Created only when absent, so repeated calls leave an existing channel alone.
        if (channel == null) {
            channel = new NotificationChannel(channelId, "安康助手", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); //设置可以显示在锁屏界面
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH); //设置系统通知权重
            channel.enableVibration(true); //开启震动
            channel.enableLights(true); //开启指示灯
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * 发送系统通知栏消息
     */
    public static void createLocalNotification(Context context, String payloadText) {
        createNotificationChannel(context);
        // Declared outside the try so the voice step can read it. It stays null if parsing fails
        // before voiceName is read.
        String voiceName = null;
        try {
            JSONObject obj = new JSONObject(payloadText);
            String name = "安康助手通知";
            if (obj.has("title")) {
                name = obj.getString("title");
            }
            if (obj.has("voiceName")) {
                voiceName = obj.getString("voiceName");
            }
            String text = "通知内容";
            if (obj.has("voiceContent")) {
                text = obj.getString("voiceContent");
            }
            // Null when that package has no launch activity; the payload extra is then skipped.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.priderex.doctor");
            if (intent != null) {
                intent.putExtra("payload", payloadText);
            }
            int flag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flag |= PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // The incremented value serves as both the request code and the notify id, for example
            // 2 on the first call and 3 on the next.
            PendingIntent contentIntent = PendingIntent.getActivity(context, ++notificationId, intent, flag);
            Notification builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(name)//设置标题
                    .setContentIntent(contentIntent)
                    .setContentText(text)//设置内容
                    .setSmallIcon(R.mipmap.notification_icon) //设置通知图标
                    .setWhen(System.currentTimeMillis())//设置创建时间
                    .setPriority(Notification.PRIORITY_HIGH)//设置该通知优先级
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .build();
            builder.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManagerCompat.from(context).notify(notificationId, builder);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "createLocalNotification,发送本地通知错误:" + ex.getMessage());
        }
        try {
            if (voiceName == null || TextUtils.isEmpty(voiceName)) {
                return;
            }
            if (!voiceName.contains("speech_")) {
                return;
            }
            // For example, "speech_3" gives posInt 3 and resource R.raw.speech_1 + 2. This relies
            // on the eight clips having consecutive ids. A non-numeric suffix makes parseInt
            // throw, which is caught below.
            String pos = voiceName.replace("speech_", "");
            int posInt = Integer.parseInt(pos);
            if (posInt < 1 || posInt > 8) return;
            MediaPlayerUtil.addRawId(context, R.raw.speech_1 + (posInt - 1));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "createLocalNotification,语音播报错误: " + e.getMessage());
        }
    }

    /**
     * 关闭所有消息通知
     *
     * @param context 上下文
     */
    public static void cancelAllNotification(Context context) {
        // Removes every notification this app has posted, not only those on the voice channel.
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancelAll();
    }
}
