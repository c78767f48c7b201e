/*
 * Collects a dealer's business contact and, when the intent carries an invite token, accepts that
 * invite; otherwise it creates an owner invite and opens the share screen for it. The view model
 * drives the screen through three live values: a prefill for the fields, an invite result that
 * opens InviteShareActivity, and an acceptance that finishes with RESULT_OK. handledInviteResult,
 * restored through a saved flag, keeps a result that outlived recreation from opening the share
 * screen twice.
 */
package io.brivenia.bondapp.modules.homes.businesscontactinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBusinessContactInfoBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.homes.invite.share.InviteShareActivity
import io.brivenia.bondapp.shared.enums.Screens
import brivenia.io.bondcommons.dataclasses.DealerInfo
import brivenia.io.bondcommons.dataclasses.HomeRole

/**
 * Business contact of a dealer, asked in two flows:
 * - an owner who hands the home over and stays as its dealer (the owner invite is created here,
 *   then shared);
 * - someone accepting a dealer invite (the invite is accepted here).
 * The contact is prefilled with the stored one and saved for next time.
 */
class BusinessContactInfoActivity : BaseActivity(Screens.TRANSFER_OWNERSHIP_BUSINESS_INFO) {

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityBusinessContactInfoBinding.inflate(layoutInflater) }
    private var viewModel: BusinessContactInfoViewModel? = null

    /** The invite result the share screen was last opened for, so a kept value is not replayed. */
    private var handledInviteResult: Any? = null

    /** True when accepting a dealer invite, false when creating an owner invite. */
    private val isReceiving: Boolean
        get() = !intent.getStringExtra("invite_token").isNullOrEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class was built with the owner-flow screen; the receive flow swaps in its own
        // screen and analytics name here, after super.onCreate has already run.
        if (isReceiving) {
            screen = Screens.RECEIVE_INVITE_BUSINESS_INFO
            analyticsName = screen?.description
        }
        setContentView(binding.root)
        // ViewModelProvider gives back the same model after a configuration change, so its live
        // values survive recreation; the model is stored both as baseViewModel for the base class
        // and in the typed field.
        val model = ViewModelProvider(this)[BusinessContactInfoViewModel::class.java]
        baseViewModel = model
        viewModel = model
        // If the saved flag says the current invite result already opened the share screen, that
        // result is marked handled before the observers attach, so its redelivery is skipped.
        if (savedInstanceState?.getBoolean(KEY_INVITE_RESULT_HANDLED) == true) {
            handledInviteResult = viewModel?.inviteResultLiveData?.value
        }
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // True only while the handled result is still the model's current value; a newer result
        // saves false, so it opens the share screen after recreation.
        outState.putBoolean(
            KEY_INVITE_RESULT_HANDLED,
            handledInviteResult != null && handledInviteResult === viewModel?.inviteResultLiveData?.value
        )
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.prefillLiveData?.observe(this) { info ->
            info ?: return@observe
            // Each emission overwrites the fields, and setText on the email field also fires its
            // watcher, which enables or disables Continue.
            binding.emailEditText.setText(info.email)
            binding.phoneEditText.setText(info.phone)
            binding.websiteEditText.setText(info.website)
            binding.companyNameEditText.setText(info.companyName)
            binding.companyAddressEditText.setText(info.companyAddress)
        }
        viewModel?.inviteResultLiveData?.observe(this) { result ->
            if (result === handledInviteResult) return@observe
            handledInviteResult = result
            startActivityForResult(
                InviteShareActivity.buildIntent(
                    context = this,
                    role = HomeRole.OWNER,
                    homeName = viewModel?.homeName.orEmpty(),
                    shareUrl = result.shareUrl,
                    qrPayload = result.qrPayload,
                    expiresAt = result.expiresAt
                ),
                REQUEST_SHARE_INVITE
            )
        }
        viewModel?.acceptedLiveData?.observe(this) {
            setResult(RESULT_OK)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The share screen's result closes this screen and is passed on to the self-role screen.
        if (requestCode == REQUEST_SHARE_INVITE && resultCode == InviteShareActivity.RESULT_INVITE_REVOKED) {
            // The revoked code is forwarded unchanged as this screen's own result; any other
            // result from the share screen goes to the base class.
            setResult(resultCode)
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.business_contact_title)

        binding.emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit and after a prefill setText; an email of only spaces keeps
            // Continue disabled, matching the trim done on submit.
            override fun afterTextChanged(editable: Editable?) {
                // The email is the one field a business contact needs.
                binding.continueButton.isEnabled = !editable?.toString().isNullOrBlank()
            }
        })
        binding.continueButton.setOnClickListener { onContinueTapped() }
    }

    private fun onContinueTapped() {
        // Trims a field and turns an empty result into null, so blank optional fields are sent as
        // absent rather than as empty strings.
        fun field(text: Editable?): String? = text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        // A blank email returns before anything is built or submitted, backing up the disabled
        // button.
        val info = DealerInfo(
            email = field(binding.emailEditText.text) ?: return,
            phone = field(binding.phoneEditText.text),
            website = field(binding.websiteEditText.text),
            companyName = field(binding.companyNameEditText.text),
            companyAddress = field(binding.companyAddressEditText.text)
        )
        if (isReceiving) viewModel?.onReceiveSubmit(info) else viewModel?.createOwnerInvite(info)
    }

    companion object {
        private const val REQUEST_SHARE_INVITE = 1122
        private const val KEY_INVITE_RESULT_HANDLED = "invite_result_handled"

        /** Owner invite where the owner stays as the dealer ([selfRole] is an OwnerSelfRole name). */
        fun buildInviteIntent(
            context: Context,
            homeID: String,
            homeName: String,
            sharerIsDealer: Boolean,
            label: String,
            selfRole: String
        ): Intent = Intent(context, BusinessContactInfoActivity::class.java).apply {
            putExtra("home_id", homeID)
            putExtra("home_name", homeName)
            putExtra("invite_sharer_is_dealer", sharerIsDealer)
            putExtra("invite_label", label)
            putExtra("invite_self_role", selfRole)
        }

        /** Accepting the dealer invite behind [token]. */
        fun buildReceiveIntent(context: Context, token: String, homeName: String): Intent =
            Intent(context, BusinessContactInfoActivity::class.java).apply {
                // A non-empty token makes isReceiving true and puts the screen in the receive
                // flow; an empty one would leave it in the owner flow.
                putExtra("invite_token", token)
                putExtra("home_name", homeName)
            }
    }
}
