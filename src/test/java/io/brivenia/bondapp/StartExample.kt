/*
 * Holds the start test and the helpers that other app tests import. start signs in the account
 * named by a system property, if any, and creates the app's content provider. It then follows the
 * launcher intent: it launches each screen, waits until the screen shows text or starts another,
 * prints its texts and takes the next started intent. It ends when no screen was started. Every
 * wait in these tests goes through await.
 */
package io.brivenia.bondapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import brivenia.io.bondcommons.dataclasses.UserAccount
import brivenia.io.bondsdk.BondSDK
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part of starting the app (README, "How the app starts"): the backend and device stand-ins on
 * 127.0.0.1, the Application that Robolectric creates from the manifest, the manifest's launcher intent, and
 * what each screen the app then opens shows. `-Daccount=email:password` gives that account to the Cognito
 * stand-in, signed in as an earlier run would have left it, so the app opens the Dashboard instead of Login.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    companion object {
        private lateinit var backend: BackendStandIn
        private lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start()
            device = DeviceStandIn.start()
            System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            device.stop()
            backend.stop()
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as BondApplication
        // Splits on the first colon only, so a password may contain colons: a:b:c gives email a
        // and password b:c.
        System.getProperty("account")?.split(":", limit = 2)?.let { (email, password) ->
            CognitoUserPool.addUser(email, password)
            BondSDK.backend.signIn(email, password).blockingAwait()
        }
        startProviders()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent?.component != null) {
            // The wait below uses peekNextStartedActivity, which leaves the started intent in
            // place for nextStartedActivity at the end of the loop.
            val screen = launch(intent)
            // A screen has drawn once it shows texts or has opened the next one
            await("what ${intent.component!!.shortClassName} shows") {
                (screenTexts(screen).isNotEmpty() || shadowOf(app).peekNextStartedActivity() != null).takeIf { it }
            }
            println("${screen.javaClass.simpleName}:")
            screenTexts(screen).forEach { println("  $it") }
            // Takes the next started intent. A null intent or one without a component ends the
            // loop.
            intent = shadowOf(app).nextStartedActivity
        }
    }
}

/**
 * Runs the main looper while the app's background work (Rx io threads, device and backend replies) goes on, until
 * [value] is not null; [tries] of about a tenth of a second each, a minute at least by default, for a loaded machine.
 */
fun <T : Any> await(what: String, tries: Int = 1200, value: () -> T?): T {
    repeat(tries) {
        // Each try runs 50 ms of main looper time and then sleeps 50 ms of real time. The default
        // 1200 tries therefore sleep 60 s in all, and 200 tries sleep 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // This return leaves await itself, because repeat is inline.
        value()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}

/**
 * Signs [email] in as the app does. A request the previous test left behind (a certificate fetch that got a 401) can
 * renew that user's session over this one, so it signs in again until the backend answers as [email].
 */
fun signIn(email: String, password: String): UserAccount = await("$email signed in") {
    // runCatching turns a failure into null, so a failure counts as not yet signed in and the next
    // try signs in again.
    runCatching { BondSDK.backend.signIn(email, password).blockingAwait(); BondSDK.backend.fetchUserAccount().blockingGet() }
        .getOrNull()?.takeIf { it.email == email }
}

/**
 * Creates the manifest's content provider as Android does at process start, before the first screen (Robolectric
 * creates none): androidx.startup's InitializationProvider runs the initializers its meta-data names (process
 * lifecycle, WorkManager). Once a process.
 */
fun startProviders() {
    Robolectric.setupContentProvider(InitializationProvider::class.java)
}

/** Creates and shows the screen an intent names, as Android would; Robolectric only records started intents. */
fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        .setup().get()

/** The texts of the views a screen shows, top to bottom. */
fun screenTexts(activity: Activity): List<String> {
    val texts = mutableListOf<String>()
    fun walk(view: View) {
        // A view that isn't shown is skipped together with all its children.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        // Children are walked depth first, in index order, after their parent.
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(activity.window.decorView)
    return texts
}
