/*
 * Wraps one lazily created TextToSpeech engine for speaking text: getInstance builds the single
 * instance under a class lock, the init listener applies the default voice's locale, pitch and
 * rate once the engine reports SUCCESS, and speakText stops current speech before replacing the
 * queue with the new text.
 */
package com.priderex.doctor.util

import android.speech.tts.TextToSpeech
import android.text.TextUtils
import android.util.Log
import com.priderex.doctor.APP

/**
 * ClassName: SpeechUtils
 * Description: 文字转语音播报
 */
class SpeechUtils private constructor(){
    private var textToSpeech:TextToSpeech? =null
    init {
        textToSpeech = TextToSpeech(APP.instance.applicationContext, TextToSpeech.OnInitListener {
            if (it == TextToSpeech.SUCCESS) {
                try {
                    val locale = textToSpeech!!.defaultVoice.locale
                    val result: Int = textToSpeech?.isLanguageAvailable(locale)!!
                    // isLanguageAvailable returns a negative code when the locale is missing or
                    // unsupported, so only zero or above applies it.
                    if (result >= 0) {
                        textToSpeech?.setLanguage(locale)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "tts语言错误: " + e.message)
                }
                textToSpeech?.setPitch(1.0f)//声调
                textToSpeech?.setSpeechRate(1.0f)
                //语速
            }
        },"com.google.android.tts")
    }
    fun  speakText(text: String){
        if(textToSpeech !=null&&!TextUtils.isEmpty(text)){
            Log.e(TAG, "speakText: "+text, )
            textToSpeech?.stop()
            // QUEUE_FLUSH drops anything still queued, so only the latest text is heard.
            textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null)
        }
    }

    companion object {
        private const val TAG = "SpeechUtils"
        private var singleton: SpeechUtils? = null
        fun getInstance(): SpeechUtils {
            if (singleton == null) {
                synchronized(SpeechUtils::class.java) {
                    if (singleton == null) {
                        singleton = SpeechUtils()
                    }
                }
            }
            return singleton!!
        }
    }
}
