package io.brivenia.bondapp.modules.timeandlocation

import android.Manifest
import android.location.Location
import androidx.appcompat.app.AlertDialog
import brivenia.io.bondcommons.GridLocationHelper
import com.google.android.gms.location.LocationServices
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.groups.ScreenSteps.assertStarted
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.groups.ScreenSteps.clickRow
import io.brivenia.bondapp.modules.groups.ScreenSteps.latestDialog
import io.brivenia.bondapp.modules.groups.ScreenSteps.signInWithBond
import io.brivenia.bondapp.modules.timeandlocation.timezone.TimezoneActivity
import io.brivenia.bondapp.screenTexts
import io.brivenia.bondapp.shared.views.SearchBarView
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The time zone and location of a bond through its screens; the time zones come from the backend's file. */
@RunWith(RobolectricTestRunner::class)
class TimeAndLocationTest {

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
            // Stopped in the reverse order of starting.
            device.stop()
            backend.stop()
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aTimezonePickedFromTheListAndThePhonesLocationAreSetOnTheBond() {
        signInWithBond(backend, device, "tia@example.com")
        val screen = launch(TimeAndLocationActivity.buildIntent(app, device.bondID))
        // The initial timezone text shows that the screen has loaded the bond's state before any
        // row is tapped.
        await("the bond's timezone") { screen.takeIf { screenTexts(it).contains("UTC") } }

        clickRow(screen, app.getString(R.string.timezone))
        // assertStarted hands back the intent the row started, and launch builds the picker from
        // it, since Robolectric does not start activities on its own.
        val picker = launch(assertStarted(TimezoneActivity::class.java))
        // Filtering first brings the Europe/Berlin row into the rows shown.
        picker.findViewById<SearchBarView>(R.id.searchBar).setQuery("berlin")
        clickRow(picker, "Europe/Berlin")
        shadowOf(picker).clickMenuItem(R.id.save)

        // Each ?. keeps the block at null while sys/time or its tz field is missing, so await
        // keeps waiting instead of failing.
        await("the new timezone on the bond") { device.get("sys/time")?.get("tz")?.asString?.takeIf { it == "Europe/Berlin" } }
        // The picker finishing after the save is what returns control to the first screen, which
        // the location steps go on using.
        await("the picker to close") { picker.takeIf { it.isFinishing } }

        // "Use current location": the phone's fix becomes the bond's grid square
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix has to be in place before the row is tapped.
        LocationServices.setLocation(Location("fused").apply { latitude = 52.52; longitude = 13.40 })
        clickRow(screen, app.getString(R.string.location))
        // The positive button of the newest dialog is the current-location choice.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The expected grid square is computed by GridLocationHelper from the same coordinates
        // rather than written out.
        await("the grid on the bond") { device.get("sys/time")?.get("grid")?.asString?.takeIf { it == GridLocationHelper.locationToGrid(52.52, 13.40) } }
        await("the location shown as set") { screen.takeIf { screenTexts(it).contains(app.getString(R.string.set)) } }
        // Robolectric ends the test with Application.onTerminate (never called on a phone), whose Wi-Fi clean-up under
        // this permission reads WifiHelper before anything set it
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
