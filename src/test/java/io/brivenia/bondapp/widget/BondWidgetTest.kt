package io.brivenia.bondapp.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import brivenia.io.bondsdk.BondSDK
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import io.brivenia.bondapp.BondApplication
import io.brivenia.bondapp.R
import io.brivenia.bondapp.await
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.startProviders
import io.brivenia.bondapp.widget.controls.WidgetControlsActivity
import io.brivenia.bondapp.widget.devices.WidgetDevicesActivity
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home-screen widget is configured with two buttons, then each sends its action through the cloud and shows the feedback. */
@RunWith(RobolectricTestRunner::class)
class BondWidgetTest {

    companion object {
        private const val PASSWORD = "Secret-123"
        private lateinit var backend: BackendStandIn
        private lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start()
            device = DeviceStandIn.start(bpupPort = 0) // these tests reach it by the cloud or by its address, not by BPUP
            System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            device.stop()
            backend.stop()
        }
    }

    /**
     * Cast because the test runs with the app's own BondApplication.
     */
    private val app = RuntimeEnvironment.getApplication() as BondApplication

    @Test
    fun aConfiguredWidgetSendsItsButtonsActionAndShowsTheFeedback() {
        CognitoUserPool.addUser("wes@example.com", PASSWORD)
        // Both calls block, so the account code is known before the bond is provisioned.
        BondSDK.backend.signIn("wes@example.com", PASSWORD).blockingAwait()
        BondSDK.backend.fetchUserAccount().blockingGet()
        backend.provisionBond(device.bondID, BondSDK.backend.accountCode!!, device.get("")!!, device.token)
        val sent = mutableListOf<String>()
        // sent is written from the backend's callback and read by the test, so both sides lock it.
        backend.onDeviceAction = { _, deviceID, action, _ -> synchronized(sent) { sent += "$deviceID $action" } }
        startProviders()

        // The launcher places the widget, then starts its configure screen
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The shadow creates the widget with this layout and returns its ID.
        val widgetID = widgets.createWidget(BondWidgetProvider::class.java, R.layout.bond_widget)
        // The configure intent carries the widget ID, as one from a launcher would.
        val devices = launch(
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetDevicesActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID)
        )
        // Tapping the card that holds "Ceiling Fan" starts the controls screen.
        await("the fan", 200) { views(devices.window.decorView).firstOrNull { it.id == R.id.cardView && "Ceiling Fan" in texts(it) } }.performClick()
        val controlsIntent = await("the controls screen", 200) {
            // nextStartedActivity removes one started intent per call and returns null when none
            // are left, so the sequence drains them all and keeps the controls one.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == WidgetControlsActivity::class.java.name }
        }
        // Robolectric does not start the activity, so it is launched by hand from the captured
        // intent.
        val controls = launch(controlsIntent)
        // The first two remote buttons tapped become the widget's two buttons.
        await("the buttons", 200) { views(controls.window.decorView).filter { it.id == R.id.remoteControlButton }.takeIf { it.isNotEmpty() } }
            .take(2).forEach { it.performClick() }
        shadowOf(controls).clickMenuItem(R.id.save)
        await("the saved configuration", 200) { shadowOf(controls).resultCode.takeIf { it == 9623 } }
        // The result is not passed between the two activities on its own, so the controls result
        // goes to the devices screen by hand, with the intent it was started by.
        shadowOf(devices).receiveResult(controlsIntent, 9623, null)
        // RESULT_OK from the devices screen is what a launcher takes as a finished configuration.
        assertEquals(Activity.RESULT_OK, shadowOf(devices).resultCode)
        // The saved configuration names the fan's device ID.
        assertEquals("fan00001", BondSDK.database.fetchWidgetConfiguration(widgetID).blockingGet()!!.deviceID)

        // A tap on each widget button: broadcast to the provider, CommandWidgetWorker, the cloud, then the feedback (shown 2 s)
        // After a feedback its updater refreshes the widget, which puts new buttons in; a tap before that refresh lands
        // would have the refresh, which repeats the updater's earlier hiding of its feedback, hide the next feedback too
        var buttons = listOf<View>()
        // One pass per widget button: i is 0, then 1.
        for (i in 0..1) {
            buttons = await("the widget's buttons", 200) {
                // Waits for exactly two buttons, none of them from the previous list; on the first
                // pass that list is empty, so any two buttons do.
                views(widgets.getViewFor(widgetID)).filter { it.id == R.id.widget_icon_image_view }.takeIf { it.size == 2 && it.none(buttons::contains) }
            }
            buttons[i].performClick()
            // sent.getOrNull(i) stays null until the (i+1)th action reaches the backend.
            await("action ${i + 1} at the cloud", 200) { synchronized(sent) { sent.getOrNull(i) } }
            // VISIBLE is awaited first and then INVISIBLE, so a feedback that never shows and one
            // that never hides both stall here.
            for (shown in listOf(View.VISIBLE, View.INVISIBLE))
                await("the feedback", 200) { widgets.getViewFor(widgetID).findViewById<View>(R.id.widget_feedback_view).takeIf { it.visibility == shown } }
        }
        // Two distinct entries: each button sent its own device and action pair.
        assertEquals(2, sent.distinct().size)
    }

    /**
     * Depth-first: the view itself, then each child's subtree in order; a view that is not a group
     * yields only itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())

    /**
     * The text of every TextView in the subtree; all other views are skipped.
     */
    private fun texts(view: View) = views(view).mapNotNull { (it as? TextView)?.text?.toString() }
}
