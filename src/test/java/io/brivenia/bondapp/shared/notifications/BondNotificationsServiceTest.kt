/*
 * Sends push messages to BondNotificationsService the two ways FCM delivers them and reads back
 * the notifications the service posts. push builds the raw intent that handleIntent receives. For
 * onMessageReceived, the same extras are wrapped in a RemoteMessage. notification runs the main
 * looper, then finds a posted notification by its title. opened unwraps the intent inside that
 * notification's content PendingIntent, so the assertions check where a tap would lead.
 */
package io.brivenia.bondapp.shared.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import io.brivenia.bondapp.modules.batterystatus.BatteryStatusActivity
import io.brivenia.bondapp.modules.loginflow.SplashActivity
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each push the app handles posts the notification the code builds, which opens what the code opens. */
@RunWith(RobolectricTestRunner::class)
class BondNotificationsServiceTest {

    companion object {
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

    private val app = RuntimeEnvironment.getApplication()
    /**
     * setupService creates the service and runs onCreate, so it is ready to receive pushes.
     */
    private val service = Robolectric.setupService(BondNotificationsService::class.java)

    @Test
    fun batteryPushesOpenTheBatteryScreenOrTheirLinkAndOtherSourcesPostNothing() {
        // While the app runs, FCM hands the push to handleIntent: a battery push opens the battery screen
        service.handleIntent(push("Low battery", "source" to "battery_status"))
        // Each push has its own title, because notifications from earlier steps stay posted and
        // the lookup goes by title.
        val battery = opened("Low battery")
        assertEquals(BatteryStatusActivity::class.java.name, battery.component?.className)
        // The screen is told, through this flag, to show the battery status.
        assertTrue(battery.getBooleanExtra("show_battery_status", false))

        // Delivered to onMessageReceived (app not open) it starts at the splash screen
        service.onMessageReceived(RemoteMessage(push("Still low", "source" to "battery_status").extras!!))
        val splash = opened("Still low")
        // The same data sent this way targets SplashActivity but keeps the flag, so the battery
        // status can still be shown after start-up.
        assertEquals(SplashActivity::class.java.name, splash.component?.className)
        assertTrue(splash.getBooleanExtra("show_battery_status", false))

        // An external link is opened in the browser
        service.handleIntent(push("Replace it", "source" to "battery_status", "external_link" to "https://vendor.example/batteries"))
        val link = opened("Replace it")
        // An external_link extra replaces the battery screen with a browser view.
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse("https://vendor.example/batteries"), link.data)

        // Only battery pushes are shown: a review request posts nothing
        service.handleIntent(push("Review", "source" to "business_card_review", "business_card_email" to "alex@dealer1.example"))
        // No notification with this title was posted, even though the push carried a title and a
        // body.
        assertNull(notification("Review"))
    }

    /**
     * The action is FCM's receive action, so the intent has the shape of one that FCM delivered.
     */
    private fun push(title: String, vararg data: Pair<String, String>) = Intent("com.google.android.c2dm.intent.RECEIVE").apply {
        putExtra("gcm.notification.title", title)
        putExtra("gcm.notification.body", "body")
        // Each data pair becomes a top-level extra beside the notification fields.
        data.forEach { (key, value) -> putExtra(key, value) }
    }

    private fun notification(title: String): Notification? {
        // Posting may be queued on the main looper; idling it first lets the lookup see everything
        // posted so far.
        shadowOf(Looper.getMainLooper()).idle()
        // Null if no posted notification carries this title.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }
    }

    /**
     * savedIntent is the Intent the PendingIntent was made from, which is what a tap would start;
     * !! fails here if nothing was posted.
     */
    private fun opened(title: String): Intent = shadowOf(notification(title)!!.contentIntent).savedIntent
}
