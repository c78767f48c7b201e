/*
 * Steps shared by several Robolectric test classes: resetting a bridge through its local HTTP API,
 * signing a user in with a home that holds the bridge, and finding and tapping views. The view
 * helpers walk the view tree depth-first from a window's decor view and skip anything not shown.
 * clickRow, latestDialog, assertStarted and startedForResult poll with await until the app has
 * caught up.
 */
package io.brivenia.bondapp.modules.groups

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import brivenia.io.bondsdk.BondSDK
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Steps the groups, scenes, schedules and time-and-location tests share: a signed-in user whose home holds the device stand-in's bond, and screen taps. */
object ScreenSteps {

    /** A phone tall enough that the lists of these screens show every row without scrolling. */
    const val TALL_SCREEN = "w400dp-h1200dp"

    /** Puts the bond back as it started (the local API's sys/reset). */
    fun resetBond(device: DeviceStandIn) {
        // A PUT with an empty JSON body and the device's token in BOND-Token. check throws
        // IllegalStateException on any status other than 200, which stops the test before it
        // starts.
        val connection = URL("http://127.0.0.1:${device.httpPort}/v2/sys/reset").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.setRequestProperty("BOND-Token", device.token)
        connection.doOutput = true
        connection.outputStream.use { it.write("{}".toByteArray()) }
        check(connection.responseCode == 200)
    }

    /** Signs [email] in, gives the user a home holding [device]'s bond and lets the app fetch it, as the Devices tab does. */
    fun signInWithBond(backend: BackendStandIn, device: DeviceStandIn, email: String) {
        // The user is added to the pool, then signed in through the app's own signIn with the same
        // password.
        CognitoUserPool.addUser(email, "Secret-123")
        io.brivenia.bondapp.signIn(email, "Secret-123")
        // Clears homes held from an earlier user, so the sync below sees only this user's home.
        HomesHelper.clear()
        val owner = backend.registerToken(UUID.randomUUID().toString(), email)
        val now = System.currentTimeMillis()
        // The home ID is the first 8 characters of a random UUID, and its code is H followed by
        // the current milliseconds.
        val home = BackendStandIn.Home(UUID.randomUUID().toString().take(8), "Home", "H" + now, now)
        home.members[owner.id] = BackendStandIn.Member(owner.id, "owner", now, null)
        backend.homes[home.id] = home
        // The bridge is attached to the home together with the device's own token.
        backend.addBond(home.id, device.bondID, token = device.token)
        // The Application started network discovery; the bond answers BPUP on 127.0.0.1
        await("the bond on the network") { BondSDK.bondsInTheNetworkSubject.value?.find { it.bondID == device.bondID } }
        // A forced full sync, waited on, so the screens opened next find the bond and its devices.
        BondHelper.getAllBonds(true, BondHelper.SyncType.FULL_SYNC).blockingGet()
    }

    /** Waits for the app to start a screen of [screen] (skipping others it starts first) and gives its intent. */
    fun assertStarted(screen: Class<out Activity>): Intent =
        await(screen.simpleName) {
            // Pulls started intents until one names the class or the queue returns null; the
            // intents skipped over are consumed and lost.
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.component?.className == screen.name }
        }

    /** The screen [from] started for a result, as its intent. */
    fun startedForResult(from: Activity): Intent =
        await("a screen started for a result") { shadowOf(from).nextStartedActivityForResult }.intent

    /**
     * Only a showing AlertDialog counts, so a dialog that was already dismissed is never returned.
     */
    fun latestDialog(): AlertDialog =
        await("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

    /** Taps the list row that shows [text] and lets the list redraw (a row's tap acts on the state it was drawn with). */
    fun clickRow(activity: Activity, text: String) {
        // rowOf climbs from the matched text to the view that takes the click.
        val row = await(text) { findText(activity.window.decorView, text) }.let(::rowOf)
        row.performClick()
        (row.parent as? RecyclerView)?.let { list ->
            val adapter = list.adapter as? CommonListAdapter ?: return
            // Holds until the adapter's current list equals its sectioned items flattened and the
            // RecyclerView has no pending updates. Rows outside a RecyclerView, or in lists with
            // another adapter, return right after the click.
            await("the list redrawn") { list.takeIf { adapter.currentList == adapter.sectionedItems.flatten() && !it.hasPendingAdapterUpdates() } }
        }
    }

    fun findText(view: View, text: String): View? = when {
        !view.isShown -> null
        // times are formatted with a narrow no-break space before AM/PM
        view is TextView && view.text.toString().replace('\u202F', ' ') == text -> view
        // Children are searched in order, so the first shown match in depth-first order wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /** The row of a list that holds [view]. */
    fun rowOf(view: View): View =
        if (view.hasOnClickListeners() || view.parent is RecyclerView) view else rowOf(view.parent as View)

    /**
     * Returns the view itself if it is an EditText, otherwise the first EditText below it,
     * depth-first. On a leaf that isn't an EditText, the cast throws ClassCastException, which the
     * runCatching one level up absorbs; firstNotNullOf throws NoSuchElementException if no
     * EditText is found at all.
     */
    fun editTextIn(view: View): EditText =
        view as? EditText ?: (0 until (view as ViewGroup).childCount).firstNotNullOf {
            runCatching { editTextIn(view.getChildAt(it)) }.getOrNull()
        }
}
