/*
 * JUnit base class for tests run under Robolectric. The @Before step clears static state left in
 * shared libraries, starts a BackendServer and stores its address in the system property that
 * HttpRequests reads. The @After step ends every activity this class launched, newest first, then
 * stops the server. Tests start activities through launch, which records each controller so that
 * recreated, leaveAndComeBack and the teardown can find it. They drive the app with idle and
 * waitUntil and read the screen through the visible-text helpers.
 */
package com.mirivia.app720

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the tests: a fresh backend stand-in for each test (always on the same port, since the app reads its
 * address once), the app started from SplashActivity as a user starts it, and helpers to let it run.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Assigned anew before every test. lateinit throws if it is read before startBackend has run.
     */
    lateinit var server: BackendServer
    /**
     * Holds every controller created by launch. The lifecycle helpers find an activity's
     * controller in it by identity.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    /** The languages the demo app offers in this test (null: those of its data file). */
    open val languages: List<String>? = listOf("en")

    @Before
    fun startBackend() {
        // Android creates the providers of the merged manifest at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        // The device has Fresco's native libraries; here its image pipeline keeps to Java memory.
        val application = org.robolectric.RuntimeEnvironment.getApplication()
        // Shutting down first lets each test initialize Fresco with this Java-memory config,
        // whatever an earlier test in the same process left behind.
        com.facebook.drawee.backends.pipeline.Fresco.shutDown()
        com.facebook.drawee.backends.pipeline.Fresco.initialize(application, com.facebook.imagepipeline.core.ImagePipelineConfig.newBuilder(application)
                .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build())
        // FileProvider keeps its roots in a static cache, while each test has its own app folders.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = BackendServer(languages = languages)
        val base = server.start(port)
        // Set once the server is listening. HttpRequests.baseUrl reads the property only on first
        // use, so later tests rely on the shared port.
        System.setProperty("app720.backend.url", base)
    }

    @After
    fun stopBackend() {
        // Reversed so the newest activity ends first. runCatching stops one failing teardown from
        // skipping the others or server.stop.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    /** Runs what is due on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app work (main looper, background threads, HTTP) until the condition holds. */
    fun waitUntil(what: String, seconds: Int = 20, condition: () -> Boolean) {
        // The deadline is in wall-clock time, because background threads and HTTP run in real
        // time, not in looper time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (condition()) return
            // The deadline is checked after the condition, so a condition that holds at the
            // deadline still passes, and the condition is always tried at least once.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): A {
        // setup takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        idle()
        return controller.get()
    }

    /** The activity built again as a rotation does it (its view models kept), and returned. */
    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> A.recreated(): A = (controllers.first { it.get() === this }.recreate().get() as A).also { idle() }

    /** The user leaves the app (home button) and comes back to it. */
    fun Activity.leaveAndComeBack() {
        // The same instance goes through the whole stop and restart cycle.
        controllers.first { it.get() === this }.pause().stop().restart().start().resume()
        idle()
    }

    /** The activity that [from] started last, launched as Android would. */
    fun <A : Activity> follow(from: Activity, type: Class<A>): A {
        // nextStartedActivity removes the intent from Robolectric's queue, so each call returns
        // the next start.
        val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        if (next.component?.className != type.name) throw AssertionError("started ${next.component?.className}, not ${type.name}")
        return launch(type, next)
    }

    /** Starts the app from its launcher activity and waits until it has fetched its content and opened AppActivity. */
    fun startApp(): AppActivity {
        val splash = launch(SplashActivity::class.java)
        var next: Intent? = null
        // peek leaves the intent in the queue for follow, which removes it. The wait is up to 60
        // seconds because the splash fetches all content first.
        waitUntil("AppActivity to be started", 60) { next = shadowOf(splash).peekNextStartedActivity(); next != null }
        val app = follow(splash, AppActivity::class.java)
        idle()
        return app
    }

    /**
     * The instance is closed when block returns, so the helpers return plain values such as
     * counts.
     */
    fun <T> realm(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    /** The fragment on top of the activity's main container. */
    fun AppActivity.topFragment(): Fragment? = supportFragmentManager.fragments.lastOrNull { it.isVisible }

    /** The texts the screen shows, in view order. */
    fun Activity.shownTexts(): List<String> = window.decorView.texts()

    /**
     * Subtrees that are INVISIBLE or GONE are skipped whole, and blank texts are dropped. EditText
     * and Button are TextViews, so their texts count too.
     */
    fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOfNotNull(text?.toString()?.takeIf { it.isNotBlank() })
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * ServerSocket(0) gets a free port from the OS and is closed right away. lazy keeps that
     * number for every test class in the JVM.
     */
    companion object {
        /** One port for the whole run: BackendApi reads the address once. */
        val port: Int by lazy { java.net.ServerSocket(0).use { it.localPort } }
    }
}
