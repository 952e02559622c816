/*
 * Renders one page of a multi-page form inside a parent FormFragment: each FormField on the page
 * becomes a field view, registered by field id in componentMap, and its value is copied back into
 * the shared formFragment.answers. onCreate must run first to resolve the activity, the parent,
 * both maps and pagePosition; onViewCreated then calls showPage, which rebuilds the maps and the
 * Prev, Next and Send controls. Next and Send save the page's values and validate them before
 * asking the parent to move on or submit. Image fields receive picker results through the
 * EasyImage callbacks, matched by field id.
 */
package com.mirivia.app720.app.features.form

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.content.model.FormField
import app.content.model.FormSection
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.form.field.CheckBoxGroupView
import com.mirivia.app720.app.features.form.field.DateFieldView
import com.mirivia.app720.app.features.form.field.DropdownField
import com.mirivia.app720.app.features.form.field.FieldSetView
import com.mirivia.app720.app.features.form.field.FormField as FormComponent
import com.mirivia.app720.app.features.form.field.FormEditText
import com.mirivia.app720.app.features.form.field.ImageFieldView
import com.mirivia.app720.app.features.form.field.RadioGroupField
import com.mirivia.app720.app.features.form.field.SwitchField
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.features.stepperview.StepperView
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.hideSoftKeywordWhenTouch
import com.mirivia.app720.util2.setVisible
import com.mirivia.theswanhotelcollection.R
import com.afollestad.materialdialogs.MaterialDialog
import pl.aprilapps.easyphotopicker.EasyImage
import java.io.File

/**
 * Implements EasyImage.Callbacks so picker results return here; the image field's id is passed as
 * the picker's request id and comes back as id in each callback.
 */
class PageFragment : Fragment(), EasyImage.Callbacks {
    var pagePosition: Int = 0
        private set
    private var pageCount: Int = 0
    /**
     * Field id of an image view waiting for a permission result; 0 means none, and
     * onRequestPermissionsResult then does nothing.
     */
    var pendingImageId: Long = 0
    lateinit var formFragment: FormFragment
    /**
     * Views of the page currently shown, keyed by FormField id; validatePage and savePageValues
     * read values only through this map.
     */
    lateinit var componentMap: LongSparseArray<FormComponent>
    /**
     * Only the image views of the current page, so picker results can be routed by id.
     */
    lateinit var imageComponentMap: LongSparseArray<ImageFieldView>
    private lateinit var activity: AppActivity

    /**
     * Picks a view by field.type; a type matching no branch adds nothing. Top-level calls skip
     * fields whose timestamp is non-zero, because that value holds the id of their fieldset, and
     * the fieldset branch adds them by calling back in with useFieldSet false.
     */
    private fun addFormField(parent: ViewGroup, field: FormField, useFieldSet: Boolean = true, allFields: List<FormField>) {
        if (useFieldSet && field.timestamp != 0L) { // Sub fields handled separately
            return
        }

        // All four text-like types share FormEditText and start from any answer already stored for
        // this id, which must be a String or null, or the cast throws.
        if (field.type == FormField.TYPE_TEXTFIELD || field.type == FormField.TYPE_NUMBER || field.type == FormField.TYPE_EMAIL || field.type == FormField.TYPE_TEXTAREA) {
            val text = formFragment.answers[field.id] as String?

            val formEditText = FormEditText(context!!, null, 0, component = field, value = text, formFragment = formFragment, activity = activity)

            componentMap.put(field.id, formEditText)
            // Each view is wrapped in an inflated container that is not attached by inflate, so it
            // is added to parent explicitly.
            val listContainerView = layoutInflater.inflate(R.layout.g_form_container_component, parent, false) as FrameLayout
            listContainerView.addView(formEditText)
            parent.addView(listContainerView)
        } else if (field.type == FormField.TYPE_CHECKBOXES || field.type == FormField.TYPE_RADIO || field.type == FormField.TYPE_SELECT) {
            val fieldOptions = field.options
            // A choice field with no options gets no view and no componentMap entry, so it is
            // never validated.
            if (!fieldOptions.isEmpty()) {
                // Options are copied in their existing order as key/value pairs for the three
                // choice views.
                val options = ArrayList<Pair<String, String>>()
                for (option in fieldOptions) {
                    options.add(Pair(option.key, option.value))
                }

                val formComponent: LinearLayout
                if (field.type == FormField.TYPE_CHECKBOXES) {
                    formComponent = CheckBoxGroupView(context!!, null, 0, title = field.title, value = formFragment.answers[field.id] as String?, defaultValue = field.defaultValue, options = options, required = field.required, description = field.description, formFragment = formFragment)
                } else if (field.type == FormField.TYPE_RADIO) {
                    formComponent = RadioGroupField(context!!, null, 0, title = field.title, initialValue = formFragment.answers[field.id] as String?, fallbackValue = field.defaultValue, options = options, required = field.required, description = field.description, formFragment = formFragment)
                } else { // Select
                    formComponent = DropdownField(context!!, null, 0, activity = activity, title = field.title, initialValue = formFragment.answers[field.id] as String?, fallbackValue = field.defaultValue, options = options, required = field.required, description = field.description, formFragment = formFragment)
                }
                // The cast requires each of the three views to implement FormComponent; otherwise
                // it throws.
                componentMap.put(field.id, formComponent as FormComponent)

                val listContainerView = layoutInflater.inflate(R.layout.g_form_container_component, parent, false) as FrameLayout
                listContainerView.addView(formComponent)
                parent.addView(listContainerView)
            }
        } else if (field.type == FormField.TYPE_CHECKBOX) {
            val fieldOptions = field.options
            // A single checkbox is drawn as a switch only when it has exactly one option; that
            // option's value is the label and its key is passed as key. Any other count adds
            // nothing.
            if (fieldOptions.size == 1) {
                val option = fieldOptions[0]!!
                val formSwitchField = SwitchField(context!!, null, 0, title = option.value, initialValue = formFragment.answers[field.id] as String?, fallbackValue = field.defaultValue, key = option.key, required = field.required, description = field.description, formFragment = formFragment)
                componentMap.put(field.id, formSwitchField)

                val listContainerView = layoutInflater.inflate(R.layout.g_form_container_component, parent, false) as FrameLayout
                listContainerView.addView(formSwitchField)
                parent.addView(listContainerView)
            }
        } else if (field.type == FormField.TYPE_DATE) {
            val dateField = DateFieldView(context!!, null, 0, activity = activity, title = field.title, placeHolder = field.placeHolder, defaultValue = field.defaultValue, value = formFragment.answers[field.id] as String?, required = field.required, description = field.description, formFragment = formFragment)
            componentMap.put(field.id, dateField)
            val listContainerView = layoutInflater.inflate(R.layout.g_form_container_component, parent, false) as FrameLayout
            listContainerView.addView(dateField)
            parent.addView(listContainerView)
        } else if (field.type == FormField.TYPE_MARKUP) {
            // Markup is read-only text taken from defaultValue and is never put in componentMap.
            if (!field.defaultValue.isBlank()) {
                val textView = LayoutInflater.from(activity).inflate(R.layout.g_form_markup, parent, false) as TextView
                textView.text = field.defaultValue
                parent.addView(textView)
            }
        } else if (field.type == FormField.TYPE_IMAGE) {
            val imageFieldView = ImageFieldView(context!!, field.id, null, 0, fragment = this@PageFragment, activity = activity, title = field.title, path = formFragment.answers[field.id] as String?, required = field.required, description = field.description, formFragment = formFragment)
            componentMap.put(field.id, imageFieldView)
            imageComponentMap.put(field.id, imageFieldView)

            // Inside a fieldset the image goes through addImage; at top level it is wrapped like
            // other fields and its photo is forced to a 160 dp square.
            if (parent is FieldSetView) {
                parent.addImage(imageFieldView)
            } else {
                val listContainerView = layoutInflater.inflate(R.layout.g_form_container_component, parent, false) as FrameLayout
                listContainerView.addView(imageFieldView)
                val params = imageFieldView.imageViewPhoto.layoutParams
                val size = activity.convertDpToPixel(160f)
                params.height = size
                params.width = size
                imageFieldView.imageViewPhoto.layoutParams = params
                parent.addView(listContainerView)
            }
        } else if (field.type == FormField.TYPE_FIELDSET) {
            // Subfields are the fields whose timestamp equals this fieldset's id, ordered by their
            // order value.
            val subFields = allFields.asSequence().filter { it.timestamp == field.id }.sortedBy { it.order }.toList()
            val num = subFields.size
            var required = false
            for (subField in subFields) {
                if (subField.isRequired) {
                    required = true
                    break
                }
            }

            val fieldSetView: FieldSetView
            // Counts 0, 1, 2 and 4 use 2 columns, all others 3: 3 subfields fit one row of 3, 4
            // make a 2x2 grid, 5 use 3 columns.
            var columnCount = when (num) {
                0, 1, 2, 4 -> {
                    2
                }
                else -> {
                    3
                }
            }
            fieldSetView = FieldSetView(context!!, null, 0, isRequired = required, title = field.title, description = field.description, columnCount = columnCount, formFragment = formFragment)
            val listContainerView = layoutInflater.inflate(R.layout.g_form_container_component, parent, false) as FrameLayout
            listContainerView.addView(fieldSetView)
            parent.addView(listContainerView)
            // The view's parent is the FrameLayout container, so its layout params can be cast to
            // FrameLayout.LayoutParams; its margins are set to zero after it has been added.
            val params = fieldSetView.layoutParams as FrameLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            fieldSetView.layoutParams = params

            // Passing false stops the timestamp check from dropping the subfields; a nested
            // fieldset recurses the same way.
            for (subField in subFields) {
                addFormField(fieldSetView, subField, false, allFields)
            }
        }
    }

    /**
     * Checks every field on the page against its view and writes each view's value into answers,
     * even when it is invalid. Fields without a view are written as null. The error dialog appears
     * whenever the page is invalid; setError only decides whether the first invalid view is
     * brought into focus.
     */
    private fun validatePage(page: FormSection, setError: Boolean): Boolean {
        val fields = page.fields
        var firstInvalidView: View? = null
        var pageValid = true
        for (field in fields) {
            val component = componentMap[field.id]
            if (component != null && !component.isValid()) {
                pageValid = false
                // Only the first invalid view in field order is kept as the focus target.
                if (firstInvalidView == null) firstInvalidView = component as View
            }
            formFragment.answers.put(field.id, component?.value())
        }

        if (setError && !pageValid && firstInvalidView != null) {
            val parent = firstInvalidView.parent
            // Asking the parent to focus the child lets an enclosing ScrollView scroll to it.
            parent.requestChildFocus(firstInvalidView, firstInvalidView)
        }
        if (!pageValid) {
            val builder = MaterialDialog.Builder(activity)
            builder.title(R.string.forms_error_title)
            builder.content(R.string.forms_error_message)
            builder.positiveText(android.R.string.ok)
            builder.show()
        }
        return pageValid
    }

    /**
     * Unlike validatePage, this skips fields without a view, so their stored answers stay
     * unchanged.
     */
    fun savePageValues(page: FormSection) {
        val fields = page.fields
        for (field in fields) {
            val component = componentMap[field.id]
            if (component != null) {
                formFragment.answers.put(field.id, component.value())
            }
        }
    }

    /**
     * Clears both maps before rebuilding so ids from a previous build are dropped, then marks
     * pagePosition on the parent's stepper. With a null page only the scroll view is shown.
     */
    fun showPage(page: FormSection?) {
        componentMap.clear()
        imageComponentMap.clear()
        val stepperView: StepperView = formFragment.requireView().findViewById(ViewIds.stepperView)
        stepperView.setCurrentStep(pagePosition)

        if (page != null) {
            val titleTextView: TextView = requireView().findViewById(ViewIds.textViewPageTitle)
            if (!page.title.isBlank()) {
                titleTextView.text = page.title
                titleTextView.visibility = View.VISIBLE
            } else {
                titleTextView.visibility = View.GONE
            }

            val fields = page.fields
            for (field in fields) {
                // Every field is passed the full page list so a fieldset can find its subfields;
                // subfields reached here are skipped by the timestamp check.
                val linearLayoutContainer: LinearLayout = requireView().findViewById(ViewIds.linearLayoutContainer)
                addFormField(linearLayoutContainer, field, true, page.fields)
            }

            val prevTextView: TextView = requireView().findViewById(ViewIds.textViewPrev)
            // Prev appears on every page after the first; it saves values without validating, and
            // only calls formFragment.isDismissible when the child back stack is not empty.
            if (pagePosition > 0) {
                prevTextView.setVisible(true)
                prevTextView.setOnClickListener {
                    val manager = formFragment.childFragmentManager
                    if (manager.backStackEntryCount > 0) {
                        savePageValues(page)
                        formFragment.isDismissible()
                    }
                }
            } else {
                prevTextView.setVisible(false)
            }

            val buttonNext: Button = requireView().findViewById(ViewIds.buttonNext)
            // Next appears on all pages but the last. For example, page 0 advances only while the
            // back stack holds 0 entries; once page 1 has been pushed, further taps on page 0 do
            // nothing.
            if (pagePosition < pageCount - 1) {
                buttonNext.setVisible(true)
                val color = formFragment.accentColor
                val cornerRadii = UiStyleHelper.createCornerRadii(top = true, bottom = true, radius = activity.convertDpToPixel(5f).toFloat())
                UiStyleHelper.applyBackground(buttonNext, color = color, light = true, cornerRadii = cornerRadii, lineThickness = activity.convertDpToPixel(1f))
                buttonNext.setOnClickListener {
                    savePageValues(page)
                    if (validatePage(page, true)) {
                        // Only advance when this page is the current one on the back stack
                        val manager = formFragment.childFragmentManager
                        if (manager.backStackEntryCount == pagePosition) {
                            formFragment.showPage(pagePosition + 1)
                        }
                    }
                }
            } else {
                buttonNext.setVisible(false)
            }

            val buttonSend: Button = requireView().findViewById(ViewIds.buttonSend)
            // Send appears only on the last page. With pageCount 0 neither Next nor Send is shown,
            // since pagePosition is never below -1 or equal to it.
            if (pagePosition == pageCount - 1) {
                buttonSend.setVisible(true)
                val color = formFragment.accentColor
                val cornerRadii = UiStyleHelper.createCornerRadii(top = true, bottom = true, radius = activity.convertDpToPixel(5f).toFloat())
                UiStyleHelper.applyBackground(view = buttonSend, color = color, light = true, cornerRadii = cornerRadii, lineThickness = activity.convertDpToPixel(1f))
                buttonSend.setOnClickListener {
                    // The isSubmitted check means a form already submitted is neither re-saved nor
                    // submitted again.
                    if (!formFragment.isSubmitted) {
                        savePageValues(page)
                        if (validatePage(page, true)) {
                            formFragment.submit()
                        }
                    }
                }
            } else {
                buttonSend.setVisible(false)
            }
        }

        // The !! makes a layout without this view fail here, rather than leaving the page hidden.
        val scrollView: ScrollView? = requireView().findViewById(ViewIds.scrollViewContainer)
        scrollView!!.visibility = View.VISIBLE

        val linearLayoutContainer: LinearLayout = requireView().findViewById(ViewIds.linearLayoutContainer)
        activity.hideSoftKeywordWhenTouch(linearLayoutContainer)
    }

    /**
     * Opens the chooser only if an image id is pending, the request code is
     * BaseActivity.firstRequestCode, the first permission was granted and that field is on the
     * current page.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (pendingImageId != 0L && requestCode == BaseActivity.firstRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val view = imageComponentMap[pendingImageId]
            if (view != null) {
                // The Long id is passed as an Int request type and is widened back in
                // onImagesPicked to find the view.
                EasyImage.openChooserWithGallery(this, getString(R.string.choose), pendingImageId.toInt())
            }
        }
    }

    /**
     * A cancelled camera capture may leave a photo file behind; it is deleted if it exists.
     */
    override fun onCanceled(type: EasyImage.ImageSource?, id: Int) {
        if (type == EasyImage.ImageSource.CAMERA_IMAGE) {
            val photoFile = EasyImage.lastlyTakenButCanceledPhoto(context!!)
            if (photoFile != null && photoFile.exists()) {
                photoFile.delete()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EasyImage decodes the result and calls this fragment's callbacks with the id given when
        // the chooser opened.
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, this)
    }

    override fun onImagesPicked(imageFiles: List<File>, type: EasyImage.ImageSource?, id: Int) {
        // Results for an id not on the current page, or with anything other than exactly one file,
        // are dropped.
        val view = imageComponentMap[id.toLong()]
        if (view != null && imageFiles.size == 1) {
            view.setPhotoFile(imageFiles[0])
        }
    }

    override fun onImagePickerError(e: Exception?, type: EasyImage.ImageSource?, id: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The casts require an AppActivity host and a FormFragment parent; otherwise they throw.
        activity = getActivity() as AppActivity

        formFragment = parentFragment as FormFragment
        componentMap = LongSparseArray()
        imageComponentMap = LongSparseArray()
        // pageCount is 0 when the parent has no pages, which hides both Next and Send.
        pageCount = formFragment.pages?.size ?: 0

        (savedInstanceState ?: arguments)?.let {
            // Saved state is preferred over the arguments; getInt returns 0 when the key is
            // absent, so the first page is the default.
            pagePosition = it.getInt(ARG_PAGE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_page_form, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the page index so a recreated fragment shows the same page.
        outState.putInt(ARG_PAGE, pagePosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null pages list gives a null page, so showPage only reveals the scroll view.
        val page = formFragment.pages?.get(pagePosition)
        showPage(page)
    }

    companion object {
        private const val ARG_PAGE = "page_position"

        /**
         * The index goes into the arguments, which onCreate reads when there is no saved state.
         */
        fun newInstance(page: Int): PageFragment {
            val args = Bundle()
            args.putInt(ARG_PAGE, page)
            val fragment = PageFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
