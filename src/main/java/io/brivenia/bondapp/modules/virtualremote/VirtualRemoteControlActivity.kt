/*
 * Shows a screen of remote buttons that send press and release events, each tagged with a key
 * code, to a view model set up from the launching intent. onCreate sets the content view, connects
 * the view model (also stored as baseViewModel) and hands it the intent. Only then does setupView
 * wire the toolbar, scroll height and buttons, after which observers are registered. Button
 * handlers reach the view model through a nullable reference, so they do nothing while it is
 * unset.
 */
package io.brivenia.bondapp.modules.virtualremote

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityVirtualRemoteControlBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.setButtonListener

class VirtualRemoteControlActivity: BaseActivity(Screens.VIRTUAL_REMOTE_CONTROL) {

    companion object {

        /**
         * Puts the two IDs under "bond_id" and "device_id"; this intent is what onCreate later
         * passes to setupWithIntent.
         */
        fun buildIntent(context: Context, bondID: String, deviceID: String): Intent {
            val intent = Intent(context, VirtualRemoteControlActivity::class.java)
            intent.putExtra("bond_id", bondID)
            intent.putExtra("device_id", deviceID)
            return intent
        }
    }

    /**
     * Inflated on first use with no locking, so it should only be touched from the main thread;
     * setContentView is the first access.
     */
    private val binding: ActivityVirtualRemoteControlBinding by lazy(LazyThreadSafetyMode.NONE) { ActivityVirtualRemoteControlBinding.inflate(layoutInflater) }

    // ViewModel
    private var viewModel: VirtualRemoteControlViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // Connect ViewModel
        viewModel = ViewModelProvider(this)[VirtualRemoteControlViewModel::class.java].also {
            baseViewModel = it
            // Must run before setupView so that clicks reach a view model that already has the
            // intent.
            it.setupWithIntent(intent)
        }

        // Complete View Setup
        setupView()

        // Register Observers
        registerObservers()
    }

    // View Setup
    private fun setupView() {

        // Setup Action Bar
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.virtual_remote_control)
        showBackButton()

        // Adjust ScrollView height
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        // Setup Buttons with their remote key codes
        binding.apply {
            // Each number is the key code for that button, e.g. buttonUp sends 1 to onKeyPressed
            // on touch down and 1 to onKeyReleased on release.
            setButtonListener(buttonMenu, 5)
            setButtonListener(buttonPair, 4)
            setButtonListener(buttonStop, 2)
            setButtonListener(buttonDown, 3)
            setButtonListener(buttonUp, 1)
        }

        // Setup Sidekick Manual Button
        binding.sidekickManualButton.setOnClickListener {
            viewModel?.onSidekickManualButtonClicked(this)
        }
    }

    /**
     * Press and release go to separate calls with the same key, so a held button stays pressed
     * until release.
     */
    private fun setButtonListener(view: View, bpupKey: Int) {
        view.setButtonListener(
            actionDown = {
                this.viewModel?.onKeyPressed(bpupKey)
            },
            actionUp = {
                this.viewModel?.onKeyReleased(bpupKey)
            }
        )
    }
}
