/*
 * Shows the reset-password screen, feeding the typed verification code and password into
 * ResetPasswordViewModel and reflecting its state back. The view model is created and given the
 * launching intent in onCreate before the view is wired, because every listener and observer
 * reaches it through the nullable viewModel field. The view model publishes whether reset is
 * enabled, a password field error, and success. Success opens a non-cancelable dialog whose OK
 * button hands control to the view model's showLogin.
 */
package io.brivenia.bondapp.modules.loginflow.resetpassword

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.rxbinding3.widget.textChanges
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityResetPasswordBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dismissKeyboard
import io.brivenia.bondapp.shared.extensions.onActionDone
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger

class ResetPasswordActivity : BaseActivity(Screens.RESET_PASSWORD) {

    private var viewModel: ResetPasswordViewModel? = null
    private var dialog: AlertDialog? = null
    /**
     * Inflated on first access; thread-safety mode NONE relies on access only from the main
     * thread.
     */
    private val binding: ActivityResetPasswordBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityResetPasswordBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this)[ResetPasswordViewModel::class.java].also {
            // Shares this same instance with the base activity through baseViewModel.
            baseViewModel = it
        }
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()
    }

    /**
     * Each text field reaches the view model only after 300 ms without typing; debounce delivers
     * off the main thread, so results are moved back to it before the view model is called.
     */
    private fun setupView() {
        // Toolbar
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(R.string.reset_password)

        // Verification code edit text
        binding.verificationCodeEditText.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { viewModel?.onVerificationCodeChanged(it.toString()) },
                { e -> BondLogger.logError(e) }
            )
            .let { compositeDisposable.add(it) }

        // Password edit text
        binding.passwordEditText.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { viewModel?.onPasswordChanged(it.toString()) },
                { e -> BondLogger.logError(e) }
            )
            .let { compositeDisposable.add(it) }
        binding.passwordEditText.onActionDone {
            dismissKeyboard()
            AnalyticsHelper.logKeyboardEnterTapped()
            // Pushes the current text straight to the view model, skipping the debounce, so a Done
            // press right after typing uses the final input; resetPassword runs only if the button
            // is enabled at the check below.
            viewModel?.onVerificationCodeChanged(binding.verificationCodeEditText.text?.toString().orEmpty())
            viewModel?.onPasswordChanged(binding.passwordEditText.text?.toString().orEmpty())
            if (binding.resetPassword.isEnabled) {
                viewModel?.resetPassword()
            }
            true
        }

        // Reset password button
        binding.resetPassword.setOnClickListener {
            dismissKeyboard()
            AnalyticsHelper.logResetPasswordTapped()
            viewModel?.resetPassword()
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.resetEnabledLiveData?.observe(this) {
            // A null value is treated as disabled.
            binding.resetPassword.isEnabled = it == true
        }
        viewModel?.passwordFieldErrorResourceLiveData?.observe(this) {
            if (it != null) {
                binding.passwordInputLayout.error = getString(it)
            }
            // Disabling the error when the value is null hides any message set earlier.
            binding.passwordInputLayout.isErrorEnabled = it != null
        }
        viewModel?.passwordResetSuccessLiveData?.observe(this) {
            // Any earlier dialog is dismissed first, so repeated emissions do not stack dialogs; a
            // false value only dismisses.
            dialog?.dismiss()
            if (it == true) {
                showPasswordResetSuccessDialog()
            }
        }
    }

    private fun showPasswordResetSuccessDialog() {
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.success)
            .setMessage(R.string.your_password_has_been_reset)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { di, _ ->
                viewModel?.showLogin(this)
                di.dismiss()
            }
            .show()
    }

    companion object {
        /**
         * Builds the launch intent carrying the email as the "email" extra; onCreate passes this
         * intent to the view model through setupWithIntent.
         */
        fun buildIntent(context: Context, email: String): Intent {
            val intent = Intent(context, ResetPasswordActivity::class.java)
            intent.putExtra("email", email)
            return intent
        }
    }
}
