/*
 * Lets the user change their password through three text fields whose debounced text feeds
 * ChangePasswordViewModel, which validates the fields and publishes per-field error messages and
 * whether the submit button is enabled. The activity binds those LiveData values back onto the
 * input layouts and the button. Tapping the button hides the keyboard, logs an analytics event and
 * asks the view model to send the change. On success, the view model's event makes this activity
 * open the success screen, whose CLOSE_FLOW result also closes this screen. onCreate sets the
 * content, fetches the view model, and only then sets up views and observers, since both of those
 * read viewModel.
 */
package io.brivenia.bondapp.modules.accountinfo.changepassword

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.widget.RxTextView
import io.brivenia.bondapp.databinding.ActivityChangePasswordBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dismissKeyboard
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import io.brivenia.bondapp.shared.constants.ResultCodes

class ChangePasswordActivity : BaseActivity(Screens.CHANGE_PASSWORD) {

    companion object {
        fun buildIntent(context: Context) =
            Intent(context, ChangePasswordActivity::class.java)
    }

    /**
     * Created on first access. NONE mode skips locking, which fits because the binding is only
     * touched from the main thread: lifecycle callbacks, click listeners and subscribers that
     * observe on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityChangePasswordBinding.inflate(layoutInflater)
    }
    /**
     * Nullable until onCreate assigns it. Every use goes through ?., so calls made before then do
     * nothing.
     */
    var viewModel: ChangePasswordViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // ViewModelProvider hands back the same instance after a configuration change, so validity
        // flags and an in-flight request survive rotation. The instance is also stored as
        // baseViewModel so the base class works with the same object.
        viewModel = ViewModelProvider(this).get(ChangePasswordViewModel::class.java).also { baseViewModel = it }
        setupView()
        registerObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass the success screen's result on and close this screen as well
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            setResult(resultCode, data)
            finish()
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.currentPasswordErrorLiveData?.observe(this, Observer {
            // Text is only replaced for a non-null value. A null just disables the error, leaving
            // the old text stored until the next message.
            if (it != null) binding.currentPasswordInputLayout.error = it
            binding.currentPasswordInputLayout.isErrorEnabled = it != null
        })
        viewModel?.newPasswordErrorLiveData?.observe(this, Observer {
            if (it != null) binding.newPasswordInputLayout.error = it
            binding.newPasswordInputLayout.isErrorEnabled = it != null
        })
        viewModel?.confirmPasswordErrorLiveData?.observe(this, Observer {
            if (it != null) binding.confirmPasswordInputLayout.error = it
            binding.confirmPasswordInputLayout.isErrorEnabled = it != null
        })

        viewModel?.buttonEnabledLiveData?.observe(this, Observer {
            // Comparing with true maps a null value to a disabled button.
            binding.changePasswordButton.isEnabled = it == true
        })
        // The Boolean payload is ignored; any delivered value opens the success screen from
        // whichever activity instance is observing.
        viewModel?.passwordChangedLiveData?.observe(this, Observer { viewModel?.showSuccessScreen(this) })
    }

    fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        binding.changePasswordButton.setOnClickListener {
            dismissKeyboard()
            AnalyticsHelper.logRequestChangePasswordTapped()
            // The second argument is read from the confirmation field. The button is only enabled
            // after a confirm check found that text equal to the new-password field.
            viewModel?.changePassword(binding.currentPasswordEditText.text.toString(), binding.confirmPasswordEditText.text.toString())
        }
        observeInputFields()
    }

    private fun observeInputFields() {
        // textChanges emits the current text on subscribe, so each field is validated once at
        // start, even when empty. Debounce waits 300 ms after the last keystroke, so typing "abc"
        // quickly yields one call with "abc". distinctUntilChanged drops a repeat of the same
        // string. Debounce emits off the main thread, so observeOn moves back before LiveData
        // values are set.
        compositeDisposable.add(
            RxTextView.textChanges(binding.currentPasswordEditText)
                .debounce(300, TimeUnit.MILLISECONDS)
                .map { it.toString() }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    viewModel?.onCurrentPasswordChanged(it)
                }, {
                    BondLogger.logError(it)
                })
        )
        compositeDisposable.add(
            RxTextView.textChanges(binding.newPasswordEditText)
                .debounce(300, TimeUnit.MILLISECONDS)
                .map { it.toString() }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The confirmation text is read live, so the match is rechecked whenever the
                    // new password changes.
                    viewModel?.onNewPasswordChanged(it, binding.confirmPasswordEditText.text.toString())
                }, {
                    BondLogger.logError(it)
                })
        )
        compositeDisposable.add(
            RxTextView.textChanges(binding.confirmPasswordEditText)
                .debounce(300, TimeUnit.MILLISECONDS)
                .map { it.toString() }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The new-password text is read directly, not from its debounced stream, so
                    // the comparison uses what is on screen now.
                    viewModel?.onConfirmPasswordChanged(binding.newPasswordEditText.text.toString(), it)
                }, {
                    BondLogger.logError(it)
                })
        )
    }
}
