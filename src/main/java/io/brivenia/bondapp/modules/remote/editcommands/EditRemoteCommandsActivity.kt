/*
 * Shows a device's recordable commands in a grid and lets the user record, clear or reload default
 * commands, logging each tap to analytics and passing the work to EditRemoteCommandsViewModel.
 * onCreate hands the intent to the view model. Only when both ID extras exist does it build the
 * grid and subscribe to the command list and the template flag, which rewrite the adapter's rows,
 * header and reload button. Destructive actions go through a yes/no dialog held in a single field.
 * Recording outcomes come back through onActivityResult, and onResume asks the view model to
 * recheck recorded commands.
 */
package io.brivenia.bondapp.modules.remote.editcommands

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityEditRemoteCommandsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.RecordableCommandClickListener
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.RecordableCommandItemDecoration
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.RecordableCommandsAdapter
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder.RecordableCommandButtonViewHolder
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondcommons.pokos.RecordableCommand

import brivenia.io.bondcommons.enums.DeviceType
import io.brivenia.bondapp.shared.constants.ResultCodes

class EditRemoteCommandsActivity : BaseActivity(Screens.EDIT_REMOTE_COMMANDS), RecordableCommandClickListener {
    override fun onContinueButtonTapped() {
        super.onContinueButtonTapped()
    }

    companion object {
        /**
         * device_type is added only when a type is known. bond_id and device_id are always set and
         * are the keys onCreate reads back.
         */
        fun buildIntent(
            context: Context,
            bondID: String,
            deviceID: String,
            deviceType: DeviceType?
        ): Intent {
            val intent = Intent(context, EditRemoteCommandsActivity::class.java)
            intent.putExtra("bond_id", bondID)
            intent.putExtra("device_id", deviceID)
            deviceType?.let { type ->
                intent.putExtra("device_type", type)
            }
            return intent
        }
    }

    /**
     * The lazy binding is not synchronized. It is first touched by setContentView in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityEditRemoteCommandsBinding.inflate(layoutInflater)
    }

    private var dialog: AlertDialog? = null
    private var viewModel: EditRemoteCommandsViewModel? = null
    /**
     * The activity is its own click listener, so taps on grid items arrive in the
     * RecordableCommandClickListener methods below.
     */
    private var adapter = RecordableCommandsAdapter(this)

    /**
     * These copies of the intent IDs are used only by the reload-defaults analytics events. They
     * stay empty strings if the extras are missing.
     */
    private var analyticsBondID: String = ""
    private var analyticsDeviceID: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        baseViewModel = ViewModelProvider(this)[EditRemoteCommandsViewModel::class.java]
        viewModel = baseViewModel as? EditRemoteCommandsViewModel
        viewModel?.setupWithIntent(intent)

        // If either ID extra is absent, the layout is shown with no grid layout manager or
        // adapter, and no observers are registered.
        intent?.let { intent ->
            val bondID = intent.getStringExtra("bond_id")
            bondID?.let {
                analyticsBondID = bondID
                val deviceID = intent.getStringExtra("device_id")
                deviceID?.let {
                    analyticsDeviceID = deviceID
                    setupView()
                    registerObservers()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel?.checkRecordedCommands()
    }

    /**
     * Only resultCode is checked, so any launched screen that returns one of these codes is
     * treated as a recording outcome. All other codes fall through to the base handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            // Recording was canceled
            ResultCodes.RECORD_COMMAND_CANCELED -> {
                viewModel?.commandRecordCanceled()
            }
            // Command was recorded
            ResultCodes.COMMAND_RECORDED -> {
                viewModel?.commandRecorded()
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(null)

        adapter.headerText = getString(R.string.edit_commands_body)

        // orientation holds one button's width. The column count is the screen width divided by it
        // and truncated: for example, 1080 pixels divided by 320 gives 3.375, which becomes 3
        // columns.
        val orientation = RecordableCommandButtonViewHolder.WIDTH
        val screenWidth = resources.displayMetrics.widthPixels
        val spanCount = (screenWidth / orientation).toInt()
        binding.recyclerView.layoutManager = GridLayoutManager(this, spanCount)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(RecordableCommandItemDecoration(this))
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.apply {
            // A null list clears the grid rather than keeping the old rows.
            commandListLiveData?.observe(this@EditRemoteCommandsActivity) { commandList ->
                adapter.recordableCommands = commandList ?: emptyList()
            }
            // Template devices get the delete-only header and the reload-defaults button. Other
            // devices get the normal header and no button.
            isTemplateDeviceLiveData?.observe(this@EditRemoteCommandsActivity) { isTemplateDevice ->
                val headerText = if (isTemplateDevice) R.string.edit_commands_delete_only_body
                else R.string.edit_commands_body
                adapter.headerText = getString(headerText)
                adapter.showReloadDefaultsButton = isTemplateDevice
            }
        }
    }

    private fun showClearCommandConfirmationDialog(recordableCommand: RecordableCommand) {
        // Any open prompt is dismissed first, so the dialog field tracks at most one dialog.
        dialog?.dismiss()
        val command = recordableCommand.command
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.clear_command)
            .setMessage(R.string.clear_command_message)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                AnalyticsHelper.logConfirmRemoveCommandTapped(
                    command.name,
                    command.action,
                    command.id ?: "",
                    command.argument ?: ""
                )
                // The command is cleared only after Yes. No just dismisses the dialog, and
                // cancelling with back or an outside tap logs nothing.
                viewModel?.clearCommandTapped(recordableCommand)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                AnalyticsHelper.logCancelRemoveCommandTapped(
                    command.name,
                    command.action,
                    command.id ?: "",
                    command.argument ?: ""
                )
                dialog.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    override fun onRecordableCommandTapped(recordableCommand: RecordableCommand) {
        val command = recordableCommand.command
        AnalyticsHelper.logCommandButtonTapped(command.name, command.action, command.id ?: "", command.argument ?: "")
        viewModel?.commandTapped(recordableCommand, this)
    }

    override fun onClearCommandTapped(recordableCommand: RecordableCommand) {
        val command = recordableCommand.command
        AnalyticsHelper.logRemoveCommandTapped(command.name, command.action, command.id ?: "", command.argument ?: "")
        showClearCommandConfirmationDialog(recordableCommand)
    }

    /**
     * Uses the same single-dialog pattern as clearing a command, but analytics uses the stored IDs
     * because no command is involved. Defaults are reloaded only on Yes.
     */
    override fun onReloadButtonTapped() {
        AnalyticsHelper.logReloadDefaultsTapped(analyticsDeviceID, analyticsBondID)
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.reload_defaults)
            .setMessage(R.string.reload_defaults_message)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                AnalyticsHelper.logConfirmReloadDefaultsTapped(analyticsDeviceID, analyticsBondID)
                viewModel?.reloadDefaultsRequested()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                AnalyticsHelper.logCancelReloadDefaultsTapped(analyticsDeviceID, analyticsBondID)
                dialog.dismiss()
            }
            .setCancelable(true)
            .show()
    }
}
