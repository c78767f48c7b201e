/*
 * Collects a label for a new home member and passes it to InviteRoleActivity, along with the home
 * ID, home name and dealer flag this screen was started with. buildIntent stores those three
 * values under private keys, and the continue handler reads them back from the same keys, so
 * callers should start this screen through buildIntent. After each edit, the continue button is
 * enabled only if the text is not blank. The role screen is started for a result. When it returns
 * PREVIEW_RESULT_CODE, this screen finishes with that same code, so the preview outcome passes
 * through to whoever started this screen.
 */
package io.brivenia.bondapp.modules.homes.invite.identify

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityInviteIdentifyBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.homes.invite.role.InviteRoleActivity
import io.brivenia.bondapp.shared.enums.Screens

/**
 * Asks for the name of the person being invited, then continues to picking their role.
 */
class InviteIdentifyActivity : BaseActivity(Screens.INVITE_IDENTIFY) {

    companion object {
        private const val HOME_ID_KEY = "home_id"
        private const val HOME_NAME_KEY = "home_name"
        private const val SHARER_IS_DEALER_KEY = "invite_sharer_is_dealer"

        // Request code for InviteRoleActivity.
        private const val INVITE_ROLE_REQUEST_CODE = 1122

        // Result code from InviteRoleActivity that this screen passes on.
        private const val PREVIEW_RESULT_CODE = 8271

        fun buildIntent(
            context: Context,
            homeID: String,
            homeName: String,
            sharerIsDealer: Boolean,
        ): Intent = Intent(context, InviteIdentifyActivity::class.java).apply {
            putExtra(HOME_ID_KEY, homeID)
            putExtra(HOME_NAME_KEY, homeName)
            putExtra(SHARER_IS_DEALER_KEY, sharerIsDealer)
        }
    }

    /**
     * NONE is enough because the binding is only used from main-thread lifecycle and view
     * callbacks. onCreate inflates it before setupView reads any of its views.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityInviteIdentifyBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupView()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request or result code, including a plain cancel from the role screen, goes to
        // the base class.
        if (requestCode == INVITE_ROLE_REQUEST_CODE && resultCode == PREVIEW_RESULT_CODE) {
            // Pass the result up by finishing with the same result code.
            setResult(PREVIEW_RESULT_CODE)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.invite_new_member_title)

        binding.labelEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // A null editable or whitespace-only text counts as having no name, so "  "
                // disables the button.
                val hasName = !editable?.toString().isNullOrBlank()
                binding.continueButton.isEnabled = hasName
            }
        })

        binding.labelEditText.requestFocus()
        binding.continueButton.setOnClickListener {
            // Missing extras become an empty string or false. The label is trimmed, so " Guest "
            // is passed on as "Guest".
            val roleIntent = InviteRoleActivity.buildIntent(
                context = this,
                homeID = intent.getStringExtra(HOME_ID_KEY).orEmpty(),
                homeName = intent.getStringExtra(HOME_NAME_KEY).orEmpty(),
                sharerIsDealer = intent.getBooleanExtra(SHARER_IS_DEALER_KEY, false),
                label = binding.labelEditText.text?.toString()?.trim().orEmpty(),
            )
            // Started for a result so onActivityResult can pass InviteRoleActivity's result code on.
            @Suppress("DEPRECATION")
            startActivityForResult(roleIntent, INVITE_ROLE_REQUEST_CODE)
        }
    }
}
