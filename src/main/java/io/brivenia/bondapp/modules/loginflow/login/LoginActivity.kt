/*
 * Runs the login screen: it inflates the view binding, gets a LoginViewModel and passes user input
 * to it. It then draws the view model's LiveData as field errors, login button state, a snackbar
 * and a warning banner. Email and password text changes are debounced by 300 ms before they reach
 * the view model, while the login button and the keyboard's done action call login directly. The
 * viewModel must be set in onCreate before setupView and registerObservers run, because every
 * handler reaches it through that nullable property.
 */
package io.brivenia.bondapp.modules.loginflow.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.widget.textChanges
import io.brivenia.bondapp.databinding.ActivityLoginBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dismissKeyboard
import io.brivenia.bondapp.shared.extensions.onActionDone
import io.reactivex.android.schedulers.AndroidSchedulers
import brivenia.io.bondcommons.BondLogger
import java.util.concurrent.TimeUnit

class LoginActivity : BaseActivity(Screens.LOGIN) {

    companion object {
        fun buildIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }

    /**
     * NONE skips synchronization; every access shown happens on the main thread, in lifecycle
     * callbacks, click listeners or subscriptions observed on the main thread.
     */
    private val binding: ActivityLoginBinding by lazy (LazyThreadSafetyMode.NONE) {
        ActivityLoginBinding.inflate(layoutInflater)
    }

    /**
     * The reference is kept so that a later null error message can dismiss the snackbar that is
     * showing.
     */
    private var snackbar: Snackbar? = null

    private var viewModel: LoginViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        // Gives BaseActivity the same instance through its baseViewModel field.
        baseViewModel = viewModel
        setupView()

        // Runs on every onCreate, including recreation, and before the observers are registered.
        viewModel?.clearDatabase()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any request and result code, so a null or extra-less Intent sets null text and
        // empties the email field.
        loadFieldsFromIntent(data)
    }

    private fun loadFieldsFromIntent(intent: Intent?) {
        val email = intent?.extras?.getString("email")
        binding.emailEditText.setText(email)
        // Moving focus to the container leaves neither input field focused after the email is
        // prefilled.
        binding.container.requestFocus()
    }

    private fun setupView() {
        binding.loginButton.setOnClickListener {
            dismissKeyboard()
            // Logs the untrimmed email, while the other two buttons pass a trimmed one.
            AnalyticsHelper.logLoginTapped(binding.emailEditText.text.toString())
            viewModel?.login(this)
        }

        binding.forgotPasswordTextView.setOnClickListener {
            AnalyticsHelper.logForgotPasswordTapped()
            val email = binding.emailEditText.text.toString().trim()
            viewModel?.showForgotPassword(this, email)
        }

        binding.createAccountButton.setOnClickListener {
            AnalyticsHelper.logShowCreateAccountTapped()
            val email = binding.emailEditText.text.toString().trim()
            viewModel?.showCreateAccount(this, email)
        }
        observeInputFields()
    }

    /**
     * Observe input fields
     */
    private fun observeInputFields() {
        // Email
        compositeDisposable.add(binding.emailEditText.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // textChanges also emits the current text on subscribe; debounce then passes on
                // only the last value after 300 ms without typing, and because it emits off the
                // main thread, observeOn is needed.
                viewModel?.onEmailChanged(it.toString())
            }, {
                BondLogger.logError(it)
            })
        )

        // Password
        compositeDisposable.add(binding.passwordEditText.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                viewModel?.onPasswordChanged(it.toString())
            }, {
                BondLogger.logError(it)
            })
        )

        // User taps keyboard's enter button from the password field
        binding.passwordEditText.onActionDone {
            dismissKeyboard()
            AnalyticsHelper.logKeyboardEnterTapped()
            // Sends the current password right away because the debounced update may still be
            // pending, so login sees the latest text; the email gets no such refresh.
            viewModel?.onPasswordChanged(binding.passwordEditText.text.toString())
            viewModel?.login(this)
            true
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.loginErrorLiveData?.observe(this, Observer {
            // A null message dismisses the current snackbar instead of showing one.
            showErrorMessage(it)
        })

        viewModel?.emailFieldErrorResourceLiveData?.observe(this, Observer { errorRes ->
            errorRes?.let {
                binding.emailInputLayout.error = getString(it)
            }
            // Error text is set only for a non-null resource; null only disables the error
            // display.
            binding.emailInputLayout.isErrorEnabled = errorRes != null
        })

        viewModel?.passwordFieldErrorResourceLiveData?.observe(this, Observer { errorRes ->
            errorRes?.let {
                binding.passwordInputLayout.error = getString(it)
            }
            binding.passwordInputLayout.isErrorEnabled = errorRes != null
        })

        viewModel?.loginEnabledLiveData?.observe(this, Observer { isLoginButtonEnabled ->
            binding.loginButton.isEnabled = isLoginButtonEnabled == true
        })

        // The banner is hidden when the notification is null or not visible.
        viewModel?.warningNotificationLiveData?.observe(this, Observer { warningNotification ->
            binding.warningBanner.visibility =
                if (warningNotification?.visible == true) View.VISIBLE else View.GONE
            binding.warningBanner.setup(warningNotification)

            // The listener is replaced on each emission, so a tap passes the notification from the
            // latest emission.
            binding.warningBanner.setButtonOnClickListener {
                AnalyticsHelper.logWarningBannerButtonTapped()
                viewModel?.onWarningNotificationButtonTapped(this, warningNotification)
            }
        })
    }

    private fun showErrorMessage(errorMessage: String?) {
        // A non-null message shows a new long snackbar and stores it; null dismisses the last
        // stored one and does nothing if there is none.
        errorMessage?.let {
            snackbar = Snackbar.make(binding.container, it, Snackbar.LENGTH_LONG)
            snackbar?.show()
        } ?: snackbar?.dismiss()
    }
}
