/*
 * Drives the owner-invite self-role step: the intent extras are read once into the view model, a
 * card tap records the chosen role, and Continue either hands off to the business contact info
 * screen or asks the view model to create the invite. The view model publishes the created invite
 * on a LiveData, and this screen observes it and opens the share screen. Both child screens start
 * under one request code, so either one returning INVITE_FLOW_DONE closes this screen with that
 * code too. A saved flag and an identity check stop a retained invite result from opening the
 * share screen twice after recreation.
 */
package io.brivenia.bondapp.modules.homes.invite.selfrole

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityInviteSelfRoleBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.homes.businesscontactinfo.BusinessContactInfoActivity
import io.brivenia.bondapp.modules.homes.invite.OwnershipTransferConfirmation
import io.brivenia.bondapp.modules.homes.invite.share.InviteShareActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.homes.OwnerSelfRole
import io.brivenia.bondapp.shared.views.SelectionCard
import brivenia.io.bondcommons.dataclasses.HomeRole
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * Self-role picker for an owner invite: three [SelectionCard]s (Member / Dealer / Leave
 * household, none pre-selected) and a Continue button. Dealer continues to the business
 * contact info screen; the other choices confirm the ownership transfer and create the invite.
 */
class InviteSelfRoleActivity : BaseActivity(Screens.INVITE_SELF_ROLE) {

    /**
     * NONE skips locking; the binding is only used from onCreate, observers and click handlers,
     * all on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityInviteSelfRoleBinding.inflate(layoutInflater) }
    private var viewModel: InviteSelfRoleViewModel? = null

    /**
     * Stays null until a card is tapped, and onContinueTapped ignores taps while it is null.
     */
    private var selectedRole: OwnerSelfRole? = null

    /** The invite result the share screen was last opened for, so a kept value is not replayed. */
    private var handledInviteResult: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // ViewModelProvider returns the same instance across configuration changes, so
        // inviteResultLiveData may already hold a result when this runs.
        baseViewModel = ViewModelProvider(this)[InviteSelfRoleViewModel::class.java]
        viewModel = baseViewModel as? InviteSelfRoleViewModel
        viewModel?.setupWithIntent(intent)
        // Runs before registerObservers: when the saved flag is true, the result the view model
        // still holds counts as already shown, so the observer skips its first delivery.
        if (savedInstanceState?.getBoolean(KEY_INVITE_RESULT_HANDLED) == true) {
            handledInviteResult = viewModel?.inviteResultLiveData?.value
        }

        setupView()
        registerObservers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // True only when the handled result is the same object still in the LiveData: handled R
        // with live value R saves true, and nothing handled saves false.
        outState.putBoolean(
            KEY_INVITE_RESULT_HANDLED,
            handledInviteResult != null && handledInviteResult === viewModel?.inviteResultLiveData?.value
        )
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.inviteResultLiveData?.observe(this) { result ->
            if (result == null || result === handledInviteResult) {
                return@observe
            }
            handledInviteResult = result
            startActivityForResult(
                InviteShareActivity.buildIntent(
                    context = this,
                    role = HomeRole.OWNER,
                    homeName = intent.getStringExtra("home_name").orEmpty(),
                    shareUrl = result.shareUrl,
                    qrPayload = result.qrPayload,
                    expiresAt = result.expiresAt
                ),
                REQUEST_SHARE_INVITE
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a finished invite flow passes up. Any other result from the share screen or the
        // business contact info screen leaves this screen open for another choice.
        if (requestCode == REQUEST_SHARE_INVITE && resultCode == ResultCodes.INVITE_FLOW_DONE) {
            setResult(ResultCodes.INVITE_FLOW_DONE)
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(getString(R.string.transfer_ownership_action))

        binding.memberCard.setLeftIcons(
            R.drawable.ic_role_member,
            R.drawable.ic_role_member,
            R.color.azure,
            R.color.charcoal_grey
        )
        binding.memberCard.setup(
            title = getString(R.string.invite_self_role_member_title),
            subtitle = getString(R.string.invite_self_role_member_detail)
        ) { onRolePicked(OwnerSelfRole.MEMBER) }

        // Uses the home_id extra, or an empty id if it is missing; the result picks the dealer
        // title and sets the card's disabled flag.
        val hasActiveDealer = HomesHelper.hasActiveDealer(intent.getStringExtra("home_id").orEmpty())
        binding.dealerCard.setLeftIcons(
            R.drawable.ic_role_dealer,
            R.drawable.ic_role_dealer,
            R.color.azure,
            R.color.charcoal_grey
        )
        binding.dealerCard.setup(
            title = getString(
                if (hasActiveDealer) {
                    R.string.invite_self_role_dealer_assigned_title
                } else {
                    R.string.invite_self_role_dealer_title
                }
            ),
            subtitle = getString(R.string.invite_self_role_dealer_detail)
        ) { onRolePicked(OwnerSelfRole.DEALER) }
        binding.dealerCard.isCardDisabled = hasActiveDealer

        binding.leaveCard.setLeftIcons(
            R.drawable.ic_role_leave,
            R.drawable.ic_role_leave,
            R.color.azure,
            R.color.charcoal_grey
        )
        binding.leaveCard.setup(
            title = getString(R.string.invite_self_role_leave_title),
            subtitle = getString(R.string.invite_self_role_leave_detail)
        ) { onRolePicked(OwnerSelfRole.NONE) }

        // Content-top-align all three cards.
        for (card in listOf(binding.memberCard, binding.dealerCard, binding.leaveCard)) {
            card.contentTopAligned = true
        }

        binding.continueButton.setOnClickListener { onContinueTapped() }
    }

    /** Select one card, clear the others, enable the CTA. */
    private fun onRolePicked(role: OwnerSelfRole) {
        selectedRole = role
        // Each card compares against its own role, so exactly one ends selected; picking NONE
        // selects only leaveCard.
        binding.memberCard.setSelected(role == OwnerSelfRole.MEMBER, false)
        binding.dealerCard.setSelected(role == OwnerSelfRole.DEALER, false)
        binding.leaveCard.setSelected(role == OwnerSelfRole.NONE, false)
        binding.continueButton.isEnabled = true
    }

    private fun onContinueTapped() {
        val role = selectedRole ?: return
        if (role == OwnerSelfRole.DEALER) {
            // No invite is created here for DEALER; the role goes to that screen as its enum name,
            // "DEALER".
            startActivityForResult(
                BusinessContactInfoActivity.buildInviteIntent(
                    context = this,
                    homeID = intent.getStringExtra("home_id").orEmpty(),
                    homeName = intent.getStringExtra("home_name").orEmpty(),
                    sharerIsDealer = intent.getBooleanExtra("invite_sharer_is_dealer", false),
                    label = intent.getStringExtra("invite_label").orEmpty(),
                    selfRole = role.name
                ),
                REQUEST_SHARE_INVITE
            )
            return
        }
        // The invite is created inside the confirmation's callback, so its result arrives later
        // through inviteResultLiveData, not from this call.
        OwnershipTransferConfirmation.show(this) {
            viewModel?.createOwnerInvite(role)
        }
    }

    companion object {
        /**
         * Both child screens share this code, so one check in onActivityResult covers both paths.
         */
        private const val REQUEST_SHARE_INVITE = 1122
        private const val KEY_INVITE_RESULT_HANDLED = "invite_result_handled"

        /**
         * This activity and InviteSelfRoleViewModel.setupWithIntent both read these extra keys, so
         * the strings must match in all three places.
         */
        fun buildIntent(
            context: Context,
            homeID: String,
            homeName: String,
            sharerIsDealer: Boolean,
            label: String
        ): Intent {
            return Intent(context, InviteSelfRoleActivity::class.java).apply {
                putExtra("home_id", homeID)
                putExtra("home_name", homeName)
                putExtra("invite_sharer_is_dealer", sharerIsDealer)
                putExtra("invite_label", label)
            }
        }
    }
}
