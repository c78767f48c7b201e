/*
 * Shows the forgot-password form. Typed text flows, debounced, into
 * ForgotPasswordViewModel.onEmailChanged. The view model's field error and enabled flag flow back
 * into the input layout and the recover button. The recover button and the keyboard's done action
 * both ask the view model to send the reset request. An email passed in the launch intent prefills
 * the field.
 */
package io.brivenia.bondapp.modules.loginflow.forgotpassword

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import com.jakewharton.rxbinding3.widget.textChanges

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityForgotPasswordBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dismissKeyboard
import io.brivenia.bondapp.shared.extensions.onActionDone
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import brivenia.io.bondcommons.BondLogger

class ForgotPasswordActivity : BaseActivity(Screens.FORGOT_PASSWORD) {

    companion object {
        private const val EMAIL_EXTRA = "email"

        /**
         * Stores the address under EMAIL_EXTRA, which loadFieldsFromIntent reads back in onCreate.
         */
        fun buildIntent(context: Context, email: String) =
            Intent(context, ForgotPasswordActivity::class.java).apply {
                putExtra(EMAIL_EXTRA, email)
            }
    }

    /**
     * Created on first access, which is setContentView in onCreate on the main thread.
     */
    private val binding: ActivityForgotPasswordBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityForgotPasswordBinding.inflate(layoutInflater)
    }
    private var viewModel: ForgotPasswordViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The same instance is also assigned to baseViewModel, so the base class works with this
        // screen's view model.
        viewModel = ViewModelProvider(this).get(ForgotPasswordViewModel::class.java).also {
            baseViewModel = it
        }

        setupView()
        registerObservers()
        // The text subscription is set up before the prefill, so setting the text feeds the
        // prefilled email through the normal validation path.
        loadFieldsFromIntent(intent)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(R.string.forgot_password)

        compositeDisposable.add(
            binding.emailEditText.textChanges()
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { viewModel?.onEmailChanged(it.toString()) },
                    { BondLogger.logError(it) }
                )
        )

        binding.recoverPassword.setOnClickListener {
            dismissKeyboard()
            AnalyticsHelper.logGetVerificationTapped()
            viewModel?.recoverPassword(this)
        }

        binding.emailEditText.onActionDone {
            dismissKeyboard()
            AnalyticsHelper.logKeyboardEnterTapped()
            // The current text is pushed directly because a debounced value may not have arrived
            // yet. Returning true consumes the done action.
            viewModel?.onEmailChanged(binding.emailEditText.text.toString())
            viewModel?.recoverPassword(this)
            true
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.emailFieldErrorResourceLiveData?.observe(this) {
            if (it != null) {
                binding.emailInputLayout.error = getString(it)
            }
            // A null resource disables the error, which hides any message set earlier.
            binding.emailInputLayout.isErrorEnabled = it != null
        }

        viewModel?.recoverEnabledLiveData?.observe(this) {
            // A null value counts as disabled.
            binding.recoverPassword.isEnabled = it == true
        }
    }

    private fun loadFieldsFromIntent(intent: Intent?) {
        // Nothing happens when the intent or the extra is missing.
        intent?.let {
            val email = it.getStringExtra(EMAIL_EXTRA)
            if (email != null) {
                binding.emailEditText.setText(email)
            }
        }
    }
}
