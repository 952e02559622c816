/*
 * Shows a form loaded from Realm by id as a sequence of page fragments, with a stepper view
 * tracking progress. onCreate reads the form id, and onViewCreated colours the stepper and starts
 * an async query whose change listener rebuilds the pages whenever the stored form loads or
 * changes. Page fragments share the answers map and pages list held here, and move through
 * showPage and the child back stack. isDismissible handles back presses by stepping back a page or
 * asking to quit, and submit saves the answers and closes the form screen.
 */
package com.mirivia.app720.app.features.form

import android.graphics.Color
import android.os.Bundle
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.content.model.BusinessProfile
import app.content.model.FormSection
import app.content.model.GForm
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.features.form.PageFragment as FormPageFragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.base.Dismissible
import com.mirivia.app720.features.stepperview.StepperView
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util2.toast
import com.mirivia.theswanhotelcollection.R
import io.realm.ObjectChangeSet
import io.realm.RealmObjectChangeListener

class FormFragment : Fragment(), Dismissible {
    lateinit var activity: AppActivity
    /**
     * Read from the "form_id" key of the saved state or the arguments in onCreate; it stays 0 if
     * neither bundle exists.
     */
    private var formId: Long = 0L
    /**
     * Null until the first listener callback, then replaced with the form's sections on each
     * callback.
     */
    var pages: List<FormSection>? = null
    var confirmationMessage: String? = null
    internal var isSubmitted = false
        private set
    /**
     * Colour parsed from the app preferences in onCreate; it is passed to the stepper together
     * with white, in an order chosen by the header style.
     */
    private var stepperMode = 0
    internal var currentForm: GForm? = null
        private set
    /**
     * Answers keyed by long id; cleared every time the form is reloaded, so edits made before a
     * change to the stored form are lost.
     */
    val answers = LongSparseArray<String>()

    /**
     * These lazy values read activity, so they must not be touched before onCreate assigns it.
     */
    val accentColor by lazy {
        ContextCompat.getColor(activity, R.color.colorAccent)
    }

    val highlightColor by lazy {
        ContextCompat.getColor(activity, R.color.beauty_red)
    }

    val backgroundDrawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.g_form_background_image)
    }

    val errorDrawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.g_form_background_image_error)
    }

    private fun loadForm() {
        // if we already have a form loaded, free it
        currentForm?.removeAllChangeListeners()
        // load up the new form entity
        val formEntity = activity.dao.realm.where(GForm::class.java)
        formEntity.equalTo("id", formId)
        // The async query returns an object at once and fills it later; the listener below runs
        // when it is loaded and again on later changes.
        val form: GForm = formEntity.findFirstAsync() as GForm
        // register a handler for it. It will be called
        // when the stored form changes.
        form.addChangeListener(object : RealmObjectChangeListener<GForm> {
            override fun onChange(form2: GForm, changeSet: ObjectChangeSet?) {
                // in case we got a fragment switch, this fragment might have
                // already been detached (and all the views destroyed)
                if (view?.findViewById<StepperView>(ViewIds.stepperView) == null) {
                    currentForm?.removeAllChangeListeners()
                    return
                }
                // changeset means the form has changed in the meantime
                if (changeSet != null) { // changed form
                    activity.toast(getString(R.string.form_has_changed))
                }
                // if the form has been deleted, we don't know what to show
                if (!form2.isValid() || form2.sections.isEmpty()) {
                    activity.supportFragmentManager.popBackStack()
                } else {
                    // we have a valid, nonempty form
                    val stepperView = requireView().findViewById<StepperView>(ViewIds.stepperView)
                    stepperView.setCount(form2.sections.size)
                    // A single-section form has no steps to show, so the stepper is hidden.
                    if (form2.sections.size <= 1) {
                        stepperView.setVisibility(View.GONE)
                    } else {
                        stepperView.setVisibility(View.VISIBLE)
                    }
                    confirmationMessage = form2.confirmationMessage
                    pages = form2.sections
                    answers.clear() // clean the stored answers
                    // Popping with a null name and the inclusive flag empties the child back
                    // stack, so showPage(0) starts a fresh page sequence.
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    showPage(0)
                }
            }
        })
        // Kept so a later loadForm, onDestroyView or onDestroy can remove the listener registered
        // above.
        currentForm = form
    }

    override fun onDestroyView() {
        currentForm?.removeAllChangeListeners()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key as the arguments so onCreate restores the id after the
        // fragment is recreated.
        outState.putLong("form_id", formId)
    }

    override fun onResume() {
        super.onResume()
        val toolbarTitle = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
        toolbarTitle.text = activity.getString(R.string.forms_toolbar_title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val stepperView = requireView().findViewById<StepperView>(ViewIds.stepperView)
        // With negative headers white goes first; otherwise the parsed colour goes first and white
        // second.
        if (activity.getAppPreferences().headerStyle == BusinessProfile.negativeStyles) {
            stepperView.setColors(Color.WHITE, stepperMode)
        } else {
            stepperView.setColors(stepperMode, Color.WHITE)
        }
        loadForm()
    }

    fun submit() {
        isSubmitted = true
        // Nothing is saved when no answers exist, but the confirmation dialog is still shown.
        if (answers.size() > 0) {
            activity.dao.components.saveComponents(formId, answers)
        }
        // display success message
        if (confirmationMessage == null || confirmationMessage!!.isBlank()) {
            MaterialDialog.Builder(activity)
                .title(R.string.forms_confirmation_title)
                .content(R.string.forms_default_confirmation_message)
                .positiveText(android.R.string.ok)
                .show()
        } else {
            MaterialDialog.Builder(activity)
                .title(R.string.forms_confirmation_title)
                .content(confirmationMessage!!)
                .positiveText(android.R.string.ok)
                .show()
        }
        // The dialog belongs to the activity, so it stays visible after the form fragment is
        // popped.
        activity.supportFragmentManager.popBackStack()
    }

    internal fun showPage(index: Int) {
        val fragmentManager = childFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
            R.anim.fragment_slide_left_exit,
            R.anim.fragment_slide_right_enter,
            R.anim.fragment_slide_right_exit
        )
        // The tag is the page index as text; page 0 is never added to the back stack, so after
        // moving forward through pages 0, 1, 2 the stack holds "1" and "2" and its count matches
        // the current index.
        fragmentTransaction.replace(R.id.frameLayoutFormPageFragment, FormPageFragment.newInstance(index), "" + index)
        if (index > 0) {
            fragmentTransaction.addToBackStack("" + index)
        }
        fragmentTransaction.commit()
    }

    override fun isDismissible(): Boolean {
        // Back from a later page: the current page's values are saved first, then the stepper
        // moves to count - 1, e.g. count 2 on page 2 sets step 1 before the pop shows page 1.
        if (childFragmentManager.backStackEntryCount > 0) { // try not to quit but go back to the previous page
            if (pages != null) {
                val currentPageFragment = childFragmentManager.findFragmentById(R.id.frameLayoutFormPageFragment) as FormPageFragment
                // Guards the index into pages so a position past the list is not used.
                if (currentPageFragment.pagePosition < pages!!.size) {
                    currentPageFragment.savePageValues(pages!![currentPageFragment.pagePosition])
                }
            }
            val stepperView = requireView().findViewById<StepperView>(ViewIds.stepperView)
            stepperView.setCurrentStep(childFragmentManager.backStackEntryCount - 1)
            childFragmentManager.popBackStack()
        } else {
            // On the first page, back opens a confirmation dialog; only the quit button pops the
            // form screen, and cancel leaves the user on the page.
            this.requireView().findViewById<StepperView>(ViewIds.stepperView).setCurrentStep(0)

            MaterialDialog.Builder(activity)
                .title(R.string.forms_stop_title)
                .content(R.string.forms_stop_message)
                .positiveText(R.string.forms_stop_action_quit)
                .negativeText(android.R.string.cancel)
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                    activity.supportFragmentManager.popBackStack()
                })
                .show()
        }
        // True in both branches, since every back press is handled here.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        stepperMode = ColorParser.parseColor(activity.appPreferences)
        // Saved state takes precedence over the arguments from newInstance.
        val state = savedInstanceState ?: arguments
        if (state != null) {
            formId = state.getLong("form_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without attaching to the container, which the fragment manager adds it to.
        return inflater.inflate(R.layout.fragment_form, container, false) as ViewGroup
    }

    override fun onDestroy() {
        currentForm?.removeAllChangeListeners()
        super.onDestroy()
    }

    companion object {

        /**
         * Puts the id under the "form_id" key that onCreate reads.
         */
        fun newInstance(formId: Long): FormFragment {
            val fragment = FormFragment()
            val arguments = Bundle()
            arguments.putLong("form_id", formId)
            fragment.arguments = arguments
            return fragment
        }
    }
}
