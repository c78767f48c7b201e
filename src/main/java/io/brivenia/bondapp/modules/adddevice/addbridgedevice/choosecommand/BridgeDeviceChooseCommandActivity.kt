/*
 * Shows a grid of recordable commands for a bridge device in the add-device flow and forwards taps
 * to a view model. onCreate binds the layout, gets the view model (reusing the flow's shared one
 * when its type allows), hands it the launch intent, then sets up the toolbar and grid and
 * subscribes to its LiveData. The observers push the device image, title, header text, command
 * list and continue-button visibility into the screen or adapter. The adapter calls back through
 * the listener methods, which log analytics and delegate to the view model. Results from other
 * screens arrive in onActivityResult, and onResume asks for the recorded commands to be rechecked.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.choosecommand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBridgeDeviceChooseCommandBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.RecordableCommandClickListener
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.RecordableCommandItemDecoration
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.RecordableCommandsAdapter
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder.RecordableCommandButtonViewHolder
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.RecordableCommand
import brivenia.io.bondcommons.enums.DeviceType
import io.brivenia.bondapp.shared.constants.ResultCodes

class BridgeDeviceChooseCommandActivity :
    AddDeviceActivity(Screens.BRIDGE_DEVICE_CHOOSE_COMMAND),
    RecordableCommandClickListener {

    companion object {

        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            return Intent(context, BridgeDeviceChooseCommandActivity::class.java).apply {
                // Flow data is sent as a JSON string under this key, so whatever reads the intent
                // must parse that same key.
                putExtra("device_add_flow_data", flowData.toJsonString())
            }
        }
    }

    /**
     * Variables
     */
    private val binding: ActivityBridgeDeviceChooseCommandBinding by lazy(LazyThreadSafetyMode.NONE) {
        // NONE skips locking, so the binding should only be touched from the main thread, as
        // onCreate and the observers do.
        ActivityBridgeDeviceChooseCommandBinding.inflate(layoutInflater)
    }

    /**
     * Null until onCreate assigns it; every use goes through ?. so calls made earlier do nothing.
     */
    private var viewModel: BridgeDeviceChooseCommandViewModel? = null
    /**
     * Built when the activity is constructed, before onCreate, with this activity as the click
     * listener.
     */
    private var adapter = RecordableCommandsAdapter(this@BridgeDeviceChooseCommandActivity)

    override var shouldShowExitConfirmation = true
    override var closeFlowOnBack = true

    /**
     * Overrides
     */

    override fun onReloadButtonTapped() {
        // Runs the RecordableCommandClickListener default implementation, not any version from
        // AddDeviceActivity.
        super<RecordableCommandClickListener>.onReloadButtonTapped()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the flow's shared view model if one exists, otherwise create and register it
        val model: BaseViewModel
        // Compares two fixed classes, so the branch is the same on every run. A shared model from
        // earlier in the flow is cast and reused, so it must really be a
        // BridgeDeviceChooseCommandViewModel or the cast throws.
        if (AddDeviceViewModel::class.java.isAssignableFrom(BridgeDeviceChooseCommandViewModel::class.java)) {
            val addViewModel = addBaseViewModel
            if (addViewModel != null) {
                model = addViewModel as BridgeDeviceChooseCommandViewModel
            } else {
                // A fresh instance is stored as both baseViewModel and addBaseViewModel. Only then
                // does baseSetupWithIntent run, so a reused model is not set up from the intent a
                // second time.
                model = ViewModelProvider(this).get(BridgeDeviceChooseCommandViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(BridgeDeviceChooseCommandViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as BridgeDeviceChooseCommandViewModel
        // Runs on every onCreate, whether the model was reused or newly created.
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            // Chooses by resultCode alone and ignores requestCode; any result other than
            // COMMAND_RECORDED goes to the base class.
            ResultCodes.COMMAND_RECORDED -> viewModel?.commandRecorded()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel?.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen returns to the foreground, for example after a recording
        // screen closes, so the recorded state is refreshed.
        viewModel?.checkRecordedCommands()
    }


    /**
     * Private methods
     */

    private fun setupView() {
        // Setup toolbar
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        title = getString(R.string.choose_a_command)

        // Setup recycler view
        val widthPixels = resources.displayMetrics.widthPixels
        // Columns are the screen width divided by the fixed item width, truncated. For example,
        // 1080 px with a width of 300 gives 3.6, so 3 columns.
        val layoutManager = GridLayoutManager(this, (widthPixels / RecordableCommandButtonViewHolder.WIDTH).toInt())
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(RecordableCommandItemDecoration(this))
    }

    /**
     * Observers
     */

    override fun registerObservers() {
        // Base observers are registered before this screen's own.
        super.registerObservers()

        // A null device type falls back to the GENERIC banner.
        viewModel?.deviceTypeLiveData?.observe(this) { deviceType ->
            binding.deviceImageView.setImageResource((deviceType ?: DeviceType.GENERIC).bannerImageResource)
        }

        // A null list clears the grid instead of keeping old items.
        viewModel?.commandListLiveData?.observe(this) { commands ->
            adapter.recordableCommands = commands ?: listOf()
        }

        viewModel?.titleLiveData?.observe(this) { title ->
            this@BridgeDeviceChooseCommandActivity.title = title
        }

        // The description becomes the adapter's header row, not toolbar text.
        viewModel?.descriptionLiveData?.observe(this) { description ->
            adapter.headerText = description
        }

        viewModel?.showContinueButton?.observe(this) { shouldShowContinueButton ->
            adapter.showContinueButton = shouldShowContinueButton
        }
    }


    private fun showClearCommandConfirmationDialog(recordableCommand: RecordableCommand) {
        // Closes any dialog that is already open, so at most one shows and the dialog field points
        // at the new one.
        dialog?.dismiss()

        val command = recordableCommand.command
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.clear_command)
            .setMessage(R.string.clear_command_message)
            .setPositiveButton(R.string.yes) { dialogInterface, _ ->
                AnalyticsHelper.logConfirmRemoveCommandTapped(
                    name = command.name,
                    action = command.action,
                    id = command.id ?: "",
                    argument = command.argument ?: ""
                )
                // Commands are cleared only here, on confirmation; a null id or argument is logged
                // as an empty string.
                viewModel?.clearCommandTapped(recordableCommand)
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.no) { dialogInterface, _ ->
                AnalyticsHelper.logCancelRemoveCommandTapped(
                    name = command.name,
                    action = command.action,
                    id = command.id ?: "",
                    argument = command.argument ?: ""
                )
                dialogInterface.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * Listeners
     */

    override fun onRecordableCommandTapped(recordableCommand: RecordableCommand) {
        val command = recordableCommand.command
        AnalyticsHelper.logCommandButtonTapped(
            name = command.name,
            action = command.action,
            id = command.id ?: "",
            argument = command.argument ?: ""
        )
        // Passes the activity along as context for the view model's handling of the tap.
        viewModel?.commandTapped(recordableCommand, this)
    }

    override fun onClearCommandTapped(recordableCommand: RecordableCommand) {
        val command = recordableCommand.command
        AnalyticsHelper.logRemoveCommandTapped(
            name = command.name,
            action = command.action,
            id = command.id ?: "",
            argument = command.argument ?: ""
        )
        // Only logs the tap and asks for confirmation; the clear itself happens in the dialog's
        // positive button.
        showClearCommandConfirmationDialog(recordableCommand)
    }

    override fun onContinueButtonTapped() {
        AnalyticsHelper.logContinueTapped()
        // Logs first, then lets the view model decide the next step using this activity.
        viewModel?.continueButtonTapped(this)
    }
}
