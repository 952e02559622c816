/*
 * Drives the app's quizzes, puzzle, memory game and game-results screen end to end under
 * Robolectric by tapping real views, then reads the stored ContentItem back from Realm to check
 * what each game saved. Most tests open a sheet and press its action row through play(), which
 * waits until the expected fragment has a view before anything touches it. The helpers keep no
 * state of their own: screen() and view() look up the fragment container on every call, so a view
 * taken before a navigation still belongs to the old screen. Timing matters. idle() drains the
 * main looper completely, while later() moves the clock forward in steps so countdowns and card
 * flips can be seen partway through.
 */
package com.mirivia.app720.forms

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.content.model.ContentItem
import app.content.model.Download
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.common.quizz.FreeQuizzFragment
import com.mirivia.app720.app.features.common.quizz.MultipleTextChoicesQuizzFragment
import com.mirivia.app720.app.features.games.puzzle.PuzzleFragment
import com.mirivia.app720.app.features.games.results.GameResultsFragment
import com.mirivia.app720.app.features.memory.MemoryFragment
import com.mirivia.app720.app.features.messages.MessageZoomFragment
import com.mirivia.theswanhotelcollection.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The quizzes and games of the demo's Games category (sheets 130-133) and the game results. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GamesTest : AppTest() {

    /**
     * Current fragment in the main container, or null before anything is placed there, which is
     * why the wait conditions use safe calls on it.
     */
    private fun screen(app: AppActivity) = app.supportFragmentManager.findFragmentById(R.id.fragment_container)
    /**
     * Throws if there is no fragment or its view is not created yet, so callers must reach a
     * settled screen first, as play() ensures.
     */
    private fun view(app: AppActivity) = screen(app)!!.requireView()

    /** Opens the sheet and taps its action button, as a user does. */
    private fun play(app: AppActivity, sheetId: String, type: Class<*>) {
        // Opens the sheet through the app's own click entry point; idle() lets the sheet screen
        // inflate before its action row is looked up on the activity.
        OnClickManager.openSheet(app, sheetId, "14")
        idle()
        app.findViewById<View>(R.id.linearlayoutAction).performClick()
        // Checking the type alone is not enough, because a fragment can be current before its view
        // exists, and view() would then throw.
        waitUntil("the game of sheet $sheetId") { type.isInstance(screen(app)) && screen(app)!!.view != null }
    }

    /**
     * The check runs inside realm { } so the managed ContentItem is read while its Realm is open;
     * the !! makes an unknown id fail at once.
     */
    private fun sheet(id: String, block: (ContentItem) -> Unit) = realm { block(it.where(ContentItem::class.java).equalTo("id", id).findFirst()!!) }
    /**
     * Depth-first, pre-order list of the view and all its descendants; e.g. a layout holding two
     * TextViews gives three entries, the layout first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * Matches the whole text exactly; first() throws when no view matches, which fails the test
     * with the lookup.
     */
    private fun View.withText(text: String): View = all().first { it is TextView && it.text.toString() == text }
    private fun text(app: AppActivity, id: Int) = view(app).findViewById<TextView>(id).text.toString()
    /** Lets the app's clock run on [seconds], task by task (idle() would run every animation and delay to its end). */
    private fun later(seconds: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        // End point on the uptime clock that Robolectric's looper advances; e.g. later(2) at
        // uptime 1000 runs until 3000.
        val end = SystemClock.uptimeMillis() + seconds * 1000
        // Runs one task at a time while work is due now or scheduled at or before the end, so each
        // task sees the clock at its own time. A next-task time of 0 falls outside 1..end, so an
        // empty queue stops the loop, and later tasks stay queued.
        while (SystemClock.uptimeMillis() < end && (!looper.isIdle || looper.nextScheduledTaskTime.toMillis() in 1..end)) looper.runOneTask()
        // Moves the clock the rest of the way, so the full span passes even when the last task was
        // due early.
        if (SystemClock.uptimeMillis() < end) looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    @Test
    fun multipleChoiceQuizIsCheckedSavedAndLeadsOn() {
        val app = startApp()
        play(app, "130", MultipleTextChoicesQuizzFragment::class.java)
        // The plus/minus button stays invisible while the quiz is unanswered; it is checked again
        // once the saved quiz is reopened.
        assertTrue(view(app).texts().containsAll(listOf("Pick one answer.", "In which year was the lighthouse built?", "1850", "1902", "1950", "Validate")))
        assertEquals(View.INVISIBLE, view(app).findViewById<View>(R.id.floatingActionButtonPlusMin).visibility)
        // the picture opens zoomed
        view(app).findViewById<View>(R.id.imageViewQuizz).performClick(); idle()
        assertTrue(screen(app) is MessageZoomFragment)
        // Back closes the zoom and returns to the quiz, whose view is then looked up fresh.
        app.onBackPressed(); idle()

        // one right answer: a second pick replaces the first
        (view(app).withText("1902").parent as View).performClick()
        (view(app).withText("1850").parent as View).performClick()
        // The kept pick is 1850, the second tap, so validation gives a wrong answer and the
        // button's label is replaced by the verdict.
        view(app).findViewById<View>(R.id.buttonValid).performClick(); idle()
        assertEquals("Wrong answer", text(app, R.id.buttonValid))
        // A wrong answer is saved but leaves the sheet unlocked, whereas a right free-text answer
        // locks it in freeTextAnswerRules.
        sheet("130") {
            assertTrue(it.saved); assertFalse(it.locked)
            assertEquals(listOf("1850"), it.buttonQuizzAnswers.filter { a -> a.selected }.map { a -> a.answer })
        }
        // a saved quiz shows its result again and takes no new answer
        app.onBackPressed(); idle()
        // Reopening shows the stored verdict before any tap.
        play(app, "130", MultipleTextChoicesQuizzFragment::class.java)
        assertEquals("Wrong answer", text(app, R.id.buttonValid))
        (view(app).withText("1902").parent as View).performClick()
        view(app).findViewById<View>(R.id.buttonValid).performClick(); idle()
        // Still only 1850, so the tap on 1902 and the second validation changed nothing that was
        // stored.
        sheet("130") { assertEquals(listOf("1850"), it.buttonQuizzAnswers.filter { a -> a.selected }.map { a -> a.answer }) }

        assertEquals(View.VISIBLE, view(app).findViewById<View>(R.id.floatingActionButtonPlusMin).visibility)
        view(app).findViewById<View>(R.id.floatingActionButtonNextSheet).performClick()
        // The sheet screen is matched by class simple name, and its action label must read Answer,
        // so the following tap reaches the new sheet rather than the one being left.
        waitUntil("the next sheet") { screen(app)?.javaClass?.simpleName == "SheetFragment" && app.findViewById<TextView>(R.id.textViewSheetAction)?.text == "Answer" }
        app.findViewById<View>(R.id.linearlayoutAction).performClick()
        waitUntil("the free-text quiz") { screen(app) is FreeQuizzFragment }
        // The results button on the free-text quiz leads on to the results screen.
        view(app).findViewById<View>(R.id.floatingActionButtonResults).performClick()
        waitUntil("the results") { screen(app) is GameResultsFragment }
    }

    @Test
    fun freeTextQuizShowsTheRightAnswerWhenWrong() {
        val app = startApp()
        play(app, "131", FreeQuizzFragment::class.java)
        assertTrue(view(app).texts().containsAll(listOf("Type your answer.", "Which white bird follows the fishing boats?", "Validate")))
        // setText fills the field directly; no key events are sent.
        view(app).findViewById<EditText>(R.id.editTextMyResponse).setText("A pigeon")
        view(app).findViewById<View>(R.id.buttonValid).performClick(); idle()
        assertEquals("Wrong answer", text(app, R.id.buttonValid))
        // A wrong answer reveals the expected answer and disables the field so it can no longer be
        // edited.
        assertEquals("gull", text(app, R.id.textViewResponse))
        assertFalse(view(app).findViewById<EditText>(R.id.editTextMyResponse).isEnabled)
        // The typed text is stored as it was entered, in gameUserResponse.
        sheet("131") { assertTrue(it.saved); assertFalse(it.locked); assertEquals("A pigeon", it.gameUserResponse) }
    }

    @Test
    fun freeTextAnswerRules() {
        val app = startApp()
        play(app, "131", FreeQuizzFragment::class.java)
        val quiz = screen(app) as FreeQuizzFragment
        // Asks the fragment to judge the field's current text without pressing Validate, so the
        // sheet is still unsaved for the blank-answer check below.
        fun judge(answer: String): Boolean {
            view(app).findViewById<EditText>(R.id.editTextMyResponse).setText(answer)
            return quiz.isAnswerCorrect()
        }
        // accents and case are ignored, commas and new lines count as spaces, only whole words match,
        // and a word of a wrong answer spoils a right one
        assertEquals(listOf(true, true, true, false, false),
                listOf("GOELAND", "a Goéland", "it is a\nseagull,I think", "seagulls", "a gull, not a pigeon").map { judge(it) })
        // a blank answer is not taken
        view(app).findViewById<EditText>(R.id.editTextMyResponse).setText(" ,\n")
        // Once separators are treated as spaces the answer holds only blanks, so validation
        // rejects it and saved stays false.
        view(app).findViewById<View>(R.id.buttonValid).performClick(); idle()
        sheet("131") { assertFalse(it.saved) }
        view(app).findViewById<EditText>(R.id.editTextMyResponse).setText("Gull")
        view(app).findViewById<View>(R.id.buttonValid).performClick(); idle()
        // Validation still works after the rejected blank answer; a right one hides the correction
        // text and locks the sheet.
        assertEquals("Right answer!", text(app, R.id.buttonValid))
        assertEquals(View.GONE, view(app).findViewById<View>(R.id.textViewResponse).visibility)
        sheet("131") { assertTrue(it.locked); assertEquals("Gull", it.gameUserResponse) }
    }

    @Test
    fun puzzleIsShuffledSolvedBySwapsAndKept() {
        val app = startApp()
        play(app, "132", PuzzleFragment::class.java)
        // all() flattens the puzzle layout, so the nine pieces come in pre-order of its views, the
        // same order as the cells below.
        val pieces = view(app).findViewById<LinearLayout>(R.id.linearlayoutPuzzle).all().filterIsInstance<ImageView>()
        assertEquals(9, pieces.size)
        assertEquals("Moves: 0", text(app, R.id.textViewCount))

        // the picture, cut as the player sees it: 3 x 3
        val path = realm { it.where(Download::class.java).equalTo("typeId", "132").equalTo("name", "puzzle.png").findFirst()!!.localPath }
        val picture = BitmapFactory.decodeFile(path)
        val w = picture.width / 3; val h = picture.height / 3
        // Cell k is column k % 3 and row k / 3 of the source; e.g. k = 5 starts at (2w, h).
        // Integer division drops leftover pixels at the right and bottom edges.
        val cells = (0 until 9).map { Bitmap.createBitmap(picture, it % 3 * w, it / 3 * h, w, h) }
        fun bitmap(v: ImageView) = (v.drawable as BitmapDrawable).bitmap
        // At least one piece is out of place, so the board starts shuffled and the loop below has
        // moves to make.
        assertFalse((0 until 9).all { bitmap(pieces[it]).sameAs(cells[it]) })

        fun swap(from: ImageView, to: ImageView) {
            // The DOWN touch on the source is the step that lets the fragment record it as the
            // dragged view.
            from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            // A DROP carrying the source as local state is dispatched straight to the target, so
            // no system drag or drag shadow is involved.
            to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(from).build())
            idle()
        }
        var moves = 0
        // Selection sort over the slots: each swap brings one piece home, so the count stays at
        // eight or fewer, since the last slot is right once the others are.
        for (i in 0 until 9) {
            if (bitmap(pieces[i]).sameAs(cells[i])) continue
            // A donor that is itself out of place is chosen, so the swap never moves a piece away
            // from its own home.
            val j = (i + 1 until 9).first { bitmap(pieces[it]).sameAs(cells[i]) && !bitmap(pieces[it]).sameAs(cells[it]) }
            swap(pieces[j], pieces[i]); moves++
            assertEquals("Moves: $moves", text(app, R.id.textViewCount))
        }
        // After the last swap the plus/minus button shows, the sheet locks, gameLevel holds the
        // move count and a picture of the result is written to disk.
        assertEquals(View.VISIBLE, view(app).findViewById<View>(R.id.floatingActionButtonPlusMin).visibility)
        sheet("132") {
            assertTrue(it.locked); assertEquals(moves, it.gameLevel)
            assertTrue(File(it.gameImageSavedPath).exists())
        }
        // once solved, pieces no longer move
        swap(pieces[0], pieces[1])
        // The counter is unchanged, so the drop on a solved board counted no move.
        assertEquals("Moves: $moves", text(app, R.id.textViewCount))
        // a touch that starts no drag leaves the pieces of the replayed game free to drag
        pieces[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view(app).findViewById<View>(R.id.floatingActionButtonReplay).performClick(); idle()
        pieces[1].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // After replay, the newest touch becomes the fragment's dragged view, replacing the piece
        // touched before replay.
        assertSame(pieces[1], (screen(app) as PuzzleFragment).getDraggedView())
    }

    @Test
    fun memoryShowsTheCardsThenPairsAreTurnedUntilWonAndReplayed() {
        val app = startApp()
        OnClickManager.openSheet(app, "133", "14")
        idle()
        app.findViewById<View>(R.id.linearlayoutAction).performClick()
        // The transaction is committed without idle(), which would run the preview countdown to
        // its end before the face-up cards could be checked.
        app.supportFragmentManager.executePendingTransactions()
        val board = view(app).findViewById<LinearLayout>(R.id.linearlayoutMemories)
        // The board is a column of rows; flattening row by row gives the eight cards in reading
        // order.
        val cards = (0 until board.childCount).map { board.getChildAt(it) as ViewGroup }.flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }
        assertEquals(8, cards.size)
        // A card counts as face up when its front is more than half opaque, so a card caught
        // mid-fade is read by its nearer side.
        fun faceUp(card: View) = card.findViewById<View>(R.id.viewFront).alpha > 0.5f
        fun face(card: View) = (card.findViewById<ImageView>(R.id.imageViewFront).drawable as BitmapDrawable).bitmap
        assertEquals(View.VISIBLE, view(app).findViewById<View>(R.id.textViewDecompte).visibility)
        later(1)
        assertTrue(cards.all { faceUp(it) })
        // taps during the preview do nothing
        cards[0].performClick(); later(5)
        assertEquals(View.INVISIBLE, view(app).findViewById<View>(R.id.textViewDecompte).visibility)
        assertTrue(cards.none { faceUp(it) })
        assertEquals("Moves: 0", text(app, R.id.textViewCount))

        // Groups cards by the index of the first card with an identical face, so each group is a
        // pair; e.g. faces A, B, A give keys 0, 1, 0.
        val pairs = cards.groupBy { c -> cards.indexOfFirst { face(it).sameAs(face(c)) } }.values.toList()
        assertEquals(4, pairs.size)
        // a wrong pair turns back
        pairs[0][0].performClick(); pairs[1][0].performClick(); idle()
        assertEquals("Moves: 1", text(app, R.id.textViewCount))
        later(2)
        assertTrue(cards.none { faceUp(it) })
        // Each pair is turned with a second between pairs; one wrong try plus four pairs makes
        // five moves, stored as gameLevel.
        pairs.forEach { it[0].performClick(); it[1].performClick(); later(1) }
        assertEquals("Moves: 5", text(app, R.id.textViewCount))
        assertTrue(cards.all { faceUp(it) })
        sheet("133") {
            assertTrue(it.locked); assertEquals(5, it.gameLevel)
            assertTrue(File(it.gameImageSavedPath).exists())
        }

        // replay deals again and forgets the win
        view(app).findViewById<View>(R.id.floatingActionButtonReplay).performClick()
        later(1)
        assertEquals("Moves: 0", text(app, R.id.textViewCount))
        // Replay clears saved and locked and empties the saved picture path.
        sheet("133") { assertFalse(it.saved); assertFalse(it.locked); assertEquals("", it.gameImageSavedPath) }

        // Back from a screen opened over it, the board holds each picture twice still
        OnClickManager.openSheet(app, "130", "14"); idle()
        app.onBackPressed(); idle()
        assertEquals(8, view(app).findViewById<LinearLayout>(R.id.linearlayoutMemories).all().count { it.id == R.id.viewFront })
    }

    @Test
    fun memoryWithNoDownloadedPicturesOpensEmpty() {
        val app = startApp()
        // The downloads resumed at start are let finish first, so none brings the pictures back.
        waitUntil("the game pictures to be fetched") { realm { r -> r.where(Download::class.java).equalTo("typeId", "133").equalTo("type", Download.ImageRequestKind.sheetGame()).equalTo("downloaded", false).count() == 0L } }
        // With every game picture of the sheet marked as not downloaded, the game finds nothing to
        // deal.
        realm { r -> r.executeTransaction { r.where(Download::class.java).equalTo("typeId", "133").equalTo("type", Download.ImageRequestKind.sheetGame()).findAll().forEach { it.downloaded = false } } }
        play(app, "133", MemoryFragment::class.java)
        // No card fronts are built, and the move counter still starts at zero.
        assertEquals(0, view(app).findViewById<LinearLayout>(R.id.linearlayoutMemories).all().count { it.id == R.id.viewFront })
        assertEquals("Moves: 0", text(app, R.id.textViewCount))
    }

    @Test
    fun gameResultsListTotalShareAndReset() {
        val app = startApp()
        play(app, "130", MultipleTextChoicesQuizzFragment::class.java)
        (view(app).withText("1902").parent as View).performClick()
        view(app).findViewById<View>(R.id.buttonValid).performClick(); idle()
        assertEquals("Right answer!", text(app, R.id.buttonValid))
        app.onBackPressed(); idle(); app.onBackPressed(); idle()
        play(app, "131", FreeQuizzFragment::class.java)
        view(app).findViewById<EditText>(R.id.editTextMyResponse).setText("albatross")
        view(app).findViewById<View>(R.id.buttonValid).performClick(); idle()
        view(app).findViewById<View>(R.id.floatingActionButtonResults).performClick()
        // Waits until both played sheets have bound rows, because the list may fill after the
        // screen appears.
        waitUntil("the results") { (screen(app) as? GameResultsFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed)?.childCount == 2 }

        val list = view(app).findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed)
        // Sorting by the first text, the title, makes the checks independent of list order.
        val rows = (0 until 2).map { list.getChildAt(it).texts() }.sortedBy { it[0] }
        // The unit words are filtered out so the texts line up as title, answer and score; a right
        // answer has no correction line.
        assertEquals(listOf("Harbour quiz", "My answer: 1902", "10"), rows[0].filter { it != "points" && it != "point" }.take(3))
        assertEquals(listOf("Name the bird", "My answer: albatross", "Right answer: gull", "0"), rows[1].filter { it != "points" && it != "point" }.take(4))
        // The total is the sum of the row scores, 10 + 0.
        assertEquals("10 points", text(app, R.id.textViewResult))

        // share: one picture of the list and the total
        view(app).findViewById<View>(R.id.buttonShare).performClick(); idle()
        // Sharing starts a chooser that wraps a send intent carrying exactly one stream.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.single()
        val png = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // The picture is as tall as the two rows plus the total block stacked; e.g. rows of 100
        // and 120 with a 60 block give 280.
        assertEquals((0 until 2).sumOf { list.getChildAt(it).height } + view(app).findViewById<View>(R.id.linearLayoutResults).height, png.height)

        view(app).findViewById<View>(R.id.buttonReinitilisation).performClick(); idle()
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Delete the results?", confirm.titleView.text.toString())
        // The negative button dismisses without deleting, so both saved sheets remain.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick(); idle()
        realm { assertEquals(2L, it.where(ContentItem::class.java).equalTo("saved", true).count()) }
        view(app).findViewById<View>(R.id.buttonReinitilisation).performClick(); idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The list is polled until it is empty rather than checked once after the confirm tap.
        waitUntil("the emptied list") { view(app).findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed).childCount == 0 }
        assertEquals("0 point", text(app, R.id.textViewResult))
        // With nothing played, the total uses the singular unit and the action buttons row is
        // hidden.
        assertEquals(View.GONE, view(app).findViewById<View>(R.id.linearLayoutButtonsAction).visibility)
        realm { assertEquals(0L, it.where(ContentItem::class.java).equalTo("saved", true).count()) }
    }
}
