/*
 * Plays queued raw sound resources one at a time. addRawId appends an id to a static queue and
 * calls play, which starts the head of the queue unless a clip is already playing.
 */
package com.getui.getuiflut;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerUtil {
    private static MediaPlayer mediaPlayer;
    private static final List<Integer> rawIds = new ArrayList<>();

    public static void play(final Context context) {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return;
        }
        final int rawId = rawIds.get(0);
        mediaPlayer = MediaPlayer.create(context, rawId);
        // On completion the player is released and its id dropped, and play runs again while ids
        // remain, so queued clips play in order.
        mediaPlayer.setOnCompletionListener(mp -> {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                // Casting to Integer removes the first matching value, not the element at index
                // rawId.
                rawIds.remove((Integer) rawId);
            }
            if (rawIds.size() > 0) {
                play(context);
            }
        });
        mediaPlayer.start();
    }

    public static void addRawId(Context context, int rawId) {
        rawIds.add(rawId);
        try {
            play(context);
        } catch (Exception e) {
            Log.e("MediaPlayerUtil", "播报语音报错" + e.getMessage());
        }
    }
}
