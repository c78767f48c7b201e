/*
 * Shows pairing or unpairing instructions for one device, using assets that
 * DevicePairUnpairInstructionsViewModel loads. onCreate sets the layout, gets the view model,
 * passes it the launching intent, wires the buttons and then observes pairingAssetsLiveData to
 * fill in the texts and image. The positive button hands off to the view model, which starts the
 * next screen for a result. A CLOSE_FLOW result from that screen is forwarded to this screen's
 * caller and closes this screen as well.
 */
package io.brivenia.bondapp.modules.remote.settings.pairunpairinstructions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityShadesPairUnpairInstructionsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.helpers.ImageLoader
import io.brivenia.bondapp.shared.pokos.DevicePairingAssets
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.enums.DeviceType
import io.brivenia.bondapp.shared.constants.ResultCodes

class DevicePairUnpairInstructionsActivity : BaseActivity(Screens.DEVICE_PAIR_UNPAIR_INSTRUCTIONS) {

    /**
     * The binding is only touched on the main thread, so no lazy locking is used; it is first
     * inflated when onCreate calls setContentView.
     */
    private val binding: ActivityShadesPairUnpairInstructionsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityShadesPairUnpairInstructionsBinding.inflate(layoutInflater)
    }

    /**
     * Set in onCreate and also stored as baseViewModel, so the base class works with the same
     * instance.
     */
    private var viewModel: DevicePairUnpairInstructionsViewModel? = null

    companion object {
        /**
         * These extra keys must match the ones setupWithIntent reads, and deviceType goes in as a
         * Serializable that is read back with getSerializableExtra.
         */
        fun buildIntent(
            context: Context,
            bondID: String,
            deviceID: String,
            deviceType: DeviceType
        ): Intent {
            val intent = Intent(context, DevicePairUnpairInstructionsActivity::class.java)
            intent.putExtra("bond_id", bondID)
            intent.putExtra("device_id", deviceID)
            intent.putExtra("device_type", deviceType)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[DevicePairUnpairInstructionsViewModel::class.java]
        baseViewModel = viewModel
        // setupWithIntent may call finish() when an id is missing; setupView and registerObservers
        // still run in that case.
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code 676 from the next screen is passed back to the caller and this screen closes
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            setResult(resultCode)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        // Replaces the default up arrow with a close icon.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.pairingPositiveButton.setOnClickListener {
            AnalyticsHelper.logYesItWorksTapped()
            viewModel?.nextButtonTapped(this)
        }

        binding.pairingHelpButton.setOnClickListener {
            viewModel?.jogFailedTapped(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // LiveData gives a newly active observer the latest value, so assets that were loaded
        // before a recreation are shown again.
        viewModel?.pairingAssetsLiveData?.observe(this, { updatePairingAssets(it) })
    }

    private fun updatePairingAssets(pairingAssets: DevicePairingAssets) {
        binding.pairingInstructionsTextView.text = pairingAssets.pairingText
        binding.pairingQuestionTextView.text = pairingAssets.pairingQuestion
        binding.pairingPositiveButton.text = pairingAssets.pairingPositiveAnswer
        binding.pairingHelpButton.text = pairingAssets.pairingHelpText
        ImageLoader.loadImage(binding.pairingImageView, pairingAssets.pairingImageUrl, null, true)
    }
}
