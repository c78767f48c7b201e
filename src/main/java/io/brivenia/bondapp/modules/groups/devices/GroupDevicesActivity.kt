/*
 * Shows the devices of one group as a single tappable list and lets the user remove a device after
 * confirming in a dialog. onCreate hands the launch intent to GroupDevicesViewModel, sets up the
 * toolbar and list, then observes stateLiveData. Each state carrying a group shadow rebuilds the
 * list by resolving the group's device IDs against the bond shadows it holds. Tapping a row logs
 * analytics and opens the confirmation, whose Remove button passes the group, device and activity
 * to the view model, and the options menu forwards list edits to the view model too. buildIntent
 * starts the screen with the group ID extra.
 */
package io.brivenia.bondapp.modules.groups.devices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.groups.base.GroupBaseActivity
import io.brivenia.bondapp.modules.groups.logRemoveGroupDeviceConfirmationTapped
import io.brivenia.bondapp.modules.groups.logRemoveGroupDeviceTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.getDeviceIcon
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.pokos.ImageSource
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow

class GroupDevicesActivity : GroupBaseActivity(Screens.GROUP_DEVICES) {

    /**
     * LazyThreadSafetyMode.NONE skips locking, so the binding must only be read from one thread;
     * here it is first read in onCreate on the main thread.
     */
    private val binding: ActivityGenericListBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBinding.inflate(layoutInflater)
    }

    /**
     * The initializer also assigns baseViewModel, so the base class's field is set only once
     * viewModel has been read for the first time.
     */
    override val viewModel: GroupDevicesViewModel by lazy {
        baseViewModel = ViewModelProvider(this).get(GroupDevicesViewModel::class.java)
        baseViewModel as GroupDevicesViewModel
    }

    /**
     * One adapter serves the whole lifetime of the activity; reloadList swaps its sectionedItems
     * instead of creating a new adapter.
     */
    private val adapter: CommonListAdapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setupView, which uses the toolbar and recycler view from this binding.
        setContentView(binding.root)

        // The order matters: the view model gets the intent first, then the views are set up, and
        // only then are observers registered.
        viewModel.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.group_devices_menu, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.edit_group_devices_list -> {
                // Returning true marks the item as handled; any other item goes to the base class.
                viewModel.onEditDevicesListTapped(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        val reloadList = { group: GroupShadow ->
            reloadList(group = group)
        }

        viewModel.stateLiveData.observe(this) {
            // States without a group shadow are ignored, leaving the previous list on screen.
            it.groupShadow?.let(reloadList)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.group_devices)

        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    }

    private fun reloadList(group: GroupShadow) {
        val deviceIds = group.deviceIDs

        // Each device ID is resolved in two steps: the bond shadow with the same bondID, then that
        // bond's device whose uniqueDeviceID equals the ID. IDs with no matching bond or device
        // are dropped, and a null deviceIDs gives an empty list. For example, IDs for devices on
        // bonds B1 and B2, with only B1 among bondShadows, yield one row.
        val items = deviceIds
            ?.mapNotNull { deviceId ->
                group.bondShadows
                    .firstOrNull { it.bondID == deviceId.bondID }
                    ?.let { bondForDevice ->
                        bondForDevice.devices
                            .values
                            .firstOrNull { it.uniqueDeviceID == deviceId }
                            ?.let { device ->
                                CommonListItem.Thumbnail(
                                    title = device.name ?: "",
                                    description = bondForDevice.displayName,
                                    imageSource = ImageSource.DrawableResource(device.getDeviceIcon()),
                                    onTapCallback = {
                                        AnalyticsHelper.logRemoveGroupDeviceTapped(group.id, device.id)
                                        showRemoveDeviceConfirmationAlert(
                                            group = group,
                                            deviceShadow = device
                                        )
                                    }
                                )
                            }
                    }
            }
            ?: emptyList()

        // All rows go into a single section.
        adapter.sectionedItems = listOf(items)
    }

    private fun showRemoveDeviceConfirmationAlert(group: GroupShadow, deviceShadow: DeviceShadow) {
        // With exactly one device ID left, the message warns about removing the last device; a
        // null deviceIDs has a null size and so gets the ordinary message.
        val message = if (group.deviceIDs?.size == 1) {
            R.string.remove_last_device_from_group_message
        } else {
            R.string.remove_device_from_group_message
        }

        // The previous dialog is dismissed before baseDialog is replaced, so at most one dialog
        // from here is open at a time.
        baseDialog?.dismiss()
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .run {
                setTitle(
                    this@GroupDevicesActivity.getText(
                        R.string.remove_x,
                        deviceShadow.name ?: deviceShadow.id
                    )
                )
                setMessage(message)

                // Remove sits on the negative button; it logs the confirmation and leaves the
                // removal to the view model, passing this activity along.
                setNegativeButton(R.string.remove) { _, _ ->
                    AnalyticsHelper.logRemoveGroupDeviceConfirmationTapped(group.id, deviceShadow.id)
                    viewModel.onRemoveDeviceTapped(
                        groupShadow = group,
                        deviceShadow = deviceShadow,
                        activity = this@GroupDevicesActivity
                    )
                }

                // Cancel only logs; pressing the button closes the dialog.
                setNeutralButton(R.string.cancel) { _, _ ->
                    AnalyticsHelper.logCancelTapped()
                }

                show()
            }
    }

    companion object {
        fun buildIntent(context: Context, groupID: String): Intent {
            val intent = Intent(context, GroupDevicesActivity::class.java)
            // The group ID travels only as the "group_id" extra, so whatever reads this intent
            // must use the same key.
            intent.putExtra("group_id", groupID)
            return intent
        }
    }
}
