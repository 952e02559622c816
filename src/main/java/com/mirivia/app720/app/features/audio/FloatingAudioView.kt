/*
 * A draggable mini-player that floats over the activity while audio is started or paused, and
 * hides while the fragment on screen is the sheet that owns that audio. It listens to AudioPlayer:
 * onAttached wires the buttons and a back-stack listener, and onStateChanged swaps the play/pause
 * icon, title and visibility. setup must run before onAttached, because onAttached reads the
 * activity's fragment manager at once. The touch listener drags the view inside a RelativeLayout
 * parent. On release it snaps the view to the left or right edge and calls layoutControls to
 * mirror the controls and background.
 */
package com.mirivia.app720.app.features.audio

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.util2.setVisible
import com.mirivia.theswanhotelcollection.R
import java.util.Calendar

@SuppressLint("ClickableViewAccessibility")
class FloatingAudioView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), AudioPlayer.PlayerListener {

    /**
     * Set only by setup and read by onAttached, the sheet click and isPlayingInCurrentFragment;
     * using it before setup throws.
     */
    private lateinit var activity: AppActivity

    /**
     * Set in onAttached and read by the click handlers, onStateChanged and
     * isPlayingInCurrentFragment.
     */
    private lateinit var mediaPlayerManager: AudioPlayer

    /**
     * activeColor tints the play and pause icons; inactiveColor tints the close icon.
     */
    private val activeColor = Color.parseColor("#3DC000")
    private val inactiveColor = Color.parseColor("#333333")

    /**
     * Used as the background when the view is snapped to the right edge; loaded on first use.
     */
    val drawableBackgroundSideRight: Drawable by lazy {
        ContextCompat.getDrawable(
            context,
            R.drawable.audio_background_side_right
        )!!
    }

    val drawableBackgroundSideLeft: Drawable by lazy {
        ContextCompat.getDrawable(
            context,
            R.drawable.audio_background_side_left
        )!!
    }

    /**
     * Shown while the view is being dragged, before it snaps to a side.
     */
    val drawableBackgroundSideLeftRight: Drawable by lazy {
        ContextCompat.getDrawable(
            context,
            R.drawable.audio_background_side_left_right
        )!!
    }

    /**
     * SRC_ATOP keeps the icon's shape and alpha but paints it in activeColor.
     */
    val drawablePlay: Drawable = ContextCompat.getDrawable(
        context, R.drawable
            .ic_play_circle_filled_black_24dp
    )!!.apply {
        setColorFilter(
            activeColor, PorterDuff.Mode.SRC_ATOP
        )
    }

    val drawablePause: Drawable = ContextCompat.getDrawable(
        context,
        R.drawable.ic_pause_circle_filled_black_24dp
    )!!.apply {
        setColorFilter(
            activeColor, PorterDuff.Mode.SRC_ATOP
        )
    }

    val drawablClose: Drawable = ContextCompat.getDrawable(
        context, R.drawable
            .ic_close_black_24dp
    )!!.apply {
        setColorFilter(
            inactiveColor, PorterDuff.Mode.SRC_ATOP
        )
    }

    /**
     * Starts hidden, showing the play icon, until the player reports a state that should show it.
     */
    init {
        inflate(context, R.layout.floating_audio_view, this)

        setVisible(false)
        findViewById<ImageView>(ViewIds.imageViewPlayPause).setImageDrawable(drawablePlay)
        findViewById<ImageView>(ViewIds.imageViewCloseAudio).setImageDrawable(drawablClose)
    }

    override fun onAttached(mediaPlayerManager: AudioPlayer, audioState: AudioPlayer.PlayerState) {
        this.mediaPlayerManager = mediaPlayerManager

        // Toggles playback: STARTED pauses, PAUSED or PREPARED plays, and any other state ignores
        // the tap.
        findViewById<ImageView>(ViewIds.imageViewPlayPause).setOnClickListener {
            if (mediaPlayerManager.state == AudioPlayer.PlayerState.STARTED)
                mediaPlayerManager.pause()
            else if (
                mediaPlayerManager.state == AudioPlayer.PlayerState.PAUSED ||
                mediaPlayerManager.state == AudioPlayer.PlayerState.PREPARED
            )
                mediaPlayerManager.play()
        }

        findViewById<ImageView>(ViewIds.imageViewCloseAudio).setOnClickListener {
            mediaPlayerManager.stop()
        }

        // Opens the sheet of the current audio; nothing happens when there is no audioInfo or
        // sheetId. The touch listener triggers this through performClick.
        setOnClickListener {
            mediaPlayerManager.audioInfo?.sheetId?.let {
                OnClickManager.openSheet(activity, it, null)
            }
        }

        // Each fragment change recomputes visibility, so the view hides when the user navigates to
        // the sheet that is playing and reappears on leaving it.
        activity.supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                setVisible(
                    (this@FloatingAudioView.mediaPlayerManager.state == AudioPlayer.PlayerState.STARTED ||
                            this@FloatingAudioView.mediaPlayerManager.state == AudioPlayer.PlayerState.PAUSED) &&
                            !isPlayingInCurrentFragment()
                )
            }
        })

        // Brings the view in line with the state the player already has at attach time.
        onStateChanged(audioState)
    }

    /**
     * STARTED shows the title and pause icon, PAUSED shows the play icon, and every other state
     * hides the view.
     */
    override fun onStateChanged(audioState: AudioPlayer.PlayerState) {
        if (audioState == AudioPlayer.PlayerState.STARTED) {
            // The title is left empty when there is no audioInfo or title.
            findViewById<TextView>(ViewIds.textViewAudioTitle).text = mediaPlayerManager.audioInfo?.title ?: ""

            findViewById<ImageView>(ViewIds.imageViewPlayPause).setImageDrawable(drawablePause)
            setVisible(!isPlayingInCurrentFragment())
        } else if (audioState == AudioPlayer.PlayerState.PAUSED) {
            findViewById<ImageView>(ViewIds.imageViewPlayPause).setImageDrawable(drawablePlay)
            setVisible(!isPlayingInCurrentFragment())
        } else {
            setVisible(false)
        }
    }

    /**
     * Stores the activity and installs the drag handling; call it before onAttached.
     */
    fun setup(appActivity: AppActivity) {
        activity = appActivity

        setOnTouchListener(touchListenerOnParentRelativeLayout)
    }

    // Drags the view inside its RelativeLayout parent and snaps it to the nearest side on release
    val touchListenerOnParentRelativeLayout: OnTouchListener = object : OnTouchListener {
        // Offset from the finger's raw screen position to the view's position at touch-down, so
        // the view moves with the finger without jumping. For example, view.x 100 and rawX 150
        // give dX -50, so a finger at rawX 300 puts the view at 250.
        private var dX = 0f
        private var dY = 0f
        // Time of the last accepted tap; further taps within 2000 ms are ignored.
        private var lastClickTime = 0L
        // Touch-down time; a release within 200 ms of it can count as a tap.
        var downTime = 0L

        // The parent's bounds in its own coordinates, refreshed on every release.
        private var maxX = 0
        private var minX = 0
        private var maxY = 0
        private var minY = 0

        // Stays true from touch-down until the first move after 200 ms, so the two-sided
        // background is set only once per drag.
        var switchSides = true

        fun updateBounds(view: RelativeLayout) {
            minX = 0
            maxX = minX + view.width
            minY = 0
            maxY = minY + view.height
        }

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Only a RelativeLayout parent is supported; otherwise the event is left unconsumed.
            if (view.parent !is RelativeLayout) return false

            val parent = view.parent as RelativeLayout

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    switchSides = true
                    downTime = Calendar.getInstance().timeInMillis
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    if (switchSides) {
                        val now = Calendar.getInstance()
                        // Moves in the first 200 ms keep the snapped background; after that the
                        // drag background appears.
                        if (now.timeInMillis - downTime > 200) {
                            setBackground(drawableBackgroundSideLeftRight)
                            switchSides = false
                        }
                    }

                    // A zero duration moves the view to the new position at once, so it follows
                    // the finger.
                    view.animate().x(event.rawX + dX).y(event.rawY + dY).setDuration(0)
                        .start()

                }
                MotionEvent.ACTION_UP -> {
                    switchSides = false
                    updateBounds(parent)
                    var newY = event.rawY + dY

                    // The title's screen x, compared with the finger's raw screen x so that only
                    // taps over the title open the sheet.
                    var titleLocation: IntArray = IntArray(2)
                    findViewById<TextView>(ViewIds.textViewAudioTitle).getLocationOnScreen(titleLocation)
                    val titleXPos = titleLocation[0]

                    //Check for the click on the audio view
                    val now = Calendar.getInstance()
                    // A tap is a release under 200 ms after touch-down, with the finger
                    // horizontally inside the title. For example, a title at x 200 with width 300
                    // accepts rawX 201 to 499.
                    if (now.timeInMillis - downTime < 200 && event.rawX > titleXPos && event.rawX < titleXPos + findViewById<TextView>(
                            ViewIds.textViewAudioTitle
                        ).width
                    ) {
                        if (Calendar.getInstance().timeInMillis - lastClickTime > 2000) {
                            lastClickTime = Calendar.getInstance().timeInMillis
                            performClick()
                        }
                    }

                    // Clamps the top edge. With height 80 and maxY 1000, newY 30 becomes 20 (a
                    // quarter height from the top), and newY 950 becomes 900 (a quarter height
                    // above the bottom).
                    if (newY < view.height / 2) {
                        newY = (view.height / 4).toFloat()
                    } else if (newY + view.height > maxY) {
                        newY = (maxY - view.height - (view.height / 4)).toFloat()
                    }

                    // Snaps to the side under the finger. With parent width 1080 and view width
                    // 600, a release at rawX 700 puts the view at x 480.
                    if (event.rawX < maxX / 2) {
                        view.animate().x(minX.toFloat()).y(newY).setDuration(0).start()
                        layoutControls(false)
                    } else {
                        view.animate()
                            .x((maxX - view.measuredWidthAndState).toFloat()).y(newY).setDuration(0).start()
                        layoutControls(true)

                    }

                }
                else -> return false
            }
            // Down, move and up are consumed; other actions fall through to the else branch and
            // return false.
            return true
        }
    }

    /**
     * Mirrors the controls so play/pause sits on the side facing the middle of the screen and
     * close sits at the outer edge, with the title between them.
     */
    fun layoutControls(toRight: Boolean) {
        val imageViewPlayPauseParams = findViewById<ImageView>(ViewIds.imageViewPlayPause).layoutParams as ConstraintLayout.LayoutParams
        val imageViewCloseAudioParams = findViewById<ImageView>(ViewIds.imageViewCloseAudio).layoutParams as ConstraintLayout.LayoutParams
        val textViewAudioTitleParams = findViewById<TextView>(ViewIds.textViewAudioTitle).layoutParams as ConstraintLayout.LayoutParams

        if (toRight) {
            // id is this view's own id, so these constraints pin the children to this container's
            // edges; the opposite constraint is cleared so that the two cannot conflict.
            imageViewCloseAudioParams.endToEnd = id
            imageViewCloseAudioParams.startToStart = ConstraintLayout.LayoutParams.UNSET

            imageViewPlayPauseParams.startToStart = id
            imageViewPlayPauseParams.endToEnd = ConstraintLayout.LayoutParams.UNSET

            textViewAudioTitleParams.startToEnd = findViewById<ImageView>(ViewIds.imageViewPlayPause).id
            textViewAudioTitleParams.endToStart = findViewById<ImageView>(ViewIds.imageViewCloseAudio).id

            background = drawableBackgroundSideRight
        } else {
            imageViewPlayPauseParams.endToEnd = id
            imageViewPlayPauseParams.startToStart = ConstraintLayout.LayoutParams.UNSET

            imageViewCloseAudioParams.startToStart = id
            imageViewCloseAudioParams.endToEnd = ConstraintLayout.LayoutParams.UNSET

            textViewAudioTitleParams.startToEnd = findViewById<ImageView>(ViewIds.imageViewCloseAudio).id
            textViewAudioTitleParams.endToStart = findViewById<ImageView>(ViewIds.imageViewPlayPause).id

            background = drawableBackgroundSideLeft
        }

        // Assigning the params back requests a new layout, so the changed constraints take effect.
        findViewById<ImageView>(ViewIds.imageViewPlayPause).layoutParams = imageViewPlayPauseParams
        findViewById<ImageView>(ViewIds.imageViewCloseAudio).layoutParams = imageViewCloseAudioParams
        findViewById<TextView>(ViewIds.textViewAudioTitle).layoutParams = textViewAudioTitleParams
    }

    /**
     * True only when the fragment in the container is a SheetFragment whose sheetId equals the
     * current audio's sheetId; false for any other fragment or for none.
     */
    fun isPlayingInCurrentFragment(): Boolean {
        val fragment: Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

        if (fragment is SheetFragment) {
            if (mediaPlayerManager.audioInfo?.sheetId == fragment.sheetId) {
                return true
            }
        }

        return false
    }
}
