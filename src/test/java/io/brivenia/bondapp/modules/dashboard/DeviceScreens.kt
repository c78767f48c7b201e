/*
 * Shared helpers for the device screens' tests. startStandIns starts the backend and the device
 * once per class and installs an RxJava error handler; stopStandIns undoes all three.
 * signInWithBridge registers the owner, provisions the bridge on that account and signs in,
 * retrying while an old session may still be expiring. Screens opened through open are kept in
 * screens until closeScreens tears them down, newest first. The click, tap and lookup helpers find
 * visible text in the view tree and idle the main looper after acting, so the app's reaction runs
 * before the test checks it.
 */
package io.brivenia.bondapp.modules.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import brivenia.io.bondsdk.BondSDK
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import io.brivenia.bondapp.R
import io.brivenia.bondapp.await
import io.brivenia.bondapp.screenTexts
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What the device screens' tests share: the backend and device stand-ins on 127.0.0.1, a signed-in user whose home
 * holds the device stand-in's bridge, and waiting for the app's background work while the main looper runs.
 */
object DeviceScreens {
    /**
     * Every owner added here gets this same password.
     */
    private const val PASSWORD = "Secret-123"
    /**
     * Set by startStandIns; reading either field earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backend: BackendStandIn
    lateinit var device: DeviceStandIn

    fun startStandIns() {
        // Work that a closed screen left running can fail after the next test cleared the session; its error has
        // no subscriber left to go to. Any other error goes where RxJava sends it.
        RxJavaPlugins.setErrorHandler { e ->
            if (e !is UndeliverableException) Thread.currentThread().let { it.uncaughtExceptionHandler?.uncaughtException(it, e) }
        }
        // The backend starts before the device, and stopStandIns stops them in reverse.
        backend = BackendStandIn.start()
        device = DeviceStandIn.start()
        System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
    }

    fun stopStandIns() {
        // Null restores RxJava's default handling of undelivered errors.
        RxJavaPlugins.setErrorHandler(null)
        device.stop()
        backend.stop()
    }

    /**
     * Signs the owner in; the bridge joins the owner's first home (made for it), with its local token. Every test
     * signs in the same owner: the app's helpers keep the signed-in account's homes and bonds between tests.
     */
    fun signInWithBridge(email: String = "owner@example.com") {
        // The owner is registered under the token "setup-" plus the email. backendCall always
        // sends the default owner's token, so it only acts as that owner.
        val user = backend.registerToken("setup-$email", email)
        // The bridge is provisioned on the new user's account with the device's own token.
        backend.provisionBond(device.bondID, user.accountCode, token = device.token)
        CognitoUserPool.addUser(email, PASSWORD)
        // A session the previous test class left behind can still be expiring and clear the new one: sign in again then
        repeat(2) { if (runCatching { BondSDK.backend.signIn(email, PASSWORD).blockingAwait() }.isSuccess) return; Thread.sleep(1000) }
        // A third and last try, whose failure reaches the test.
        BondSDK.backend.signIn(email, PASSWORD).blockingAwait()
    }

    /** Changes the device stand-in's node [topic] as a PATCH ([method]) of its local API does. */
    fun patchDevice(topic: String, json: String, method: String = "PATCH") {
        // Unlike the bridge helpers, the body is sent as application/json.
        val request = Request.Builder().url("http://127.0.0.1:${device.httpPort}/v2/$topic").header("BOND-Token", device.token)
            .method(method, json.toRequestBody("application/json".toMediaType())).build()
        // A non-2xx reply throws IllegalStateException naming the method, topic and status code.
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "$method $topic: ${it.code}" } }
    }

    /** Calls the backend stand-in's gateway API as the owner and gives the reply. */
    fun backendCall(method: String, path: String, json: String): JsonObject {
        // The Authorization value matches the token signInWithBridge registers for the default
        // owner.
        val request = Request.Builder().url(backend.apiUrl + path).header("Authorization", "setup-owner@example.com")
            .method(method, json.toRequestBody("application/json".toMediaType())).build()
        // The body must be a JSON object; anything else makes asJsonObject throw.
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /**
     * Holds the controllers that open creates, until closeScreens empties it.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** Creates and shows the screen an intent names, as [launch] does, and keeps it to close after the test. */
    fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().also { screens += it }.get()

    /** Closes the screens a test opened, so their work stops before the next test signs in again. */
    fun closeScreens() {
        // Newest screens close first. runCatching lets the rest close even if one was already
        // finished.
        screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        screens.clear()
        // Runs what the teardown posted before the next test starts.
        idle()
    }

    /**
     * The dashboard once it lists the bridge's devices. If the first load comes back without them (the bridge was
     * busy with an earlier test's work), the devices tab is left and opened again, which loads the bonds again.
     */
    fun dashboardWithDevices(): Activity {
        // The dashboard is opened through open, so closeScreens also tears it down.
        val dashboard = open(Intent(RuntimeEnvironment.getApplication(), DashboardActivity::class.java))
        val navigation = dashboard.findViewById<BottomNavigationView>(R.id.navigationView)
        // Up to three rounds of 100 seconds each, so about five minutes at most before the failure
        // below.
        repeat(3) {
            // Seeing "Bedroom Shades" counts as the device list having loaded.
            runCatching { await("the devices", 100) { dashboard.takeIf { screenTexts(it).contains("Bedroom Shades") } } }
                .onSuccess { return it }
            // Leaving the devices tab and coming back reloads the bonds.
            navigation.selectedItemId = R.id.settings_menu_item
            navigation.selectedItemId = R.id.devices_menu_item
        }
        throw AssertionError("timed out waiting for the devices; the screen shows ${screenTexts(dashboard)}")
    }

    /** Clicks the visible text [text]: the nearest clickable view around it, else a tap on its middle. */
    fun Activity.clickText(text: String) {
        val view = textView(text)
        // Walks up the parents to the first view with a click listener; if none has one, taps the
        // text's centre instead.
        generateSequence(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick() ?: tap(view)
        // Runs the work the click posted before the test checks it.
        idle()
    }

    /** The visible view showing [text]. */
    fun Activity.textView(text: String): View = await("'$text' on screen") { findText(window.decorView, text) }

    /** Taps the middle of [view], as a finger would. */
    fun Activity.tap(view: View) {
        // Coordinates are in the window, matching how the decor view dispatches the events.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // A view at (100, 200) that is 80 by 40 is tapped at (140, 220).
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        // DOWN and UP share one timestamp, so the gesture is a tap with no duration; each event is
        // recycled after dispatch.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            MotionEvent.obtain(time, time, action, x, y, 0).also { window.decorView.dispatchTouchEvent(it) }.recycle()
        }
        idle()
    }

    private fun findText(view: View, text: String): View? {
        // A hidden view hides its subtree, so nothing under it can match.
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        // Depth-first; the first match found is returned.
        if (view is ViewGroup) (0 until view.childCount).forEach { i -> findText(view.getChildAt(i), text)?.let { return it } }
        return null
    }

    /**
     * Advances the main looper's clock by 50 ms, running what falls due in that time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Waits for the app to start a screen of [screen] (skipping others it starts first) and gives its intent. */
    fun assertStarted(screen: Class<out Activity>): Intent =
        await(screen.simpleName) {
            // Each started intent is handed out once; intents for other screens are consumed and
            // dropped on the way.
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.component?.className == screen.name }
        }
}
