/*
 * Shared helpers for the bridge-area tests. start brings up the backend and the device, and must
 * run before anything that reads backend or device. signInWithBridge then adds a user, signs in,
 * provisions the device on that user's account and waits until the bridge is seen on the local
 * network. sendToDevice and linkSidekick write straight to the device's HTTP API, bypassing the
 * app. Screen driving is built on await: it advances Robolectric's main looper in 50 ms steps,
 * sleeps so real background threads can run, and polls until a value appears. The other helpers
 * wait on rows, dialogs and started screens through it.
 */
package io.brivenia.bondapp.modules.bridge

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import brivenia.io.bondsdk.BondSDK
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.Duration

/**
 * What the bridge, sidekick, Mate, network, backup, firmware, removal and integrations tests share: the stand-ins, a signed-in user whose home holds the stand-in bridge,
 * and driving the screens (list rows, dialogs, the screens the app starts).
 */
object BondScreens {
    /**
     * Every user added through signInWithBridge gets this same password.
     */
    const val PASSWORD = "Secret-123"
    /**
     * Set by start; reading either field before start throws UninitializedPropertyAccessException.
     */
    lateinit var backend: BackendStandIn
    lateinit var device: DeviceStandIn

    /**
     * A test can pass its own way of starting the device; the backend is always started first.
     */
    fun start(device: () -> DeviceStandIn = { DeviceStandIn.start() }) {
        backend = BackendStandIn.start()
        this.device = device()
        System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
    }

    /**
     * Both fields must have been set by start, or this throws.
     */
    fun stop() {
        device.stop()
        backend.stop()
    }

    /** Signs [email] in, puts the stand-in bridge in the user's home and keeps the home's bonds as the app does. */
    fun signInWithBridge(email: String) {
        CognitoUserPool.addUser(email, PASSWORD)
        io.brivenia.bondapp.signIn(email, PASSWORD)
        // The account code comes from the session signIn just opened; without that session the !!
        // throws.
        backend.provisionBond(device.bondID, BondSDK.backend.accountCode!!, device.get("")!!, device.token)
        // blockingGet keeps the test here until the bonds have loaded, before it looks for the
        // bridge on the network.
        BondHelper.getAllBonds(true, BondHelper.SyncType.DONT_SYNC).blockingGet()
        // The app finds the bridge on the local network (BPUP), as BondApplication starts it doing
        await("the bridge on the network") { BondSDK.bondsInTheNetworkSubject.value?.firstOrNull { it.bondID == device.bondID } }
    }

    /** Sends [json] to the stand-in bridge's own API, as a bond's installer would (PATCH merges, POST adds). */
    fun sendToDevice(method: String, topic: String, json: String) {
        // The request carries the device's token header and a body with no media type, addressed
        // to the device's own HTTP port.
        val request = Request.Builder().url("http://127.0.0.1:${device.httpPort}/v2/$topic")
            .header("BOND-Token", device.token).method(method, json.toRequestBody()).build()
        // Any non-2xx reply fails the call with IllegalStateException showing the response; use
        // closes the response either way.
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { it.toString() } }
    }

    /** Links a sidekick to the stand-in bridge: a keypad [id] ("SHA…") or weather sensor ("WEA…"), before [signInWithBridge]. */
    fun linkSidekick(id: String, name: String, type: String = "remote", mode: Int = 0x03) = sendToDevice(
        "POST", "sidekicks",
        """{"_id":"$id","name":"$name","location":"Hall","keys":3,"type":"$type","mode":$mode,"key_links":{"1":[],"2":[],"3":[]},"chan_links":{}}"""
    )

    /** Runs the main looper while the app's background work goes on, until [value] is not null. */
    fun <T : Any> await(what: String, seconds: Int = 60, value: () -> T?): T {
        // Seconds become a wall-clock deadline in Long milliseconds, so 60 gives 60000 ms.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            // Advances the main looper's clock by 50 ms and runs what falls due, so posted UI work
            // and callbacks happen before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            // Gives real background threads time to progress; each round takes at least 50 ms of
            // real time.
            Thread.sleep(50)
        }
        // An AssertionError makes JUnit report a failure naming what was awaited.
        throw AssertionError("timed out waiting for $what")
    }

    /** Waits for the app to start a screen of [screen] (skipping others it starts first) and gives its intent. */
    fun started(screen: Class<out Activity>): Intent = await(screen.simpleName) {
        val app = RuntimeEnvironment.getApplication()
        // nextStartedActivity hands out each started intent once and gives null when none is left,
        // which ends the sequence. Intents for other screens are consumed and dropped on the way.
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
    }

    /**
     * Flattens the view tree depth-first, each parent before its children.
     */
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())

    /**
     * Only shown views count. Buttons and EditTexts are TextViews too, so their texts are
     * included.
     */
    fun texts(view: View) = views(view).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    /** Taps the list row that shows [text], scrolling the screen's lists to it. */
    fun tapRow(screen: Activity, text: String) {
        // Both lookups are redone on every poll, because the lists recycle and rebind their row
        // views as they scroll.
        fun lists() = views(screen.window.decorView).filterIsInstance<RecyclerView>()
        // Only rows currently attached to a list are searched, which is why scrolling is needed.
        fun row() = lists().flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }.firstOrNull { text in texts(it) }
        // A timeout is turned into an AssertionError that lists what the screen does show.
        val row = runCatching {
            await("the row '$text'") {
                row() ?: run {
                    // Scrolls each list down a screen at a time, then back up, until the row is laid out
                    lists().forEach { list -> if (!list.canScrollVertically(1)) list.scrollToPosition(0) else list.scrollBy(0, list.height / 2) }
                    // Null keeps await polling after the scroll.
                    null
                }
            }
        }.getOrElse { throw AssertionError("no row '$text' on ${screen.javaClass.simpleName}, which shows ${texts(screen.window.decorView)}") }
        // A button in the row takes the tap itself
        (views(row).firstOrNull { it is Button && it.text == text } ?: row).performClick()
    }

    /** The dialog the app shows now, or once it shows one that [matches]. */
    fun dialog(seconds: Int = 60, matches: (AlertDialog) -> Boolean = { true }): AlertDialog =
        await("a dialog", seconds) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && matches(it) } }

    /** Types [text] into the dialog's field and taps its [button]. */
    fun answer(text: String?, button: Int = AlertDialog.BUTTON_POSITIVE) {
        // Takes whichever showing dialog is latest, waiting up to the default 60 seconds for one.
        val dialog = dialog()
        // A null text leaves the field as it is; otherwise the first EditText in depth-first order
        // is filled.
        text?.let { views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(it) }
        // The button is clicked through the dialog itself, so its listener runs as for a real tap.
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands the click on through the main looper
    }
}
