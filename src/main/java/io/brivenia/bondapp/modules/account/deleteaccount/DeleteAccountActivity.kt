/*
 * Screen where the user types a password to confirm account deletion. onCreate builds the
 * DeleteAccountViewModel, hands it to the base class, then wires the views and the observers.
 * Password edits are debounced by 300 ms, deduplicated and passed to onPasswordChanged. The view
 * model answers through LiveData that shows the field error and enables the button. A tap hides
 * the keyboard, logs the event and sends the field's text to deleteAccount.
 */
package io.brivenia.bondapp.modules.account.deleteaccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding3.widget.textChanges
import io.brivenia.bondapp.databinding.ActivityDeleteAccountBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dismissKeyboard
import io.reactivex.android.schedulers.AndroidSchedulers
import brivenia.io.bondcommons.BondLogger
import java.util.concurrent.TimeUnit

class DeleteAccountActivity: BaseActivity(Screens.DELETE_ACCOUNT) {

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityDeleteAccountBinding.inflate(layoutInflater) }
    var viewModel: DeleteAccountViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[DeleteAccountViewModel::class.java]
        // Assigned before registerObservers runs; observers go through the nullable viewModel and
        // would be skipped if it were still null.
        baseViewModel = viewModel
        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.passwordErrorLiveData?.observe(this, { error ->
            error?.let { binding.passwordInputLayout.error = it }
            binding.passwordInputLayout.isErrorEnabled = error != null
        })
        viewModel?.buttonEnabledLiveData?.observe(this, { enabled ->
            binding.deleteAccountButton.isEnabled = enabled == true
        })
    }

    fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        binding.deleteAccountButton.setOnClickListener {
            dismissKeyboard()
            AnalyticsHelper.logDeleteAccountTapped()
            // Reads the field at tap time, not the last debounced value.
            viewModel?.deleteAccount(binding.passwordEditText.text.toString(), this)
        }

        observeInputFields()
    }

    private fun observeInputFields() {
        // Waits 300 ms after the last keystroke and drops repeats, so validation runs once per
        // pause. The subscription is held in compositeDisposable with the screen's other
        // subscriptions.
        compositeDisposable.add(
            binding.passwordEditText.textChanges()
                .debounce(300, TimeUnit.MILLISECONDS)
                .map { it.toString() }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { viewModel?.onPasswordChanged(it) },
                    { BondLogger.logError(it) })
        )
    }

    companion object {
        fun buildIntent(context: Context): Intent {
            // Carries no extras; the screen needs no input.
            val intent = Intent(context, DeleteAccountActivity::class.java)
            return intent
        }
    }
}
