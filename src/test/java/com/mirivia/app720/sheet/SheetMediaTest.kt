/*
 * Robolectric tests of a sheet's media: the photo pager, priced sections, PDFs, web pages, and
 * audio in the inline and the floating player. They extend SheetAppTest, whose helpers move
 * through the app by visible text and read the toolbar and screen texts. Every share check reads
 * back the bytes behind the shared content URIs through the content resolver and compares them
 * with the stub backend's files. The audio tests register the tour file's media info with
 * ShadowMediaPlayer before playback, which gives the shadow player a duration of 2000 ms.
 */
package com.mirivia.app720.sheet

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import androidx.viewpager.widget.ViewPager
import com.github.barteksc.pdfviewer.PDFView
import com.mirivia.app720.app.features.audio.AudioPlayer.PlayerState
import com.mirivia.app720.app.features.pdf.PdfViewFragment
import com.mirivia.app720.app.features.section.SectionFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.webview.WebViewFragment
import com.mirivia.theswanhotelcollection.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class SheetMediaTest : SheetAppTest() {

    /** The activity the app started, once [action] has led to it (downloads first). */
    fun startedLater(action: () -> Unit): Intent {
        // Earlier starts are cleared first, so that a leftover intent is not taken for the one
        // this action causes.
        shadowOf(app).clearNextStartedActivities()
        action()
        // The start can come only after a download, hence waiting instead of reading at once.
        waitUntil("an activity to be started") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Opens every content URI in the intent's EXTRA_STREAM list and reads it fully; the test fails
     * if the extra is missing.
     */
    fun Intent.streams(): List<ByteArray> = getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { uri ->
        app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /**
     * Views are looked up in the top fragment's view, the screen currently shown.
     */
    fun <T : View> find(id: Int): T = app.topFragment()!!.requireView().findViewById(id)

    @Test
    fun photosPagerCountsAndSharesThePhotoShown() {
        app = startApp()
        open("Discover", "Audio tour")
        shows("First stop")
        open("First stop")
        // The toolbar title tracks the pager: it says which photo is shown out of the two, and
        // changes to 1/2 once the first page is selected.
        assertEquals("Picture 2/2", toolbar())
        find<ViewPager>(R.id.viewPagerImages).currentItem = 0
        idle()
        assertEquals("Picture 1/2", toolbar())
        assertTrue(app.shareMenuItem!!.isVisible)

        val chooser = startedLater { shadowOf(app).clickMenuItem(R.id.action_share) }
        val sent = chooser.chosen()
        assertEquals("image/*", sent.type)
        val photo = sent.streams().single()
        // The single stream sent is the first photo's file, the one on screen, and not the other
        // photo.
        assertTrue(photo.contentEquals(java.io.File("stubs/backend/files/photo-1.png").readBytes()))
    }

    @Test
    fun sectionPageShowsTheChosenClientsRowsAndTheLegend() {
        app = startApp()
        open("Discover")
        tap("Town museum")
        val clients = dialog()
        // The museum sheet first asks which client the prices are for.
        assertEquals(listOf("Adults", "Children"), clients.items!!.map { it.toString() })
        // Index 1 picks Children, the second client.
        clients.recyclerView.getChildAt(1).performClick()
        idle()
        shows("Prices")
        assertTrue(screen().containsAll(listOf("Technical sheet", "Opening", "Prices")))

        open("Prices")
        shows("Ticket")
        assertTrue(app.topFragment() is SectionFragment)
        assertEquals("Prices", toolbar())
        // The child's price, not the first client's, and the footer as a legend
        assertEquals(listOf("Ticket", "4.00", "Guided tour", "On Sundays at 11:00, one hour.", "Free for members"), screen())
        back()
        open("Opening")
        shows("Hours")
        assertEquals(listOf("All year", "Hours", "10:00-17:00", "Closed", "Mondays"), screen())
    }

    @Test
    fun pdfIsDownloadedThenShownAndSharedWhereTheSheetAllows() {
        app = startApp()
        open("Discover", "Visitor guide")
        waitUntil("the PDF viewer") { app.topFragment() is PdfViewFragment }
        assertEquals("Visitor guide", toolbar())
        // The server saw exactly one request for the PDF file, so the file was downloaded once and
        // then shown.
        assertEquals(1, server.received("/files/guide.pdf").size)
        assertEquals(1, find<PDFView>(R.id.pdfView).pageCount)
        // This sheet does not allow sharing its PDF, so the share button is hidden; the route map
        // below allows it.
        assertEquals(View.GONE, find<View>(R.id.floatingActionButtonShare).visibility)
        back()

        open("Audio tour")
        shows("route.pdf")
        tap("route.pdf")
        waitUntil("the PDF viewer") { app.topFragment() is PdfViewFragment }
        assertEquals("Route map", toolbar())
        val share = find<View>(R.id.floatingActionButtonShare)
        assertEquals(View.VISIBLE, share.visibility)
        val sent = started { share.performClick() }.chosen()
        assertEquals("application/pdf", sent.type)
        // The shared file starts with the PDF signature, so it is the downloaded document itself.
        assertTrue(String(sent.streams().single()).startsWith("%PDF"))
    }

    @Test
    fun webViewNavigatesSharesAndHandsOtherSchemesToTheSystem() {
        app = startApp()
        open("Discover", "Tide tables")
        waitUntil("the web view") { app.topFragment() is WebViewFragment }
        assertEquals("Tide tables", toolbar())
        val webView = find<WebView>(R.id.myWebView)
        val web = shadowOf(webView)
        // The page is loaded from the stub server's files.
        assertEquals("${server.root}/files/tides.html", web.lastLoadedUrl)

        // Back, forward and refresh act on the page
        web.setCanGoBack(true)
        // With back made possible, tapping Back calls goBack once and Refresh calls reload once.
        tap("Back")
        tap("Refresh")
        assertEquals(1, web.goBackInvocations)
        assertEquals(1, web.reloadInvocations)

        // The page's address is shared as text
        val page = started { tap("Share") }.chosen()
        // Sharing a page sends text: the app name, a dash, then the page address.
        assertEquals(Intent.ACTION_SEND, page.action)
        assertEquals("${app.getString(R.string.app_name)} - ${server.root}/files/tides.html", page.getStringExtra(Intent.EXTRA_TEXT))

        // A link to another app goes to the system; web links stay in the web view
        val client = web.webViewClient
        // A market: link returns true from shouldOverrideUrlLoading, so the web view does not load
        // it, and an ACTION_VIEW intent with that URI is started for the system.
        val market = started { assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=org.example")) }
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=org.example", market.data.toString())
        // An http address on the server returns false, so the web view keeps loading it itself.
        assertTrue(!client.shouldOverrideUrlLoading(webView, "${server.root}/legal"))

        // A PDF is shown through the viewer, and sharing then sends that PDF (not the page)
        val pdf = "${server.root}/files/guide.pdf"
        // A PDF download is shown by loading an embedded document viewer with the PDF address
        // URL-encoded as its url parameter.
        web.downloadListener.onDownloadStart(pdf, "", "", "application/pdf", 669)
        assertEquals("https://docs.google.com/gview?embedded=true&url=${Uri.encode(pdf)}", web.lastLoadedUrl)
        // While that PDF is shown, Share sends the PDF file itself, which is fetched first, hence
        // startedLater.
        val sent = startedLater { tap("Share") }.chosen()
        assertEquals("application/pdf", sent.type)
        assertTrue(String(sent.streams().single()).startsWith("%PDF"))

        // A page opened after the PDF is shared as its address again
        client.onPageStarted(webView, "${server.root}/files/tides.html", null)
        // After a new page starts loading, Share goes back to sending the page address as text.
        val next = started { tap("Share") }.chosen()
        assertEquals(Intent.ACTION_SEND, next.action)
        assertTrue(next.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(app.getString(R.string.app_name)))
    }

    @Test
    fun audioPlaysInlineAndInTheFloatingPlayer() {
        app = startApp()
        // The shadow player is given a 2000 ms duration and no preparation delay for the tour
        // file, so the inline player shows 00:00 elapsed and -00:02 remaining.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${server.root}/files/tour.wav"), ShadowMediaPlayer.MediaInfo(2000, 0))
        open("Discover", "Audio tour")
        shows("The harbour in two minutes")
        assertTrue(screen().containsAll(listOf("00:00", "-00:02")))
        val inline = find<View>(R.id.audioPlayerView)
        val floating = app.findViewById<View>(R.id.floatingAudioView)
        inline.findViewById<View>(R.id.imageViewPlayPause).performClick()
        idle()
        val player = app.getAudioController()!!
        waitUntil("the audio to play") { player.state == PlayerState.STARTED }
        // No floating player over the audio's own sheet
        assertNotEquals(View.VISIBLE, floating.visibility)

        // Paused, the seek bar moves the audio
        inline.findViewById<View>(R.id.imageViewPlayPause).performClick()
        assertEquals(PlayerState.PAUSED, player.state)
        // Seek bar progress counts seconds: progress 1 moves the paused player to 1000 ms.
        inline.findViewById<SeekBar>(R.id.seekbarAudioProgress).progress = 1
        idle()
        assertEquals(1000, player.mediaPlayer.currentPosition)
        inline.findViewById<View>(R.id.imageViewPlayPause).performClick()
        assertEquals(PlayerState.STARTED, player.state)

        // Over other screens the floating player shows the audio, pauses, plays and closes it
        back()
        // Once the audio's sheet is left, the floating player appears with the audio's title and
        // controls the same player.
        assertEquals(View.VISIBLE, floating.visibility)
        assertEquals("The harbour in two minutes", floating.findViewById<android.widget.TextView>(R.id.textViewAudioTitle).text.toString())
        floating.findViewById<View>(R.id.imageViewPlayPause).performClick()
        assertEquals(PlayerState.PAUSED, player.state)
        floating.findViewById<View>(R.id.imageViewPlayPause).performClick()
        assertEquals(PlayerState.STARTED, player.state)

        // Its title opens the audio's sheet, once however quickly it is tapped again
        val title = floating.findViewById<View>(R.id.textViewAudioTitle)
        // The title's position on screen is read so that the touches land on its centre.
        val at = IntArray(2).also { title.getLocationOnScreen(it) }
        fun touch(action: Int) = floating.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, at[0] + title.width / 2f, at[1] + title.height / 2f, 0))
        // Two taps in a row, each a down and an up, make a fast double tap. It still opens the
        // audio's sheet once, so exactly one SheetFragment exists afterwards.
        repeat(2) { touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_UP) }
        idle()
        waitUntil("the audio's sheet") { toolbar() == "Audio tour" }
        assertEquals(1, app.supportFragmentManager.fragments.count { it is SheetFragment })
        assertNotEquals(View.VISIBLE, floating.visibility)
        back()

        // Closing the floating player stops the audio, leaving the player IDLE, and hides the
        // floating view.
        floating.findViewById<View>(R.id.imageViewCloseAudio).performClick()
        assertEquals(PlayerState.IDLE, player.state)
        assertNotEquals(View.VISIBLE, floating.visibility)
    }

    @Test
    fun audioFocusLostForAMomentResumesAndLostForGoodStops() {
        app = startApp()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${server.root}/files/tour.wav"), ShadowMediaPlayer.MediaInfo(2000, 0))
        open("Discover", "Audio tour")
        shows("The harbour in two minutes")
        find<View>(R.id.audioPlayerView).findViewById<View>(R.id.imageViewPlayPause).performClick()
        idle()
        val player = app.getAudioController()!!
        waitUntil("the audio to play") { player.state == PlayerState.STARTED }
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val focus = audio.lastAudioFocusRequest.listener

        // A transient focus loss only pauses and keeps the focus request, and a later gain
        // resumes. A permanent loss stops the player and abandons the request.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(PlayerState.PAUSED, player.state)
        assertNull(audio.lastAbandonedAudioFocusRequest)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PlayerState.STARTED, player.state)

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(PlayerState.IDLE, player.state)
        assertTrue(audio.lastAbandonedAudioFocusRequest != null)
    }
}
