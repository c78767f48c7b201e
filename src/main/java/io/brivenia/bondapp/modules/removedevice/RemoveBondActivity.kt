/*
 * Shows a screen with two ways to reset a Bond device, forgetting its network settings or wiping
 * all its data, and sends the confirmed choice to RemoveBondViewModel. onCreate inflates the
 * layout, gets the view model and also stores it as baseViewModel, attaches the observers, then
 * passes the launching intent to the view model. The list is built only after the view model
 * publishes a RemoveDeviceType, and that type picks the title and message texts. The single dialog
 * field holds whichever dialog is open, so opening a new one first dismisses the old one. When the
 * view model reports the device removed from the account, the activity finishes with
 * RESULT_RESET_BOND.
 */
package io.brivenia.bondapp.modules.removedevice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondType

class RemoveBondActivity : BaseActivity(Screens.REMOVE_BOND) {

    /**
     * Inflated on first access from onCreate. It is only used from lifecycle and UI callbacks on
     * the main thread, so the lazy block needs no locking.
     */
    private val binding: ActivityGenericListBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBinding.inflate(layoutInflater)
    }

    private var adapter = CommonListAdapter()
    private var viewModel: RemoveBondViewModel? = null
    /**
     * Shared by the confirmation dialog and the unreachable dialog, so at most one of them is
     * tracked at a time.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        // ViewModelProvider returns the same instance after a configuration change, so a reset
        // already in progress is not started again.
        viewModel = ViewModelProvider(this).get(RemoveBondViewModel::class.java).also {
            baseViewModel = it
        }

        setupView()
        // Observers are attached before the intent is handed over, so the device type the view
        // model derives from it reaches setupViewForDeviceType.
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.removeDeviceTypeLiveData?.observe(this) {
            // A null value would throw here, because the title and list cannot be built without a
            // device type.
            setupViewForDeviceType(it!!)
        }

        viewModel?.deviceRemovedFromAccountLiveData?.observe(this) {
            if (it) {
                setResult(RESULT_RESET_BOND)
                finish()
            }
        }

        // A false value dismisses whatever dialog the field holds, which can be a confirmation
        // dialog rather than the unreachable one.
        viewModel?.bondUnreachableLiveData?.observe(this) {
            if (it) {
                showUnreachableBondDialog()
            } else {
                dialog?.dismiss()
            }
        }
    }

    private fun setupViewForDeviceType(deviceType: RemoveDeviceType) {
        title = when (deviceType) {
            RemoveDeviceType.BOND_BRIDGE -> getString(R.string.remove_bond_bridge)
            RemoveDeviceType.TRANSFORMER -> getString(R.string.remove_transformer)
            else -> getString(R.string.remove_device)
        }

        updateListItems(deviceType)
    }

    private fun updateListItems(deviceType: RemoveDeviceType) {

        // Uses the key written by buildIntent. If the extra is missing or BondType.fromSerial
        // returns null, isFirefly is false and the generic messages are used.
        val bondIDStr = intent.getStringExtra("bond_id")
        val isFirefly = if (bondIDStr != null) {
            val bondType = BondType.fromSerial(bondIDStr)
            bondType?.isFirefly ?: false
        } else {
            false
        }

        val wipeNetworkMessage = when (deviceType) {
            RemoveDeviceType.BOND_BRIDGE -> getString(R.string.forget_network_settings_bridge_message)
            else -> getString(R.string.forget_network_settings_sbb_message)
        }

        // The bridge check comes first, so a bridge always gets the bridge message even if its
        // serial maps to a Firefly type.
        val wipeAllDataMessage = when {
            deviceType == RemoveDeviceType.BOND_BRIDGE -> getString(R.string.wipe_all_data_bridge_message)
            isFirefly -> getString(R.string.wipe_all_data_firefly_message)
            else -> getString(R.string.wipe_all_data_sbb_message)
        }

        val listItems = arrayListOf(
            CommonListItem.Routing(
                title = getString(R.string.forget_network_settings),
                value = wipeNetworkMessage,
                identifier = "forget network",
                callback = {
                    AnalyticsHelper.logWipeWifiTapped()
                    showConfirmationDilog(ResetType.SETUP, deviceType)
                }
            ),
            CommonListItem.Routing(
                title = getString(R.string.wipe_all_data),
                value = wipeAllDataMessage,
                identifier = "wipe all data",
                callback = {
                    AnalyticsHelper.logWipeAllDataTapped()
                    showConfirmationDilog(ResetType.FACTORY, deviceType)
                }
            )
        )
        // Two sections: a header with the description text, then the two reset rows.
        adapter.sectionedItems = listOf(
                listOf(CommonListItem.Header(title = getString(R.string.remove_device_description))),
                listItems
            )
    }

    private fun showConfirmationDilog(resetType: ResetType, deviceType: RemoveDeviceType) {

        // Maps the reset type to string resource IDs for the title, the message and the confirm
        // button. The list only offers SETUP and FACTORY, but the when is used as a value, so
        // every ResetType needs a branch.
        val (title, message, positiveTitle) = when (resetType) {
            ResetType.SETUP -> {
                Triple(
                    R.string.forget_network_settings,
                    R.string.forget_network_settings_message,
                    R.string.forget_network
                )
            }
            ResetType.FACTORY -> {
                val message = when (deviceType) {
                    RemoveDeviceType.BOND_BRIDGE -> R.string.wipe_all_data_message
                    else -> R.string.wipe_all_data_message_device
                }
                Triple(
                    R.string.wipe_all_data,
                    message,
                    R.string.wipe_all_data,
                )
            }
            ResetType.FACTORY_KEEP_TOKEN_NETWORK -> {
                Triple(
                    R.string.factory_keep_token_network_reset,
                    R.string.factory_keep_token_network_reset_message,
                    R.string.factory_keep_token_network_reset_button,
                )
            }
            ResetType.RESCUE -> {
                Triple(
                    R.string.rescue_reset,
                    R.string.rescue_reset_message,
                    R.string.rescue_reset_button,
                )
            }
        }

        // Closes any open dialog so a second tap does not stack two dialogs.
        dialog?.dismiss()

        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(positiveTitle) { _, _ ->
                when (resetType) {
                    ResetType.SETUP, ResetType.FACTORY -> AnalyticsHelper.logRemoveBondConfirmedTapped()
                    else -> BondLogger.logDebug("Confirmed $resetType")
                }
                viewModel?.resetBond(resetType)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .show()
    }

    private fun showUnreachableBondDialog() {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.bond_unreachable)
            .setMessage(R.string.bond_unreachable_remove_message)
            .setNegativeButton(R.string.remove_anyway) { _, _ ->
                AnalyticsHelper.logRemoveUnreachableBondConfirmedTapped()
                // This call sits on the "remove anyway" path, which the view model starts by
                // posting true to bondUnreachableLiveData.
                viewModel?.resetUnreachableBond()
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .show()
    }

    companion object {
        /**
         * Returned through setResult once the view model reports deviceRemovedFromAccountLiveData
         * as true, so the calling screen can react to the removal.
         */
        const val RESULT_RESET_BOND = 8252

        fun buildIntent(
            context: Context,
            bondID: String,
            removeDeviceType: RemoveDeviceType
        ): Intent {
            // "bond_id" must match the key read in updateListItems. "remove_device_type" is not
            // read in this class.
            return Intent(context, RemoveBondActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("remove_device_type", removeDeviceType)
            }
        }
    }

}
