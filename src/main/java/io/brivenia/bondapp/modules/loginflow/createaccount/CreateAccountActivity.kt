/*
 * Hosts the account-creation form. The name, email and password fields feed CreateAccountViewModel
 * through debounced text-change streams, and the view model answers with per-field error resources
 * and an enabled flag for the create button, which registerObservers applies to the views.
 * onCreate wires the view model first, then the view and observers, and only then pre-fills the
 * email. Both create paths, the button and the keyboard Done action on the password field, end in
 * createAccount. Back and up both log the tap and go to login through the view model with the
 * typed email.
 */
package io.brivenia.bondapp.modules.loginflow.createaccount

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.widget.RxTextView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityCreateAccountBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AnalyticsEventTypes
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dismissKeyboard
import io.brivenia.bondapp.shared.extensions.onActionDone
import io.reactivex.android.schedulers.AndroidSchedulers
import brivenia.io.bondcommons.BondLogger
import java.util.concurrent.TimeUnit

/**
 * Activity where users can create an account.
 */
class CreateAccountActivity : BaseActivity(Screens.CREATE_ACCOUNT) {

    companion object {
        /**
         * Builds the intent to start this activity. Put extras here and read them in
         * the onCreate().
         *
         * @param context the context to build the intent with.
         * @param email   email address to pre-fill the account-creation form with.
         */
        fun buildIntent(context: Context, email: String) =
            Intent(context, CreateAccountActivity::class.java).apply {
                putExtra("email", email)
            }
    }

    /**
     * NONE skips locking, which holds only while the binding is touched on the main thread;
     * setContentView in onCreate is its first use.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityCreateAccountBinding.inflate(layoutInflater)
    }

    private var viewModel: CreateAccountViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The view model must be assigned before setupView and registerObservers run, since every
        // use goes through ?. and would silently do nothing while it is null.
        viewModel =
            ViewModelProvider(this).get(CreateAccountViewModel::class.java).also {
                super.baseViewModel = it
            }

        setupView()
        registerObservers()
        // Filling the email last lets the already-subscribed email stream see it: RxTextView emits
        // the current empty text on subscribe, setText replaces it within the 300 ms debounce
        // window, so onEmailChanged receives only the pre-filled address.
        loadFieldsFromIntent(intent)
    }

    /**
     * Back does not call super; it hands the typed email to the view model's showLogin instead of
     * simply finishing.
     */
    override fun onBackPressed() {
        AnalyticsHelper.logBackTapped(AnalyticsEventTypes.BACK_BUTTON)
        showLogin()
    }

    override fun onSupportNavigateUp(): Boolean {
        AnalyticsHelper.logBackTapped(AnalyticsEventTypes.UP_BUTTON)
        showLogin()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        binding.container.requestFocus()

        // Only RESULT_OK refills the email from the returned intent's email extra; any other
        // result goes to the base handling.
        if (resultCode == Activity.RESULT_OK) {
            loadFieldsFromIntent(data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun loadFieldsFromIntent(data: Intent?) {
        binding.emailEditText.setText(data?.getStringExtra("email"))
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(R.string.create_an_account)

        binding.createAccountButton.setOnClickListener {
            dismissKeyboard()
            AnalyticsHelper.logCreateAccountClicked(binding.emailEditText.text.toString())
            viewModel?.createAccount(this)
        }

        observeInputFields()

        binding.termsOfUse.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun showLogin() {
        val email = binding.emailEditText.text.toString()
        viewModel?.showLogin(this, email)
    }

    private fun observeInputFields() {
        // We use rxbinding to identify when the name field changes
        binding.nameEditText.apply {
            // Each keystroke restarts the 300 ms timer, so typing "ann" with short gaps yields one
            // onNameChanged("ann") 300 ms after the last key. Debounce emits off the main thread,
            // hence observeOn before calling the view model; an error is logged and ends that
            // stream.
            compositeDisposable
                .add(RxTextView.textChanges(this)
                    .debounce(300L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ text ->
                        viewModel?.onNameChanged(text.toString())
                    }, { error ->
                        BondLogger.logError(error)
                    })
                )
        }

        // We use rxbinding to identify when the email field changes
        binding.emailEditText.apply {
            compositeDisposable
                .add(RxTextView.textChanges(this)
                    .debounce(300L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ text ->
                        viewModel?.onEmailChanged(text.toString())
                    }, { error ->
                        BondLogger.logError(error)
                    })
                )
        }

        // We use rxbinding to identify when the password field changes
        binding.passwordEditText.apply {
            compositeDisposable
                .add(RxTextView.textChanges(this)
                    .debounce(300L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ text ->
                        viewModel?.onPasswordChanged(text.toString())
                    }, { error ->
                        BondLogger.logError(error)
                    })
                )
        }

        binding.passwordEditText.onActionDone {
            // hiding the keyboard
            dismissKeyboard()
            AnalyticsHelper.logKeyboardEnterTapped()
            // The password is pushed directly, bypassing the debounce, so createAccount sees the
            // final text even if the stream has not emitted it yet.
            viewModel?.onPasswordChanged(binding.passwordEditText.text.toString())
            viewModel?.createAccount(this)
            // Returning true marks the Done action as handled.
            true
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // Each error LiveData carries a string resource id or null: an id sets the message and
        // enables the error, while null only disables it, leaving the old text set but hidden.
        viewModel?.nameFieldErrorResourceLiveData?.observe(this, Observer {
            it?.let {
                binding.nameInputLayout.error = this.getString(it)
            }
            binding.nameInputLayout.isErrorEnabled = it != null
        })

        viewModel?.emailFieldErrorResourceLiveData?.observe(this, Observer {
            it?.let {
                binding.emailInputLayout.error = this.getString(it)
            }
            binding.emailInputLayout.isErrorEnabled = it != null
        })

        viewModel?.passwordFieldErrorResourceLiveData?.observe(this, Observer {
            it?.let {
                binding.passwordInputLayout.error = this.getString(it)
            }
            binding.passwordInputLayout.isErrorEnabled = it != null
        })

        viewModel?.createAccountEnabledLiveData?.observe(this, Observer {
            // Null counts as false, so the button is enabled only on an explicit true.
            binding.createAccountButton.isEnabled = (it == true)
        })
    }
}
