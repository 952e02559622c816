/*
 * Shows one survey question page, identified by a survey id, a question id and a position that are
 * passed in through newInstance and kept across state saves. On resume it loads the Stat
 * asynchronously. Once the Stat arrives, bindQuestion shows either three emoticons or a free-text
 * field, restores any saved response and sets the continue button's label. Continue saves the
 * answer and then calls advance, which either asks the parent SurveyFragment for the next page or
 * marks the survey finished and shows a confirmation dialog. Every pause also saves the current
 * answer, so input survives leaving the page, and detaches the question listener.
 */
package com.mirivia.app720.app.features.u

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.content.model.Stat
import app.content.model.SurveyItem
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.theswanhotelcollection.R
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.RealmObjectChangeListener

class SurveyQuestionFragment : Fragment() {

    lateinit var activity: AppActivity
        private set

    /**
     * These are restored in onCreate from saved state or arguments and written back in
     * onSaveInstanceState under the same keys.
     */
    private var surveyId: Long = 0
    private var questionId: Long = 0
    private var position: Int = 0
    private var highlightColor: Int = 0
    private var unselectedColor: Int = 0

    lateinit var surveyFragment: SurveyFragment
        private set
    /**
     * Holds the async Stat result so that its change listeners can be removed on pause or before
     * re-subscribing.
     */
    private var questionListener: Stat? = null

    /**
     * Null means no emoticon is chosen; answerText then reports EMOTICON_NONE.
     */
    private var selectedImageView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        // The cast throws unless this page is hosted in a SurveyFragment's child fragment manager.
        surveyFragment = getParentFragment() as SurveyFragment
        // Saved state is preferred over the arguments, because the bundle keys are identical.
        val bundle = savedInstanceState ?: getArguments()
        if (bundle != null) {
            surveyId = bundle.getLong(KEY_SURVEY_ID)
            questionId = bundle.getLong(KEY_QUESTION_ID)
            position = bundle.getInt(KEY_POSITION)
        }

        highlightColor = activity.themeColor
        unselectedColor = ContextCompat.getColor(activity!!, R.color.beauty_dark_gray)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(KEY_SURVEY_ID, surveyId)
        outState.putLong(KEY_QUESTION_ID, questionId)
        outState.putInt(KEY_POSITION, position)
    }

    override fun onResume() {
        super.onResume()
        subscribeQuestion()
    }

    override fun onPause() {
        // The question is read synchronously here to learn its type, so the right input is saved
        // even if the async binding never ran.
        val question = activity.dao.statQueries.queryStatById(questionId).findFirst()
        if (question != null) {
            val freeText = question.type == Stat.TYPE_FREE_TEXT
            val answer = answerText(freeText)
            // The answer is saved with no completion callback, so pausing never advances the
            // survey.
            activity.dao.itemQueries.saveResponse(activity.getAppPreferences().localId, surveyId, questionId, answer, null)
        }
        if (questionListener != null) {
            questionListener!!.removeAllChangeListeners()
        }
        super.onPause()
        activity.hideSoftKeyboard()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_survey_child, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title is tinted with the theme color before the question is bound.
        requireView().findViewById<TextView>(ViewIds.textViewTitle).setTextColor(highlightColor)

        val imageViewDissatisfied = requireView().findViewById<ImageView>(ViewIds.imageViewDissatisfied)
        imageViewDissatisfied.setOnClickListener { selectEmoticon(imageViewDissatisfied) }

        val imageViewNeutral = requireView().findViewById<ImageView>(ViewIds.imageViewNeutral)
        imageViewNeutral.setOnClickListener { selectEmoticon(imageViewNeutral) }

        val imageViewSatisfied = requireView().findViewById<ImageView>(ViewIds.imageViewSatisfied)
        imageViewSatisfied.setOnClickListener { selectEmoticon(imageViewSatisfied) }

        val buttonContinue = requireView().findViewById<Button>(ViewIds.buttonContinue)
        // The continue button gets a theme-colored background using radii and a width computed
        // from dp values, so it scales with screen density.
        val cornerRadii = UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
        UiStyleHelper.applyBackground(buttonContinue, highlightColor, false, cornerRadii, activity.convertDpToPixel(1f))
    }

    private fun answerText(freeText: Boolean): String {
        // Free text returns whatever was typed, including an empty string.
        if (freeText) {
            return requireView().findViewById<EditText>(ViewIds.editTextFree).text.toString()
        } else {
            // The selected view's id is compared with the three emoticon views; any other view
            // maps to EMOTICON_NONE.
            if (selectedImageView == null) {
                return SurveyItem.Companion.EMOTICON_NONE
            } else if (selectedImageView!!.id == requireView().findViewById<ImageView>(ViewIds.imageViewDissatisfied).id) {
                return SurveyItem.Companion.EMOTICON_DISSATISFIED
            } else if (selectedImageView!!.id == requireView().findViewById<ImageView>(ViewIds.imageViewNeutral).id) {
                return SurveyItem.Companion.EMOTICON_NEUTRAL
            } else if (selectedImageView!!.id == requireView().findViewById<ImageView>(ViewIds.imageViewSatisfied).id) {
                return SurveyItem.Companion.EMOTICON_SATISFIED
            } else {
                return SurveyItem.Companion.EMOTICON_NONE
            }
        }
    }

    private fun bindQuestion(question: Stat) {
        val freeText = question.type == Stat.TYPE_FREE_TEXT
        val response = activity.dao.itemQueries.queryItems(surveyId, questionId).findFirst()
        requireView().findViewById<TextView>(ViewIds.textViewTitle).text = question.title
        requireView().findViewById<TextView>(ViewIds.textViewBody).text = question.body
        // The selection is cleared and all three emoticons are greyed first. This way a rebind
        // caused by a change to the question never leaves a stale highlight.
        selectedImageView = null
        if (!freeText) {
            requireView().findViewById<Button>(ViewIds.buttonContinue).text = getString(R.string.skip)
            requireView().findViewById<ImageView>(ViewIds.imageViewDissatisfied).drawable.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_ATOP)
            requireView().findViewById<ImageView>(ViewIds.imageViewNeutral).drawable.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_ATOP)
            requireView().findViewById<ImageView>(ViewIds.imageViewSatisfied).drawable.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_ATOP)
            // A stored response is reselected through selectEmoticon, which also switches the
            // label from skip to continue.
            if (response != null) {
                val view: ImageView?
                if (response.response.equals(SurveyItem.Companion.EMOTICON_DISSATISFIED)) {
                    view = requireView().findViewById(ViewIds.imageViewDissatisfied)
                } else if (response.response.equals(SurveyItem.Companion.EMOTICON_NEUTRAL)) {
                    view = requireView().findViewById(ViewIds.imageViewNeutral)
                } else if (response.response.equals(SurveyItem.Companion.EMOTICON_SATISFIED)) {
                    view = requireView().findViewById(ViewIds.imageViewSatisfied)
                } else {
                    view = null
                }
                if (view != null) {
                    selectEmoticon(view)
                }
            }
            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutEmoticons).visibility = View.VISIBLE
            requireView().findViewById<EditText>(ViewIds.editTextFree).visibility = View.GONE
        } else {
            if (response != null) {
                requireView().findViewById<EditText>(ViewIds.editTextFree).setText(response.response)
            }
            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutEmoticons).visibility = View.GONE
            requireView().findViewById<EditText>(ViewIds.editTextFree).visibility = View.VISIBLE
        }

        // advance runs in the save callback, so the next page only opens after the answer has been
        // stored.
        requireView().findViewById<Button>(ViewIds.buttonContinue).setOnClickListener {
            val answer = answerText(freeText)
            activity.dao.itemQueries.saveResponse(activity.getAppPreferences().localId, surveyId, questionId, answer
            ) { advance() }
        }

        // Labels follow the position: with 3 questions, position 2 shows send; earlier positions
        // show continue once text or an emoticon applies, and otherwise keep skip.
        val itemCount = if (surveyFragment!!.questions != null) surveyFragment!!.questions!!.size else 0
        val buttonContinue = requireView().findViewById<Button>(ViewIds.buttonContinue)
        if (itemCount > 0) {
            buttonContinue.visibility = View.VISIBLE
            if (position == itemCount - 1) {
                buttonContinue.setText(R.string.send)
            } else if (freeText || selectedImageView != null) {
                buttonContinue.setText(R.string.text_continue)
            }
        } else {
            buttonContinue.visibility = View.GONE
        }
    }

    fun selectEmoticon(newImageView: ImageView) {
        // Tapping an emoticon toggles it. Tapping the chosen one again clears it and restores the
        // skip label, while tapping another one moves the highlight.
        val buttonContinue = requireView().findViewById<Button>(ViewIds.buttonContinue)
        if (selectedImageView != null) {
            selectedImageView!!.drawable!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_ATOP)
            if (newImageView.id == selectedImageView!!.id) {
                selectedImageView = null
                buttonContinue.text = getString(R.string.skip)
                return
            }
        } else {
            // On the first selection the label changes from skip to continue.
            buttonContinue.text = getString(R.string.text_continue)
        }
        selectedImageView = newImageView
        newImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP)
    }

    private fun advance() {
        // If the questions are missing or empty, nothing happens.
        val itemCount = if (surveyFragment!!.questions != null) surveyFragment!!.questions!!.size else 0
        if (itemCount > 0) {
            // For example, with 4 questions, position 2 opens page 3 and position 3 finishes the
            // survey.
            if (position + 1 < itemCount) {
                surveyFragment!!.showQuestion(position + 1)
            } else {
                val appId = activity.getAppPreferences().localId
                activity!!.dao!!.surveyRepository()!!.markFinished(appId, surveyId) {
                    // The survey is popped only if it is still the fragment in the main container
                    // when the finish callback runs.
                    val fragment = activity!!.supportFragmentManager!!.findFragmentById(R.id.fragment_container)
                    if (fragment != null && fragment is SurveyFragment) {
                        activity!!.supportFragmentManager!!.popBackStack()
                    }
                    val builder = MaterialDialog.Builder(activity!!)
                    builder.title(getString(R.string.survey_sent))
                    val icon = ContextCompat.getDrawable(activity!!, R.drawable.ic_done_black_24dp)
                    // The done icon is tinted green before it is given to the dialog.
                    icon!!.setColorFilter(ContextCompat.getColor(activity!!, R.color.beauty_green), PorterDuff.Mode.SRC_ATOP)
                    builder.icon(icon)
                    builder.positiveText(android.R.string.ok)
                    builder.show()
                }
            }
        }
    }

    fun subscribeQuestion() {
        // Any earlier listener is removed so that resuming never stacks two bindings.
        if (questionListener != null) {
            questionListener!!.removeAllChangeListeners()
        }
        // Loaded asynchronously; the listener binds the question once it is available
        val question = activity.dao.statQueries.queryStatById(questionId).findFirstAsync()
        if (question != null) {
            // The listener runs on load and on every later change to the question, rebinding the
            // page each time.
            question.addChangeListener(RealmObjectChangeListener<Stat> { result, _ ->
                if (result != null && result.isValid) {
                    bindQuestion(result)
                    // On phones, the toolbar shows progress; for example, position 1 of 5
                    // questions reads as the survey string followed by (2/5).
                    if (!activity.resources.getBoolean(R.bool.isTablet)) {
                        val toolbarTitle = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
                        val questions = surveyFragment.questions
                        toolbarTitle.text = activity.getString(R.string.survey) + " (" + (position + 1) + "/" + (questions?.size ?: 0) + ")"
                    }
                } else {
                    // An invalid result, such as a deleted question, hides continue so that the
                    // page cannot be advanced.
                    requireView().findViewById<Button>(ViewIds.buttonContinue).visibility = View.GONE
                }
            })
        }
        questionListener = question
    }

    companion object {
        private const val TAG = "SurveyQuestionFragment"
        private const val KEY_QUESTION_ID = "questionId"
        private const val KEY_SURVEY_ID = "surveyId"
        private const val KEY_POSITION = "position"
        val tag: String
            get() {
                return TAG
            }

        /**
         * onCreate reads these arguments, unless saved state replaces them.
         */
        fun newInstance(surveyId: Long, questionId: Long, position: Int): SurveyQuestionFragment {
            val fragment = SurveyQuestionFragment()
            val bundle = Bundle()
            bundle.putLong(KEY_SURVEY_ID, surveyId)
            bundle.putLong(KEY_QUESTION_ID, questionId)
            bundle.putInt(KEY_POSITION, position)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
