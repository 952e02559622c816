/*
 * Drives the splash screen's start sequence against the test server and checks what the user sees
 * and how many requests go out. Tests launch the splash, wait until it starts the main activity
 * and then follow into it, counting the /api/apps and /api/app requests on the way. A latch
 * installed on Robolectric's paused AsyncTask executor keeps the content-saving task from running.
 * This lets tests recreate or relaunch the splash while an update is in flight, then release the
 * task. Network loss, HTTP errors and malformed replies are set up before launch and cleared
 * through the retry button.
 */
package com.mirivia.app720.start

import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.widget.Button
import app.content.model.BusinessProfile
import app.content.model.Download
import com.mirivia.app720.AppTest
import com.mirivia.app720.UiState
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import com.mirivia.theswanhotelcollection.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.util.concurrent.CountDownLatch

class StartJobsTest : AppTest() {

    /**
     * Taps the button the user presses on the error and no-network screens.
     */
    private fun SplashActivity.retry() = findViewById<Button>(R.id.buttonRetryFetch).performClick()

    /**
     * The wait is labelled with the text itself, so a timeout names the message that never
     * appeared.
     */
    private fun SplashActivity.waitForText(res: Int) =
            waitUntil(getString(res)) { shownTexts().contains(getString(res)) }

    /**
     * Gets an explicit limit of 60 because it covers fetching and saving the whole content, then
     * moves into the started AppActivity.
     */
    private fun waitForMainScreen(splash: SplashActivity): AppActivity {
        waitUntil("AppActivity to be started", 60) { shadowOf(splash).peekNextStartedActivity() != null }
        return follow(splash, AppActivity::class.java)
    }

    /**
     * Set on whatever thread submits a task and read by the test's wait; volatile makes that write
     * visible across threads.
     */
    @Volatile private var held = false

    /** AsyncTasks (the update task) wait until the returned gate opens. */
    private fun holdAsyncTasks(): CountDownLatch {
        val gate = CountDownLatch(1)
        // Every AsyncTask from now on is passed to the thread pool but blocks on the gate first,
        // so the task has started yet does nothing until countDown.
        ShadowPausedAsyncTask.overrideExecutor { task ->
            held = true
            AsyncTask.THREAD_POOL_EXECUTOR.execute { gate.await(); task.run() }
        }
        return gate
    }

    /** A device in German and an app in English only: the one language is taken as is, with no dialog. */
    @Test
    @Config(qualifiers = "de")
    fun firstStartShowsItsProgressAndFetchesTheRequiredFilesOnly() {
        val splash = launch(SplashActivity::class.java)
        val notices = ArrayList<UiState.Notice<*>>()
        // observeForever needs no lifecycle owner, so every notice is collected, including those
        // sent before the main screen takes over.
        splash.appPreferencesViewStateViewModel.viewState.observeForever { if (it is UiState.Notice<*>) notices += it }
        waitForMainScreen(splash)

        // The first notice is the fetch stage; among saving notices with a message, messageRes
        // carries the progress, and its last value must be 100.
        assertEquals(splash.getString(R.string.recovery_data), notices.first().title)
        val saving = notices.filter { it.title == splash.getString(R.string.saving_data) && it.messageRes != null }
        assertEquals(100, saving.last().messageRes)
        // A German device with an English-only app still requests en, with no dialog in between.
        assertEquals("en", server.received("/api/app").single().params["lang"])
        realm {
            assertEquals("en", it.where(BusinessProfile::class.java).findFirst()!!.currentLanguage)
            val downloads = it.where(Download::class.java).findAll()
            // What the first screens need is on disk before the content is shown; files fetched when opened are not.
            val required = downloads.filter { d -> d.required && !d.onDemand }
            // Guards against the check below passing with an empty list.
            assertTrue(required.isNotEmpty())
            // Each required file must be marked downloaded and exist as a regular file at its
            // local path; its name labels a failure.
            required.forEach { d -> assertTrue(d.name, d.downloaded && File(d.localPath).isFile) }
            val guide = downloads.single { d -> d.name == "guide.pdf" }
            // The on-demand file is neither required nor fetched at the first start.
            assertTrue(guide.onDemand && !guide.required && !guide.downloaded)
        }
    }

    /** A turned screen recreates the splash while it saves the content: it goes on showing that, no second fetch starts. */
    @Test
    fun aSplashRecreatedWhileLoadingStartsNoSecondFetch() {
        // The gate goes in before the activity is built, so the first update task is caught.
        val gate = holdAsyncTasks()
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        try {
            // Recreation waits until the task is held, so it happens in the middle of saving.
            waitUntil("the update task to be started") { held }
            controller.recreate()
            idle()
            val splash = controller.get()
            // The recreated splash shows the saving state rather than the refusal text, so it took
            // over the running update instead of starting another.
            assertTrue(splash.shownTexts().toString(), splash.shownTexts().contains(splash.getString(R.string.saving_data)))
            assertFalse(splash.shownTexts().contains(splash.getString(R.string.an_update_is_already_in_progress)))
            // Opening the gate lets the held task finish.
            gate.countDown()
            waitForMainScreen(splash)
            // One request of each kind proves the recreated splash fetched nothing on its own.
            assertEquals(1, server.received("/api/apps").size)
            assertEquals(1, server.received("/api/app").size)
        } finally {
            // Runs in finally so the activity is torn down even when an assertion fails.
            controller.pause().stop().destroy()
        }
    }

    /** A stored content opens the main screen at once, with the link the splash was given, and asks nothing. */
    @Test
    fun laterStartOpensTheMainScreenAtOnceWithoutHttp() {
        // The first start stores the content; the request counts below stay at 1, so the second
        // launch sends nothing.
        startApp()
        val context = RuntimeEnvironment.getApplication()
        // An AppActivity link for category 10 is sent to the splash instead, so the splash
        // receives the link's extras.
        val link = AppActivity.createIntent(context, "category", "10").setClass(context, SplashActivity::class.java)
        val splash = launch(SplashActivity::class.java, link)
        // Peeked right after launch without waiting, so the main screen must have been started
        // synchronously.
        val next = shadowOf(splash).peekNextStartedActivity()
        assertNotNull("AppActivity started at once", next)
        assertEquals(1, server.received("/api/apps").size)
        assertEquals(1, server.received("/api/app").size)
        val app = follow(splash, AppActivity::class.java)
        // The linked category, not the home screen: its title and its sheets.
        val texts = app.shownTexts()
        // Category 10's title comes first, not the home screen's.
        assertEquals(texts.toString(), "Discover", texts.first())
        assertTrue(texts.toString(), texts.contains("Audio tour"))
    }

    @Test
    fun noNetworkShowsTheNoNetworkTextsAndRetryFetchesOnceBack() {
        // The real network info is kept so it can be restored for the retry.
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // Both the reported connection and the server are removed before launch.
        connectivity.setActiveNetworkInfo(null)
        server.stop()
        val splash = launch(SplashActivity::class.java)
        splash.waitForText(R.string.no_wifi_no_mobile_title)
        assertTrue(splash.shownTexts().contains(splash.getString(R.string.no_wifi_no_mobile_content)))

        connectivity.setActiveNetworkInfo(network)
        // Restarted on the same port so the app's requests reach it again.
        server.start(port)
        splash.retry()
        waitForMainScreen(splash)
        // Only the retry reached /api/app.
        assertEquals(1, server.received("/api/app").size)
    }

    /** An HTTP error, a reply that is no JSON, a content that can't be read: the error texts, and retry fetches again. */
    @Test
    fun errorsShowTheErrorTextsAndRetryFetchesAgain() {
        // Failures are queued per path. Attempt 1 gets /api/apps, then a 500 from /api/app (1 and
        // 1). Attempt 2 gets HTML from /api/apps (2 and 1). Attempt 3 gets truncated JSON from
        // /api/app (3 and 2). Attempt 4 succeeds (4 and 3), which gives the counts asserted below.
        server.failNext("/api/app", 500)
        server.failNext("/api/apps", 200, "<html>maintenance</html>")
        server.failNext("/api/app", 200, "{\"app\": ")
        val splash = launch(SplashActivity::class.java)
        for (attempt in 1..3) {
            splash.waitForText(R.string.an_error_has_occurred)
            assertTrue(splash.shownTexts().contains(splash.getString(R.string.pleas_try_again_later)))
            // Server and parsing errors must not be shown as the no-network texts.
            assertFalse(splash.shownTexts().contains(splash.getString(R.string.no_wifi_no_mobile_title)))
            splash.retry()
        }
        waitForMainScreen(splash)
        assertEquals(4, server.received("/api/apps").size)
        assertEquals(3, server.received("/api/app").size)
        // A positive timestamp shows that the profile was saved by the successful attempt.
        realm { assertTrue(it.where(BusinessProfile::class.java).findFirst()!!.timestamp > 0) }
    }

    /** A second start while the first one still saves its content is refused; the first one ends normally. */
    @Test
    fun anUpdateAlreadyRunningIsRefused() {
        val gate = holdAsyncTasks()
        val first = launch(SplashActivity::class.java)
        waitUntil("the update task to be started") { held }

        // Launched while the first splash's task is held on the gate.
        val second = launch(SplashActivity::class.java)
        second.waitForText(R.string.an_update_is_already_in_progress)
        // The refused second start made no /api/apps request of its own.
        assertEquals(1, server.received("/api/apps").size)

        gate.countDown()
        waitForMainScreen(first)
        // The first start completes with its single content fetch.
        assertEquals(1, server.received("/api/app").size)
    }
}
