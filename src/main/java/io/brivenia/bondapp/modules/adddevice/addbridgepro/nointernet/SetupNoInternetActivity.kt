/*
 * Shows the screen for a bridge being added that has no internet access, and forwards the user's
 * choices to SetupNoInternetViewModel. onCreate sets the layout and a default result, takes the
 * view model from ViewModelProvider, and hands it the launch intent. It then registers observers
 * and wires the two buttons. Each button logs an analytics event, then passes this activity to the
 * view model, which starts any next screen.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.nointernet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySetupNoInternetBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import kotlin.LazyThreadSafetyMode
import io.brivenia.bondapp.shared.constants.ResultCodes

class SetupNoInternetActivity : AddDeviceActivity(Screens.SETUP_NO_INTERNET) {

    companion object {
        @Deprecated("We are not using this screen anymore. Marked for deletion.")
        fun buildIntent(context: Context, bondID: String?): Intent {
            val intent = Intent(context, SetupNoInternetActivity::class.java)
            // The bond_id extra is added only when non-null; the view model reads this same key
            // and asks to close the screen if it is absent.
            bondID?.let { intent.putExtra("bond_id", bondID) }
            return intent
        }
    }

    /**
     * Inflated once on first access; LazyThreadSafetyMode.NONE means no locking, so that first
     * access must not race across threads.
     */
    private val binding: ActivitySetupNoInternetBinding by lazy(LazyThreadSafetyMode.NONE) { ActivitySetupNoInternetBinding.inflate(layoutInflater) }

    private var viewModel: SetupNoInternetViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // CLOSE_FLOW is set before anything else, so the caller gets it unless a later setResult
        // replaces it.
        setResult(ResultCodes.CLOSE_FLOW)
        baseViewModel = ViewModelProvider(this).get(SetupNoInternetViewModel::class.java)
        viewModel = baseViewModel as SetupNoInternetViewModel

        // Must run before setupView wires the buttons, because both taps read the bond ID that
        // this call stores.
        viewModel?.setupWithIntent(intent = intent)

        registerObservers()
        setupView()
        
    }

    fun setupView() {
        setFullScreen()

        setSupportActionBar(binding.toolbar)
        showBackButton()

        val appBar = binding.appBar
        val scrollView = binding.scrollView
        adjustScrollableViewHeight(appBar, scrollView)

        binding.tryAgainButton.setOnClickListener {
            AnalyticsHelper.logTryAgainTapped()
            viewModel?.onTryAgainTapped(this)
        }
        binding.useWifiButton.setOnClickListener {
            AnalyticsHelper.logSetWifiNetworkTapped()
            viewModel?.onSetupWifiTapped(this)
        }
    }

    override fun showBackButton() {
        super.showBackButton()
        // Replaces the default up arrow with a close icon.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
    }
}
