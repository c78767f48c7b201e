/*
 * Walks the add-device screens for a smart light and a Firefly pixel strip: choosing the type,
 * joining the device's config network, PIN unlock, the device test, naming, the home Wi-Fi and
 * setup completion. Two more tests check a wrong PIN and a device that reports no version.
 * AddDevice starts the backend once for the class and one device per test. It also offers fake
 * Wi-Fi networks, signs in and moves between screens. Each test uses its own device id and email,
 * so the shared backend never sees a bond twice. The full flows end by leaving the config network
 * and provisioning the bond with the account code the device received.
 */
package io.brivenia.bondapp.modules.adddevice

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.AddDevice.answerDialog
import io.brivenia.bondapp.modules.adddevice.AddDevice.app
import io.brivenia.bondapp.modules.adddevice.AddDevice.await
import io.brivenia.bondapp.modules.adddevice.AddDevice.backend
import io.brivenia.bondapp.modules.adddevice.AddDevice.launch
import io.brivenia.bondapp.modules.adddevice.AddDevice.next
import io.brivenia.bondapp.modules.adddevice.AddDevice.signIn
import io.brivenia.bondapp.modules.adddevice.AddDevice.tap
import io.brivenia.bondapp.modules.adddevice.AddDevice.tapAndJoin
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddTypeSelectionActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchingForDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck.SetupCheckActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.calibrationintro.FireflyPixelCalibrationIntroActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports.ConfigureDevicePortsActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.ledstripcalibration.LedStripColorOrderActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.checksmartdevice.CheckSmartDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.confirmdevice.ConfirmDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.devicesetupstart.SBBDeviceSetupStartActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.testdevice.TestDeviceActivity
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.standin.device.DeviceStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adding a Smart by Bond device and a Firefly. */
@RunWith(RobolectricTestRunner::class)
class AddSmartDeviceTest {

    /**
     * The backend runs once for the whole class; AddDevice.stopAll runs after the last test.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun start() = AddDevice.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AddDevice.stopAll()
    }

    /**
     * Ends the screens each test opened before the next test starts.
     */
    @After
    fun closeScreens() = AddDevice.closeScreens()

    /**
     * A locked light must be unlocked with its PIN, pass its test, keep its name and join the home
     * Wi-Fi before setup completes.
     */
    @Test
    fun aLockedSmartLightIsUnlockedWithItsPinTestedNamedAndSetUp() {
        val device = AddDevice.startDevice("TAAA00001", listOf(DeviceStandIn.Device("1", "Light", "LT")))
        // The PIN is set before the lock, so the unlock below has a PIN to match.
        device.pin = "1234"
        device.locked = true
        // Patches the device's version so it reports this target.
        AddDevice.patchDevice("sys/version", """{"target":"sbb_light"}""")
        signIn("sam@example.com")
        AddDevice.grantPermissions()
        // Taps the list entry whose text is the localized light label.
        launch(AddTypeSelectionActivity.buildIntent(app)).tap(app.getString(R.string.light))
        next(CheckSmartDeviceActivity::class.java).tap(R.id.yesCardView)
        val searching = next(SearchingForDeviceActivity::class.java)
        // The config network has to be offered before the searching screen is tapped, or there is
        // nothing to join.
        AddDevice.offerWifi("Bond Config TAAA00001")
        // The joined network is kept so leaveWifi can drop it once setup is checking.
        val config = searching.tapAndJoin("TAAA00001", "Bond Config TAAA00001")
        next(SBBDeviceSetupStartActivity::class.java).tap(R.id.nextButton)

        next(ConfirmDeviceActivity::class.java).tap(R.id.pinButton)
        // Types the PIN into the dialog and confirms it.
        answerDialog("1234")
        // The poll ends once the device's lock is off.
        await("the device unlocked") { device.locked.takeIf { !it } }
        next(TestDeviceActivity::class.java).apply {
            tap(R.id.lightButton)
            // The light button must switch the device's light state to 1.
            await("the light on") { device.get("devices/1/state")!!["light"].asInt.takeIf { it == 1 } }
            tap(R.id.positiveFeedbackButton)
        }
        val info = next(SetupInfoActivity::class.java)
        // The setup info screen must show the name the device reports.
        await("the light's name") { AddDevice.texts(info).takeIf { "Light" in it } }
        info.tap(R.id.continueButton)
        // Chooses the home network and gives its password in the dialog.
        next(SetupWifiActivity::class.java).tap("Home WiFi")
        answerDialog("home-password")

        // The device receives an account code during setup; the test waits until it is set and
        // uses it to provision the bond.
        val ownerCode = await("the owner code") { device.accountCode }
        next(SetupCheckActivity::class.java)
        // The phone leaves the config network before provisioning, so the setup check runs on the
        // home network.
        AddDevice.leaveWifi(config)
        backend.provisionBond("TAAA00001", ownerCode, token = device.token)
        // Waits with a longer limit, because setup completes only after the check sees the
        // provisioned bond.
        AddDevice.assertStarted(SetupCompleteActivity::class.java, 120)
    }

    /**
     * A wrong PIN must leave the device locked and start no test screen.
     */
    @Test
    fun aWrongPinKeepsTheDeviceLocked() {
        val device = AddDevice.startDevice("TAAA00002", listOf(DeviceStandIn.Device("1", "Light", "LT")))
        device.pin = "1234"
        device.locked = true
        signIn("sol@example.com")
        AddDevice.grantPermissions()
        // The phone joins the config network directly, and the PIN screen is launched with only
        // the bond id.
        val config = AddDevice.joinWifi("Bond Config TAAA00002")
        launch(ConfirmDeviceActivity.buildIntent(app, io.brivenia.bondapp.shared.pokos.DeviceAddFlowData(bondID = "TAAA00002")))
            .tap(R.id.pinButton)
        answerDialog("9999")
        await("the device staying locked") { device.locked.takeIf { it } }
        // peekNextStartedActivity does not remove the intent; the assertion fails only if the next
        // started screen is TestDeviceActivity.
        assertEquals(null, org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity()?.component?.className?.takeIf { it.endsWith("TestDeviceActivity") })
        AddDevice.leaveWifi(config)
    }

    /**
     * A device that answers its PIN but has no version must still go on to its test, on both PIN
     * screens.
     */
    @Test
    fun aDeviceUnlockedByItsPinThatReportsNoVersionGoesOnToItsTest() {
        val device = AddDevice.startDevice("TAAA00003", listOf(DeviceStandIn.Device("1", "Light", "LT")))
        device.pin = "1234"
        // Sets the device's version to null.
        AddDevice.patchDevice("sys", """{"version":null}""")
        signIn("val@example.com")
        val config = AddDevice.joinWifi("Bond Config TAAA00003")
        // On either PIN screen: the smart device's and the older one
        listOf(
            ConfirmDeviceActivity.buildIntent(app, DeviceAddFlowData(bondID = "TAAA00003")) to TestDeviceActivity::class.java,
            io.brivenia.bondapp.modules.adddevice.addpbb.confirmdevice.ConfirmDeviceActivity.buildIntent(app, "TAAA00003", null)
                to io.brivenia.bondapp.modules.adddevice.addpbb.testdevice.TestDeviceActivity::class.java,
        ).forEach { (screen, test) ->
            device.locked = true
            // The device was locked again before each screen, since the previous pass left it
            // unlocked.
            launch(screen).tap(R.id.pinButton)
            answerDialog("1234")
            // Each pass expects the test screen that belongs to its own PIN screen.
            AddDevice.assertStarted(test)
        }
        AddDevice.leaveWifi(config)
    }

    /**
     * A pixel strip whose colours are wrong is given the right colour order by the user, and that
     * order must be saved on its port.
     */
    @Test
    fun aFireflyPixelStripGetsItsProtocolAndTheColourOrderTheUserSeesThenIsSetUp() {
        val device = AddDevice.startDevice("TBBA00001", listOf(DeviceStandIn.Device("1", "Firefly", "LT")))
        device.pin = "1234"
        device.locked = true
        // Its LED port, and the protocols and colour orders it can drive
        AddDevice.postToDevice("", """{"_id":"ports","1":{"port_class":"PIXEL","pixel_proto":"ws2811","pixel_order":"rgb"},
            "_meta":{"pixel_proto":["ws2811"],"pixel_order":{"ws2811":"rgb"}}}""")
        // The port document above sets up a pixel port with ws2811 and rgb, and a meta section
        // listing ws2811 with rgb.
        signIn("fay@example.com")
        AddDevice.grantPermissions()
        // Taps the list entry whose text is the localized Firefly label.
        launch(AddTypeSelectionActivity.buildIntent(app)).tap(app.getString(R.string.firefly))
        val searching = next(SearchingForDeviceActivity::class.java)
        AddDevice.offerWifi("Bond Config TBBA00001")
        val config = searching.tapAndJoin("TBBA00001", "Bond Config TBBA00001")
        next(SBBDeviceSetupStartActivity::class.java).tap(R.id.nextButton)
        next(ConfirmDeviceActivity::class.java).tap(R.id.pinButton)
        answerDialog("1234")

        // Accepts the port configuration as it stands.
        next(ConfigureDevicePortsActivity::class.java).tap(R.id.continueButton)
        // The test screen is kept, because the flow returns to it after calibration.
        val test = next(TestDeviceActivity::class.java)
        // The colours don't match: the user tells which colour each channel lights
        test.tap(R.id.getHelpButton)
        next(FireflyPixelCalibrationIntroActivity::class.java).tap(R.id.continueButton)
        next(LedStripColorOrderActivity::class.java).apply {
            // Green for the first channel and red for the second leave blue for the third, so the
            // last continue confirms the order grb awaited below.
            tap(app.getString(R.string.color_green)); tap(R.id.continueButton)
            tap(app.getString(R.string.color_red)); tap(R.id.continueButton)
            tap(R.id.continueButton)
        }
        // Polls the device's port 1 until its pixel_order is grb.
        await("the colour order on the port") { device.get("ports/1")!!["pixel_order"].asString.takeIf { it == "grb" } }

        // Back on the kept test screen, positive feedback moves the flow on to naming.
        test.tap(R.id.positiveFeedbackButton)
        next(SetupInfoActivity::class.java).tap(R.id.continueButton)
        next(SetupWifiActivity::class.java).tap("Home WiFi")
        answerDialog("home-password")
        val ownerCode = await("the owner code") { device.accountCode }
        next(SetupCheckActivity::class.java)
        AddDevice.leaveWifi(config)
        backend.provisionBond("TBBA00001", ownerCode, token = device.token)
        AddDevice.assertStarted(SetupCompleteActivity::class.java, 120)
    }
}
