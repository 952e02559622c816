/*
 * A ConstraintLayout control that plays one AudioInfo through a shared AudioPlayer, showing a
 * title, a play/pause button, a seek bar, and the elapsed and remaining time. setupAudio assigns
 * the item. onAttached stores the player, wires the button and seek bar, and renders the current
 * state. After that, onStateChanged redraws the controls for each player state. Every handler
 * first checks with AudioInfoComparator whether the player's loaded audio is this view's
 * audioInfo, so views that do not own the playing audio stay reset. The seek bar counts whole
 * seconds, while player positions and durations are in milliseconds.
 */
package com.mirivia.app720.app.features.audio

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.mirivia.app720.ViewIds
import com.mirivia.app720.util2.setVisible
import com.mirivia.theswanhotelcollection.R
import kotlin.math.floor
import com.mirivia.app720.app.features.audio.AudioItemComparator as AudioInfoComparator

class AudioPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), AudioPlayer.PlayerListener {

    /**
     * Set only in onAttached. The listeners and onStateChanged read it, so a state callback before
     * onAttached throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaPlayerManager: AudioPlayer
    var audioInfo: AudioInfo? = null

    private val activeColor = Color.parseColor("#3DC000")

    /**
     * Memoizes findViewById per id, so repeated lookups in the redraw code hit the map after the
     * first search.
     */
    private val viewCache = HashMap<Int, View>()
    private fun findViewCached(id: Int): View {
        return viewCache[id] ?: findViewById<View>(id).apply {
            viewCache[id] = this
        }
    }

    /**
     * SRC_ATOP keeps each icon's shape but paints it with activeColor. The !! throws at
     * construction if the drawable cannot be loaded.
     */
    val drawablePlay: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_play_circle_filled_black_24dp)!!.apply {
        setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP)
    }
    val drawablePause: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_pause_circle_filled_black_24dp)!!.apply {
        setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP)
    }

    init {
        // Adds the layout's children to this view; findViewCached depends on it having run.
        View.inflate(context, R.layout.audio_player_view, this)
    }

    // Formats a time in milliseconds as mm:ss
    private fun formatTime(ms: Int): String {
        // Integer division drops the leftover milliseconds first. For example, 125400 ms becomes
        // 125 s, which gives "02:05". Minutes are not capped, so 3600000 ms gives "60:00".
        val totalSeconds = (ms / 1000).toDouble()
        val minutes = floor(totalSeconds / 60.0).toInt()
        val seconds = floor(totalSeconds % 60.0).toInt()
        return "${if (minutes < 10) "0$minutes" else "$minutes"}:${if (seconds < 10) "0$seconds" else "$seconds"}"
    }

    /**
     * Puts the controls in the idle look: spinner hidden, seek bar zeroed and disabled, "00:00"
     * elapsed, and the full duration as remaining, or "-00:00" when audioInfo or its duration is
     * null.
     */
    private fun resetControls() {
        val totalDuration: Int? = audioInfo?.duration
        findViewCached(ViewIds.progressBarLoading).setVisible(false)
        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).progress = 0
        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).isEnabled = false
        (findViewCached(ViewIds.textViewCurrentTime) as TextView).text = "00:00"
        (findViewCached(ViewIds.textViewTimeleft) as TextView).text =
            if (totalDuration != null) {
                "-${formatTime(totalDuration)}"
            } else {
                "-00:00"
            }
        (findViewCached(ViewIds.imageViewPlayPause) as ImageView).setImageDrawable(drawablePlay)
    }

    override fun onAttached(mediaPlayerManager: AudioPlayer, audioState: AudioPlayer.PlayerState) {
        this.mediaPlayerManager = mediaPlayerManager

        // initial setup
        (findViewCached(ViewIds.imageViewPlayPause) as ImageView).setImageDrawable(drawablePlay)
        (findViewCached(ViewIds.imageViewPlayPause) as ImageView).setOnClickListener {
            val localAudioInfo = audioInfo

            // If this view's audio is loaded, the tap toggles pause and play, and IDLE reloads and
            // autoplays. Any other state, such as LOADING, ignores the tap. If another item is
            // loaded, this view's audio replaces it and starts when ready. A null audioInfo does
            // nothing.
            if (AudioInfoComparator.areSameAudio(mediaPlayerManager.audioInfo, localAudioInfo)) {
                when (mediaPlayerManager.state) {
                    AudioPlayer.PlayerState.STARTED -> mediaPlayerManager.pause()
                    AudioPlayer.PlayerState.PAUSED, AudioPlayer.PlayerState.PREPARED -> mediaPlayerManager.play()
                    AudioPlayer.PlayerState.IDLE ->
                        localAudioInfo?.let { mediaPlayerManager.loadAudio(it, playWhenReady = true) }
                    else -> {
                    }
                }
            } else {
                localAudioInfo?.let { mediaPlayerManager.loadAudio(it, playWhenReady = true) }
            }
        }

        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                if (!AudioInfoComparator.areSameAudio(mediaPlayerManager.audioInfo, audioInfo)) return

                // Seeks happen only while PAUSED or PREPARED, so progress set by onStateChanged
                // during STARTED playback does not trigger a seek.
                if ((mediaPlayerManager.state == AudioPlayer.PlayerState.PAUSED || mediaPlayerManager.state == AudioPlayer.PlayerState.PREPARED) &&
                    mediaPlayerManager.mediaPlayer.duration != -1
                ) {
                    // The progress value is in seconds. With a duration of 90500 ms, the maximum
                    // progress of 90 seeks to 90000. With exactly 90000 ms, the same value is
                    // skipped because it is not before the end.
                    if (i * 1000 < mediaPlayerManager.mediaPlayer.duration) {
                        mediaPlayerManager.mediaPlayer.seekTo(i * 1000)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (!AudioInfoComparator.areSameAudio(mediaPlayerManager.audioInfo, audioInfo)) return

                // Pausing when a drag starts puts the player in PAUSED, which the seek check above
                // allows.
                mediaPlayerManager.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!AudioInfoComparator.areSameAudio(mediaPlayerManager.audioInfo, audioInfo)) return

                // Playback resumes after any drag, even if the audio was paused before it.
                mediaPlayerManager.play()
            }
        })

        onStateChanged(audioState)
    }

    override fun onStateChanged(audioState: AudioPlayer.PlayerState) {
        // The position comes from the shared MediaPlayer, but the duration comes from this view's
        // audioInfo, with -1 standing for unknown.
        val currentPosition: Int = mediaPlayerManager.mediaPlayer.currentPosition
        val duration = audioInfo?.duration ?: -1

        val isCurrentAudio = AudioInfoComparator.areSameAudio(mediaPlayerManager.audioInfo, audioInfo)

        // Another item owns the player, so this view shows only its idle state.
        if (!isCurrentAudio) {
            resetControls()
            return
        }

        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).isEnabled =
            (audioState != AudioPlayer.PlayerState.IDLE && audioState != AudioPlayer.PlayerState.LOADING) && duration != -1
        // The seek bar is enabled only outside IDLE and LOADING and only with a known duration,
        // and the spinner shows only while LOADING.
        findViewCached(ViewIds.progressBarLoading).setVisible(audioState == AudioPlayer.PlayerState.LOADING)

        when (audioState) {
            AudioPlayer.PlayerState.IDLE -> {
                resetControls()
            }
            AudioPlayer.PlayerState.STARTED -> {
                if (duration != -1) {
                    (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).isEnabled = true
                    // A position equal to the duration means playback reached the end, so the bar
                    // resets to 0. Otherwise, a duration of 185000 ms gives a max of 185, and a
                    // position of 61900 ms gives progress 61.
                    if (currentPosition == duration) {
                        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).progress = 0
                    } else {
                        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).max = duration / 1000
                        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).progress = currentPosition / 1000
                    }
                }
                (findViewCached(ViewIds.imageViewPlayPause) as ImageView).setImageDrawable(drawablePause)
                updateTimeDisplay(currentPosition, duration)

            }
            AudioPlayer.PlayerState.PAUSED -> {
                // The same progress rule as STARTED applies, but the button shows play.
                if (duration != -1) {
                    (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).isEnabled = true
                    if (currentPosition == duration) {
                        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).progress = 0
                    } else {
                        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).max = duration / 1000
                        (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).progress = currentPosition / 1000
                    }
                }
                (findViewCached(ViewIds.imageViewPlayPause) as ImageView).setImageDrawable(drawablePlay)
                updateTimeDisplay(currentPosition, duration)
            }
            // A freshly prepared item starts at progress 0 with the play icon.
            AudioPlayer.PlayerState.PREPARED -> {
                (findViewCached(ViewIds.imageViewPlayPause) as ImageView).setImageDrawable(drawablePlay)
                (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).progress = 0
                updateTimeDisplay(currentPosition, duration)
            }
            else -> {
            }
        }
    }

    /**
     * Only stores the item and shows its title. The other controls change on the next
     * onStateChanged.
     */
    fun setupAudio(audioInfo: AudioInfo) {
        this.audioInfo = audioInfo
        (findViewCached(ViewIds.textViewAudioTitle) as TextView).text = audioInfo.title
    }

    /**
     * The remaining time is duration minus position. For example, 185000 − 61900 = 123100 ms,
     * shown as "-02:03". With an unknown duration, the remaining-time text is hidden and the seek
     * bar max is left as it is.
     */
    fun updateTimeDisplay(position: Int, duration: Int) {
        (findViewCached(ViewIds.textViewCurrentTime) as TextView).text = formatTime(position)
        if (duration != -1) {
            (findViewCached(ViewIds.textViewTimeleft) as TextView).setVisible(true)
            (findViewCached(ViewIds.seekbarAudioProgress) as SeekBar).max = duration / 1000
            (findViewCached(ViewIds.textViewTimeleft) as TextView).text = "-${formatTime(duration - position)}"
        } else {
            (findViewCached(ViewIds.textViewTimeleft) as TextView).setVisible(false)
        }
    }
}
