/*
 * Starts the app under different device locales and checks which content language it asks the
 * server for and then stores. When the device language is one the app offers, the start goes
 * straight through. Otherwise the splash shows a language dialog, and /api/app is only requested
 * after the user picks a language, with that language sent as its lang parameter. The localized
 * titles are then saved in Realm, and the business profile keeps the chosen language.
 */
package com.mirivia.app720.start

import app.content.model.BusinessProfile
import app.content.model.Category
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The demo app in English and French. */
class LanguageTest : AppTest() {
    override val languages: List<String>? = null

    /**
     * single() fails the test unless exactly one /api/app request reached the server, so each
     * check also proves the content was fetched only once.
     */
    private fun fetchedLanguage() = server.received("/api/app").single().params["lang"]

    /**
     * The title comes from the stored content, so it shows which language was saved; the !! fails
     * the test if category 10 is missing.
     */
    private fun discoverTitle() = realm { it.where(Category::class.java).equalTo("id", "10").findFirst()!!.title }

    /** The device is in English (Robolectric's default): English is taken, no dialog. */
    @Test
    fun theDeviceLanguageIsTakenWhenTheAppOffersIt() {
        startApp()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("en", fetchedLanguage())
        assertEquals("Discover", discoverTitle())
    }

    /** A device in German: the user picks the content language, and the content comes in it. */
    @Test
    @Config(qualifiers = "de")
    fun anotherDeviceLanguageAsksForTheContentLanguage() {
        val first = launch(SplashActivity::class.java)
        waitUntil("the language dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The screen turns while the dialog shows: the new screen asks again.
        val turned = ShadowDialog.getLatestDialog()
        val splash = first.recreated()
        // The identity check against the dialog captured before recreation makes sure only a newly
        // shown dialog counts, not the old one still reported as latest.
        waitUntil("the language dialog again") { ShadowDialog.getLatestDialog().let { it !== turned && it?.isShowing == true } }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(listOf("English", "Français"), dialog.items!!.map { it.toString() })
        // Nothing is requested while the language is still undecided.
        assertEquals(0, server.received("/api/app").size)

        // The user taps "Français", then OK.
        dialog.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil("AppActivity to be started", 60) { shadowOf(splash).peekNextStartedActivity() != null }
        follow(splash, AppActivity::class.java)
        // The choice at position 1 reaches the server as fr.
        assertEquals("fr", fetchedLanguage())
        assertEquals("Découvrir", discoverTitle())
        realm { assertEquals("fr", it.where(BusinessProfile::class.java).findFirst()!!.currentLanguage) }
    }
}
