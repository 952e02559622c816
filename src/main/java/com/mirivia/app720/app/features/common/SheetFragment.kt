/*
 * Base fragment for the puzzle, memory and quiz screens: it loads one sheet by id, sets up the
 * floating action buttons around it, and closes itself when the stored sheet changes underneath
 * it. onCreate reads the ids from saved state or arguments, loads the sheet and records its
 * modified date. onViewCreated styles and shows the buttons from that sheet and its next
 * neighbour. onStart subscribes to the sheet and onStop unsubscribes, so the listener only lives
 * while the fragment is started.
 */
package com.mirivia.app720.app.features.common

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.common.quizz.BaseQuizzFragment
import com.mirivia.app720.app.features.common.quizz.FreeQuizzFragment
import com.mirivia.app720.app.features.common.quizz.MultipleTextChoicesQuizzFragment
import com.mirivia.app720.app.features.games.puzzle.PuzzleFragment
import com.mirivia.app720.app.features.memory.MemoryFragment
import com.mirivia.app720.app.features.sheet.SheetNeighbors
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.theswanhotelcollection.R
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import app.content.model.ContentItem
import io.realm.ObjectChangeSet
import io.realm.RealmObjectChangeListener
import java.util.Date

abstract class SheetFragment : Fragment() {

    /**
     * Assigned in onCreate; reading it earlier throws because it is lateinit.
     */
    lateinit var activity: AppActivity
    /** The game and quiz screens name the activity `appActivity`. */
    val appActivity: AppActivity get() = activity

    protected var categoryId: String? = null
        private set
    protected var sheetId: String = ""
        private set
    /**
     * Never assigned in this class; only subclasses set it.
     */
    protected var state: GameState? = null
    protected var currentSheet: ContentItem? = null
    protected var colorTheme: Int = 0
        private set
    /** The memory screen names the theme colour backgroundColor. */
    protected val backgroundColor: Int get() = colorTheme
    /**
     * Built in onCreate; onViewCreated reads its next sheet to decide whether the next-sheet
     * button appears.
     */
    lateinit var contextTour: SheetNeighbors
    /**
     * The async object that carries the change listener, kept so onStop and observeSheet can
     * remove that listener.
     */
    private var sheetResults: ContentItem? = null
    /**
     * Captured once in onCreate and compared with each change's modified date; loadSheet leaves it
     * as it is.
     */
    var sheetDate: Date? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = super.getActivity() as AppActivity

        // Saved state wins over arguments, so a recreated fragment keeps its ids. On first
        // creation arguments must be set and hold SHEET_ID_KEY, or the !! throws.
        val args = if (savedInstanceState != null) savedInstanceState else arguments!!

        this.sheetId = args.getString(SHEET_ID_KEY)!!
        this.categoryId = args.getString(CATEGORY_ID_KEY)

        this.colorTheme = activity.themeColor

        // May be null if no playable sheet matches; onViewCreated then hides the view instead of
        // styling buttons.
        currentSheet = activity.dao.sheetRepository.findPlayableSheet(sheetId)
        sheetDate = currentSheet?.modified
        contextTour = SheetNeighbors(activity, activity.dao, sheetId, categoryId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SHEET_ID_KEY, sheetId)
        outState.putString(CATEGORY_ID_KEY, categoryId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hook for subclasses, run each time the view is destroyed; the base does nothing.
        refreshContent()
    }

    open fun refreshContent() {}

    /**
     * Returns null when there is no view, so the !! calls below only hold between onCreateView and
     * onDestroyView.
     */
    fun <T : View> findViewById(id: Int): T? = view?.findViewById(id)

    override fun onStart() {

        super.onStart()
        // Subscribe on every start, because onStop drops the listener. The toolbar title then
        // follows the subclass type, tested in order, with an empty title for any other type.
        observeSheet()

        (activity.findViewById<View>(ViewIds.textViewToolbarTitle) as TextView).text =
                if (this is PuzzleFragment) activity.getString(R.string.puzzle)
                else if (this is MemoryFragment) activity.getString(R.string.memory)
                else if (this is BaseQuizzFragment) activity.getString(R.string.quizz)
                else ""
    }

    override fun onStop() {
        // Only the object stored by observeSheet is unsubscribed.
        if (sheetResults != null)
            sheetResults!!.removeAllChangeListeners()
        super.onStop()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (currentSheet != null) {

            // An unsaved sheet gets no fab menu; a saved one shows it.
            if (!currentSheet!!.isSaved) {
                hideFabMenu()
            } else {
                showFabMenu()
            }

            UiStyleHelper.styleFab(
                    activity,
                    findViewById(ViewIds.floatingActionButtonResults)!!,
                    R.drawable.app360_trophy,
                    Color.WHITE,
                    colorTheme
            )

            val nextSheet = contextTour.next
            if (nextSheet != null) {
                UiStyleHelper.styleFab(
                        activity,
                        findViewById(ViewIds.floatingActionButtonNextSheet)!!,
                        R.drawable.ic_arrow_forward_white_48dp,
                        Color.WHITE,
                        colorTheme
                )

                findViewById<FloatingActionButton>(ViewIds.floatingActionButtonNextSheet)!!.visibility = View.VISIBLE
                // replace = true opens the next sheet in place of this one.
                findViewById<FloatingActionButton>(ViewIds.floatingActionButtonNextSheet)!!.setOnClickListener { l ->
                    OnClickManager.openSheet(
                            activity,
                            nextSheet.id,
                            categoryId,
                            replace = true,
                            variationId = null,
                            filterQuestions = false
                    )
                }
            } else {
                findViewById<FloatingActionButton>(ViewIds.floatingActionButtonNextSheet)!!.visibility = View.GONE
            }

            findViewById<FloatingActionButton>(ViewIds.floatingActionButtonResults)!!.setOnClickListener { l -> OnClickManager.openGuideScreen(activity) }

            // Quizzes have no replay button; the other screens get a styled, visible one.
            if (this is BaseQuizzFragment) {
                findViewById<FloatingActionButton>(ViewIds.floatingActionButtonReplay)!!.visibility = View.GONE
            } else {
                UiStyleHelper.styleFab(activity, (findViewById(ViewIds.floatingActionButtonReplay) as FloatingActionButton?)!!, R.drawable.ic_replay_black_48dp, Color.WHITE, colorTheme)

                findViewById<FloatingActionButton>(ViewIds.floatingActionButtonReplay)!!.visibility = View.VISIBLE
            }

            findViewById<FloatingActionButton>(ViewIds.floatingActionButtonResults)!!.visibility = View.VISIBLE

            val fab = findViewById<FloatingActionMenu>(ViewIds.floatingActionButtonPlusMin)
            UiStyleHelper.styleFabMenu(
                    activity,
                    fab!!,
                    R.drawable.ic_add_black_24dp,
                    colorTheme,
                    Color.WHITE
            )


        } else {
            // Without a sheet the menu is removed and the root view is made invisible but still
            // keeps its layout space.
            findViewById<FloatingActionMenu>(ViewIds.floatingActionButtonPlusMin)!!.visibility = View.GONE
            view.visibility = View.INVISIBLE
        }


    }

    companion object {

        /**
         * The same keys are used for the arguments and for onSaveInstanceState, so either bundle
         * can feed onCreate.
         */
        val SHEET_ID_KEY = "sheetId"
        val CATEGORY_ID_KEY = "categoryId"
    }

    /**
     * Resets the stored sheet, then reloads currentSheet from the repository.
     */
    fun loadSheet() {
        activity.dao.sheetRepository.resetSheetById(sheetId)
        currentSheet = activity.dao.sheetRepository.findPlayableSheet(sheetId)
    }

    protected fun showFabMenu() {
        findViewById<FloatingActionMenu>(ViewIds.floatingActionButtonPlusMin)!!.visibility = View.VISIBLE
        findViewById<FloatingActionMenu>(ViewIds.floatingActionButtonPlusMin)!!.showMenuButton(true)
    }

    /**
     * INVISIBLE keeps the menu's space, unlike GONE; the false flag hides the button without
     * animation, while showFabMenu animates it.
     */
    protected fun hideFabMenu() {
        findViewById<FloatingActionMenu>(ViewIds.floatingActionButtonPlusMin)!!.visibility = View.INVISIBLE
        findViewById<FloatingActionMenu>(ViewIds.floatingActionButtonPlusMin)!!.hideMenuButton(false)
    }

    fun observeSheet() {

        // Removing the old listener first stops repeated calls from stacking listeners on older
        // objects.
        if (sheetResults != null) {
            sheetResults!!.removeAllChangeListeners()
        }

        // Since we unsubscribe in onStop, we RealmQuery again (realm rebuilds the query)
        val sheet = activity.dao.sheetRepository.querySheetById(sheetId).findFirstAsync()

        // findFirstAsync returns the object before its data is loaded; the listener fires once it
        // loads and again on each change.
        sheet!!.addChangeListener(object : RealmObjectChangeListener<ContentItem> {

            override fun onChange(changedSheet: ContentItem, changeSet: ObjectChangeSet?) {
                // Query results are updated in real time with fine grained notifications.
                currentSheet = changedSheet

                // A deleted sheet, or one whose modified date differs from the one captured in
                // onCreate, closes the screen. For example, if no sheet existed at onCreate,
                // sheetDate is null, so a sheet that appears later with any non-null modified date
                // differs and pops the back stack.
                if (!changedSheet.isValid() || changedSheet.modified != sheetDate) {
                    // item was deleted or modified after the fragment was created
                    (activity as AppActivity).supportFragmentManager.popBackStack()
                } else {
                    // item still live is the item a different game with same ID ie. a game is now an quizz?
                    if (this@SheetFragment is PuzzleFragment) {
                        // The sheet still exists but now has another action type, so this screen
                        // no longer fits it and is closed.
                        if (changedSheet.buttonActionType != ContentItem.TYPE_PUZZLE) {
                            (activity as AppActivity).supportFragmentManager.popBackStack()
                        }
                    } else if (this@SheetFragment is MemoryFragment) {
                        if (changedSheet.buttonActionType != ContentItem.TYPE_MEMORY) {
                            (activity as AppActivity).supportFragmentManager.popBackStack()
                        }
                    } else if (this@SheetFragment is FreeQuizzFragment) {
                        if (changedSheet.buttonActionType != ContentItem.TYPE_FREE_QUIZZ) {
                            (activity as AppActivity).supportFragmentManager.popBackStack()
                        }
                    } else if (this@SheetFragment is MultipleTextChoicesQuizzFragment) {
                        if (changedSheet.buttonActionType != ContentItem.TYPE_QUIZZ) {
                            (activity as AppActivity).supportFragmentManager.popBackStack()
                        }
                    }
                }
            }
        })
        // Stored only after the listener is attached, so onStop removes this exact subscription.
        sheetResults = sheet
    }

    /**
     * Phases a game screen can be in, held in state.
     */
    enum class GameState {
        INPROCESS, PLAY, WIN_OR_LOOSE
    }
}
