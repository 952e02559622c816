/*
 * Drives the form and survey screens end to end under Robolectric: each test starts the app, opens
 * a sheet or a message through OnClickManager, taps through it as a user would, and then reads
 * Realm to check what was stored. The helpers locate the FormFragment in the activity's fragment
 * container and its current PageFragment in the child container. A field is found by walking the
 * page's view tree from its title TextView up to the enclosing FormField. Dialogs are always read
 * as the latest one ShadowDialog recorded, so every dialog assertion must come right after the
 * click that opened it. Page changes are awaited with waitUntil rather than assumed after a click.
 */
package com.mirivia.app720.forms

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.content.model.SheetNotice
import app.content.model.SheetPhoto
import app.content.model.SurveyItem
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.app720.app.features.form.PageFragment
import com.mirivia.app720.app.features.u.SurveyFragment
import com.mirivia.theswanhotelcollection.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Forms (opened from a sheet's action button) and the survey (opened from its message). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FormsTest : AppTest() {

    /**
     * Opens sheet 134 and taps its action button, returning only once the first page is titled
     * About you, so every helper below finds its page and views already in place.
     */
    private fun openForm(): AppActivity {
        // The activity under test comes from AppTest; this test only drives it through
        // OnClickManager and clicks.
        val app = startApp()
        OnClickManager.openSheet(app, "134", "14")
        idle()
        // The action button is read from the activity, because the sheet screen is showing at this
        // point, not the form.
        app.findViewById<View>(R.id.linearlayoutAction).performClick()
        // The safe calls keep this check from throwing while the form or its first page is not
        // attached yet.
        waitUntil("the form's first page") { page(app)?.view?.findViewById<TextView>(R.id.textViewPageTitle)?.text == "About you" }
        return app
    }

    /**
     * This cast is unchecked, so it throws whenever the container holds anything other than the
     * form; use it only while the form is showing.
     */
    private fun form(app: AppActivity) = app.supportFragmentManager.findFragmentById(R.id.fragment_container) as FormFragment
    /**
     * Safe casts make this return null while the form or its page is absent, which lets waitUntil
     * poll it until the page appears.
     */
    private fun page(app: AppActivity) = (app.supportFragmentManager.findFragmentById(R.id.fragment_container) as? FormFragment)
            ?.childFragmentManager?.findFragmentById(R.id.frameLayoutFormPageFragment) as? PageFragment
    /**
     * This throws if no page is attached, so call it only after a wait such as the one in
     * openForm.
     */
    private fun pageView(app: AppActivity) = page(app)!!.requireView()

    /** The field whose title starts with [title] (a field view holds its title, value and error). */
    private fun field(app: AppActivity, title: String): ViewGroup {
        // startsWith lets callers pass Name for a title shown as Name* on required fields; first
        // throws if no title matches.
        var v: View = pageView(app).all().first { it.id == R.id.textViewTitle && (it as TextView).text.startsWith(title) }
        // The loop climbs parents until it reaches the FormField. A title outside any FormField
        // would run out of parents and fail on the cast.
        while (v !is com.mirivia.app720.app.features.form.field.FormField) v = v.parent as View
        return v as ViewGroup
    }
    /**
     * The text is set directly on the EditText, with no key events, and the page's checks see it
     * on the next Next or Send.
     */
    private fun type(app: AppActivity, title: String, text: String) = field(app, title).findViewById<EditText>(R.id.editTextValue).setText(text)
    /**
     * This returns null whenever the error view is hidden, so a null in an assertion means no
     * error is shown, not an empty message.
     */
    private fun error(app: AppActivity, title: String) = field(app, title).findViewById<TextView>(R.id.textViewError).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    /**
     * Lists the view and all its descendants depth-first, parent before children. For example, a
     * group holding two TextViews yields three views.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * The whole text must match exactly, and the first match in tree order wins.
     */
    private fun View.withText(text: String): View = all().first { it is TextView && it.text.toString() == text }
    private fun button(app: AppActivity, id: Int) = pageView(app).findViewById<View>(id)

    /**
     * The cast throws if the latest dialog is not a MaterialDialog, for example right after the
     * date picker was opened.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    /**
     * idle() runs the button's callback before the caller's next assertion.
     */
    private fun answer(action: DialogAction) { dialog().getActionButton(action).performClick(); idle() }

    /**
     * Covers one full pass: the required-field check, the date picker, paging both ways, choices,
     * a gallery photo, sending, and the stored entries keyed by field id.
     */
    @Test
    fun formPagesAreFilledCheckedAndSent() {
        val app = openForm()
        // The stepper is visible on this two-page form.
        assertEquals(View.VISIBLE, form(app).requireView().findViewById<View>(R.id.stepperView).visibility)
        val first = pageView(app).texts()
        // The star marks required titles, and 2 is already shown in the guests field before
        // anything is typed.
        assertTrue(first.containsAll(listOf("Name*", "E-mail*", "Number of guests", "2", "Arrival date", "Tell us about your stay.", "Next")))
        // The first page offers no Previous button.
        assertFalse(first.contains("Previous"))

        // nothing typed: the page does not go on, the dialog and the field errors say why
        button(app, R.id.buttonNext).performClick(); idle()
        // With required fields empty, Next shows this dialog instead of moving on.
        assertEquals("Check your answers", dialog().titleView.text.toString())
        // Confirming only closes the dialog: the field error is then shown and the title is still
        // that of the first page.
        answer(DialogAction.POSITIVE)
        assertEquals("This field is required.", error(app, "Name"))
        assertEquals("About you", pageView(app).findViewById<TextView>(R.id.textViewPageTitle).text.toString())

        type(app, "Name", "Anna Berg")
        type(app, "E-mail", "anna@example.com")
        type(app, "Number of guests", "3")
        // Tapping the date field's value opens a DatePickerDialog instead of a keyboard.
        field(app, "Arrival date").findViewById<View>(R.id.editTextValue).performClick(); idle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month argument is zero-based, so 6 is the seventh month, which the field shows as 07
        // in day/month/year order, as the next assertion reads.
        picker.updateDate(2027, 6, 14)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick(); idle()
        // The value is written with two-digit day and month, separated by slashes.
        assertEquals("14/07/2027", field(app, "Arrival date").findViewById<EditText>(R.id.editTextValue).text.toString())
        // the picker opens again on the date set
        field(app, "Arrival date").findViewById<View>(R.id.editTextValue).performClick(); idle()
        // Reopening the picker starts it on the stored date, again with the zero-based month 6.
        val again = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        assertEquals(listOf(2027, 6, 14), listOf(again.year, again.month, again.dayOfMonth))
        // Dismissing without confirming leaves the field as it was.
        ShadowDialog.getLatestDialog().dismiss()

        // All required fields of the first page are now filled, so Next moves on without a dialog.
        button(app, R.id.buttonNext).performClick()
        waitUntil("the second page") { pageView(app).findViewById<TextView>(R.id.textViewPageTitle).text == "Your stay" }
        val second = pageView(app).texts()
        assertTrue(second.containsAll(listOf("Preferences", "Room", "Sea view", "Garden view", "How did you hear about us?",
                "Interests", "Boats", "Food", "Walks", "Send me the newsletter", "Message*", "Photo", "A picture of your question, if any", "Previous", "Send")))
        // The last page shows Send in place of Next.
        assertFalse(second.contains("Next"))

        // previous keeps what was typed on the first page
        pageView(app).findViewById<View>(R.id.textViewPrev).performClick()
        // Going back rebuilds the first page, and the next assertion shows that its typed values
        // survive.
        waitUntil("the first page again") { pageView(app).findViewById<TextView>(R.id.textViewPageTitle).text == "About you" }
        assertEquals("Anna Berg", field(app, "Name").findViewById<EditText>(R.id.editTextValue).text.toString())
        button(app, R.id.buttonNext).performClick()
        waitUntil("the second page") { pageView(app).findViewById<TextView>(R.id.textViewPageTitle).text == "Your stay" }

        // Picks one of the Room choices by tapping its label.
        pageView(app).withText("Sea view").performClick()
        // The How did you hear field opens a list dialog, and the row to click is the parent of
        // the item's TextView.
        field(app, "How did you hear").findViewById<View>(R.id.editTextValue).performClick(); idle()
        (dialog().view.withText("A friend").parent as View).performClick(); idle()
        // Boats and Walks are checked and Food is left off, so two keys end up stored.
        pageView(app).withText("Boats").performClick()
        pageView(app).withText("Walks").performClick()
        // Tapping the whole field toggles the newsletter switch, which is stored as yes.
        field(app, "Send me the newsletter").performClick()
        type(app, "Message", "A quiet room, please.")

        // a photo picked in the gallery
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true)
        // The camera feature and permission are set up before the tap on the photo.
        shadowOf(app.application).grantPermissions(android.Manifest.permission.CAMERA)
        field(app, "Photo").findViewById<View>(R.id.imageViewPhoto).performClick(); idle()
        // Picks up the intent the tap started for a result; it is answered below with the picked
        // file.
        val chooser = shadowOf(app).nextStartedActivityForResult
        // Copies a fixture PNG into the cache so that the returned Uri points at a real file.
        val picked = File(app.cacheDir, "picked.png").apply { writeBytes(File("stubs/backend/files/photo-1.png").readBytes()) }
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))); idle()
        // A second tap on a photo that is already set opens a dialog whose negative action removes
        // it.
        field(app, "Photo").findViewById<View>(R.id.imageViewPhoto).performClick(); idle()
        assertEquals("Remove the photo", dialog().getActionButton(DialogAction.NEGATIVE).text.toString())
        // NEUTRAL closes that dialog and keeps the photo.
        answer(DialogAction.NEUTRAL)

        button(app, R.id.buttonSend).performClick(); idle()
        // The thank-you text is the content of the dialog shown after sending.
        assertEquals("Thank you, we will answer within two days.", dialog().contentView!!.text.toString())
        // After the thanks, the form leaves the container.
        waitUntil("the form to close") { app.supportFragmentManager.findFragmentById(R.id.fragment_container) !is FormFragment }
        // single() fails unless exactly one SheetNotice exists for appId 1. The result maps each
        // entry's fieldId to its stored value.
        val saved = realm { r ->
            r.where(SheetNotice::class.java).equalTo("appId", 1L).findAll().single().entries.associate { it.fieldId to it.value }
        }
        // The photo's entry holds a file path whose bytes equal those of the picked file.
        assertTrue(File(saved[1012L]!!).readBytes().contentEquals(picked.readBytes()))
        // the boxes' keys come in no set order
        assertEquals(setOf("boats", "walks"), saved[1009L]!!.split(",").toSet())
        // The photo and box entries are removed because they were checked above. Fields 1013 and
        // 1014 are stored as empty strings.
        assertEquals(mapOf(1001L to "Anna Berg", 1002L to "anna@example.com", 1003L to "3", 1004L to "14/07/2027", 1013L to "", 1014L to "",
                1007L to "sea", 1008L to "friend", 1010L to "yes", 1011L to "A quiet room, please."), saved - 1012L - 1009L)
    }

    /**
     * Checks the validation messages of the first page, Back on each page, and leaving the form
     * without saving.
     */
    @Test
    fun fieldChecksAndLeavingTheForm() {
        val app = openForm()
        type(app, "Name", "Anna")
        // Types both values, taps Next, closes any dialog that is still showing, and returns the
        // two errors, where null means no error is shown.
        fun check(email: String, guests: String): Pair<String?, String?> {
            type(app, "E-mail", email); type(app, "Number of guests", guests)
            button(app, R.id.buttonNext).performClick(); idle()
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
            return error(app, "E-mail") to error(app, "Number of guests")
        }
        // A malformed address and an out-of-range number are both reported in the same pass.
        assertEquals("This e-mail address is not valid." to "The number must be between 1 and 12.", check("anna@", "20"))
        // The address is accepted here, and 0 falls below the allowed range of 1 to 12.
        assertEquals(null to "The number must be between 1 and 12.", check("anna@example.com", "0"))
        // A decimal gets its own message, separate from text that is not a number at all.
        assertEquals(null to "Please enter a whole number.", check("anna@example.com", "2.5"))
        assertEquals(null to "This is not a valid number.", check("anna@example.com", "two"))
        // With errors showing, Next never left the first page.
        assertEquals("About you", pageView(app).findViewById<TextView>(R.id.textViewPageTitle).text.toString())

        // back on the second page returns to the first; back on the first asks before leaving
        type(app, "Number of guests", "")
        // Clearing the guest count lets the page advance, since that field is not required.
        button(app, R.id.buttonNext).performClick()
        waitUntil("the second page") { pageView(app).findViewById<TextView>(R.id.textViewPageTitle).text == "Your stay" }
        // Send with the required Message empty shows the dialog, and after it the field error.
        button(app, R.id.buttonSend).performClick(); idle()
        answer(DialogAction.POSITIVE)
        assertEquals("This field is required.", error(app, "Message"))
        // On the second page, Back returns to the first page instead of leaving the form.
        app.onBackPressed()
        waitUntil("the first page") { pageView(app).findViewById<TextView>(R.id.textViewPageTitle).text == "About you" }
        // On the first page, Back asks before leaving.
        app.onBackPressed(); idle()
        assertEquals("Leave the form?", dialog().titleView.text.toString())
        // NEGATIVE keeps the form open.
        answer(DialogAction.NEGATIVE)
        assertTrue(app.supportFragmentManager.findFragmentById(R.id.fragment_container) is FormFragment)
        app.onBackPressed(); idle()
        // POSITIVE leaves the form.
        answer(DialogAction.POSITIVE)
        assertFalse(app.supportFragmentManager.findFragmentById(R.id.fragment_container) is FormFragment)
        // A form left without Send stores no SheetNotice.
        realm { assertEquals(0L, it.where(SheetNotice::class.java).count()) }
    }

    /**
     * Walks the three-question survey forward and back, then checks the saved answers and that the
     * survey is marked finished.
     */
    @Test
    fun surveyOneQuestionPerPageThenFinishedAndThanked() {
        val app = startApp()
        // Message 5 carries the survey, which its action button opens.
        OnClickManager.openMessage(app, "5"); idle()
        app.findViewById<View>(R.id.buttonMessageAction).performClick()
        // Returns the current question's view inside the survey's child container, or null while
        // none is attached.
        fun question() = (app.supportFragmentManager.findFragmentById(R.id.fragment_container) as? SurveyFragment)
                ?.childFragmentManager?.findFragmentById(R.id.frameLayoutSurvey)?.view
        fun title() = question()?.findViewById<TextView>(R.id.textViewTitle)?.text?.toString()
        fun button() = question()!!.findViewById<TextView>(R.id.buttonContinue)
        waitUntil("the first question") { title() == "How was your visit?" }
        // With no answer the button reads Skip, and it turns to Continue once an emoticon is
        // chosen.
        assertEquals("Skip", button().text.toString())
        question()!!.findViewById<View>(R.id.imageViewSatisfied).performClick()
        assertEquals("Continue", button().text.toString())
        // Tapping the chosen emoticon again clears it, so the button reads Skip again.
        question()!!.findViewById<View>(R.id.imageViewSatisfied).performClick()
        assertEquals("Skip", button().text.toString())
        // Neutral becomes the stored answer to question 1.
        question()!!.findViewById<View>(R.id.imageViewNeutral).performClick()
        button().performClick()
        waitUntil("the second question") { title() == "How clean was the harbour?" }
        // The toolbar counts the current question out of the total.
        assertEquals("Survey (2/3)", app.findViewById<TextView>(R.id.textViewToolbarTitle).text.toString())

        // back shows the first question again with its answer
        app.onBackPressed()
        // Back shows the earlier question with its answer still chosen.
        waitUntil("the first question again") { title() == "How was your visit?" }
        assertEquals("Continue", button().text.toString())
        button().performClick()
        waitUntil("the second question") { title() == "How clean was the harbour?" }
        // The second question is left unanswered, so moving on skips it.
        assertEquals("Skip", button().text.toString())
        button().performClick()
        waitUntil("the last question") { title() == "What could we do better?" }
        // The last question's button sends instead of continuing.
        assertEquals("Send", button().text.toString())
        question()!!.findViewById<EditText>(R.id.editTextFree).setText("More benches on the quay.")
        button().performClick()
        // The thanks arrive in a dialog title, and by then the survey has left the container.
        waitUntil("the thanks") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.titleView?.text == "Thank you, your answers have been sent." }
        assertFalse(app.supportFragmentManager.findFragmentById(R.id.fragment_container) is SurveyFragment)
        realm { r ->
            val survey = r.where(SheetPhoto::class.java).findAll().single()
            assertTrue(survey.finished)
            // The skipped question is stored as EMOTICON_NONE, and the free-text answer is stored
            // as typed.
            assertEquals(mapOf(1L to SurveyItem.EMOTICON_NEUTRAL, 2L to SurveyItem.EMOTICON_NONE, 3L to "More benches on the quay."),
                    survey.items.associate { it.questionId to it.response })
        }
    }
}
