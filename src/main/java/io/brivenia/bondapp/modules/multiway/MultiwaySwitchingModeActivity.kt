/*
 * Shows an indeterminate progress indicator while a device's multiway mode change runs.
 * buildIntent packs the device ID and mode string; onCreate hands that intent to the view model,
 * also set as base view model, and feeds mode-change results back to it.
 */
package io.brivenia.bondapp.modules.multiway

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.databinding.ActivityMultiwayBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.enums.Screens
import kotlin.LazyThreadSafetyMode
import kotlin.getValue
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class MultiwaySwitchingModeActivity : BaseActivity(Screens.MULTIWAY_SWITCHING_MODE) {

    /**
     * Lazy without locking; first used in onCreate on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityMultiwayBinding.inflate(layoutInflater) }
    private var viewModel: MultiwaySwitchingModeViewModel? = null

    companion object {
        fun buildIntent(
            context: Context,
            deviceID: String,
            multiwayMode: MultiwayMode
        ): Intent =
            Intent(context, MultiwaySwitchingModeActivity::class.java).apply {
                putExtra("device_id", deviceID)
                // Stores the enum's string, which fromString turns back into a mode.
                putExtra("multiway_mode", multiwayMode.value)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val viewModel = ViewModelProvider(this).get(MultiwaySwitchingModeViewModel::class.java)
        // Kept in a field so onActivityResult can reach it; null before onCreate.
        this@MultiwaySwitchingModeActivity.viewModel = viewModel
        super.baseViewModel = viewModel

        viewModel.setup(intent)
        // LiveData delivers results only while this activity is at least started.
        viewModel.modeChangeResultLiveData.observe(this) { viewModel.onModeChangeResult(it, this) }

        binding.circularProgressIndicator.isIndeterminate = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Either condition suffices: a multiway request with any result, or a close-flow result
        // from any request.
        if(requestCode == RequestCodes.MULTIWAY || resultCode == ResultCodes.CLOSE_FLOW) {
            viewModel?.onModeChanged(this)
        }
    }
}
