/*
 * Runs the account screens under Robolectric against a backend and a device that are started once
 * for the class. Each test signs in its own new user. Every screen is opened through launch, so
 * closeScreens can end them newest first. A move to another screen is followed by taking the
 * started intent from assertStarted and launching it by hand. Async results are polled with await,
 * whose block yields null until the wanted state appears. Tests that change state on the shared
 * servers, such as refused tokens or the shade's location, put it back in finally blocks, because
 * the servers outlive each test.
 */
package io.brivenia.bondapp.modules.account

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import brivenia.io.bondsdk.BondSDK
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import io.brivenia.bondapp.BondApplication
import io.brivenia.bondapp.R
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.account.accountinfo.AccountInfoActivity
import io.brivenia.bondapp.modules.account.changepassword.ChangePasswordActivity
import io.brivenia.bondapp.modules.account.dealer.mybusinesscard.MyBusinessCardActivity
import io.brivenia.bondapp.modules.account.dealer.mydealersinfo.MyDealersInfoActivity
import io.brivenia.bondapp.modules.account.dealer.mydealersinfo.MyDealersInfoViewModel
import io.brivenia.bondapp.modules.account.dealer.searchdealer.SearchDealerActivity
import io.brivenia.bondapp.modules.account.deleteaccount.DeleteAccountActivity
import io.brivenia.bondapp.modules.accountnotifications.AccountNotificationsActivity
import io.brivenia.bondapp.modules.appflip.AppFlipActivity
import io.brivenia.bondapp.modules.appflip.AppFlipResultCode
import io.brivenia.bondapp.modules.batterystatus.BatteryStatusActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.endless.EndlessListAdapter
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.fcc.FccComplianceActivity
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.bondapp.modules.loginflow.login.LoginActivity
import io.brivenia.bondapp.modules.opensource.OpenSourceDetailActivity
import io.brivenia.bondapp.modules.opensource.OpenSourceListActivity
import io.brivenia.bondapp.modules.usagehistory.UsageHistoryActivity
import io.brivenia.bondapp.screenTexts
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The account, notifications, usage history, battery, App Flip, dealers, business card, help and the static screens. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    /**
     * The backend and device are shared by every test in the class, so users and bonds that one
     * test creates stay on them for later tests; this is why each test signs in with a different
     * email.
     */
    companion object {
        /**
         * Every account that signIn registers gets this password, so the change-password and
         * delete-account steps type it as the current one.
         */
        private const val PASSWORD = "Secret-123"
        /**
         * Set in startStandIns; reading either field before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var backend: BackendStandIn
        private lateinit var device: DeviceStandIn

        /**
         * Runs once, before any test, so the servers and the system property are in place before
         * the first sign-in.
         */
        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start()
            device = DeviceStandIn.start(bpupPort = 0) // these tests reach it by the cloud or by its address, not by BPUP
            System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
        }

        /**
         * Stops the device before the backend, the reverse of the start order.
         */
        @AfterClass @JvmStatic
        fun stopStandIns() {
            device.stop()
            backend.stop()
        }
    }

    /**
     * The cast fails if Robolectric runs the tests with another application class.
     */
    private val app = RuntimeEnvironment.getApplication() as BondApplication
    /**
     * Each controller that launch builds is added here; closeScreens walks this list newest first
     * and ignores failures, so one broken screen does not stop the rest from closing.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** Ends the screens the test opened, so their background work stops before the next test signs in. */
    @After
    fun closeScreens() = screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * Changes the password and then deletes the account using the new password; it passes only if
     * the login screen starts and the backend no longer holds the user.
     */
    @Test
    fun accountInfoChangesThePasswordThenDeletesTheAccount() {
        signIn("ann@example.com")
        val account = launch(AccountInfoActivity.buildIntent(app))
        // The rows load asynchronously, so the test waits until the signed-in email shows among
        // the screen's texts.
        await("the account rows") { screenTexts(account).takeIf { "ann@example.com" in it } }

        // Clicking through the shadow fires the options item as a tap would; the account screen
        // stays open, so its menu can be used again below.
        shadowOf(account).clickMenuItem(R.id.change_password)
        // The app only records that the screen was started; launch builds that screen from the
        // recorded intent so the test can fill it in.
        val change = launch(assertStarted(ChangePasswordActivity::class.java))
        change.type(R.id.currentPasswordEditText, PASSWORD)
        change.type(R.id.newPasswordEditText, "New-pass-456")
        change.type(R.id.confirmPasswordEditText, "New-pass-456")
        // The button is polled until enabled because each typed field passes through the debounce
        // before the screen validates the form.
        await("the button") { change.findViewById<View>(R.id.changePasswordButton).takeIf { it.isEnabled } }.performClick()
        val success = launch(assertStarted(SuccessActivity::class.java))
        assertTrue(app.getString(R.string.password_changed) in screenTexts(success))

        // The same account screen is reused, so this deletion runs after the password change has
        // succeeded.
        shadowOf(account).clickMenuItem(R.id.delete_account)
        val delete = launch(assertStarted(DeleteAccountActivity::class.java))
        delete.type(R.id.passwordEditText, "New-pass-456") // the new password signs in again before the delete
        await("the button") { delete.findViewById<View>(R.id.deleteAccountButton).takeIf { it.isEnabled } }.performClick()
        // assertStarted drains the started intents until the login screen's intent appears.
        assertStarted(LoginActivity::class.java)
        assertNull(backend.user("ann@example.com"))
    }

    /**
     * Turning the battery switch off must reach the backend as the account setting
     * notifications_battery_enabled being false.
     */
    @Test
    fun turningOffBatteryNotificationsSavesTheAccountSetting() {
        signIn("bo@example.com")
        val screen = launch(AccountNotificationsActivity.buildIntent(app))
        // Waiting for the switch to be checked makes the click a change from on to off, not a
        // click on a state that has not loaded yet.
        await("the battery toggle") { screen.findViewById<SwitchCompat>(R.id.switchView)?.takeIf { it.isChecked } }.performClick()
        // takeIf returns non-null only once the saved value is false, so a missing user, a missing
        // setting or a true value all keep the poll going.
        await("the setting saved") { backend.user("bo@example.com")?.settings?.get("notifications_battery_enabled")?.asBoolean?.takeIf { !it } }
    }

    /**
     * Twenty-five actions make the first page hold at least 20 rows; scrolling to the end must
     * load the rest, for exactly 25.
     */
    @Test
    fun usageHistoryLoadsTheNextPageAtTheEndOfTheList() {
        signIn("cy@example.com")
        // Each blocking action call adds one entry to the account's history before the screen
        // opens.
        repeat(25) { BondSDK.backend.executeDeviceAction("ZPAA00001", "fan00001", "TogglePower", null).blockingAwait() }
        val screen = launch(UsageHistoryActivity.buildIntent(app))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Only usage-history items are counted, so other kinds of items in the adapter's list do
        // not affect the totals.
        fun rows() = (list.adapter as EndlessListAdapter).currentList.count { it is CommonListItem.UsageHistory }
        await("the first page") { rows().takeIf { it >= 20 } }
        // Scrolling to the adapter's last position is what makes the endless list ask for its next
        // page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        await("the second page") { rows().takeIf { it == 25 } }
    }

    /** PATCHes [body] into the stand-in bridge's shade, at [topic] below it. */
    private fun patchShade(topic: String, body: String) = OkHttpClient().newCall(
        Request.Builder().url("http://127.0.0.1:${device.httpPort}/v2/devices/shade001$topic").header("BOND-Token", device.token)
            .patch(body.toRequestBody("application/json".toMediaType())).build()
    ).execute().close()

    /**
     * The shade must reach the battery screen with a battery of 20, both in the backend's copy of
     * the bridge and on the device itself.
     */
    @Test
    fun batteryStatusListsTheDeviceWithALowBattery() {
        signIn("di@example.com")
        // An empty path to device.get gives the device's whole document; its shade's battery is
        // set before that document is provisioned on the backend.
        val shadow = device.get("")!!.apply { getAsJsonObject("devices").getAsJsonObject("shade001").getAsJsonObject("state").addProperty("battery", 20) }
        // The bond is tied to the signed-in account's code; the !! fails if no account code is
        // set.
        backend.provisionBond(device.bondID, BondSDK.backend.accountCode!!, shadow, device.token)
        // The device's own state is patched to match the provisioned copy.
        patchShade("/state", """{"battery":20}""")
        // The dashboard keeps the active home's bonds in the database, where the battery screen reads them first
        HomesHelper.ensureActiveHome().blockingAwait()
        // The blocking calls hold the test until the active home and its bonds are stored, so the
        // screen opened next finds them.
        BondHelper.getAllBonds(getFromBackend = true, sync = BondHelper.SyncType.DONT_SYNC).blockingGet()

        // The extra asks the battery screen to show the status list.
        val screen = launch(BatteryStatusActivity.buildIntent(app).putExtra("show_battery_status", true))
        await("the shades") { screenTexts(screen).takeIf { "Bedroom Shades" in it } }
    }

    /**
     * Same as the test above, but the shade has no location, both in the provisioned document and
     * on the device.
     */
    @Test
    fun batteryStatusListsALowBatteryDeviceThatHasNoLocation() {
        signIn("fay@example.com")
        val shadow = device.get("")!!.apply {
            getAsJsonObject("devices").getAsJsonObject("shade001").apply {
                // Removing the key leaves the provisioned document with no location field at all.
                remove("location")
                getAsJsonObject("state").addProperty("battery", 20)
            }
        }
        backend.provisionBond(device.bondID, BondSDK.backend.accountCode!!, shadow, device.token)
        patchShade("/state", """{"battery":20}""")
        // A null location in the patch clears it on the device.
        patchShade("", """{"location":null}""")
        // The try keeps the restore below running even when the wait times out.
        try {
            HomesHelper.ensureActiveHome().blockingAwait()
            BondHelper.getAllBonds(getFromBackend = true, sync = BondHelper.SyncType.DONT_SYNC).blockingGet()

            val screen = launch(BatteryStatusActivity.buildIntent(app).putExtra("show_battery_status", true))
            await("the shades") { screenTexts(screen).takeIf { "Bedroom Shades" in it } }
        } finally {
            // Restores the shade's location, because the device outlives this test and later tests
            // expect it.
            patchShade("", """{"location":"Bedroom"}""")
        }
    }

    /**
     * No user signs in here; the screen is built directly rather than through launch, so
     * closeScreens never ends it.
     */
    @Test
    fun appFlipChecksItsCallerAndCancelReturnsItsResult() {
        val flip = Robolectric.buildActivity(
            AppFlipActivity::class.java, Intent(app, AppFlipActivity::class.java).putExtra("CLIENT_ID", "YOUR_APP_FLIP_CLIENT_ID")
        ).setup().get()
        // Not started for a result by the assistant app: the caller check refuses it
        assertTrue(flip.isFinishing)
        // The refusal finishes the screen with this result code and the INVALID_CLIENT error code
        // in its result intent.
        assertEquals(-2, shadowOf(flip).resultCode)
        // getIntExtra defaults to 0, so a missing ERROR_CODE extra fails the comparison.
        assertEquals(AppFlipResultCode.INVALID_CLIENT.errorCode, shadowOf(flip).resultIntent.getIntExtra("ERROR_CODE", 0))

        // Cancel still runs on the finishing screen, and its result intent must then carry
        // CANCELLED_BY_USER.
        flip.findViewById<View>(R.id.cancelButton).performClick()
        assertEquals(AppFlipResultCode.CANCELLED_BY_USER.errorCode, shadowOf(flip).resultIntent.getIntExtra("ERROR_CODE", 0))
    }

    /**
     * A card found by search must reach the backend and then appear on my dealers once the search
     * reports success.
     */
    @Test
    fun aDealerFoundBySearchIsAddedToMyDealers() {
        signIn("eli@example.com")
        val dealers = launch(MyDealersInfoActivity.buildIntent(app))
        // The search button is shown only after the dealers screen has loaded.
        await("the search button") { dealers.findViewById<View>(R.id.searchButton).takeIf { it.isShown } }.performClick()
        // The intent is kept, because receiveResult later needs the same intent that started the
        // search.
        val searchIntent = assertStarted(SearchDealerActivity::class.java)
        val search = launch(searchIntent)
        // Sets the query without submitting it.
        search.findViewById<SearchView>(R.id.searchView).setQuery("Alex", false)
        // Waits until a result row with its third button exists in the list, then taps that
        // button.
        await("the result") { search.findViewById<RecyclerView>(R.id.recyclerView).findViewById<View>(R.id.thirdButton) }.performClick()
        // The poll ends once the backend's list of business cards for this user holds the dealer's
        // address.
        await("the card in my list") { backend.user("eli@example.com")?.businessCards?.takeIf { "alex@dealer1.example" in it } }

        // The search screen was launched separately, so its OK result is handed back to my dealers
        // by hand.
        shadowOf(dealers).receiveResult(searchIntent, Activity.RESULT_OK, null)
        await("the card on my dealers") { screenTexts(dealers).takeIf { "Alex Dealer" in it } }
    }

    /**
     * A refresh whose card fetch fails must still clear the refreshing state.
     */
    @Test
    fun aFailedRefreshOfMyDealersStopsTheSpinner() {
        signIn("hal@example.com")
        val dealers = launch(MyDealersInfoActivity.buildIntent(app))
        // Waiting for the search button means the first load is done before the refresh is
        // started.
        await("the search button") { dealers.findViewById<View>(R.id.searchButton).takeIf { it.isShown } }
        val refresh = dealers.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // ViewModelProvider returns the instance the activity already holds, so onRefresh acts on
        // the screen's own state.
        val model = ViewModelProvider(dealers as MyDealersInfoActivity)[MyDealersInfoViewModel::class.java]
        backend.refuseTokens = true // the card fetch fails
        try {
            refresh.isRefreshing = true // as a pull does, before it calls onRefresh
            // onRefresh is called directly, in place of the listener a pull would trigger.
            model.onRefresh()
            // The poll ends once the view model has posted an error value.
            await("the failed fetch") { model.snackbarErrorLiveData.value }
        } finally {
            // Token refusal is switched back off even if the wait fails, because the backend is
            // shared by later tests.
            backend.refuseTokens = false
        }
        assertFalse(refresh.isRefreshing)
    }

    /**
     * Signs in as a business account, opens its card and shares it; the shared text must start
     * with the share message and end with this account's email query.
     */
    @Test
    fun aDealerSharesTheirBusinessCard() {
        signIn("alex@dealer1.example") // the directory holds a card for this account, so it is a business account
        val card = launch(MyBusinessCardActivity.buildIntent(app))
        await("the card") { screenTexts(card).takeIf { "Springfield Fans & Shades" in it } }

        card.findViewById<View>(R.id.topRightImageView).performClick()
        // Started intents are drained until a chooser appears; other intents taken along the way
        // are lost.
        val chooser = await("the share sheet") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }
        // The chooser wraps the share intent, and the text sits in that inner intent's EXTRA_TEXT.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.startsWith(app.getString(R.string.share_my_business_card_message)))
        assertTrue(shared.endsWith("email=alex@dealer1.example"))
    }

    /**
     * The help rows start no screen; a licence row opens its detail; the FCC screen shows its
     * compliance text.
     */
    @Test
    fun helpOpenSourceLicencesAndTheFccScreen() {
        val help = launch(HelpActivity.buildIntent(app))
        listOf(R.id.knowledgeBaseContainer, R.id.myTicketsContainer, R.id.chatContainer).forEach { help.findViewById<View>(it).performClick() }
        // Lets the main looper run anything the clicks posted before the queue is checked.
        idle()
        assertNull(shadowOf(app).nextStartedActivity) // the support SDK stand-ins have no screens to show

        val licences = launch(OpenSourceListActivity.buildIntent(app))
        val list = licences.findViewById<RecyclerView>(R.id.recyclerView)
        // The view holder is null until the list has laid out its first row, so the test waits for
        // it.
        val row = await("the licence rows") { list.findViewHolderForAdapterPosition(0) }.itemView
        val library = row.findViewById<TextView>(R.id.titleTextView).text.toString()
        row.performClick()
        val detail = launch(assertStarted(OpenSourceDetailActivity::class.java))
        // The detail screen takes its title from the tapped library's name.
        assertEquals(library, detail.title)
        assertTrue(detail.findViewById<TextView>(R.id.bodyTextView).text.isNotBlank()) // its licence

        val fcc = launch(FccComplianceActivity.buildIntent(app))
        // Matches on a part of the text, so surrounding wording does not matter.
        assertTrue(screenTexts(fcc).any { "part 15 of the FCC Rules" in it })
    }

    /** Creates and shows the screen an intent names, as Android would, and keeps it to close after the test. */
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().also { screens += it }.get()

    /**
     * Registers the user with this password first, so the app's sign-in finds the account.
     */
    private fun signIn(email: String) {
        CognitoUserPool.addUser(email, PASSWORD)
        // The package-qualified name calls the app's top-level signIn, not this member.
        io.brivenia.bondapp.signIn(email, PASSWORD)
    }

    /** Types into a field and lets the screen's 300 ms debounce pass. */
    private fun Activity.type(id: Int, text: String) {
        // Setting the text fires the field's text listeners, as typing would.
        findViewById<EditText>(id).setText(text)
        // Sleeping 400 ms covers the 300 ms debounce; idle then runs the main-looper work that the
        // debounce queued.
        Thread.sleep(400)
        idle()
    }

    /**
     * Moves the main looper's clock 50 ms forward and runs the tasks that fall due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Waits for the app to start a screen of [screen] (skipping others it starts first) and gives its intent. */
    private fun assertStarted(screen: Class<out Activity>): Intent =
        await(screen.simpleName) {
            // Each pass drains started intents and drops those for other screens for good;
            // firstOrNull stops at the match, so later intents stay queued, and a null result
            // keeps await polling.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
        }
}
