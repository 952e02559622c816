/*
 * Wraps one MediaPlayer in a small state machine (IDLE, LOADING, PREPARED, STARTED, PAUSED) that
 * registered listeners observe through setState. loadAudio resets the player and prepares it
 * asynchronously, and onPrepared then moves to PREPARED and starts playback if playWhenReady was
 * set. play, pause and stop act only from certain states, and they request or give up audio focus:
 * on Android O and above through an AudioFocusRequest, and below that through the older
 * stream-based calls. While STARTED, a runnable on the handler re-sends STARTED every second so
 * listeners can refresh progress. Focus changes feed back into play, pause, stop or the volume.
 */
package com.mirivia.app720.app.features.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import timber.log.Timber

@SuppressLint("NewApi")
class AudioPlayer(val activity: AppCompatActivity) : MediaPlayer.OnPreparedListener {

    val mediaPlayer = MediaPlayer()
    /**
     * Changed only through setState, which also notifies every listener.
     */
    var state = PlayerState.IDLE
        private set
    var audioInfo: AudioInfo? = null
        private set
    /**
     * Set by loadAudio and read in onPrepared to decide whether to start at once.
     */
    private var playWhenReady = false
    private val listeners = ArrayList<PlayerListener>()
    private val focusTag = "focusChange"

    init {
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnCompletionListener { pause() }

    }

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the progress
     * ticks and focus callbacks run there.
     */
    val handler = Handler()

    /**
     * Lazy, so the same listener instance is passed when requesting and abandoning focus on older
     * APIs.
     */
    val focusListener: AudioManager.OnAudioFocusChangeListener by lazy {
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    Timber.tag(focusTag).d("AudioManager.AUDIOFOCUS_GAIN")
                    // Restores full volume after a duck, because CAN_DUCK lowers it to 0.2.
                    mediaPlayer.setVolume(1f, 1f)
                    play()
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    Timber.tag(focusTag).d("AudioManager.AUDIOFOCUS_LOSS")
                    stop()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    Timber.tag(focusTag).d("AudioManager.AUDIOFOCUS_LOSS_TRANSIENT")
                    // Focus is kept, so AUDIOFOCUS_GAIN comes back and resumes playback.
                    pause(keepFocus = true)
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    Timber.tag(focusTag).d("AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    mediaPlayer.setVolume(0.2f, 0.2f)
                }
            }
        }
    }

    /**
     * One request object is reused because abandonAudioFocusRequest must receive the same object
     * that was given to requestAudioFocus.
     */
    @get:RequiresApi(Build.VERSION_CODES.O)
    val focusRequest: AudioFocusRequest by lazy {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            // The system may grant focus later, and it then arrives as AUDIOFOCUS_GAIN through
            // focusListener.
            setAcceptsDelayedFocusGain(true)
            // The system sends CAN_DUCK to the listener instead of lowering the volume itself.
            setWillPauseWhenDucked(true)
            setOnAudioFocusChangeListener(focusListener, handler)

            build()
        }
    }

    private fun requestAudioFocus2() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(
                focusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            audioManager.requestAudioFocus(focusRequest)
        }
    }

    private fun abandonAudioFocus2() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(focusListener)
        } else {
            audioManager.abandonAudioFocusRequest(focusRequest)
        }
    }

    fun addListener(mediaPlayerListener: AudioPlayer.PlayerListener) {
        // The listener gets the current state before it is added, so it can sync without waiting
        // for the next change.
        mediaPlayerListener.onAttached(this, state)
        listeners.add(mediaPlayerListener)
    }

    fun postProgressTick() {
        handler.postDelayed(progressTicker, 1000)
    }

    /**
     * Re-posts itself every 1000 ms only while STARTED; pause and stop remove pending ticks.
     */
    private val progressTicker = Runnable {
        if (state == PlayerState.STARTED) {
            setState(PlayerState.STARTED)
            postProgressTick()
        }
    }

    fun loadAudio(audioInfo: AudioInfo, playWhenReady: Boolean) {
        val current = this.audioInfo?.url
        this.audioInfo = audioInfo
        this.playWhenReady = playWhenReady

        // Example: with the same URL while PAUSED, the track rewinds to 0 and play() runs. With
        // the same URL while LOADING, the method falls through and reloads.
        if (current == audioInfo.url && (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED)) {
            mediaPlayer.seekTo(0)
            play()
            return
        }

        setState(PlayerState.LOADING)
        // reset returns the player to its idle state so a new data source can be set.
        mediaPlayer.reset()
        mediaPlayer.setAudioUrl(audioInfo.url)
        mediaPlayer.prepareAsync()
        mediaPlayer.seekTo(0)
    }

    fun release() {
        stop()
        mediaPlayer.release()
    }

    /**
     * keepFocus is true only for a transient focus loss.
     */
    fun pause(keepFocus: Boolean = false) {
        handler.removeCallbacks(progressTicker)
        if (state == PlayerState.STARTED) {
            mediaPlayer.pause()
            if (!keepFocus) abandonAudioFocus2()
            setState(PlayerState.PAUSED)
        }
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        setState(PlayerState.PREPARED)
        if (playWhenReady) play()
    }

    fun removeListener(mediaPlayerListener: AudioPlayer.PlayerListener) {
        listeners.remove(mediaPlayerListener)
    }

    fun play() {
        handler.postDelayed(progressTicker, 1000)
        if (state == PlayerState.PREPARED || state == PlayerState.PAUSED) {
            // After completion, pause() leaves the state PAUSED with the position at the duration,
            // so the track rewinds before restarting.
            if (mediaPlayer.currentPosition == mediaPlayer.duration) mediaPlayer.seekTo(0)
            mediaPlayer.start()
            requestAudioFocus2()
            setState(PlayerState.STARTED)
        }
    }

    fun stop() {
        handler.removeCallbacks(progressTicker)
        // After stop, playback needs another loadAudio, because reset clears the data source.
        if (state == PlayerState.STARTED || state == PlayerState.PAUSED) {
            mediaPlayer.stop()
            mediaPlayer.reset()
            abandonAudioFocus2()
            setState(PlayerState.IDLE)
        }
    }

    fun setState(audioState: PlayerState) {
        this.state = audioState
        // Listeners are called synchronously, in the order they were added.
        listeners.forEach { it.onStateChanged(audioState) }
    }

    interface PlayerListener {
        fun onStateChanged(audioState: PlayerState)
        fun onAttached(player: com.mirivia.app720.app.features.audio.AudioPlayer, audioState: PlayerState)
    }


    enum class PlayerState {
        IDLE, LOADING, PREPARED, STARTED, PAUSED
    }

    val audioManager: AudioManager by lazy {
        activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
}
