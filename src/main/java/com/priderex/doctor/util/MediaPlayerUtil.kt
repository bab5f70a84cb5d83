/*
 * Plays queued raw audio resources one at a time through one shared MediaPlayer: startPlay appends
 * an id and calls play, which returns while audio is playing.
 */
package com.priderex.doctor.util

import android.media.MediaPlayer
import android.util.Log
import com.priderex.doctor.APP

/**
 * 按加入顺序依次播放 raw 资源音频
 */
object MediaPlayerUtil {
    private var mediaPlayer: MediaPlayer? = null
    fun startPlay(rawId: Int) {
        rawIds.add(rawId)
        try {
            play()
        } catch (e: Exception) {
            Log.e("MediaPlayerUtil", "播报语音报错${e.message}")
        }
    }

    private val rawIds = ArrayList<Int>()
    private fun play() {
        if (mediaPlayer?.isPlaying == true) {
            return
        }
        val rawId = rawIds[0]
        mediaPlayer = MediaPlayer.create(APP.instance.applicationContext, rawId)
        mediaPlayer?.setOnCompletionListener {
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
            // Drops the finished id before chaining; for queue [5, 7], 5 is removed here and 7
            // then plays.
            rawIds.remove(rawId)
            if (rawIds.size > 0) {
                play()
            }
        }
        //开始播放
        mediaPlayer?.start()
    }
}
