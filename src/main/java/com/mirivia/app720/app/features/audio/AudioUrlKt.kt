/*
 * Configures a MediaPlayer for music playback and then sets its URL. On Lollipop and above it uses
 * media or music audio attributes, and below that the music stream type. It is called after reset
 * and before prepareAsync.
 */
package com.mirivia.app720.app.features.audio

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build

/**
 * Set audio stream type depending on the android version
 */
@SuppressLint("NewApi")
fun MediaPlayer.setAudioUrl(url: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
    } else {
        setAudioStreamType(AudioManager.STREAM_MUSIC)
    }

    setDataSource(url)
}
