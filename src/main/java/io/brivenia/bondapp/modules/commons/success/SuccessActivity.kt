/*
 * Shows a result screen whose texts and success or failure look come from intent extras, and
 * closes the surrounding flow when Done is tapped or Back is pressed. buildIntent writes the
 * extras. onCreate passes the intent to SuccessViewModel, which turns the extras into LiveData,
 * and registerObservers binds that LiveData to the views. The view model has to be fetched and set
 * up before setupView and registerObservers run, because both depend on viewModel.
 */
package io.brivenia.bondapp.modules.commons.success

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySuccessBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import kotlin.LazyThreadSafetyMode

class SuccessActivity: BaseActivity(Screens.SUCCESS) {

    /**
     * With NONE the lazy value takes no lock. It is touched only from this activity's lifecycle
     * and click callbacks.
     */
    private val binding: ActivitySuccessBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivitySuccessBinding.inflate(layoutInflater)
    }

    var viewModel: SuccessViewModel? = null

    companion object {
        /**
         * The button title defaults to the "done" string from the given context. screen is stored
         * as a Serializable and read back in onCreate.
         */
        fun buildIntent(context: Context, screenTitle: String, title: String, description: String, isSuccess: Boolean = true, screen: Screens = Screens.SUCCESS, buttonTitle: String = context.getString(R.string.done), hideToolbar: Boolean = false): Intent {
            val intent = Intent(context, SuccessActivity::class.java)
            intent.putExtra("screen_title", screenTitle)
            intent.putExtra("title", title)
            intent.putExtra("description", description)
            intent.putExtra("button_title", buttonTitle)
            intent.putExtra("is_success", isSuccess)
            intent.putExtra("screen", screen)
            intent.putExtra("hide_toolbar", hideToolbar)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(SuccessViewModel::class.java)
        // Assigned before registerObservers, which calls the base implementation first.
        baseViewModel = viewModel

        viewModel?.setupWithIntent(intent)

        // On Android 13 and later the typed getter is used. Older versions use the untyped getter
        // and a safe cast. A missing intent, a missing extra or a value that is not a Screens all
        // resolve to SUCCESS.
        val screen = if (intent != null) {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("screen", Screens::class.java)
            } else {
                intent.getSerializableExtra("screen")
            } as? Screens) ?: Screens.SUCCESS
        } else {
            Screens.SUCCESS
        }
        this.screen = screen

        setupView()
        registerObservers()
    }

    private fun setupView() {
        // A true flag only hides the toolbar. Otherwise the toolbar becomes the action bar, and
        // its up button shows a close icon.
        if (intent?.getBooleanExtra("hide_toolbar", false) == true) {
            binding.toolbar.isVisible = false
        } else {
            setSupportActionBar(binding.toolbar)
            showBackButton()
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        }


        // Logs the tap before closing, so the event is recorded before the activity finishes.
        binding.doneButton.setOnClickListener {
            AnalyticsHelper.logDoneTapped()
            viewModel?.closeFlow(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.screenTitleLiveData?.observe(this) {
            binding.toolbar.title = it
            supportActionBar?.title = it
        }

        viewModel?.titleLiveData?.observe(this) {
            binding.titleTextView.text = it
        }

        viewModel?.descriptionLiveData?.observe(this) {
            binding.descriptionTextView.text = it
        }

        viewModel?.buttonTitleLiveData?.observe(this) {
            binding.doneButton.text = it;
        }

        // Any value other than true, including null, shows the red exclamation and red ring.
        viewModel?.isSuccessLiveData?.observe(this) {
            val icon = if (it == true) R.drawable.ic_check_blue else R.drawable.ic_red_exclamation
            val background = if (it == true) R.drawable.bg_ring_azure else R.drawable.bg_ring_red
            binding.imageView.setImageResource(icon)
            binding.ringLayout.setBackgroundResource(background)
        }
    }

    /**
     * super is never called. Back therefore follows the same path as Done: it finishes with the
     * flow-closing result code instead of the default back behaviour.
     */
    override fun onBackPressed() {
        AnalyticsHelper.logCloseTapped()
        viewModel?.closeFlow(this)
    }
}
