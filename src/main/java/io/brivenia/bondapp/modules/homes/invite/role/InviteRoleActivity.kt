/*
 * Lets the user pick a role for a new home member and starts the matching invite path. Member and
 * dealer choices go to the view model's createInvite, and its result comes back through
 * inviteResultLiveData to open the share screen. An owner choice either shows an alert about an
 * existing pending owner transfer or opens the self-role screen with this screen's own intent
 * extras. Choosing to view the pending invite in that alert makes the view model fetch its share
 * details, which arrive on pendingShareLiveData and open the share screen marked as managing a
 * pending invite. When a screen started for INVITE_FLOW returns INVITE_FLOW_DONE, this screen
 * passes that result on and closes.
 */
package io.brivenia.bondapp.modules.homes.invite.role

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityInviteRoleBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.homes.invite.selfrole.InviteSelfRoleActivity
import io.brivenia.bondapp.modules.homes.invite.share.InviteShareActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class InviteRoleActivity : BaseActivity(Screens.INVITE_ROLE) {
    companion object {
        /**
         * The extra keys written here are read back both by this activity and by
         * InviteRoleViewModel.setupWithIntent, so a key must be renamed in every place at once.
         */
        fun buildIntent(
            context: Context, homeID: String, homeName: String,
            sharerIsDealer: Boolean, label: String
        ): Intent =
            Intent(context, InviteRoleActivity::class.java).apply {
                putExtra("home_id", homeID)
                putExtra("home_name", homeName)
                putExtra("invite_sharer_is_dealer", sharerIsDealer)
                putExtra("invite_label", label)
            }
    }

    /**
     * NONE mode skips locking; the binding is read from onCreate and from view callbacks on the
     * main thread.
     */
    private val binding: ActivityInviteRoleBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityInviteRoleBinding.inflate(layoutInflater)
    }
    private var viewModel: InviteRoleViewModel? = null
    /**
     * Stays null until a card is tapped. While it is null, onContinueTapped does nothing and the
     * invite-result observer drops results.
     */
    private var selectedRole: HomeRole? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // ViewModelProvider gives back the same view model after a configuration change, so its
        // LiveData may already hold values when observers are registered.
        val model = ViewModelProvider(this).get(InviteRoleViewModel::class.java)
        this.baseViewModel = model
        viewModel = model
        // This must run before setupView, because setupView reads dealerAssignedLiveData and
        // setupWithIntent is what fills it.
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forward the result of the invite flow and close this screen.
        if (requestCode == RequestCodes.INVITE_FLOW && resultCode == ResultCodes.INVITE_FLOW_DONE) {
            setResult(ResultCodes.INVITE_FLOW_DONE)
            finish()
            return
        }
        // Other request and result codes go to the default handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun registerObservers() {
        super.registerObservers()
        // A pair already held when this screen is created was handled by an earlier instance.
        val handledPending = viewModel?.pendingShareLiveData?.value
        viewModel?.pendingShareLiveData?.observe(this) { pending ->
            pending ?: return@observe
            // LiveData hands its current value to a new observer at once. Comparing by identity
            // skips that replayed pair, so a recreated screen does not reopen the share screen. A
            // later fetch posts a new Pair object, which passes this check.
            if (pending === handledPending) return@observe
            openPendingInvite(pending.first, pending.second)
        }
        viewModel?.inviteResultLiveData?.observe(this) { result ->
            result ?: return@observe
            // selectedRole is not kept across recreation. A result replayed to a new instance
            // therefore finds it null and is dropped.
            val role = selectedRole ?: return@observe
            val homeName = intent.getStringExtra("home_name") ?: ""
            // Started for INVITE_FLOW so that its done result reaches onActivityResult above,
            // which closes this screen as well.
            startActivityForResult(
                InviteShareActivity.buildIntent(this, role, homeName, result.shareUrl, result.qrPayload, result.expiresAt),
                RequestCodes.INVITE_FLOW
            )
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.invite_new_member_title)

        binding.memberCard.setLeftIcons(R.drawable.ic_role_member, R.drawable.ic_role_member, R.color.azure, R.color.charcoal_grey)
        binding.memberCard.setup(getString(R.string.member), getString(R.string.invite_role_member_detail), onSelected = { onRolePicked(HomeRole.MEMBER) })
        // The value is read once here and not observed, so later changes do not update the dealer
        // card.
        val dealerAssigned = viewModel?.dealerAssignedLiveData?.value == true
        binding.dealerCard.setLeftIcons(R.drawable.ic_role_dealer, R.drawable.ic_role_dealer, R.color.azure, R.color.charcoal_grey)
        binding.dealerCard.setup(
            if (dealerAssigned) getString(R.string.invite_role_dealer_assigned_title) else getString(R.string.dealer),
            getString(R.string.invite_role_dealer_detail), onSelected = { onRolePicked(HomeRole.DEALER) })
        // A disabled dealer card is one guard; createInvite also refuses DEALER when a dealer is
        // assigned.
        binding.dealerCard.isCardDisabled = dealerAssigned
        binding.ownerCard.setLeftIcons(R.drawable.ic_role_owner, R.drawable.ic_role_owner, R.color.azure, R.color.charcoal_grey)
        binding.ownerCard.warnsOnSelection = true
        binding.ownerCard.setup(getString(R.string.owner), getString(R.string.invite_role_owner_detail), onSelected = { onRolePicked(HomeRole.OWNER) })
        listOf(binding.memberCard, binding.dealerCard, binding.ownerCard).forEach { it.contentTopAligned = true }
        binding.continueButton.setOnClickListener { onContinueTapped() }
    }

    private fun onRolePicked(role: HomeRole) {
        selectedRole = role
        // Each flag is a comparison with the picked role, so exactly one card shows as selected.
        binding.memberCard.setSelected(role == HomeRole.MEMBER, false)
        binding.dealerCard.setSelected(role == HomeRole.DEALER, false)
        binding.ownerCard.setSelected(role == HomeRole.OWNER, false)
        binding.continueButton.isEnabled = true
    }

    private fun onContinueTapped() {
        // A tap before any card is picked does nothing.
        when (val role = selectedRole) {
            null -> Unit
            HomeRole.MEMBER, HomeRole.DEALER -> viewModel?.createInvite(role)
            HomeRole.OWNER -> {
                // If an owner transfer is already pending, the alert is shown instead and the
                // return skips opening the self-role screen.
                viewModel?.pendingOwnerTransfer()?.let { showTransferPendingAlert(it); return }
                // The self-role screen gets the same four extras this screen received. Missing
                // strings become empty, and a missing dealer flag becomes false.
                startActivityForResult(
                    InviteSelfRoleActivity.buildIntent(
                        this,
                        intent.getStringExtra("home_id") ?: "",
                        intent.getStringExtra("home_name") ?: "",
                        intent.getBooleanExtra("invite_sharer_is_dealer", false),
                        intent.getStringExtra("invite_label") ?: ""
                    ),
                    RequestCodes.INVITE_FLOW
                )
            }
        }
    }

    // Existing pending owner-transfer blocks a new Make-Owner invite — offer to re-open that invite instead
    private fun showTransferPendingAlert(pendingTransfer: HomeMember) {
        // Cancel only closes the dialog. The positive button starts the fetch, and its result
        // opens the share screen through the pendingShareLiveData observer.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.invite_owner_pending_title)
            .setMessage(R.string.invite_owner_pending_message)
            .setPositiveButton(R.string.invite_view_pending_invite) { _, _ -> viewModel?.fetchInviteShare(pendingTransfer) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Present the pending transfer invite on the share screen, flagged as a transfer.
    private fun openPendingInvite(home: HomeMember, result: InviteResult) {
        // This screen uses startActivity, not startActivityForResult, so its finish never reaches
        // onActivityResult. For the invitee name, a null or blank name falls back to email; a name
        // of "  " gives the email.
        startActivity(
            InviteShareActivity.buildIntent(
                this,
                role = home.role,
                homeName = intent.getStringExtra("home_name") ?: "",
                shareUrl = result.shareUrl,
                qrPayload = result.qrPayload,
                expiresAt = result.expiresAt,
                inviteeName = home.name?.ifBlank { null } ?: home.email,
                isManagingPendingInvite = true,
                homeID = intent.getStringExtra("home_id") ?: "",
                inviteID = home.id,
                home
            )
        )
    }
}
