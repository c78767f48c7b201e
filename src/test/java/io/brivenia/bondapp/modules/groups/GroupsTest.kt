/*
 * Drives the app's group screens under Robolectric against a BackendStandIn and a DeviceStandIn,
 * and checks each step by reading the device's JSON state. The companion starts both once before
 * all tests and stops them after. Before each test, resetBond clears the bridge, so a group made
 * in one test never reaches the next. Groups are made either through the SDK with fanGroup and
 * newGroup, which then force a full sync so the app sees them, or through the create screens. The
 * tests tap tiles, rows and dialogs with the ScreenSteps helpers and then await the matching
 * change on the device.
 */
package io.brivenia.bondapp.modules.groups

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import brivenia.io.bondcommons.dataclasses.UniqueDeviceID
import brivenia.io.bondsdk.BondSDK
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.groups.ScreenSteps.assertStarted
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.groups.ScreenSteps.clickRow
import io.brivenia.bondapp.modules.groups.ScreenSteps.editTextIn
import io.brivenia.bondapp.modules.groups.ScreenSteps.findText
import io.brivenia.bondapp.modules.groups.ScreenSteps.latestDialog
import io.brivenia.bondapp.modules.groups.ScreenSteps.resetBond
import io.brivenia.bondapp.modules.groups.ScreenSteps.signInWithBond
import io.brivenia.bondapp.modules.groups.ScreenSteps.startedForResult
import io.brivenia.bondapp.modules.groups.devices.GroupDevicesActivity
import io.brivenia.bondapp.modules.groups.grouptype.SelectGroupTypeActivity
import io.brivenia.bondapp.modules.groups.info.GroupInfoActivity
import io.brivenia.bondapp.modules.groups.selectdevices.SelectGroupDevicesActivity
import io.brivenia.bondapp.modules.groups.settings.GroupSettingsActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Group tiles and group control, create a group, edit a group, through the screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = ScreenSteps.TALL_SCREEN)
class GroupsTest {

    /**
     * Static, so one backend and one device serve every test in the class; they are lateinit
     * because they exist only once startStandIns has run.
     */
    companion object {
        private lateinit var backend: BackendStandIn
        /** A bridge with two fans and two lights */
        private lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start()
            // Adds a second fan and a second light, both in the Porch room, to the default
            // devices, so each group in these tests can hold two devices of one type.
            device = DeviceStandIn.start(devices = DeviceStandIn.DEFAULT_DEVICES + DeviceStandIn.Device("fan00002", "Porch Fan", "CF", "Porch") +
                DeviceStandIn.Device("light002", "Porch Light", "LT", "Porch"))
            System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            device.stop()
            backend.stop()
        }
    }

    /** Each test starts from a bridge with no groups. */
    @Before
    fun resetDevice() = resetBond(device)

    /**
     * Used to build intents and to read string resources, so that labels match the app's own text.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theGroupsTabShowsTheGroupsAndTheirTileButtonsControlEveryDevice() {
        // Two groups on one bridge; the last assert checks that tapping the tiles left exactly
        // these two in place.
        val groupID = fanGroup("gus@example.com", "Fans")
        val lightsID = newGroup("Lights", "light001", "light002")
        val dashboard = launch(Intent(app, DashboardActivity::class.java))
        val tabs = dashboard.findViewById<BottomNavigationView>(R.id.navigationView)
        // takeIf yields null until the Groups item is visible and titled with R.string.groups, so
        // the tab is selected only after that.
        await("the Groups tab") { tabs.menu.findItem(R.id.second_menu_item).takeIf { it.isVisible && it.title == app.getString(R.string.groups) } }
        tabs.selectedItemId = R.id.second_menu_item

        await("the group tile") { findText(dashboard.window.decorView, "Fans") }
        // tap finds a tile button's label, then clicks the remoteControlButton found inside that
        // label's parent; the label only locates the button.
        fun tap(button: String) = (await("the tile's $button button") { findText(dashboard.window.decorView, button) }.parent as View)
            .findViewById<View>(R.id.remoteControlButton).performClick()
        // Reads one key from each named device's state, in the order given, so listOf(3, 3) means
        // both fans report speed 3; !! throws if a device has no state.
        fun states(key: String, vararg devices: String) = devices.map { device.get("devices/$it/state")!![key].asInt }
        // Each tap is followed by an await on the device state, so the next tap starts only after
        // every device in the group has taken the previous command.
        tap("Speed 3")
        await("both fans at speed 3") { states("speed", "fan00001", "fan00002").takeIf { it == listOf(3, 3) } }
        tap("Power on")
        await("both fans on") { states("power", "fan00001", "fan00002").takeIf { it == listOf(1, 1) } }
        tap("Light on")
        await("both lights on") { states("light", "light001", "light002").takeIf { it == listOf(1, 1) } }
        tap("Light off")
        await("both lights off") { states("light", "light001", "light002").takeIf { it == listOf(0, 0) } }
        // Compared as sets, so the order of the IDs doesn't matter, but a third group would fail
        // the check.
        assertEquals(setOf(groupID, lightsID), device.get("groups")!!.keySet())
    }

    @Test
    fun aGroupIsCreatedFromAPickedTypeAndItsDevicesThenRenamed() {
        // The type screen picks ceiling fans, and its bottomButton starts the device picker for a
        // result.
        signInWithBond(backend, device, "gia@example.com")
        val type = launch(SelectGroupTypeActivity.buildIntent(app))
        clickRow(type, app.getString(R.string.ceiling_fan))
        type.findViewById<View>(R.id.bottomButton).performClick()

        val devices = launch(startedForResult(type))
        // One fan is picked from each room, giving fan00001 and fan00002.
        clickRow(devices, "Ceiling Fan")
        clickRow(devices, "Porch Fan")
        devices.findViewById<View>(R.id.bottomButton).performClick()

        // The info screen is the one the picker started for a result. single() on the next line
        // requires exactly one group on the bridge, which the reset before the test makes
        // possible.
        val info = launch(await("the group info screen") { shadowOf(devices).nextStartedActivityForResult?.intent })
        val group = device.get("groups")!!.entrySet().single().value.asJsonObject
        assertEquals(listOf("fan00001", "fan00002"), group["devices"].asJsonArray.map { it.asString }.sorted())
        // This is the name the app gave the new group without the user typing one.
        assertEquals("My Ceiling fans", group["name"].asString)

        // Tapping the name row opens a rename dialog; the new name must reach the device before
        // bottomButton ends the flow.
        clickRow(info, "My Ceiling fans")
        val rename = latestDialog()
        editTextIn(rename.window!!.decorView).setText("All Fans")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the new name on the bond") { device.get("groups")!!.entrySet().single().value.asJsonObject["name"].asString.takeIf { it == "All Fans" } }
        info.findViewById<View>(R.id.bottomButton).performClick()
        // The finish button starts SuccessActivity for a result from the info screen.
        assertEquals(SuccessActivity::class.java.name, shadowOf(info).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun aGroupIsRenamedLosesADeviceAndIsDeleted() {
        val groupID = fanGroup("gil@example.com", "Fans")
        val settings = launch(GroupSettingsActivity.buildIntent(app, groupID))
        // rename waits for both the device and the Name row, so the second call starts from a
        // screen that already shows the first new name.
        fun rename(from: String, to: String) {
            clickRow(settings, from)
            val rename = latestDialog()
            editTextIn(rename.window!!.decorView).setText(to)
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            await("the new name on the bond") { group(groupID)?.get("name")?.asString?.takeIf { it == to } }
            await("the new name in the Name row") { findText(settings.window.decorView, to) }
        }
        rename("Fans", "Porch Fans")
        // Again once the screen has settled (its one sync after opening is done): only the bond's update brings the name
        rename("Porch Fans", "Upstairs Fans")

        // The Devices row starts this group's device picker for a result.
        clickRow(settings, app.getString(R.string.devices))
        val devices = launch(startedForResult(settings))
        clickRow(devices, "Porch Fan")
        // Tapping a fan that is already picked asks for confirmation; here BUTTON_NEGATIVE is the
        // button whose effect the next await expects, the fan leaving the group.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Compared in order; only fan00001 may be left.
        await("one fan left in the group") { group(groupID)?.get("devices")?.asJsonArray?.map { it.asString }?.takeIf { it == listOf("fan00001") } }

        // Deletion is also confirmed with BUTTON_NEGATIVE. The screen finishing is awaited before
        // the device is checked for the group.
        shadowOf(settings).clickMenuItem(R.id.delete_group)
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        await("the settings screen to close") { settings.takeIf { it.isFinishing } }
        assertNull(group(groupID))
    }

    /** A signed-in user whose bond holds a group of both fans, made through the SDK as the create flow does. */
    private fun fanGroup(email: String, name: String): String {
        signInWithBond(backend, device, email)
        return newGroup(name, "fan00001", "fan00002")
    }

    private fun newGroup(name: String, vararg devices: String): String {
        // Each device is named by the bridge's bondID and its own ID; blockingFirst waits for the
        // first item, the new group's ID.
        val id = BondSDK.communication.createGroup(name, devices.map { UniqueDeviceID(device.bondID, it) }, null).blockingFirst()
        // A forced full sync, waited on, so the app holds the new group before any screen opens.
        BondHelper.getAllBonds(true, BondHelper.SyncType.FULL_SYNC).blockingGet()
        return id
    }

    /**
     * Null when the bridge holds no group with that ID, which assertNull relies on.
     */
    private fun group(id: String) = device.get("groups/$id")
}
