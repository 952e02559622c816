/*
 * Shows a quiz whose answers are text rows the user toggles, then grades and stores the choice.
 * onViewCreated binds the shared header through bindViews and inflates one QuizzResponseHolder row
 * per answer into responses. refreshResponses then either resets every row or, for an already
 * saved sheet, shows the stored picks and removes the row listeners. Taps go through
 * ResponseClickListener to updateResponseView, which draws the row and recolors the validation
 * button by how many rows are selected. submitAnswers records the picks, grades them with
 * checkAllAnswers, saves the result through the sheet repository and locks every control.
 */
package com.mirivia.app720.app.features.common.quizz

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.content.model.QuizzAnswer
import com.mirivia.app720.ViewIds
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.generic.RoundingParams
import com.github.clans.fab.FloatingActionMenu

class MultipleTextChoicesQuizzFragment: BaseQuizzFragment() {
    /**
     * Rows in display order. The list is empty until onViewCreated assigns it, so counting or
     * grading before that sees nothing.
     */
    private var responses = listOf<QuizzResponseHolder>()
    /**
     * True when exactly one answer is correct; a new pick then drops the previous one instead of
     * adding to it.
     */
    private var singleAnswer = false

    /**
     * Draws one row and stores selected in it. isCorrect false is the picking mode: a selected row
     * shows a green-bordered white circle, an unselected one a gray cross. isCorrect true is the
     * graded mode: selected shows a white check on green, unselected a white cross on red. The
     * button's style then follows the new selection count.
     */
    private fun updateResponseView(response: QuizzResponseHolder, selected: Boolean, isCorrect: Boolean) {
        if (selected) {
            // countSelected still counts the old state here, before this row's flag changes.
            // Example with one correct answer: A is picked and B is tapped. The count is 1, so
            // every row, B included, is reset to unselected, and B is then set selected below.
            // Tapping A again passes selected false and skips this branch.
            if (!isCorrect && singleAnswer && countSelected() == 1) {
                responses.forEach {
                    updateResponseView(it, false, false)
                }
            }

            if (isCorrect) {
                UiStyleHelper.loadResourceImage(
                    response.imageView,
                    R.drawable.app360_checkmark_big,
                    Color.WHITE,
                    ContextCompat.getColor(appActivity!!, R.color.action_button_green)
                )
            } else {
                UiStyleHelper.loadResourceImage(
                    response.imageView,
                    R.drawable.app360_checkmark_big,
                    ContextCompat.getColor(appActivity!!, R.color.action_button_green),
                    Color.WHITE
                )
                val roundingParams = RoundingParams.fromCornersRadius(7f)
                roundingParams.setOverlayColor(Color.WHITE)
                roundingParams.setBorder(ContextCompat.getColor(appActivity!!, R.color.action_button_green), 1.0f)
                roundingParams.setRoundAsCircle(true)
                response.imageView.hierarchy.setRoundingParams(roundingParams)
            }
        } else {
            if (isCorrect) {
                UiStyleHelper.loadResourceImage(
                    response.imageView,
                    R.drawable.app360_croix,
                    Color.WHITE,
                    ContextCompat.getColor(appActivity!!, R.color.beauty_red)
                )
            } else {
                UiStyleHelper.loadResourceImage(
                    response.imageView,
                    R.drawable.app360_croix,
                    ContextCompat.getColor(appActivity!!, R.color.beauty_light_gray_solid),
                    ContextCompat.getColor(appActivity!!, R.color.beauty_light_gray_solid)
                )
                val roundingParams = RoundingParams.fromCornersRadius(7f)
                roundingParams.setOverlayColor(Color.WHITE)
                roundingParams.setBorder(ContextCompat.getColor(appActivity!!, R.color.beauty_dark_gray), 1.0f)
                roundingParams.setRoundAsCircle(true)
                response.imageView.hierarchy.setRoundingParams(roundingParams)
            }
        }

        // Stored after the drawing above, so the reset loop's clearing of this same row is
        // overwritten.
        response.isSelected = selected

        // With nothing selected the validation button is gray with gray text; any selection makes
        // it green with white text.
        if (countSelected() == 0) {
            UiStyleHelper.applyBackground(
                requireView().findViewById<Button>(ViewIds.buttonValid),
                ContextCompat.getColor(appActivity!!, R.color.beauty_light_gray_solid),
                false,
                UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
            )
            requireView().findViewById<Button>(ViewIds.buttonValid).setTextColor(ContextCompat.getColor(appActivity!!,
                R.color.beauty_gray3
            ))
        } else {
            UiStyleHelper.applyBackground(
                requireView().findViewById<Button>(ViewIds.buttonValid),
                ContextCompat.getColor(appActivity!!, R.color.action_button_green),
                false,
                UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
            )
            requireView().findViewById<Button>(ViewIds.buttonValid).setTextColor(Color.WHITE)
        }
    }

    private fun countSelected(): Int {
        return responses.count { it.isSelected }
    }

    /**
     * Draws the first state of each row and returns how many answers are marked correct. If the
     * repository reports the sheet as saved, rows lose their click listener and show their stored
     * selected value in graded mode. Otherwise, including when findPlayableSheet returns null,
     * every row starts unselected in picking mode.
     */
    private fun refreshResponses(): Int {
        val gamePlay = activity.dao.sheetRepository.findPlayableSheet(sheetId)

        var numberAnswers = 0
        responses.forEach {
            if (gamePlay?.isSaved == true) {
                it.root.setOnClickListener (null)
                updateResponseView(it, it.answer.selected, true)
            } else {
                updateResponseView(it, false, false)
            }

            if (it.answer.correct) {
                numberAnswers++
            }
        }

        return numberAnswers
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sheetResponse = currentSheet ?: return

        val textViewIntroduction: TextView = view.findViewById(ViewIds.textViewIntroduction)
        val textViewQuizzQuestion: TextView = view.findViewById(ViewIds.textViewQuizzQuestion)
        val buttonValid: Button = view.findViewById(ViewIds.buttonValid)
        val imageViewQuizz: ImageView = view.findViewById(ViewIds.imageViewQuizz)
        bindViews(textViewIntroduction, textViewQuizzQuestion, buttonValid, imageViewQuizz)

        val quizzResponses: MutableList<QuizzResponseHolder> = mutableListOf()
        // Each row is inflated against the answers container for its layout params but not
        // attached. It is added by hand after its listener and text are set.
        sheetResponse.buttonQuizzAnswers.forEach {
            val linearLayoutResponse = layoutInflater.inflate(
                R.layout.quizz_response,
                requireView().findViewById<LinearLayout>(ViewIds.linearlayoutResponses),
                false
            ) as LinearLayout
            val holder = QuizzResponseHolder(
                appActivity!!,
                linearLayoutResponse,
                it
            )
            // Starting indicator image from a drawable resource; refreshResponses redraws every
            // row right after.
            holder.imageView.setImageURI(
                Uri.Builder().scheme("res")
                    .path(R.drawable.ic_done_white_24dp.toString())
                    .build()
            )
            holder.root.setOnClickListener(
                ResponseClickListener(
                    holder,
                    it,
                    this,
                    quizzResponses
                )
            )
            holder.textView.text = it.answer
            requireView().findViewById<LinearLayout>(ViewIds.linearlayoutResponses).addView(holder.root)
            quizzResponses.add(holder)
        }

        // responses must be assigned before refreshResponses, which iterates over it.
        responses = quizzResponses
        val possibleAnswers = refreshResponses()

        // Computed after refreshResponses, so the reset drawing runs with singleAnswer still
        // false; that path never reaches the single-answer branch anyway. Example: two correct
        // answers give false, so several rows can be picked.
        singleAnswer = (possibleAnswers == 1)

        // A saved sheet is shown graded: the button's listener is removed and checkAllAnswers
        // restyles the rows and the button.
        if (sheetResponse.isSaved) {
            requireView().findViewById<Button>(ViewIds.buttonValid).setOnClickListener(null)
            checkAllAnswers()
        }
    }

    /**
     * Does nothing until at least one row is selected.
     */
    override fun submitAnswers() {
        if (countSelected() > 0) {
            val quizzResponse = mutableListOf<Pair<String, Boolean>>()

            // The picks are collected before checkAllAnswers because grading rewrites each row's
            // isSelected: correct rows become selected and wrong ones unselected.
            responses.forEach {
                quizzResponse.add(Pair(it.answer.answer, it.isSelected))
            }

            // Grading runs before saving so the stored answers carry their outcome.
            val isCorrect = checkAllAnswers()
            showFabMenu()
            activity.dao.sheetRepository.setSheetAnswers(
                sheetId, quizzResponse, isCorrect
            )

            requireView().findViewById<FloatingActionMenu>(ViewIds.floatingActionButtonPlusMin).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionMenu>(ViewIds.floatingActionButtonPlusMin).showMenuButton(true)
            // Removing the button and row listeners stops any change after the answers are stored.
            requireView().findViewById<Button>(ViewIds.buttonValid).setOnClickListener(null)
            responses.forEach {
                it.root.setOnClickListener (null)
            }
        }
    }

    /**
     * Draws every row in graded mode. It returns true only if every correct answer was selected
     * and no wrong one was. Example: the correct answers are A and B and the picks are A and C;
     * the missed B and the picked C each set false. Correct rows are drawn selected whether picked
     * or not, and wrong rows are drawn unselected.
     */
    fun checkAllAnswers(): Boolean {
        // Counted before the loop, which changes the selections; more than one pick makes the
        // button text plural.
        val countSelected = countSelected()
        var isCorrect = true
        responses.forEach {
            if (it.answer.correct) {
                if (it.isSelected) {
                    updateResponseView(it, true, true)
                } else {
                    updateResponseView(it, true, true)
                    isCorrect = false
                }
            } else {
                if (it.isSelected) {
                    updateResponseView(it, false, true)
                    isCorrect = false
                } else {
                    updateResponseView(it, false, false)
                }
            }
        }

        styleValidButton(
            requireView().findViewById<Button>(ViewIds.buttonValid),
            isCorrect,
            (countSelected > 1)
        )
        return isCorrect
    }

    /**
     * The super result is not used; the fragment returns its own inflated layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(
            R.layout.fragment_multipletextchoicesquizz,
            container,
            false
        ) as ViewGroup
        return rootView
    }

    companion object {
        val TAG: String = "MultipleTextChoicesQuizzFragment"

        private const val ARG_SHEET_ID = "sheetId"

        private const val ARG_CATEGORY_ID = "categoryId"

        /**
         * Arguments are stored under the keys "sheetId" and "categoryId"; categoryId may be null.
         */
        fun newInstance(
            sheetId: String,
            categoryId: String?
        ): MultipleTextChoicesQuizzFragment {
            val fragment = MultipleTextChoicesQuizzFragment()
            val args = Bundle()
            args.putString(ARG_SHEET_ID, sheetId)
            args.putString(ARG_CATEGORY_ID, categoryId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Each tap flips the row's selection in picking mode.
     */
    private class ResponseClickListener(val response: QuizzResponseHolder, answer: QuizzAnswer, val fragment: MultipleTextChoicesQuizzFragment, val list: MutableList<QuizzResponseHolder>): View.OnClickListener {
        override fun onClick(v: View) {
            fragment.updateResponseView(response, !response.isSelected, false)
        }
    }
}
