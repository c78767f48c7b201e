/*
 * Shows a device's tracked state so the user can correct it and save it back. buildIntent carries
 * a bond ID and a device ID, which onCreate passes to FixStateViewModel through setupWithIntent to
 * load the current state. The activity observes fixableStatesLiveData to fill a
 * CommandStateAdapter. Toggle callbacks from that adapter go to the view model. The save button
 * asks the view model to send the edited state, and the view model closes this activity once the
 * send succeeds.
 */
package io.brivenia.bondapp.modules.remote.fixstate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityFixStateBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.commandsstate.CommandStateAdapter
import io.brivenia.bondapp.modules.commons.lists.commandsstate.CommandStateClickListener
import io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos.CommandState
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight

class FixStateActivity : BaseActivity(Screens.FIX_STATE), CommandStateClickListener {

    companion object {

        const val BOND_ID_EXTRA = "bond_id"
        const val DEVICE_ID_EXTRA = "device_id"

        /**
         * Both extras are read back as strings in FixStateViewModel.setupWithIntent, and setup
         * stops early if either one is absent.
         */
        fun buildIntent(
            context: Context,
            bondID: String,
            deviceID: String
        ): Intent {
            val intent = Intent(context, FixStateActivity::class.java)

            intent.putExtra(BOND_ID_EXTRA, bondID)
            intent.putExtra(DEVICE_ID_EXTRA, deviceID)

            return intent
        }
    }

    private var viewModel: FixStateViewModel? = null
    private lateinit var adapter: CommandStateAdapter

    /**
     * The binding is created lazily without synchronization because it is read only from lifecycle
     * callbacks and listeners on the main thread.
     */
    private val binding: ActivityFixStateBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityFixStateBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(FixStateViewModel::class.java)
        // This is assigned before registerObservers is called, because registerObservers first
        // calls super.registerObservers.
        baseViewModel = viewModel

        viewModel?.setupWithIntent(intent)
        // The adapter must exist before setupView attaches it and before the observer writes
        // commandStates, or the lateinit access would throw.
        adapter = CommandStateAdapter(getString(R.string.fix_tracked_state_description), this)

        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // The return value of adjustScrollableViewHeight is deliberately ignored, so the
        // check-result lint warning is suppressed here.
        @Suppress("CheckResult")
        adjustScrollableViewHeight(
            binding.appBar,
            scrollableView = binding.scrollView
        )

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        // The activity is passed along so the view model can finish this screen itself when the
        // save succeeds.
        binding.saveButton.setOnClickListener {
            AnalyticsHelper.logSaveTapped()
            viewModel?.onSaveTapped(activity = this@FixStateActivity)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // A null emission is replaced with an empty list, so the adapter never receives null.
        viewModel?.fixableStatesLiveData?.observe(this, { commandStates ->
            adapter.commandStates = commandStates ?: listOf()
        })
    }

    /**
     * A toggle only changes the pending map in the view model; nothing reaches the device until
     * the user taps save.
     */
    override fun onStateToggled(commandState: CommandState, value: Boolean) {
        AnalyticsHelper.logToggleStateTapped(commandState.title)
        viewModel?.onStateToggled(commandState, value)
    }
}
