/*
 * Drives the homes screens under Robolectric with a BackendStandIn. The tests set up homes,
 * invites and users directly on the backend, then read those same objects back to see what the
 * screens did. This class keeps private copies of the screen helpers, and its launch records each
 * ActivityController so closeScreens can end them after every test. Each test signs in a fresh
 * user, builds what it needs with ownedHome and invite, taps through a screen, and awaits either
 * the screen closing or a field changing on the backend. Address search finds the two places added
 * to PlacesClient once for the class.
 */
package io.brivenia.bondapp.modules.homes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import brivenia.io.bondsdk.BondSDK
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.net.PlacesClient
import io.brivenia.bondapp.R
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.homes.createhome.CreateHomeActivity
import io.brivenia.bondapp.modules.homes.homelist.HomeListActivity
import io.brivenia.bondapp.modules.homes.homesettings.HomeSettingsActivity
import io.brivenia.bondapp.modules.homes.invite.identify.InviteIdentifyActivity
import io.brivenia.bondapp.modules.homes.invite.role.InviteRoleActivity
import io.brivenia.bondapp.modules.homes.invite.share.InviteShareActivity
import io.brivenia.bondapp.modules.homes.membersaccess.MembersAccessActivity
import io.brivenia.bondapp.modules.homes.receiveinvite.ReceiveInviteActivity
import io.brivenia.bondapp.modules.loginflow.SplashActivity
import io.brivenia.bondapp.screenTexts
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.views.SearchBarView
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** Choose or manage a home, invite someone, accept or decline an invite link, through the homes screens. */
@RunWith(RobolectricTestRunner::class)
class HomesFlowTest {

    companion object {
        private lateinit var backend: BackendStandIn
        private lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start()
            // Discovery goes to the stand-in on a free port (30007 may be taken by another run on this machine)
            device = DeviceStandIn.start(bpupPort = 0)
            System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
            // The tests find these places by typing part of their text; the last string is the
            // full address that the app stores on the home.
            PlacesClient.addPlace("p-ocean", "1 Ocean Drive", "Miami Beach, FL, USA", "1 Ocean Drive, Miami Beach, FL 33139, USA", LatLng(25.77, -80.13))
            PlacesClient.addPlace("p-pine", "12 Pine Road", "Aspen, CO, USA", "12 Pine Road, Aspen, CO 81611, USA", LatLng(39.19, -106.82))
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            device.stop()
            backend.stop()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The controllers of every screen launch built, in the order they were built.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** Ends the screens the test opened, so their background work stops before the next test signs in. */
    @After
    fun closeScreens() = screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    @Test
    fun newHomeFromTheHomeListBecomesTheActiveHome() {
        signIn("nia@example.com")
        val list = launch(HomeListActivity.buildIntent(app))
        // A user with no homes sees newHomeButton; await holds until that button is shown.
        await("the empty state") { list.findViewById<View>(R.id.newHomeButton).takeIf { it.isShown } }.performClick()
        val create = launch(assertStarted(CreateHomeActivity::class.java))

        create.findViewById<EditText>(R.id.nameEditText).setText("Beach House")
        // The address row starts the address search for a result, which pickAddress then
        // completes.
        create.findViewById<View>(R.id.addressTextView).performClick()
        pickAddress(create, "ocean dr", "1 Ocean Drive")
        // createButton is only enabled once both a name and an address are set.
        await("a name and an address") { create.findViewById<View>(R.id.createButton).takeIf { it.isEnabled } }.performClick()

        await("the screen to close") { create.takeIf { it.isFinishing } }
        // single fails if there is no home with this name, or more than one.
        val home = backend.homes.values.single { it.name == "Beach House" }
        assertEquals("1 Ocean Drive, Miami Beach, FL 33139, USA", home.address)
        // The new home must also be the one HomesHelper reports as active.
        assertEquals(home.id, HomesHelper.getActiveHomeID())
    }

    @Test
    fun anOwnerRenamesThenDeletesAHome() {
        val owner = signIn("otto@example.com")
        // The owner holds a second home besides the one that is renamed and deleted.
        ownedHome(owner, "Cabin")
        val home = ownedHome(owner, "Old Barn")
        val settings = launch(HomeSettingsActivity.buildIntent(app, home.id))

        clickRow(settings, "Old Barn")
        val rename = latestDialog()
        editTextIn(rename.window!!.decorView).setText("New Barn")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // ownedHome returns the same object it stored in backend.homes, so reading name here sees
        // what the backend sets on that object.
        await("the new name") { home.name.takeIf { it == "New Barn" } }

        clickRow(settings, app.getString(R.string.address))
        // The query's case differs from that of the stored address.
        pickAddress(settings, "ASPEN", "12 Pine Road")
        await("the new address") { home.address.takeIf { it == "12 Pine Road, Aspen, CO 81611, USA" } }

        // The delete item is used only after the screen's texts show the new name.
        await("the home in the list") { settings.takeIf { screenTexts(it).contains("New Barn") } }
        shadowOf(settings).clickMenuItem(R.id.delete_home)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the screen to close") { settings.takeIf { it.isFinishing } }
        assertTrue(home.id !in backend.homes)
    }

    @Test
    fun aMemberLeavesAHome() {
        val member = signIn("mia@example.com")
        // The owner is a second registered user; the signed-in user is then added as a member
        // directly on the backend's home.
        val home = ownedHome(backend.registerToken(UUID.randomUUID().toString(), "owen@example.com"), "Owen's Flat")
        home.members[member.id] = BackendStandIn.Member(member.id, "member", System.currentTimeMillis(), null)
        val settings = launch(HomeSettingsActivity.buildIntent(app, home.id))

        await("the home") { settings.takeIf { screenTexts(it).contains("Owen's Flat") } }
        // For a member, the delete_home item leaves the home; the check is that the user's ID is
        // gone from the home's members.
        shadowOf(settings).clickMenuItem(R.id.delete_home)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the screen to close") { settings.takeIf { it.isFinishing } }
        assertTrue(member.id !in home.members)
    }

    @Test
    fun anOwnerInvitesAMemberThenRevokesTheInvitation() {
        val owner = signIn("olive@example.com")
        val home = ownedHome(owner, "Lake House")
        // Opens settings and taps its members row in one step; assertStarted then takes the screen
        // that the row started.
        clickRow(launch(HomeSettingsActivity.buildIntent(app, home.id)), app.getString(R.string.members_and_access))
        val members = launch(assertStarted(MembersAccessActivity::class.java))

        clickRow(members, app.getString(R.string.members_invite))
        val identify = launch(assertStarted(InviteIdentifyActivity::class.java))
        identify.findViewById<EditText>(R.id.labelEditText).setText("Pat")
        identify.findViewById<View>(R.id.continueButton).performClick()
        val role = launch(assertStarted(InviteRoleActivity::class.java))
        // The member role is chosen by tapping the cardView inside memberCard.
        role.findViewById<View>(R.id.memberCard).findViewById<View>(R.id.cardView).performClick()
        role.findViewById<View>(R.id.continueButton).performClick()
        val share = launch(assertStarted(InviteShareActivity::class.java))

        // The backend must hold exactly one invite for this home, carrying the chosen role and the
        // typed label. The share screen must show text containing /i/ followed by that invite's
        // token.
        val invite = backend.invites.values.single { it.homeID == home.id }
        assertEquals("member" to "Pat", invite.role to invite.identifier)
        assertTrue(screenTexts(share).any { it.contains("/i/${invite.token}") })

        // A new members screen is opened from an intent instead of going back through the screens
        // already open.
        val again = launch(MembersAccessActivity.buildIntent(app, home.id, "Lake House"))
        // A long click on the invite's row asks to revoke it; the positive button confirms.
        await("the pending invitation") { findText(again.window.decorView, "Pat") }.let(::rowOf).performLongClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the invitation to go") { backend.invites.takeIf { invite.id !in it } }
    }

    @Test
    fun anInviteLinkIsAcceptedAndAnotherDeclined() {
        val guest = signIn("gus@example.com")
        // The owner is registered with a name as well, and is the inviter that invite looks up by
        // email below.
        val home = ownedHome(backend.registerToken(UUID.randomUUID().toString(), "hana@example.com", "Hana"), "Hana's House")

        val accepted = invite(home, "hana@example.com")
        // An invite link opened through SplashActivity must lead to ReceiveInviteActivity.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("bondapp://invite/${accepted.token}"), app, SplashActivity::class.java))
        val receive = launch(assertStarted(ReceiveInviteActivity::class.java))
        await("the invite") { receive.findViewById<View>(R.id.acceptButton).takeIf { it.isShown } }
        assertTrue(screenTexts(receive).contains("Hana's House"))
        receive.findViewById<View>(R.id.acceptButton).performClick()
        assertStarted(DashboardActivity::class.java)
        // Accepting must make the guest a member of the home object on the backend.
        assertEquals("member", home.members[guest.id]?.role)

        // The second invite is for another home of the same owner, who is looked up again by
        // email.
        val declined = invite(ownedHome(backend.user("hana@example.com")!!, "Hana's Shop"), "hana@example.com")
        // This screen is opened directly from buildIntent with the token, without the link.
        val second = launch(ReceiveInviteActivity.buildIntent(app, declined.token))
        await("the invite") { second.findViewById<View>(R.id.declineButton).takeIf { it.isShown } }.performClick()
        await("the screen to close") { second.takeIf { it.isFinishing } }
        // Declining changes the status field of the invite object on the backend.
        assertEquals("declined", declined.status)
    }

    /** In the address search [from] opened: types [typed], taps the prediction [pick] and hands the picked place back. */
    private fun pickAddress(from: Activity, typed: String, pick: String) {
        // from must already have started the search for a result, or search is null and .intent
        // throws; reading it also removes it from the queue.
        val search = shadowOf(from).nextStartedActivityForResult
        val picker = launch(search.intent)
        picker.findViewById<SearchBarView>(R.id.searchBar).setQuery(typed)
        clickRow(picker, pick)
        await("the picked place") { picker.takeIf { it.isFinishing } }
        // Robolectric doesn't hand results between activities on its own, so the picker's result
        // code and intent are passed back to from here.
        shadowOf(from).receiveResult(search.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** Creates and shows the screen an intent names, as Android would, and keeps it to close after the test. */
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().also { screens += it }.get()

    private fun signIn(email: String): BackendStandIn.User {
        CognitoUserPool.addUser(email, "Secret-123")
        io.brivenia.bondapp.signIn(email, "Secret-123")
        // What the previous user's sign-out leaves
        HomesHelper.clear()
        // Registering a token for the email gives the User that the tests use as owner or member.
        return backend.registerToken(UUID.randomUUID().toString(), email)
    }

    private fun ownedHome(owner: BackendStandIn.User, name: String): BackendStandIn.Home {
        val now = System.currentTimeMillis()
        // The ID is the first 8 characters of a random UUID, and the code is the name's letters in
        // capitals: Old Barn gives OLDBARN, and Owen's Flat gives OWENSFLAT.
        return BackendStandIn.Home(UUID.randomUUID().toString().take(8), name, name.uppercase().filter(Char::isLetter), now).also {
            // The owner is set as a member with role owner before the home is stored on the
            // backend.
            it.members[owner.id] = BackendStandIn.Member(owner.id, "owner", now, null)
            backend.homes[it.id] = it
        }
    }

    private fun invite(home: BackendStandIn.Home, inviterEmail: String): BackendStandIn.Invite {
        // Times are in seconds: the invite is created now and expires 3600 seconds, one hour,
        // later. The ID is 8 UUID characters and the token is a UUID without dashes, 32
        // characters. The inviter must already be registered, or !! throws.
        val now = System.currentTimeMillis() / 1000
        return BackendStandIn.Invite(UUID.randomUUID().toString().take(8), UUID.randomUUID().toString().replace("-", ""),
            home.id, backend.user(inviterEmail)!!.id, "member", null, null, null, now, now + 3600)
            .also { backend.invites[it.id] = it }
    }

    /**
     * Only a showing AlertDialog counts, so a dialog that was already dismissed is never returned.
     */
    private fun latestDialog(): AlertDialog =
        await("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

    /** Taps the list row that shows [text]. */
    private fun clickRow(activity: Activity, text: String) =
        await(text) { findText(activity.window.decorView, text) }.let(::rowOf).performClick()

    private fun findText(view: View, text: String): View? = when {
        !view.isShown -> null
        // The text must match exactly; a narrow no-break space in the view's text is not treated
        // as a space.
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /** The row of a list that holds [view] (a button row's button itself). */
    private fun rowOf(view: View): View =
        if (view.hasOnClickListeners() || view.parent is RecyclerView) view else rowOf(view.parent as View)

    /**
     * Returns the view itself or the first EditText below it; a non-group leaf throws, runCatching
     * absorbs that, and firstNotNullOf throws if nothing is found.
     */
    private fun editTextIn(view: View): EditText =
        view as? EditText ?: (0 until (view as ViewGroup).childCount).firstNotNullOf {
            runCatching { editTextIn(view.getChildAt(it)) }.getOrNull()
        }

    /** Waits for the app to start a screen of [screen] (skipping others it starts first) and gives its intent. */
    private fun assertStarted(screen: Class<out Activity>): Intent =
        await(screen.simpleName) {
            // Consumes started intents until one names the class; those passed over are lost.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
        }
}
