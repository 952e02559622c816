/*
 * Shows one free-text quiz sheet: the user types an answer, the validate button turns green once
 * the cleaned text is non-empty, and submitting stores the raw text with a correctness flag.
 * onViewCreated binds the shared views through the base class, then sets up either a read-only
 * saved state or an editable state with a text watcher. isAnswerCorrect and showResponseState each
 * reload the sheet from sheetRepository by sheetId. submitAnswers saves before calling
 * showResponseState, which reads the sheet's saved state back from the repository.
 */
package com.mirivia.app720.app.features.common.quizz

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mirivia.app720.ViewIds
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.theswanhotelcollection.R
import com.mirivia.app720.util2.stripAccents
import java.util.Locale

class FreeQuizzFragment : BaseQuizzFragment() {

    /**
     * Set to true in onViewCreated whenever a sheet exists. onResume consumes it only for unsaved
     * sheets, so the edit text is cleared once after each view creation and not on later resumes.
     */
    private var answerPending = false

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, whether or not the answer was submitted.
        activity.hideSoftKeyboard()
    }

    override fun onResume() {
        super.onResume()
        val sheet = currentSheet
        // Saved sheets are skipped so the stored response set in onViewCreated is not wiped.
        if (sheet != null && !sheet.isSaved && answerPending) {
            val editText = requireView().findViewById<EditText>(ViewIds.editTextMyResponse)
            editText.setText("")
            answerPending = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view built by the superclass call is ignored; this layout becomes the fragment's
        // view.
        return inflater.inflate(R.layout.fragment_freequizz, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sheet = currentSheet
        if (sheet != null) {
            bindViews(
                requireView().findViewById(ViewIds.textViewIntroduction),
                requireView().findViewById(ViewIds.textViewQuizzQuestion),
                requireView().findViewById(ViewIds.buttonValid),
                requireView().findViewById(ViewIds.imageViewQuizz)
            )
            answerPending = true
            requireView().findViewById<EditText>(ViewIds.editTextMyResponse).setTextColor(colorTheme)
            // Saved sheets are read-only: the click listener is removed so the answer cannot be
            // submitted again. sheet.locked fills the argument that submitAnswers fills with the
            // correctness result.
            if (sheet.isSaved) {
                showResponseState()
                requireView().findViewById<Button>(ViewIds.buttonValid).setOnClickListener(null)
                val buttonValid = requireView().findViewById<Button>(ViewIds.buttonValid)
                styleValidButton(buttonValid, sheet.locked, false)
                requireView().findViewById<EditText>(ViewIds.editTextMyResponse).setText(sheet.gameUserResponse)
            } else {
                // Unsaved sheets hide the correction text and start with a gray button. It stays
                // gray until the watcher sees real text.
                requireView().findViewById<TextView>(ViewIds.textViewResponse).visibility = View.GONE
                val buttonValid = requireView().findViewById<Button>(ViewIds.buttonValid)
                UiStyleHelper.applyBackground(
                    buttonValid,
                    ContextCompat.getColor(activity, R.color.beauty_light_gray_solid),
                    false,
                    UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
                )
                requireView().findViewById<Button>(ViewIds.buttonValid)
                    .setTextColor(ContextCompat.getColor(activity, R.color.beauty_gray3))
                requireView().findViewById<EditText>(ViewIds.editTextMyResponse).addTextChangedListener(object : TextWatcher {
                    // Tracks the button's current look so it is restyled only when the text
                    // switches between empty and non-empty, not on every keystroke.
                    private var buttonEnabled = false
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable) {
                        // Uses the same cleaning as submitAnswers, so the button turns green
                        // exactly when a submit would be accepted; for example ", \n" cleans to an
                        // empty string and leaves it gray.
                        val text = s.toString().replace(",", " ").replace("\n", " ").trim { it <= ' ' }
                        if (text.isNotEmpty() && !buttonEnabled) {
                            val button = requireView().findViewById<Button>(ViewIds.buttonValid)
                            UiStyleHelper.applyBackground(
                                button,
                                ContextCompat.getColor(activity, R.color.beauty_green),
                                false,
                                UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
                            )
                            requireView().findViewById<Button>(ViewIds.buttonValid).setTextColor(Color.WHITE)
                            buttonEnabled = true
                        } else if (text.isEmpty() && buttonEnabled) {
                            val button = requireView().findViewById<Button>(ViewIds.buttonValid)
                            UiStyleHelper.applyBackground(
                                button,
                                ContextCompat.getColor(activity, R.color.beauty_light_gray_solid),
                                false,
                                UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
                            )
                            requireView().findViewById<Button>(ViewIds.buttonValid)
                                .setTextColor(ContextCompat.getColor(activity, R.color.beauty_gray3))
                            buttonEnabled = false
                        }
                    }
                })
            }
        }
    }

    override fun submitAnswers() {
        val textEntered = requireView().findViewById<EditText>(ViewIds.editTextMyResponse).text.toString()
        // Only the cleaned copy decides whether to submit. The untouched textEntered is what gets
        // stored, and an empty cleaned text makes the call do nothing.
        val replace = textEntered.replace(",", " ").replace("\n", " ").trim { it <= ' ' }
        if (replace.isNotEmpty()) {
            val isAnswerCorrect = isAnswerCorrect()
            showFabMenu()
            activity.dao.sheetRepository.setSheetResponse(sheetId, textEntered, isAnswerCorrect)
            showResponseState()
            val buttonValid = requireView().findViewById<Button>(ViewIds.buttonValid)
            styleValidButton(buttonValid, isAnswerCorrect, false)
        }
    }

    // Every required group must match at least one of its alternatives; any match from an excluded group fails
    fun isAnswerCorrect(): Boolean {
        val editText = requireView().findViewById<EditText>(ViewIds.editTextMyResponse)
        // The response is lowercased, commas and newlines become spaces, and it is trimmed;
        // accents are then stripped. Padding with spaces makes tokens match whole words only: " i
        // think paris " contains " paris ", but " parisian " does not.
        val filtered = editText.text.toString().lowercase(Locale.getDefault()).replace(",", " ").replace("\n", " ").trim { it <= ' ' }
        val normalized = filtered.stripAccents()
        val paddedResponse = " $normalized "
        val categoryGroups = mutableListOf<List<String>>()
        val callTypeGroups = mutableListOf<List<String>>()

        val buttonQuizz = activity.dao.sheetRepository.findPlayableSheet(sheetId)
        if (buttonQuizz != null) {
            for (quizzAnswer in buttonQuizz.buttonQuizzAnswers) {
                // Answers get the same accent stripping and lowercasing so both sides compare in
                // one form. Multi-word tokens such as " new york " match only if the response
                // separates the words with a single space.
                val norm = quizzAnswer.answer.trim { it <= ' ' }.stripAccents().lowercase(Locale.getDefault())
                if (norm.isNotEmpty()) {
                    // Each stored answer is a comma-separated list of alternatives. dropLastWhile
                    // removes trailing empty pieces, and the blank check below skips empty pieces
                    // in the middle.
                    val regions = norm.split(",").dropLastWhile { it.isEmpty() }
                    val alternatives = ArrayList<String>()
                    for (region in regions) {
                        val token = region.trim { it <= ' ' }
                        if (token.isNotEmpty()) alternatives.add(" $token ")
                    }
                    if (alternatives.isNotEmpty()) {
                        // Entries marked correct become required groups. All other entries become
                        // excluded groups, and entries with no alternatives are dropped.
                        if (quizzAnswer.correct) {
                            categoryGroups.add(alternatives)
                        } else {
                            callTypeGroups.add(alternatives)
                        }
                    }
                }
            }
        }

        // Without any required group the answer is never correct, even if there are exclusions.
        if (categoryGroups.isEmpty()) return false
        for (group in categoryGroups) {
            val matched = group.any { token -> paddedResponse.contains(token) }
            if (!matched) return false
        }

        if (callTypeGroups.isEmpty()) return true
        // Example: with required [" paris "] and excluded [" lyon "], "Paris" passes but "Paris or
        // Lyon" fails.
        val excluded = callTypeGroups.any { group -> group.any { token -> paddedResponse.contains(token) } }
        return !excluded
    }

    fun showResponseState() {
        val buttonQuizz = activity.dao.sheetRepository.findPlayableSheet(sheetId)
        // Nothing changes unless the repository copy is saved; for an unsaved sheet this is a
        // no-op.
        if (buttonQuizz != null && buttonQuizz.isSaved) {
            requireView().findViewById<EditText>(ViewIds.editTextMyResponse).visibility = View.VISIBLE
            requireView().findViewById<EditText>(ViewIds.editTextMyResponse).isEnabled = false
            // A locked sheet shows the response in green and hides the correction.
            if (buttonQuizz.isLocked) {
                requireView().findViewById<EditText>(ViewIds.editTextMyResponse).setTextColor(ContextCompat.getColor(activity, R.color.action_button_green))
                requireView().findViewById<TextView>(ViewIds.textViewResponse).visibility = View.GONE
            } else {
                // Shows the first alternative of each required answer
                var propose = ""
                var categoryCount = 0
                for (qa in buttonQuizz.buttonQuizzAnswers) {
                    if (qa.correct) {
                        val entry = qa.answer.trim { it <= ' ' }
                        // Unlike isAnswerCorrect, this does not lowercase or strip accents, so the
                        // correction keeps the stored spelling. Entries "Paris, Ville lumière" and
                        // "France" produce "Paris, France".
                        val items = entry.split(",").dropLastWhile { it.isEmpty() }
                        for (item in items) {
                            val token = item.trim { it <= ' ' }
                            if (token.isNotEmpty()) {
                                propose = if (categoryCount == 0) propose + token else "$propose, $token"
                                categoryCount++
                                break
                            }
                        }
                    }
                }
                // A saved, unlocked sheet shows the response in red with the correction below it.
                requireView().findViewById<EditText>(ViewIds.editTextMyResponse).setTextColor(ContextCompat.getColor(activity, R.color.beauty_red))
                requireView().findViewById<TextView>(ViewIds.textViewResponse).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.textViewResponse).text = propose
            }
        }
    }

    companion object {
        val TAG = "FreeQuizzFragment"
        /**
         * Argument keys written by newInstance.
         */
        private val SHEET_ID_KEY3 = "sheetId"
        private val CATEGORY_ID_KEY3 = "categoryId"

        /**
         * categoryId may be null and is then stored as a null string under its key.
         */
        fun newInstance(sheetId: String, categoryId: String?): FreeQuizzFragment = FreeQuizzFragment().apply {
            arguments = Bundle().apply {
                putString(SHEET_ID_KEY3, sheetId)
                putString(CATEGORY_ID_KEY3, categoryId)
            }
        }
    }
}
