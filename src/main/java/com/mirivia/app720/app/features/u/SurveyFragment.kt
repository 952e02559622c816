/*
 * Shows a survey as a title-less dialog whose child container holds one question page at a time.
 * Each resume runs an async query for the sorted Stat questions and registers a change listener;
 * the first non-empty result with no page on the child back stack shows question 0, and an empty
 * result closes the survey by popping the activity's back stack. showQuestion reuses the
 * unfinished survey for the app's local id or creates one, then pushes a SurveyQuestionFragment
 * onto the child back stack. SurveyQuestionFragment reads questions for its count and calls
 * showQuestion to move forward, while isDismissible steps back.
 */
package com.mirivia.app720.app.features.u

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.content.model.Stat
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.base.Dismissible
import com.mirivia.theswanhotelcollection.R
import io.realm.RealmResults

class SurveyFragment : DialogFragment(), Dismissible {

    /**
     * Assigned in onCreate, so it must be set before showQuestion or loadQuestions run.
     */
    lateinit var activity: AppActivity
        private set

    /**
     * Null until the first loadQuestions call and replaced on each resume; question pages read its
     * size for labels and navigation.
     */
    var questions: RealmResults<Stat>? = null
        private set

    // Steps back to the previous question while more than one question is on the child back stack
    override fun isDismissible(): Boolean {
            // With only the first question left, nothing is popped and false is returned.
            if (childFragmentManager.backStackEntryCount > 1) {
                childFragmentManager.popBackStack()
                return true
            }
            return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_survey, container, false)
    }

    override fun onResume() {
        super.onResume()
        loadQuestions()
    }

    override fun onPause() {
        // Listeners are detached while paused; onResume runs a fresh query and attaches a new
        // listener.
        if (questions != null) {
            questions!!.removeAllChangeListeners()
        }
        super.onPause()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature has to be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    fun showQuestion(position: Int) {
        val appId = activity.getAppPreferences().localId
        var survey = activity!!.dao!!.surveyRepository()!!.findUnfinishedByAppId(appId)!!.findFirst()
        // Any unfinished survey found is reused, so answers saved earlier stay attached to it.
        if (survey == null) {
            survey = activity!!.dao!!.surveyRepository()!!.createSurvey(appId)
        }
        if (survey != null) {
            // A position at or past the end does nothing; for example, with 5 questions, position
            // 5 shows nothing.
            if (questions != null && position < questions!!.size) {
                val question = questions!!.get(position)
                if (question != null) {
                    val fragment = SurveyQuestionFragment.newInstance(survey.id, question.id.toLong(), position)
                    // Each page adds a back stack entry, which is what lets isDismissible step
                    // back one question at a time.
                    childFragmentManager!!.beginTransaction()
                            .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                            .replace(R.id.frameLayoutSurvey, fragment, SurveyQuestionFragment.Companion.tag)
                            .addToBackStack(SurveyQuestionFragment.Companion.tag)
                            .commit()
                }
            }
        } else {
            // The survey is closed when no survey record can be found or created.
            activity!!.supportFragmentManager!!.popBackStack()
        }
    }

    fun loadQuestions() {
        if (questions != null) {
            // The old results' listener is removed first, so the replaced query can no longer
            // trigger showQuestion.
            questions!!.removeAllChangeListeners()
        }
        questions = activity.dao.statQueries.findAllSorted().findAllAsync()
        // Runs on every change to the results, not just the first load. Only a run with no
        // question shown yet starts again at question 0.
        questions!!.addChangeListener { surveyQuestions, _ ->
            if (!surveyQuestions!!.isEmpty()) {
                if (childFragmentManager.backStackEntryCount == 0) {
                    childFragmentManager!!.popBackStack(SurveyQuestionFragment.Companion.tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    showQuestion(0)
                }
            } else {
                // An empty question list closes the survey.
                activity!!.supportFragmentManager!!.popBackStack()
            }
        }
    }

    companion object {
        private const val TAG = "SurveyFragment"
        val tag: String
            get() {
                return TAG
            }
    }
}
