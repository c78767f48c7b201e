/*
 * Shows the invitation behind a token and relays the user's choice to the view model. The token
 * from the intent reaches the model only after the observers are registered. The model then emits
 * states, which render draws, and one-off signals for accepted, declined or a business contact
 * request. A business contact request leaves for BusinessContactInfoActivity with the same token
 * and returns through onActivityResult. Once the invitation is accepted, by either path, the
 * screen opens the dashboard and finishes itself.
 */
package io.brivenia.bondapp.modules.homes.receiveinvite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityReceiveInviteBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.homes.businesscontactinfo.BusinessContactInfoActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondcommons.dataclasses.ReceivedInvite

/**
 * The invite behind a link: which home, who invited and as what. Accept joins the home and opens
 * the dashboard on it; a dealer invite first asks for the business contact. Decline closes.
 */
class ReceiveInviteActivity : BaseActivity(Screens.RECEIVE_INVITE) {

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityReceiveInviteBinding.inflate(layoutInflater) }
    private var viewModel: ReceiveInviteViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val model = ViewModelProvider(this)[ReceiveInviteViewModel::class.java]
        baseViewModel = model
        viewModel = model
        setupView()
        registerObservers()
        viewModel?.setup(intent.getStringExtra(TOKEN_KEY).orEmpty())
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.stateLiveData?.observe(this) { render(it) }
        viewModel?.acceptedLiveData?.observe(this) { openDashboard() }
        // Only true closes the screen; false or null leave it as it is.
        viewModel?.declinedLiveData?.observe(this) { if (it == true) finish() }
        viewModel?.requestBusinessContactLiveData?.observe(this) { request ->
            if (request != true) return@observe
            // The contact screen gets the same token and the invitation's home name, and its
            // answer is matched by BUSINESS_CONTACT_REQUEST_CODE in onActivityResult.
            startActivityForResult(
                BusinessContactInfoActivity.buildReceiveIntent(
                    this,
                    intent.getStringExtra(TOKEN_KEY).orEmpty(),
                    viewModel?.getInviteHomeName().orEmpty()
                ),
                BUSINESS_CONTACT_REQUEST_CODE
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The contact screen accepts the dealer invite itself and answers RESULT_OK.
        if (requestCode == BUSINESS_CONTACT_REQUEST_CODE) {
            // Any other result code keeps this screen open with the invitation still shown.
            if (resultCode == RESULT_OK) openDashboard()
            return
        }
        // Results for other request codes go on to the superclass.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.receive_invite_title)

        binding.acceptButton.setOnClickListener { viewModel?.onAcceptTapped() }
        binding.declineButton.setOnClickListener {
            // Decline is logged here before the model handles it; accept is not logged here.
            AnalyticsHelper.logDeclineInviteTapped()
            viewModel?.onDeclineTapped()
        }
        // Retry is visible only in the Failed state, and it reloads through the model.
        binding.retryButton.setOnClickListener { viewModel?.refresh() }
    }

    /**
     * Every part is hidden first, so a state shows only its own views and nothing is left over
     * from the state before. Only Invite brings back accept and decline, and only Failed adds
     * retry.
     */
    private fun render(state: ReceiveInviteViewModel.State) {
        binding.loadingProgressBar.gone()
        binding.errorLayout.gone()
        binding.contentScrollView.gone()
        binding.acceptButton.gone()
        binding.declineButton.gone()
        binding.retryButton.gone()
        when (state) {
            is ReceiveInviteViewModel.State.Loading -> binding.loadingProgressBar.visible()
            is ReceiveInviteViewModel.State.Invite -> showInvite(state.invite)
            is ReceiveInviteViewModel.State.Unavailable -> showError(state.message)
            is ReceiveInviteViewModel.State.Failed -> {
                showError(state.message)
                binding.retryButton.visible()
            }
        }
    }

    private fun showError(message: String) {
        // Errors reuse the content scroll view and hide the invitation fields inside it, so only
        // the message is left visible there.
        binding.contentScrollView.visible()
        binding.errorTextView.text = message
        binding.errorLayout.visible()
        binding.homeNameTextView.gone()
        binding.addressTextView.gone()
        binding.invitedByTextView.gone()
        binding.capabilitiesLayout.gone()
        binding.retainLayout.gone()
        binding.footerTextView.gone()
    }

    private fun showInvite(invite: ReceivedInvite) {
        binding.contentScrollView.visible()
        binding.homeNameTextView.text = invite.homeName
        binding.homeNameTextView.visible()
        invite.homeLocation?.let {
            binding.addressTextView.text = it
            binding.addressTextView.visible()
        } ?: binding.addressTextView.gone()

        val roleName = getString(roleNameRes(invite.role))
        // A missing or blank inviter name switches to the wording without a name. For example,
        // invitedByName " " gives receive_invite_invited with only the role filled in.
        binding.invitedByTextView.text = invite.invitedByName?.takeIf { it.isNotBlank() }
            ?.let { getString(R.string.receive_invite_invited_by, it, roleName) }
            ?: getString(R.string.receive_invite_invited, roleName)
        binding.invitedByTextView.visible()

        // Cleared first, so rendering again doesn't stack a second capability line.
        binding.capabilitiesLayout.removeAllViews()
        binding.capabilitiesLayout.addView(TextView(this).apply {
            setText(
                when (invite.role) {
                    HomeRole.OWNER -> R.string.receive_invite_capability_owner
                    HomeRole.MEMBER -> R.string.receive_invite_capability_member
                    HomeRole.DEALER -> R.string.receive_invite_capability_dealer
                }
            )
        })
        binding.capabilitiesLayout.visible()

        // An ownership transfer names who stays in the home, and as what.
        invite.retainParty?.let { retain ->
            binding.retainTitleTextView.text = getString(R.string.receive_invite_retain_title, retain.name)
            binding.retainSubtitleTextView.text = getString(R.string.receive_invite_retain_subtitle, getString(roleNameRes(retain.role)))
            binding.retainLayout.visible()
        } ?: binding.retainLayout.gone()

        binding.footerTextView.setText(R.string.receive_invite_footer)
        binding.footerTextView.visible()
        binding.acceptButton.visible()
        binding.declineButton.visible()
    }

    /**
     * Exhaustive over HomeRole with no else branch, so a new role doesn't compile until it is
     * handled here and in the capability text.
     */
    private fun roleNameRes(role: HomeRole): Int = when (role) {
        HomeRole.OWNER -> R.string.invite_share_role_owner
        HomeRole.MEMBER -> R.string.invite_share_role_member
        HomeRole.DEALER -> R.string.invite_share_role_dealer
    }

    private fun openDashboard() {
        // The joined home is now the active one. CLEAR_TOP reuses a dashboard below this screen.
        val dashboardIntent = DashboardActivity.buildIntent(this)
        // With SINGLE_TOP as well, a dashboard that is reused receives the intent through
        // onNewIntent instead of being created again.
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(dashboardIntent)
        // Finishing removes this screen, so Back from the dashboard doesn't return to an
        // invitation that is already accepted.
        finish()
    }

    companion object {
        private const val TOKEN_KEY = "invite_token"
        /**
         * Must match the check in onActivityResult.
         */
        private const val BUSINESS_CONTACT_REQUEST_CODE = 1123

        fun buildIntent(context: Context, token: String): Intent =
            Intent(context, ReceiveInviteActivity::class.java).apply {
                putExtra(TOKEN_KEY, token)
            }
    }
}
