/*
 * Runs a pairs-matching memory game for one sheet. onViewCreated loads the downloaded card images,
 * builds a square-like grid of cards and either starts a fresh round or shows a finished board. A
 * round shows every face during a five-second countdown, then turns the faces down and lets the
 * player flip two cards at a time. The shared state field moves from INPROCESS to PLAY to
 * WIN_OR_LOOSE, and card clicks act only in PLAY. Delayed steps run as Handler runnables, so
 * onDestroyView removes the countdown, hide and confetti callbacks before the view goes away.
 */
package com.mirivia.app720.app.features.memory

import android.animation.Animator
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.RelativeLayout
import android.widget.TextView
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.features.common.SheetFragment
import com.mirivia.app720.app.features.common.SheetFragment.GameState
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.screenWidthInPixel
import com.mirivia.theswanhotelcollection.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.clans.fab.FloatingActionButton
import app.content.model.Download
import app.download.DownloadHelper
import app.download.queryDownloadDownloaded
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.github.jinatonic.confetti.CommonConfetti

/**
 * The fragment is its own listener for the countdown fade-in animations, and onAnimationEnd drives
 * each next step of the countdown.
 */
class MemoryFragment : SheetFragment(), Animator.AnimatorListener {
    /**
     * firstCard and secondCard hold the pair being turned. Both are cleared after a match, after a
     * flip-back or when a new countdown starts.
     */
    private var firstCard: MemoryCardData? = null
    private var secondCard: MemoryCardData? = null
    /**
     * Sized to cardPaths in onViewCreated and filled there by grid index, so every entry is
     * non-null once the grid is built; the loops below rely on this through !!.
     */
    private var cards: Array<MemoryCardData?> = arrayOf()
    private var moveCount = 0
    /**
     * While true, clicks are ignored so a third card cannot be turned during the mismatch delay.
     */
    private var isBusy = false
    /**
     * Holds each downloaded image path twice, one entry per card.
     */
    private var cardPaths: MutableList<String> = ArrayList()
    private val handler = Handler()
    private var countdownAnimation: YoYo.YoYoString? = null
    /**
     * Counts down from 5; onAnimationEnd lowers it once per finished fade-in.
     */
    private var countdownValue = 0

    companion object {
        private val TAG: String = "MemoryFragment"
        private const val SHEET_ID_KEY2 = "sheetId"
        private const val CATEGORY_ID_KEY2 = "categoryId"
        /**
         * categoryId may be null and is stored as given.
         */
        fun newInstance(sheetId: String, categoryId: String?): MemoryFragment {
            val pairInfoFragment = MemoryFragment()
            val args = Bundle()
            args.putString(SHEET_ID_KEY2, sheetId)
            args.putString(CATEGORY_ID_KEY2, categoryId)
            pairInfoFragment.arguments = args
            return pairInfoFragment
        }

        /**
         * Companion-level accessor for the constant "MemoryFragment", separate from the fragment
         * instance's own tag.
         */
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Reshuffles a copy of cardPaths and deals it onto the existing cards, which need as many
     * paths as cards. setCardImage also marks every card face down and unmatched.
     */
    fun dealCards() {
        val paths = ArrayList<String>(cardPaths)
        paths.shuffle()
        for (i in cards.indices) {
            setCardImage(cards[i]!!, paths[i])
        }
    }

    /**
     * The flip animations start at once, but isFaceUp on each card changes before they end.
     */
    fun setAllCardsFaceUp(faceUp: Boolean) {
        for (card in cards) {
            animateCardFlip(card!!, faceUp)
        }
    }

    /**
     * flipBackRunnable is not among the removed callbacks.
     */
    override fun onDestroyView() {
        saveGameState()// Ensure the game state is saved when the fragment is destroyed
        countdownAnimation?.stop() // Stop the animation if running
        handler.removeCallbacks(startCountdownRunnable)
        handler.removeCallbacks(hideCountdownRunnable)
        handler.removeCallbacks(confettiRunnable)
        super.onDestroyView()
    }

    /**
     * Runs only when the repository reports the sheet as saved and not locked. Face-down backs are
     * greyed and every card is snapped to its resting alpha and rotation, so the drawing-cache
     * capture of the grid shows no half-turned card.
     */
    fun saveGameState() {
        val currentSheet = activity.dao.sheetRepository.findPlayableSheet(sheetId)

        // Check if the game is in a played state
        if (currentSheet != null && currentSheet.saved) {
            if (!currentSheet.locked) {
                // Grey out the backs of the face-down cards
                for (card in cards) {
                    // Face-up cards keep their images; only the hidden ones become plain grey.
                    if (!card!!.isFaceUp) {
                        (card.imageViewBack.hierarchy as GenericDraweeHierarchy).setPlaceholderImage(
                            ColorDrawable(
                                Color.GRAY
                            )
                        )
                    }
                    // Sets alpha and rotation directly, so any flip still running is not what the
                    // bitmap records.
                    setCardFaceUp(card, card.isFaceUp)
                }

                // Capture the current layout as a bitmap
                requireView().findViewById<LinearLayout>(ViewIds.linearlayoutMemories).isDrawingCacheEnabled =
                    true
                // Reads the drawing cache enabled just above. Without that flag the cache would
                // not be built.
                val cacheBmp =
                    requireView().findViewById<LinearLayout>(ViewIds.linearlayoutMemories).drawingCache

                val screenshotPath =
                    DownloadHelper.saveGameProgressBitmap(
                        appActivity,
                        cacheBmp,
                        currentSheet.identifier
                    )
                // A saved screenshot path is recorded only when the helper returned a non-empty
                // one.
                if (screenshotPath.isNotEmpty()) {
                    activity.dao.sheetRepository.setSheetPath(sheetId, screenshotPath)
                }
            }
        }
    }

    /**
     * Used for a finished saved game: the cards are hidden and the stored screenshot becomes the
     * grid background in their place.
     */
    fun showBackgroundImage(path: String) {
        hideCards()
        val bitmap = BitmapFactory.decodeFile(path)
        val bitmapDrawable = BitmapDrawable(resources, bitmap)
        val linearLayoutMemories = requireView().findViewById<LinearLayout>(ViewIds.linearlayoutMemories)
        linearLayoutMemories.background = bitmapDrawable
    }

    /**
     * Shows or hides the two faces through alpha alone, with no animation. The front gets rotation
     * 0 when shown and the back gets 180 when shown.
     */
    fun setCardFaceUp(card: MemoryCardData, faceUp: Boolean) {
        if (faceUp) {
            card.viewFront.alpha = 1f
            card.viewFront.rotationY = 0f
            card.viewBack.alpha = 0f
        } else {
            card.viewBack.alpha = 1f
            card.viewBack.rotationY = 180f
            card.viewFront.alpha = 0f
        }
        card.isFaceUp = faceUp
    }

    fun getMoveCount(): Int {
        return moveCount
    }

    fun showBoard() {
        showCards()
        requireView().findViewById<LinearLayout>(ViewIds.linearlayoutMemories).setBackgroundColor(
            Color.WHITE
        )
    }

    /**
     * Resets the card's game flags and loads the front from a file URI built from the path. The
     * back placeholder is repainted with backgroundColor, which also undoes the grey set by
     * saveGameState. View alpha is left unchanged.
     */
    fun setCardImage(card: MemoryCardData, path: String) {
        card.isFaceUp = false
        card.isMatched = false
        card.path = path
        card.imageViewFront.setImageURI(Uri.Builder().scheme("file").path(card.path).build())
        (card.imageViewBack.hierarchy as GenericDraweeHierarchy).setPlaceholderImage(
            ColorDrawable(
                backgroundColor
            )
        )
    }

    fun hideCards() {
        for (card in cards) {
            card!!.memoryCard.visibility = View.INVISIBLE;
        }
    }

    /**
     * Adds each downloaded image twice so it forms one pair. An image with no downloaded record is
     * skipped with both its cards: 6 images with one missing give 10 paths.
     */
    fun loadCardPaths() {
        cardPaths.clear()
        val memoriesSheet = currentSheet
        if (memoriesSheet?.buttonGameImages != null) {
            for (buttonGameImage in memoriesSheet.buttonGameImages) {
                val downloadImage = activity.dao.realm.queryDownloadDownloaded(
                    Download.ImageRequestKind.sheetGame(),
                    memoriesSheet.id,
                    buttonGameImage.fileName
                ).findFirst()
                if (downloadImage != null) {
                    cardPaths.add(downloadImage.localPath)
                    cardPaths.add(downloadImage.localPath)
                }
            }
        }
    }

    /**
     * showBoard must come first, because a finished game may have hidden the cards behind a
     * screenshot background.
     */
    fun restartGame() {
        showBoard()
        hideFabMenu()
        loadSheet()
        startCountdown()
    }

    fun setMoveCount(moveCount: Int) {
        this.moveCount = moveCount
    }

    /**
     * Resets the move count and the pending pair, then takes one of two paths depending on whether
     * the cards are still face up.
     */
    fun startCountdown() {
        state = GameState.INPROCESS
        moveCount = 0
        updateMoveCountText()
        firstCard = null
        secondCard = null
        // Fresh cards from setCardImage are face down, and an empty grid has no first card, so
        // both start the countdown here.
        if (cards.firstOrNull()?.isFaceUp != true) {

            setAllCardsFaceUp(true)

            // Set countdown value to 5
            countdownValue = 5

            // Find the TextView and set the initial text
            val textView =   requireView().findViewById<TextView>(ViewIds.textViewDecompte)
            textView.text = countdownValue.toString()

            // Start the first fade-in animation
            countdownAnimation = YoYo.with(Techniques.FadeIn)
                .duration(1000)
                .withListener(this)
                .playOn( requireView().findViewById(ViewIds.textViewDecompte))

            // Make the TextView visible
           requireView().findViewById<TextView>(ViewIds.textViewDecompte).visibility =
                View.VISIBLE
            // The faces are turned down and play allowed after 5000 ms. By then the fade-ins have
            // shown 5 to 0 at 1000 ms each.
            handler.postDelayed(hideCountdownRunnable,  (5 * 1000).toLong())
        } else {
            // Face-up cards mean a finished round, as after restartGame. They are turned down
            // first.
            hideFabMenu()
            setAllCardsFaceUp(false)
            val textViewCount = requireView().findViewById<TextView>(ViewIds.textViewCount)
            textViewCount.text =
                appActivity.getString(R.string.number_of_move, moveCount)
            // After 500 ms the cards are dealt again and startCountdown runs once more. The new
            // deal leaves the first card face down, so that call takes the countdown path.
            handler.postDelayed(startCountdownRunnable, 500.toLong())
        }
    }

    fun updateMoveCountText() {
        val textViewCount = requireView().findViewById<TextView>(ViewIds.textViewCount)
        textViewCount.text =
            appActivity.getString(R.string.number_of_move, moveCount)
    }

    // Runnable to handle the end of the 5-second countdown
    private val hideCountdownRunnable = Runnable {
        // Ends the memorisation phase; card clicks are accepted from here on.
        setAllCardsFaceUp(false)
        // Hide the TextView after the countdown
        requireView().findViewById<TextView>(ViewIds.textViewDecompte).visibility =   View.INVISIBLE
        state = GameState.PLAY
    }

    // Runnable to deal cards and start countdown after 0.5 seconds
    private val startCountdownRunnable = Runnable {
        dealCards()
        startCountdown()
    }

    fun showCards() {
        for (card in cards) {
            card!!.memoryCard.visibility = View.VISIBLE
        }
    }

    /**
     * The confetti uses the single backgroundColor and starts at the layout's horizontal centre,
     * 200 px above its top edge, and stays inside the layout's measured bounds.
     */
    private val confettiRunnable = Runnable {
        val screenWidth =
            requireView().findViewById<RelativeLayout>(ViewIds.relativeLayoutMemory).width
        val screenHeight =
            requireView().findViewById<RelativeLayout>(ViewIds.relativeLayoutMemory).height

        // Confetti in the background colour, emitted from above the centre and bounded to the game area
        val confettiManager = CommonConfetti.explosion(
            requireView().findViewById<RelativeLayout>(ViewIds.relativeLayoutMemory),
            screenWidth / 2,
            -200,
            intArrayOf(backgroundColor)
        ).getConfettiManager()
        confettiManager.setNumInitialCount(0)
        confettiManager.setBound(Rect(0, 0, screenWidth, screenHeight))
        confettiManager.setVelocityY(500f, -500f)
        // Emitting for 500 ms at 175 per second gives about 87 pieces, each living 3000 ms.
        confettiManager.setEmissionDuration(500L)
        confettiManager.setEmissionRate(175f)
        confettiManager.setTTL(3000L)
        confettiManager.animate()
    }
    /**
     * The screenshot is taken before the progress is written and before the menu is shown. The
     * confetti starts 400 ms after the final match.
     */
    fun onGameWon() {
        saveGameState()
        state = GameState.WIN_OR_LOOSE
        currentSheet =
            activity.dao.sheetRepository.setSheetProgress(sheetId, moveCount)
        showFabMenu()
        handler.postDelayed(confettiRunnable, 400.toLong())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val memoriesSheet = currentSheet
        if (memoriesSheet != null) {
            state = GameState.INPROCESS
            loadCardPaths()
            firstCard = null
            secondCard = null
            isBusy = false
            // Every index below cardPaths.size gets a card in the grid loop, because columns
            // squared is never less than the card count.
            cards = arrayOfNulls(cardPaths.size)

            requireView().findViewById<TextView>(ViewIds.textViewIntroduction).text =
                memoriesSheet.gameIntroduction

            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonReplay)
                .setOnClickListener {
                    if (state == GameState.WIN_OR_LOOSE) {
                        restartGame()
                    }
                }

            // A second, independent shuffle of the same paths decides the first layout of faces.
            val uniqueCardPaths = ArrayList(cardPaths).shuffled()
            // Calculate the optimal number of columns
            val totalCards = uniqueCardPaths.size
            // Example: 12 cards give ceil(sqrt(12)) = 4 columns, and 10 cards also give 4.
            val columns = Math.ceil(Math.sqrt(totalCards.toDouble())).toInt()  // Use sqrt for a square-like layout

            // Calculate the screen width
            val screenWidth = activity.screenWidthInPixel
            val paddingInDp = 46f
            val paddingInPx = activity.convertDpToPixel(paddingInDp)
            val marginPx = activity.convertDpToPixel(4f)

            // The margin is taken once per column. With 0 cards columns is 0, so maxOf keeps the
            // division below from dividing by zero.
            val layoutWidth = screenWidth - paddingInPx - (columns * marginPx)
            // With no downloaded picture there is no column and no card to size.
            var cardWidth = layoutWidth / maxOf(columns, 1)

            // Limit the card width to 90dp
            val maxCardWidth = activity.convertDpToPixel(90f)
            if (cardWidth > maxCardWidth) {
                cardWidth = maxCardWidth
            }

            // Cards keep a 4:5 width-to-height ratio; a width of 210 px gives 210 * 5 / 4 = 262
            // px.
            val cardHeight = cardWidth * 5 / 4

            val greyColor = ColorDrawable(backgroundColor) // Shared drawable for the card backs

            // The row count equals the column count, so 12 cards in 4 columns fill three rows. The
            // fourth row layout is still added and stays empty.
            for (row in 0 until columns) {
                val rowParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
                val rowLayout = LinearLayout(appActivity).apply { layoutParams = rowParams }
                val linearlayoutMemories = requireView().findViewById<LinearLayout>(ViewIds.linearlayoutMemories) as LinearLayout
                linearlayoutMemories.addView(rowLayout)

                for (col in 0 until columns) {
                    val cardIndex = row * columns + col
                    // Stops filling the last partial row once every card has a slot.
                    if (cardIndex >= cardPaths.size) {
                        break
                    }

                    // Inflate and configure the card view
                    val memoryCard = MemoryCardData(appActivity, layoutInflater.inflate(R.layout.memory_card, rowLayout, false))
                    cards[cardIndex] = memoryCard

                    // Paint the card back with the shared drawable
                    (memoryCard.imageViewBack.hierarchy as GenericDraweeHierarchy).setPlaceholderImage(greyColor)

                    // Calculate card layout parameters
                    val cardParams = LayoutParams(cardWidth, cardHeight)
                    memoryCard.memoryCard.layoutParams = cardParams

                    setCardImage(memoryCard, uniqueCardPaths[cardIndex])

                    // Set the click listener for the card
                    memoryCard.memoryCard.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Matched cards stay face up, so the face-down check below also
                            // ignores them.
                            if (state == GameState.PLAY && !isBusy) {
                                if (!cards[cardIndex]!!.isFaceUp) {
                                    when {
                                        firstCard == null -> {
                                            firstCard = cards[cardIndex]
                                            animateCardFlip(firstCard!!, true)
                                        }
                                        // animateCardFlip marks the first card face up at once, so
                                        // a second tap on it already fails the face-down check
                                        // above.
                                        secondCard == null && cards[cardIndex] != firstCard -> {
                                            secondCard = cards[cardIndex]
                                            animateCardFlip(secondCard!!, true)
                                        }
                                    }

                                    // One move is counted per pair turned, and the score is
                                    // written to the repository on every move, not only at the
                                    // end.
                                    if (firstCard != null && secondCard != null) {
                                        setMoveCount(getMoveCount() + 1)
                                        val textViewCount = requireView().findViewById<TextView>(ViewIds.textViewCount)
                                        textViewCount.text = appActivity.getString(R.string.number_of_move, getMoveCount())

                                        currentSheet = activity.dao.sheetRepository.setSheetScore(sheetId, getMoveCount())

                                        // Two different cards share a path only when they come
                                        // from the same duplicated image in cardPaths.
                                        if (firstCard!!.path.equals(secondCard!!.path, ignoreCase = true)) {
                                            firstCard!!.isMatched = true
                                            secondCard!!.isMatched = true

                                            // The pair fields are not cleared on a win; state
                                            // WIN_OR_LOOSE blocks further clicks, and
                                            // startCountdown clears them later.
                                            if (cards.all { it!!.isMatched }) {
                                                onGameWon()
                                            } else {
                                                firstCard = null
                                                secondCard = null
                                            }
                                        } else {
                                            // On a mismatch both cards stay visible for 500 ms,
                                            // then flipBackRunnable turns them down.
                                            isBusy = true
                                            handler.postDelayed(flipBackRunnable, 500)
                                        }
                                    }
                                }
                            }
                        }
                    })
                    rowLayout.addView(memoryCard.memoryCard)
                }
            }

            // Game setup logic
            if (!memoriesSheet.isSaved) {
                startCountdown()
            } else {
                // A saved game reopens as finished: gameLevel is shown as the move count and only
                // the replay button restarts play. The cards are laid out but no countdown is
                // started.
                moveCount = memoriesSheet.gameLevel
                updateMoveCountText()
                state = GameState.WIN_OR_LOOSE
                if (memoriesSheet.isSaved && memoriesSheet.gameImageSavedPath.isNotEmpty()) {
                    showBackgroundImage(memoriesSheet.gameImageSavedPath)
                }
            }
        }
    }

    // Runnable to flip cards back after 0.5 seconds
    private val flipBackRunnable = Runnable {
        // Releases isBusy only after both cards are sent back face down and the pair is cleared.
        animateCardFlip(firstCard!!, false)
        animateCardFlip(secondCard!!, false)
        firstCard = null
        secondCard = null
        isBusy = false
    }

    /**
     * view?. skips the update when no view exists. Each fade-in end lowers the value, so the text
     * goes 5, 4, 3, 2, 1, 0. At -1 the text is reset to "5" and no new animation starts.
     */
    override fun onAnimationEnd(animation: Animator) {
        // Check if the TextView is available before updating it
        view?.findViewById<TextView>(ViewIds.textViewDecompte)?.let { textView ->
            countdownValue--

            if (countdownValue >= 0) {
                // Update the TextView with the new countdown value
                textView.text = countdownValue.toString()

                // Start the next fade-in animation
                countdownAnimation = YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .withListener(this)
                    .playOn(textView)
            } else {
                // Put the initial countdown value back on the TextView
                textView.text = "5"
            }
        }
    }

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    /**
     * The result of super.onCreateView is not used; the fragment_memory layout is inflated and
     * returned instead.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(
            R.layout.fragment_memory,
            container,
            false
        )
    }

    /**
     * Each card has two animators that are retargeted on every call. Turning down sends the front
     * animator to the front view and the back animator to the back view, and turning up swaps the
     * two targets.
     */
    fun animateCardFlip(card: MemoryCardData?, faceUp: Boolean) {
        if (!faceUp) {
            card!!.flipFrontAnimator.setTarget(card.viewFront)
            card.flipBackAnimator.setTarget(card.viewBack)

            card.flipFrontAnimator.start()
            card.flipBackAnimator.start()
        } else {
            card!!.flipFrontAnimator.setTarget(card.viewBack)
            card.flipBackAnimator.setTarget(card.viewFront)

            card.flipFrontAnimator.start()
            card.flipBackAnimator.start()
        }
        // Set when the animation starts, not when it ends; the click logic and startCountdown read
        // this flag right away.
        card.isFaceUp = faceUp
    }

}
