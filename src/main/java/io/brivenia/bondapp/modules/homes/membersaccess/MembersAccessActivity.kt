/*
 * Shows a home's active members and pending invitations as one sectioned list and turns taps into
 * view-model calls or screen launches. onCreate creates the view model and hands it the home ID
 * from the intent before the view and observers are set up, because both reach into the model. A
 * change to either member list rebuilds the whole list from the model's current values. A share
 * result emitted by the model opens the invite share screen for that invitation, and every
 * onResume lets the model reload its data.
 */
package io.brivenia.bondapp.modules.homes.membersaccess

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.homes.dealerprofile.DealerProfileActivity
import io.brivenia.bondapp.modules.homes.invite.identify.InviteIdentifyActivity
import io.brivenia.bondapp.modules.homes.invite.share.InviteShareActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.analyticsValue
import io.brivenia.bondapp.shared.extensions.badgeContent
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole

/**
 * Members of one home and its pending invitations. Owners and the dealer can invite someone; an
 * owner can remove a member (long press) and manage a pending invitation on the share screen.
 */
class MembersAccessActivity : BaseActivity(Screens.MEMBERS_AND_ACCESS) {

    /**
     * Built on first access, which is setContentView in onCreate; NONE skips locking because only
     * the main thread touches the binding.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        MembersAccessBindingFactory(this).invoke() as ActivityGenericListBinding
    }
    private val adapter = CommonListAdapter()
    private var viewModel: MembersAccessViewModel? = null

    /**
     * Read from the intent on every access. A missing extra gives an empty string, and that is
     * what setup and the launched screens then receive.
     */
    private val homeID: String
        get() = intent.getStringExtra("home_id").orEmpty()
    private val homeName: String
        get() = intent.getStringExtra("home_name").orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val model = ViewModelProvider(this)[MembersAccessViewModel::class.java]
        // The same model also goes to BaseActivity through baseViewModel, before
        // super.registerObservers runs.
        baseViewModel = model
        viewModel = model
        // setup receives the home ID before any observer or onResume call reaches the model.
        viewModel?.setup(homeID)
        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        // Also refreshes after the invite and share screens close.
        viewModel?.onResume()
    }

    override fun registerObservers() {
        super.registerObservers()
        // Either list changing rebuilds both sections, because rebuild reads both values from the
        // model rather than from the emitted one.
        viewModel?.activeMembersLiveData?.observe(this, MembersAccessObserver { rebuild() })
        viewModel?.pendingMembersLiveData?.observe(this, MembersAccessObserver { rebuild() })
        // A null value counts as not refreshing.
        viewModel?.isRefreshingLiveData?.observe(this) { binding.swipeRefreshLayout.isRefreshing = it == true }
        // Destructures the emitted value into the invited member and the share result, and opens
        // the share screen in managing mode for that invitation.
        viewModel?.inviteShareLiveData?.observe(this) { (member, result) ->
            startActivity(
                InviteShareActivity.buildIntent(
                    this,
                    role = member.role,
                    homeName = homeName,
                    shareUrl = result.shareUrl,
                    qrPayload = result.qrPayload,
                    expiresAt = result.expiresAt,
                    inviteeName = member.name,
                    isManagingPendingInvite = true,
                    homeID = homeID,
                    inviteID = member.id,
                    pendingMember = member
                )
            )
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.members_and_access)
        supportActionBar?.subtitle = homeName

        adapter.recyclerView = binding.recyclerView
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.adapter = adapter

        // Pull-to-refresh reloads through the model; the spinner stops only when
        // isRefreshingLiveData emits something other than true.
        binding.swipeRefreshLayout.setOnRefreshListener { viewModel?.refreshData() }
    }

    /**
     * Builds the list anew each time: active members, then pending invitations, then the invite
     * button. Each section is a list whose first item is its title, and an empty member list adds
     * no section at all.
     */
    private fun rebuild() {
        val model = viewModel ?: return
        val items = mutableListOf<List<CommonListItem>>()

        val active = model.activeMembersLiveData.value.orEmpty()
        if (active.isNotEmpty()) {
            items.add(listOf(CommonListItem.SectionTitle(getString(R.string.members_active))) + active.map { member ->
                val revoke = if (model.canRevoke(member)) ({ confirmRevoke(member) }) else null
                // A dealer's row opens the dealer's business contact; other rows remove on tap too.
                val dealerContact = member.businessContact?.takeIf { member.role == HomeRole.DEALER }
                // The title falls back to the e-mail, so the e-mail is shown as subtitle only when
                // it differs from the title; a member without a name doesn't show the e-mail
                // twice. When there is no dealer contact, a tap does the same as a long press, or
                // nothing when revoking isn't allowed.
                CommonListItem.MultilineWithBadge(
                    title = displayName(member),
                    badge = member.role.badgeContent(this),
                    subtitle = member.email?.takeIf { it != displayName(member) },
                    subtitleColorRes = R.color.gray_600,
                    identifier = "member-${member.id}",
                    onHoldCallback = revoke,
                    callback = if (dealerContact != null) {
                        { startActivity(DealerProfileActivity.buildIntent(this, displayName(member), dealerContact)) }
                    } else revoke
                )
            })
        }

        val pending = model.pendingMembersLiveData.value.orEmpty()
        if (pending.isNotEmpty()) {
            items.add(listOf(CommonListItem.SectionTitle(getString(R.string.members_pending))) + pending.map { member ->
                val expired = member.expiresAt?.let { it <= System.currentTimeMillis() } == true
                // expiresAt is compared with currentTimeMillis in milliseconds. A time equal to
                // now already counts as expired and turns the subtitle red, while a null expiresAt
                // never counts as expired. A tap asks the model for the share data, which comes
                // back through inviteShareLiveData.
                CommonListItem.MultilineWithBadge(
                    title = displayName(member),
                    badge = member.role.badgeContent(this),
                    subtitle = model.expiresInText(member),
                    subtitleColorRes = if (expired) R.color.orangey_red else R.color.gray_600,
                    identifier = "invite-${member.id}",
                    onHoldCallback = if (model.canRevoke(member)) ({ confirmRevoke(member) }) else null,
                    callback = if (model.getCanManageMembers()) ({ model.fetchInviteShare(member) }) else null
                )
            })
        }

        // The button is shown to those who can manage members and to a dealer sharer; the dealer
        // flag is also passed on to the invite flow.
        if (model.getCanManageMembers() || model.getSharerIsDealer()) {
            items.add(listOf(CommonListItem.Button(getString(R.string.members_invite), R.style.PrimaryButton_TextAppearance) {
                AnalyticsHelper.logAddMemberTapped()
                startActivity(InviteIdentifyActivity.buildIntent(this, homeID, homeName, model.getSharerIsDealer()))
            }))
        }
        // Assigning the sections replaces everything the adapter showed before.
        adapter.sectionedItems = items
    }

    /**
     * A null or blank name falls back to the e-mail, and to an empty string when that is null too.
     * For example, a name of "  " with an e-mail set gives the e-mail.
     */
    private fun displayName(member: HomeMember): String = member.name?.takeIf { it.isNotBlank() } ?: member.email.orEmpty()

    private fun confirmRevoke(member: HomeMember) {
        // Logged when the dialog opens, so a cancelled removal is counted too.
        AnalyticsHelper.logRevokeMemberTapped(member.role.analyticsValue, member.status.analyticsValue)
        // Only a PENDING status gets the invitation wording; every other status is treated as
        // removing a member, and the title names that member.
        val isInvite = member.status == HomeMember.Status.PENDING
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(if (isInvite) getString(R.string.members_revoke_invite_title) else getString(R.string.members_revoke_member_title, displayName(member)))
            .setMessage(if (isInvite) R.string.members_revoke_invite_message else R.string.members_revoke_member_message)
            .setPositiveButton(if (isInvite) R.string.members_revoke_invite else R.string.remove) { _, _ ->
                viewModel?.revoke(member)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        /**
         * homeName may be null; the activity then reads it as an empty string.
         */
        fun buildIntent(context: Context, homeID: String, homeName: String?): Intent =
            Intent(context, MembersAccessActivity::class.java).apply {
                putExtra("home_id", homeID)
                putExtra("home_name", homeName)
            }
    }
}
