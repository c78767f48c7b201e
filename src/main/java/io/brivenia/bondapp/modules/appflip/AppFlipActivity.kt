/*
 * Runs the app-flip consent screen. It gets its view model from the launching intent, connects the
 * agree, cancel and account buttons to it, and turns the view model's live data into either a
 * signed-in account label or a finished activity with an error result. onCreate must set the
 * content view and create the view model before setupView and registerObservers run, because both
 * reach the view model through a nullable field.
 */
package io.brivenia.bondapp.modules.appflip

import android.content.Intent
import android.os.Bundle
import android.text.Html
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAppFlipBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.enums.Screens
import kotlin.LazyThreadSafetyMode

class AppFlipActivity : BaseActivity(Screens.APP_FLIP) {

    /**
     * The binding is inflated on first access. NONE skips locking because onCreate and the click
     * callbacks, which use it, run on the main thread.
     */
    private val binding: ActivityAppFlipBinding by lazy(LazyThreadSafetyMode.NONE) { ActivityAppFlipBinding.inflate(layoutInflater) }
    private var viewModel: AppFlipViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[AppFlipViewModel::class.java]
        baseViewModel = viewModel
        viewModel?.setupWithIntent(intent, this)

        setupView()
        registerObservers()
    }

    private fun setupView() {
        binding.agreeButton.setOnClickListener {
            viewModel?.onAgreeClicked(this)
        }

        binding.cancelButton.setOnClickListener {
            viewModel?.onCancelClicked(this)
        }

        binding.accountTextView.setOnClickListener {
            viewModel?.onChangeAccountClicked(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.errorResultLiveData?.observe(this) { errorResult ->
            val returnIntent = Intent()
            returnIntent.putExtra("ERROR_TYPE", errorResult.errorType)
            returnIntent.putExtra("ERROR_CODE", errorResult.errorCode)
            // Any error, a user cancel included, returns result code -2. The caller reads the
            // error type and code as extras from the returned intent.
            setResult(-2, returnIntent)
            finish()
        }

        viewModel?.emailLiveData?.observe(this) { email ->
            binding.accountTextView.text = Html.fromHtml(getString(R.string.app_link_signed_in_as, email), Html.FROM_HTML_MODE_LEGACY)
        }
    }
}
