/*
 * Runs the change-password form. It wires three password fields to ChangePasswordViewModel and
 * shows the view model's per-field errors, button state and success event on the layout. Typed
 * text goes through debounced RxBinding streams into the view model's validators. A button tap
 * sends the request, a success event opens the success screen, and that screen's CLOSE_FLOW result
 * closes this screen too. onCreate must obtain the view model before setupView and
 * registerObservers, because both reach it through the nullable viewModel field and do nothing
 * while it is null.
 */
package io.brivenia.bondapp.modules.account.changepassword

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding3.widget.textChanges
import io.brivenia.bondapp.databinding.ActivityChangePasswordBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dismissKeyboard
import io.reactivex.android.schedulers.AndroidSchedulers
import brivenia.io.bondcommons.BondLogger
import java.util.concurrent.TimeUnit
import io.brivenia.bondapp.shared.constants.ResultCodes

class ChangePasswordActivity : BaseActivity(Screens.CHANGE_PASSWORD) {

  companion object {
    fun buildIntent(context: Context): Intent {
      return Intent(context, ChangePasswordActivity::class.java)
    }
  }

  var viewModel: ChangePasswordViewModel? = null

  private val binding: ActivityChangePasswordBinding by lazy(LazyThreadSafetyMode.NONE) {
    ActivityChangePasswordBinding.inflate(layoutInflater)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)

    (ViewModelProvider(this).get(ChangePasswordViewModel::class.java)).also {
      viewModel = it
      // The same instance is also handed to BaseActivity through baseViewModel, so the observers
      // registered in super.registerObservers watch this view model's shared LiveData.
      baseViewModel = it
    }

    setupView()
    registerObservers()
  }

  /**
   * On CLOSE_FLOW the result code and data are passed unchanged to the screen that started this
   * one, and then this screen finishes. Any other code goes to the default handling.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The success screen reports completion with this result code
    if (resultCode == ResultCodes.CLOSE_FLOW) {
      setResult(resultCode, data)
      finish()
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun registerObservers() {
    super.registerObservers()

    viewModel?.let {
      // A null error turns the error display off but leaves the last text in place. A blank string
      // sets an empty error and also turns it off, so only non-blank text is ever shown.
      it.currentPasswordErrorLiveData?.observe(
        this,
        Observer { err: String? ->
          if (err != null) binding.currentPasswordInputLayout.error = err
          binding.currentPasswordInputLayout.isErrorEnabled = (err != null && !err.isBlank())
        }
      )
    }

    viewModel?.let {
      it.newPasswordErrorLiveData?.observe(
        this,
        Observer { err: String? ->
          if (err != null) binding.newPasswordInputLayout.error = err
          binding.newPasswordInputLayout.isErrorEnabled = (err != null && !err.isBlank())
        }
      )
    }

    viewModel?.let {
      it.confirmPasswordErrorLiveData?.observe(
        this,
        Observer { err: String? ->
          if (err != null) binding.confirmPasswordInputLayout.error = err
          binding.confirmPasswordInputLayout.isErrorEnabled = (err != null && !err.isBlank())
        }
      )
    }

    viewModel?.let {
      // A null value from the LiveData counts as disabled.
      it.buttonEnabledLiveData?.observe(
        this,
        Observer { enabled -> binding.changePasswordButton.isEnabled = (enabled == true) })
    }

    // The success screen is launched from whichever activity instance is observing at that moment,
    // so its result returns through that instance's onActivityResult above.
    viewModel?.passwordChangedLiveData?.observe(this, Observer { viewModel?.showSuccessScreen(this) })
  }

  fun setupView() {
    setSupportActionBar(binding.toolbar)
    showBackButton()
    // The handler reads the fields at tap time rather than using the debounced values, so text
    // typed inside the 300 ms window is still sent.
    binding.changePasswordButton.setOnClickListener {
      this.dismissKeyboard()
      AnalyticsHelper.logRequestChangePasswordTapped()
      viewModel?.let {
        it.changePassword(
          binding.currentPasswordEditText.text.toString(),
          binding.confirmPasswordEditText.text.toString()
        )
      }
    }
    observeInputFields()
  }

  /**
   * Each field stream waits 300 ms after the last keystroke, drops values equal to the previous
   * one, and returns to the main thread before touching the view model, because debounce emits on
   * another scheduler. An error is logged and ends that field's stream.
   */
  private fun observeInputFields() {
    compositeDisposable.add(
      binding.currentPasswordEditText.textChanges()
        .debounce(300L, TimeUnit.MILLISECONDS)
        .map { it.toString() }
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          { password -> viewModel?.onCurrentPasswordChanged(password) },
          { e -> BondLogger.logError(e) }
        )
    )

    // The current confirm text is passed along, so the match check runs again whenever the new
    // password changes.
    compositeDisposable.add(
      binding.newPasswordEditText.textChanges()
        .debounce(300L, TimeUnit.MILLISECONDS)
        .map { it.toString() }
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          { password -> viewModel?.onNewPasswordChanged(password, binding.confirmPasswordEditText.text.toString()) },
          { e -> BondLogger.logError(e) }
        )
    )

    compositeDisposable.add(
      binding.confirmPasswordEditText.textChanges()
        .debounce(300L, TimeUnit.MILLISECONDS)
        .map { it.toString() }
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          { confirm -> viewModel?.onConfirmPasswordChanged(binding.newPasswordEditText.text.toString(), confirm) },
          { e -> BondLogger.logError(e) }
        )
    )
  }
}
