/*
 * Exercises scenes end to end under Robolectric: playing one from its dashboard tile, creating one
 * through three chained picker screens, and renaming, editing and deleting one from its details.
 * The backend and device start once for the class, and each test begins from a reset bond. Most
 * tests create the "Evening" scene through `evening`, which also runs a full sync, so the app's
 * data holds the scene before any screen opens. Results travel between screens by hand through
 * receiveResult. Every check reads the bond through `device` or waits on screen text.
 */
package io.brivenia.bondapp.modules.scenes

import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondsdk.BondSDK
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.groups.ScreenSteps
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.groups.ScreenSteps.clickRow
import io.brivenia.bondapp.modules.groups.ScreenSteps.editTextIn
import io.brivenia.bondapp.modules.groups.ScreenSteps.findText
import io.brivenia.bondapp.modules.groups.ScreenSteps.latestDialog
import io.brivenia.bondapp.modules.groups.ScreenSteps.resetBond
import io.brivenia.bondapp.modules.groups.ScreenSteps.rowOf
import io.brivenia.bondapp.modules.groups.ScreenSteps.signInWithBond
import io.brivenia.bondapp.modules.groups.ScreenSteps.startedForResult
import io.brivenia.bondapp.modules.scenes.details.SceneDetailsActivity
import io.brivenia.bondapp.modules.scenes.newscene.NewSceneActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.SceneFlowData
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Run a scene from the Scenes tab, create a scene, edit a scene, through the screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = ScreenSteps.TALL_SCREEN)
class ScenesTest {

    companion object {
        private lateinit var backend: BackendStandIn
        private lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic
        fun startStandIns() {
            // Started before any test and stopped in reverse order after all of them.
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

    /** Each test starts from a bridge with no scenes. */
    @Before
    fun resetDevice() = resetBond(device)

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun thePlayButtonOfASceneTileRunsEveryActionOfTheScene() {
        evening("sam@example.com")
        val dashboard = launch(Intent(app, DashboardActivity::class.java))
        val tabs = dashboard.findViewById<BottomNavigationView>(R.id.navigationView)
        // The tab is looked up by its visible title and awaited, so the test goes on only once
        // that menu item is shown.
        val scenesTab = await("the Scenes tab") {
            (0 until tabs.menu.size()).map { tabs.menu.getItem(it) }.find { it.isVisible && it.title == app.getString(R.string.scenes) }
        }
        tabs.selectedItemId = scenesTab.itemId

        // rowOf turns the found title into its tile, so the play button is looked for within that
        // scene's tile.
        val tile = rowOf(await("the scene tile") { findText(dashboard.window.decorView, "Evening") })
        tile.findViewById<View>(R.id.playButton).performClick()
        // The two values must read back as 1 and 3, matching the two actions that `evening`
        // stored.
        await("the light on and the fan at speed 3") { listOf(state("light001", "light"), state("fan00001", "speed")).takeIf { it == listOf(1, 3) } }
    }

    @Test
    fun aSceneIsCreatedFromAPickedDeviceAndAction() {
        signInWithBond(backend, device, "sue@example.com")
        val newScene = launch(NewSceneActivity.buildIntent(app))
        clickRow(newScene, app.getString(R.string.add_group_or_device))
        // Each picker starts the next screen for a result. startedForResult yields that intent so
        // it can be launched here and answered later.
        val devicesIntent = startedForResult(newScene)
        val devices = launch(devicesIntent)
        clickRow(devices, "Kitchen Light")
        val actionsIntent = startedForResult(devices)
        val actions = launch(actionsIntent)
        clickRow(actions, app.getString(R.string.turn_light_on_with_brightness))
        val brightness = latestDialog()
        brightness.window!!.decorView.findViewById<NumberPicker>(R.id.numberPicker).value = 49 // 50%
        brightness.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The chosen brightness must show as 50% in the action text before the picker is closed.
        await("the action picked") { findText(actions.window.decorView, "Turn light on with brightness to 50%") }
        actions.findViewById<View>(R.id.bottomButton).performClick()

        // Each screen hands its result back to the one that started it
        shadowOf(devices).receiveResult(actionsIntent, shadowOf(actions).resultCode, shadowOf(actions).resultIntent)
        await("Done") { devices.findViewById<View>(R.id.bottomButton).takeIf { it.isShown } }.performClick()
        shadowOf(newScene).receiveResult(devicesIntent, shadowOf(devices).resultCode, shadowOf(devices).resultIntent)
        await("the light in the scene") { findText(newScene.window.decorView, "Kitchen Light") }
        newScene.findViewById<View>(R.id.bottomButton).performClick()

        await("the screen to close") { newScene.takeIf { it.isFinishing } }
        // single() requires exactly one scene on the bond, which holds only because each test
        // starts from a reset bond.
        val scene = device.get("scenes")!!.entrySet().single().value.asJsonObject
        assertEquals(app.getString(R.string.my_scene), scene["name"].asString)
        // Compared as serialized JSON, so the order and spelling of the fields must match exactly.
        assertEquals("""[{"device":"light001","action":"SetBrightness","argument":50}]""", scene["actors"].toString())
    }

    @Test
    fun aSceneIsRenamedPlayedLosesADeviceAndIsDeletedFromItsDetails() {
        val sceneID = evening("sid@example.com")
        val details = launch(SceneDetailsActivity.buildIntent(app, sceneID))
        // Tapping the name row opens the rename dialog.
        clickRow(details, "Evening")
        val rename = latestDialog()
        editTextIn(rename.window!!.decorView).setText("Night")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the new name on the bond") { device.get("scenes/$sceneID")?.get("name")?.asString?.takeIf { it == "Night" } }

        // The details screen's bottom button plays the scene, which shows as the light turning on.
        details.findViewById<View>(R.id.bottomButton).performClick()
        await("the light on") { state("light001", "light").takeIf { it == 1 } }

        rowOf(await("the fan's row") { findText(details.window.decorView, "Ceiling Fan") }).performLongClick()
        // In this dialog the negative button removes the fan, as the following wait for only the
        // light shows.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        await("only the light left on the bond") {
            device.get("scenes/$sceneID")!!["actors"].asJsonArray.map { it.asJsonObject["device"].asString }.takeIf { it == listOf("light001") }
        }
        // The screen is checked separately from the bond, and the light's row must remain on it.
        await("only the light left on the screen") { details.takeIf { findText(it.window.decorView, "Ceiling Fan") == null } }
        assertNotNull(findText(details.window.decorView, "Kitchen Light"))

        shadowOf(details).clickMenuItem(R.id.delete)
        // Here too the negative button confirms, after which the screen finishes and the scene is
        // gone from the bond.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        await("the details to close") { details.takeIf { it.isFinishing } }
        assertNull(device.get("scenes/$sceneID"))
    }

    @Test
    fun addingADeviceToASceneHandsItsActionsToTheNextScreen() {
        val sceneID = evening("sal@example.com")
        val details = launch(SceneDetailsActivity.buildIntent(app, sceneID))
        await("the fan's row") { findText(details.window.decorView, "Ceiling Fan") }
        clickRow(details, app.getString(R.string.add_group_or_device))
        // Android marshals the intent as it starts the screen
        val parcel = Parcel.obtain().apply { writeParcelable(startedForResult(details), 0); setDataPosition(0) }
        // The extras need the app's class loader to rebuild SceneFlowData.
        val intent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)!!.apply { setExtrasClassLoader(app.classLoader) }
        val flow = intent.getParcelableExtra<SceneFlowData>("scene_data")!!
        // The fan's stored speed of 3 must survive the marshalling as argument 3.
        assertEquals("3", flow.actions.single { it.action == "SetSpeed" }.argument.toString())
    }

    @Test
    fun aDeviceWhoseActionIsUncheckedLeavesTheSceneAndTheOtherDevicesStay() {
        val sceneID = evening("una@example.com")
        val details = launch(SceneDetailsActivity.buildIntent(app, sceneID))
        clickRow(details, "Ceiling Fan")
        val actions = launch(startedForResult(details))
        // Tapping the fan's action, which is already checked, unchecks it.
        clickRow(actions, app.getString(R.string.action_turn_on_with_speed))
        actions.findViewById<View>(R.id.bottomButton).performClick()
        await("only the light left on the bond") {
            device.get("scenes/$sceneID")!!["actors"].asJsonArray.map { it.asJsonObject["device"].asString }.takeIf { it == listOf("light001") }
        }
    }

    @Test
    fun aSceneScheduleWithNoTimeShowsOnlyItsDaysOnTheSceneTile() {
        val sceneID = evening("nia@example.com")
        // A schedule the bond keeps with no mark, so it has no time to show
        val sked = """{"enabled":true,"action":"TurnLightOn","days_of_week":[true,true,true,true,true,true,true]}"""
        // The schedule is posted straight to the bond's HTTP port with its token, without going
        // through the app's screens.
        val request = Request.Builder().url("http://127.0.0.1:${device.httpPort}/v2/scenes/$sceneID/skeds")
            .header("BOND-Token", device.token).post(sked.toRequestBody()).build()
        // use closes the response, and check fails the test on any status that is not a success.
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
        // A full sync brings the new schedule into the app before the dashboard opens.
        BondHelper.getAllBonds(true, BondHelper.SyncType.FULL_SYNC).blockingGet()
        val dashboard = launch(Intent(app, DashboardActivity::class.java))
        val tabs = dashboard.findViewById<BottomNavigationView>(R.id.navigationView)
        tabs.selectedItemId = await("the Scenes tab") {
            (0 until tabs.menu.size()).map { tabs.menu.getItem(it) }.find { it.isVisible && it.title == app.getString(R.string.scenes) }
        }.itemId

        val tile = rowOf(await("the scene tile") { findText(dashboard.window.decorView, "Evening") })
        // All seven days are true, so the tile shows the every-day label.
        await("the schedule's days alone") { findText(tile, app.getString(R.string.every_day)) }
    }

    /** A signed-in user whose bond holds the scene "Evening" (kitchen light on, fan at speed 3), made through the SDK as the create flow does. */
    private fun evening(email: String): String {
        signInWithBond(backend, device, email)
        val actions = listOf(
            SceneAction(BondActor(BondActor.Type.DEVICE, ActorID.Device("light001", device.bondID)), "TurnLightOn"),
            SceneAction(BondActor(BondActor.Type.DEVICE, ActorID.Device("fan00001", device.bondID)), "SetSpeed", 3),
        )
        // blockingGet waits for the bond's reply and returns the new scene's ID.
        val id = BondSDK.communication.createScene("Evening", actions).blockingGet()
        // The full sync loads the new scene into the app, so screens opened afterwards find it.
        BondHelper.getAllBonds(true, BondHelper.SyncType.FULL_SYNC).blockingGet()
        return id
    }

    /**
     * Throws a NullPointerException if the device has no state object; otherwise the key's value
     * is read as an Int.
     */
    private fun state(deviceID: String, key: String) = device.get("devices/$deviceID/state")!![key].asInt
}
