/*
 * Runs the screen that links a sidekick to a bond and follows a LinkBondSidekickViewModel through
 * its states. onCreate inflates the layout, gets the view model, restores the resultShown flag,
 * sets up the view and observes stateLiveData. It starts pairing only when the view model has no
 * state yet. Each state update drives the UI: Canceling shows the loading indicator, Learning
 * shows progress text, Success and Error each open their next screen once, and Canceled finishes
 * the activity. A CLOSE_FLOW result from a later screen is passed back and also closes this one.
 */
package io.brivenia.bondapp.modules.bridge.settings.sidekick.link

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityLinkSidekickBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logLinkBondSidekickError
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.SidekickButton
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.setSidekickHoldAnimation
import brivenia.io.bondcommons.enums.SidekickType
import io.brivenia.bondapp.shared.constants.ResultCodes

class LinkBondSidekickActivity : BaseActivity(Screens.LINK_BOND_SIDEKICK) {

    /**
     * NONE mode skips locking, since the binding is used only from activity callbacks on the main
     * thread. It is first created by setContentView in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityLinkSidekickBinding.inflate(layoutInflater)
    }

    private var viewModel: LinkBondSidekickViewModel? = null

    /**
     * resultShown stops Success or Error from opening a screen twice. LiveData hands its current
     * value to each new observer, so a recreated activity would otherwise get the final state
     * again. The flag is kept across recreation through KEY_RESULT_SHOWN.
     */
    private var resultShown = false

    companion object {
        /**
         * The bond ID goes in under "bond_id", which setupWithIntent is given the intent to read.
         */
        fun buildIntent(context: Context, bondID: String): Intent {
            val intent = Intent(context, LinkBondSidekickActivity::class.java)
            intent.putExtra("bond_id", bondID)
            return intent
        }

        private const val KEY_RESULT_SHOWN = "result_shown"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The same instance is stored as baseViewModel for BaseActivity and as the typed viewModel
        // used in this class.
        baseViewModel = ViewModelProvider(this).get(LinkBondSidekickViewModel::class.java)
        viewModel =  baseViewModel as LinkBondSidekickViewModel
        // With no saved bundle, as on a first launch, the flag starts as false.
        resultShown = savedInstanceState?.getBoolean(KEY_RESULT_SHOWN) ?: false

        setupView()
        registerObservers()
        // The intent is read before pairing begins, so the bond ID is set first.
        // A view model that already holds a state kept its pairing through recreation.
        if (viewModel?.stateLiveData?.value == null) {
            // A new pairing: a flag saved by an ended process belongs to the old one.
            resultShown = false
            viewModel?.setupWithIntent(intent)
            viewModel?.startPairing()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_RESULT_SHOWN, resultShown)
    }

    override fun registerObservers() {
        super.registerObservers()

        // Null values are skipped, so onStateUpdated only sees real states.
        viewModel?.stateLiveData?.observe(this, Observer { state ->
            state?.let { onStateUpdated(it) }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // on the close result, pass it on and finish this screen too
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            setResult(resultCode, data)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        title = getString(R.string.add_sidekick)
        binding.toolbarLayout.title = getString(R.string.add_sidekick)
        binding.bodyTextView.setText(R.string.add_bond_sidekick_description)

        binding.animationView.setSidekickHoldAnimation(SidekickButton.ONE, SidekickType.KEYSTREAM)

        binding.bottomButton.setText(R.string.cancel)
        // The click only logs and asks the view model to cancel. The screen reacts later through
        // the Canceling and Canceled states.
        binding.bottomButton.setOnClickListener {
            AnalyticsHelper.logCancelTapped()
            viewModel?.cancelPairing()
        }
    }

    private fun onStateUpdated(state: LinkBondSidekickState) {
        when (state) {
            // Loading stays visible until a later state hides it or Canceled finishes the
            // activity.
            LinkBondSidekickState.Canceling -> {
                showBaseLoading(true)
            }
            is LinkBondSidekickState.Learning -> {
                showBaseLoading(false)
                binding.progressTextView.setText(state.progressText)
            }
            is LinkBondSidekickState.Success -> {
                showBaseLoading(false)
                // The flag is set before navigating, so a repeated Success that arrives later does
                // nothing.
                if (!resultShown) {
                    resultShown = true
                    viewModel?.showNextScreen(state.sidekick.id, this)
                }
            }
            is LinkBondSidekickState.Error -> {
                showBaseLoading(false)
                // The error is logged only once, together with the one-time navigation to the
                // error screen.
                if (!resultShown) {
                    resultShown = true
                    AnalyticsHelper.logLinkBondSidekickError()
                    viewModel?.showErrorScreen(this)
                }
            }
            LinkBondSidekickState.Canceled -> {
                finish()
            }
        }
    }
}
