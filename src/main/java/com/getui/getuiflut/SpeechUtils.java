/*
 * Holds one TextToSpeech instance behind a lazily created singleton. The engine initializes
 * asynchronously; on success, the callback adopts the default voice's locale when available and
 * sets normal pitch and rate. speakText ignores empty text and interrupts any utterance in
 * progress.
 */
package com.getui.getuiflut;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class SpeechUtils {

    private static final String TAG = "SpeechUtils";
    private static SpeechUtils singleton;
    private TextToSpeech textToSpeech;
    private Context context;

    public static SpeechUtils getInstance(Context context) {
        // Double-checked creation: once the instance exists, the context passed on later calls is
        // ignored.
        if (singleton == null) {
            synchronized (SpeechUtils.class) {
                if (singleton == null) {
                    singleton = new SpeechUtils(context);
                }
            }
        }
        return singleton;
    }

    public SpeechUtils(Context context) {
        this.context = context;
        //参数1：上下文；参数2：TTS初始化完成的回调接口；参数3：设置使用的TTS引擎
        textToSpeech = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {

                try {
                    Locale locale = textToSpeech.getDefaultVoice().getLocale();
                    int result = textToSpeech.isLanguageAvailable(locale);
                    // isLanguageAvailable returns negative codes for missing or unsupported
                    // languages, so only a non-negative result switches the locale.
                    if (result >= 0) {
                        textToSpeech.setLanguage(locale);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "tts语言错误: " + e.getMessage());
                }

                textToSpeech.setPitch(1.0f);//语调
                textToSpeech.setSpeechRate(1.0f);//语速
            }
        }, "com.google.android.tts");
    }

    public void speakText(String text) {
        if (textToSpeech != null && !TextUtils.isEmpty(text)) {
            Log.e(TAG, "speakText: "+text);
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }
}
