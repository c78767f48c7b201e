/*
 * Shows each device's battery level in a list grouped by location, with a header that can prompt
 * for notification permission and a toggle to show only low battery devices. onCreate must run in
 * order: set the content view, obtain the view model, set it up from the intent, configure the
 * views, then observe state. Each emitted BatteryStatusState rebuilds the whole sectioned list and
 * also drives the empty view, the refresh spinner and the notifications dialog. User actions from
 * the list and the dialog go back to the view model, which emits new state.
 */
package io.brivenia.bondapp.modules.batterystatus

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.extensions.inflate

import kotlin.LazyThreadSafetyMode

import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

class BatteryStatusActivity : BaseActivity(Screens.BATTERY_STATUS) {

    companion object {
        fun buildIntent(context: Context): Intent {
            return buildIntent(context, BatteryStatusActivity::class.java)
        }
    }

    private lateinit var viewModel: BatteryStatusViewModel
    /**
     * Lazy without synchronization, since the binding is only touched from the main thread; it is
     * first created when onCreate calls setContentView.
     */
    val binding: ActivityGenericListBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBinding.inflate(layoutInflater)
    }
    var adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // The view model is scoped to this activity, so it survives configuration changes and
        // keeps its state across recreation.
        viewModel = ViewModelProvider(this)[BatteryStatusViewModel::class.java]
        baseViewModel = viewModel
        // Setup must come before registerObservers, so the first observed state reflects this
        // intent.
        viewModel.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Only the view model is set up again here; setupView does not run again, so the toolbar
        // settings read from the first intent are kept.
        viewModel.setupWithIntent(intent, this)
    }

    override fun onResume() {
        super.onResume()

        viewModel.onResume(this)
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel.batteryStatusStateLiveData.observe(this) { state ->
            // Build and set all the items
            adapter.sectionedItems = buildItems(state)

            // If no low battery devices, display empty view (only if Show only low battery is enabled)
            binding.emptyStateLayout.isVisible = state.onlyLowBattery && state.visibleItems.isEmpty()

            if (state.refreshing) {
                binding.swipeRefreshLayout.isRefreshing = true
            } else {
                binding.swipeRefreshLayout.isRefreshing = false
            }

            // Handle dialog
            if (state.showNotificationsDialog) {
                // Skips the dialog while one is already showing, so a state that repeats while it
                // is open does not stack dialogs. The check against true treats a null baseDialog
                // as not showing.
                if (baseDialog?.isShowing != true) {
                    showNotificationsDialog()
                }
            }
        }
    }

    /**
     * Setup the view
     */
    private fun setupView() {
        // A null intent or a missing extra both give false.
        showBackAsClose = intent?.getBooleanExtra("show_battery_status", false) ?: false
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.device_battery_status)

        // Setup empty state and list
        binding.emptyStateLayout.inflate(R.layout.part_generic_empty, true)?.apply {
            findViewById<TextView>(R.id.emptyStateBodyTextView).text =
                getString(R.string.no_devices_with_low_battery)
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.adapter = adapter
    }

    /**
     * Build all the items
     * @param state The state used to build the items
     */
    private fun buildItems(state: BatteryStatusViewModel.BatteryStatusState): List<List<CommonListItem>> {
        // Each inner list is one section: the header, then the toggle, then one section per
        // location.
        val items = mutableListOf<List<CommonListItem>>()

        // Header - Allow notifications
        val header = getText(R.string.battery_status_header)
        val headerText = SpannableStringBuilder(header).apply {
            if (state.showAllowNotification) {
                append("\n")
                append(getText(R.string.allow_notification_link)).append(" ")
                // The start index is taken after the prefix and space are added, so the color and
                // bold spans cover only the allow_notifications text. For example, if the length
                // is 40 here and that text has 19 characters, both spans cover 40 to 59.
                val start = length
                append(getText(R.string.allow_notifications))
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this@BatteryStatusActivity, R.color.azure)),
                    start,
                    length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        // When the notification prompt is hidden, the header gets no link callback, so the header
        // text can't be tapped.
        val headerListener = if (state.showAllowNotification) {
            {
                AnalyticsHelper.logBatteryNotificationAllowTapped()
                viewModel.allowNotifications(this)
            }
        } else null
        items.add(
            listOf(
                CommonListItem.Header(
                    headerText,
                    linkCallback = headerListener
                )
            )
        )

        // Show only low battery toggle
        items.add(
            listOf(
                CommonListItem.Toggle(
                    title = getString(R.string.show_only_low_status),
                    description = null,
                    state = state.onlyLowBattery,
                    listener = CommonListItem.Toggle.Listener(
                        onToggleChanged = { toggleState ->
                            viewModel.showOnlyLowBatteryStatusToggle(toggleState)
                        }
                    )
                )
            )
        )

        // Show Battery Status by location
        state.visibleItems.map { it.location ?: "" }.distinct().sortedNaturalOrderBy { it }
            .map { location ->
                Pair(location, state.visibleItems.filter { (it.location ?: "") == location }
                    .sortedWith(compareBy(
                        // Sort on lowest battery first, then name
                        { it.batteryLevel ?: Int.MAX_VALUE },
                        { it.title }
                    ))
                )
            }.mapNotNull {
                // Groups come from the distinct locations in natural order, and a null location is
                // grouped under an empty title. Within a group, a null level counts as
                // Int.MAX_VALUE, so levels 20, null, 5 sort as 5, 20, null, and equal levels sort
                // by title.
                if (it.second.isEmpty()) {
                    null
                } else {
                    // Create a section
                    val section = mutableListOf<CommonListItem>()

                    // Header
                    section.add(CommonListItem.SectionTitle(it.first))

                    // Set all items
                    section.addAll(
                        it.second.map { item ->
                            CommonListItem.Info(
                                title = item.title,
                                value = item.batteryLevelString(this),
                                titleIconSource = item.imageSource,
                                valueIconSource = ImageSource.DrawableResource(item.batteryIcon)
                            )
                        }
                    )
                    // Sections reach the result through items.add; the list returned by mapNotNull
                    // is not used.
                    items.add(section)
                    Unit
                }
            }
        return items
    }

    /**
     * Show notifications explanation dialog
     */
    private fun showNotificationsDialog() {
        // Any earlier dialog is closed before baseDialog is replaced, so the old one is not left
        // open with no reference to it.
        baseDialog?.dismiss()
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.allow_notifications_dialog_title)
            .setMessage(R.string.allow_notifications_dialog_message)
            .setPositiveButton(R.string.allow_notifications) { _, _ ->
                AnalyticsHelper.logBatteryNotificationAllowTapped()
                viewModel.allowNotifications(this)
                // Every way out of the dialog ends in notificationDialogDismissed: the allow
                // button, the not-now button and the cancel listener below.
                viewModel.notificationDialogDismissed(this)
            }
            .setNegativeButton(R.string.not_now) { dialog, _ ->
                AnalyticsHelper.logBatteryNotificationCloseTapped()
                viewModel.notificationDialogDismissed(this)
                dialog.dismiss()
            }
            .show()
        // Cancelling, by a back press or a tap outside, fires neither button callback, so this
        // listener reports the dismissal for that case.
        baseDialog?.setOnCancelListener {
            viewModel.notificationDialogDismissed(this)
        }
    }
}
