/*
 * Shows the device list for the active home on the dashboard and passes taps and dialog choices on
 * to MyDevicesViewModel. The view model is created in onCreate, and its LiveData streams are
 * observed once the view exists. Each list update rebuilds a cell list of an optional header,
 * review card and warning banner, then hands it with the dashboard items to DashboardListAdapter.
 * Becoming active reloads bonds and checks the current Wi-Fi after a one-second timer; being
 * hidden stops loading. Two dialog fields ensure a new dialog first dismisses the previous one of
 * its kind.
 */
package io.brivenia.bondapp.modules.dashboard.mydevices

import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.MyDevicesFragmentBinding
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardItemDecoration
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardListAdapter
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.modules.dashboard.DashboardFragment
import io.brivenia.bondapp.modules.dashboard.DashboardItem
import io.brivenia.bondapp.modules.dashboard.DashboardListener
import io.brivenia.bondapp.modules.dashboard.FragmentID
import io.brivenia.bondapp.modules.homes.homelist.HomeListActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.DeviceCategory
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.analyticsName
import io.brivenia.bondapp.shared.extensions.businessCardConfirmationDialog
import io.brivenia.bondapp.shared.extensions.fadeOutAndHide
import io.brivenia.bondapp.shared.extensions.fixRefreshScrolling
import io.brivenia.bondapp.shared.extensions.pinCodeDialog
import io.brivenia.bondapp.shared.extensions.runAfterAllAnimations
import io.brivenia.bondapp.shared.extensions.setLightStatusBar
import io.brivenia.bondapp.shared.pokos.WarningNotification
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import java.util.concurrent.TimeUnit

/**
 * Acts as the adapter's click listener and routes each tap to a matching view model call after
 * logging an analytics event.
 */
class MyDevicesFragment : DashboardFragment(
    R.layout.my_devices_fragment,
    FragmentID.DEVICES,
    Screens.DASHBOARD
), DashboardClickListener {

    companion object {
        /**
         * The listener is set here, before onCreate has built the view model, so the setter cannot
         * reach the view model yet and onCreate copies it across.
         */
        fun newInstance(dashboardListener: DashboardListener, menuID: Int) =
            MyDevicesFragment().apply {
                this.dashboardListener = dashboardListener
                this.itemID = menuID
            }
    }

    /**
     * The setter keeps the view model's listener in step whenever the fragment's listener changes
     * after onCreate.
     */
    var dashboardListener: DashboardListener? = null
        set(value) {
            field = value
            viewModel?.dashboardListener = value
        }

    private var viewModel: MyDevicesViewModel? = null
    private var binding: MyDevicesFragmentBinding? = null

    /**
     * Built when the fragment is constructed and kept across view recreation; onDestroyView only
     * detaches it from the RecyclerView.
     */
    private var adapter = DashboardListAdapter(this)
    /**
     * This field and alertMessage cache the latest extra-cell state, so updateList(null) can
     * rebuild the cells from the adapter's current items.
     */
    private var showReviewCard = false
    private var alertMessage: WarningNotification? = null

    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the fragment is created; the result is ignored.
     */
    private val homeListLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    /**
     * Shared by the config Wi-Fi and pin code dialogs, while reviewDialog is shared by the two
     * service dialogs, so at most one of each pair is open.
     */
    private var dialog: AlertDialog? = null
    private var reviewDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[MyDevicesViewModel::class.java]
        // Passes the same instance to the base class through baseViewModel.
        viewModel?.let { baseViewModel = it }
        dashboardListener?.let { viewModel?.dashboardListener = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = MyDevicesFragmentBinding.bind(view)
        setupView()

        registerObservers()
    }

    override fun onDestroyView() {
        // The adapter outlives the view, so it is detached here to keep it from holding onto the
        // destroyed RecyclerView.
        binding?.recyclerView?.adapter = null
        binding = null

        super.onDestroyView()
    }

    override fun onFragmentHidden() {
        viewModel?.stopLoading()
    }

    override fun onFragmentActive() {
        activity?.setLightStatusBar(false)

        viewModel?.onFragmentActive(requireContext())

        // Drops any dialog left from before; a true value from isOnConfigNetworkLiveData can show
        // the Wi-Fi dialog again.
        dialog?.dismiss()

        // Check the current Wi-Fi one second after the screen becomes active
        Observable.timer(1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // By the time the timer fires, the fragment may be detached; the activity null
                    // check keeps requireActivity and requireContext from throwing. The
                    // subscription is tracked in compositeDisposable.
                    if (activity != null && !requireActivity().isFinishing) {
                        viewModel?.checkCurrentWifi(requireContext())
                    }
                },
                { BondLogger.logError(it) }
            )
            .let { compositeDisposable.add(it) }

        // Loads without the forcing flag; pull-to-refresh passes true instead.
        viewModel?.loadBonds(requireContext())

        AnalyticsHelper.logDashboardViewed()
    }

    override fun onAddTapped() {
        AnalyticsHelper.logAddDeviceTapped()
        viewModel?.onAddDeviceTapped(requireContext())
    }

    private fun setupView() {
        // Returns early if the view is already gone.
        val binding = binding ?: return

        binding.recyclerView.apply {
            layoutManager = FlexboxLayoutManager(requireContext(), FlexDirection.ROW)
            adapter = this@MyDevicesFragment.adapter
        }

        // The adapter's header row is turned on.
        this.adapter.showBridgeHeader = true
        binding.recyclerView.addItemDecoration(DashboardItemDecoration(requireContext()))
        binding.recyclerView.itemAnimator = null

        setupToolbar(binding.toolbar)

        binding.homeTitleView.setOnClickListener {
            AnalyticsHelper.logHomeTitleTapped()
            val options = ActivityOptionsCompat.makeCustomAnimation(
                requireContext(), R.anim.activity_slide_from_bottom, R.anim.activity_stay
            )
            // The home list slides in from the bottom while this screen stays in place.
            homeListLauncher.launch(HomeListActivity.buildIntent(requireContext()), options)
        }

        binding.refreshLayout.run {
            setOnRefreshListener {
                AnalyticsHelper.logPullToRefreshTriggered()
                // The true flag marks this as a user-forced reload, unlike the plain load in
                // onFragmentActive.
                viewModel?.loadBonds(requireContext(), true)
            }

            binding.recyclerView.fixRefreshScrolling(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.activeHomeNameLiveData?.observe(viewLifecycleOwner) {
            binding?.homeTitleView?.bind(it)
        }

        // The empty state is re-evaluated after every list change, because it depends on the
        // items, the loading flag and homeContentsResolved.
        viewModel?.dashboardItemsLiveData?.observe(viewLifecycleOwner) {
            updateList(it.orEmpty())
            updateEmptyState()
        }

        viewModel?.loadingLiveData?.observe(viewLifecycleOwner) {
            // Loading changes also refresh the empty state, so it never shows while a load is
            // still running.
            binding?.refreshLayout?.isRefreshing = it
            updateEmptyState()
        }

        viewModel?.isOnConfigNetworkLiveData?.observe(viewLifecycleOwner) {
            // False dismisses whatever dialog is in the shared field, which can be a pin code
            // dialog rather than the Wi-Fi one.
            if (it) showConfigWifiDialog() else dialog?.dismiss()
        }

        viewModel?.showReviewCardLiveData?.observe(viewLifecycleOwner) {
            showReviewCard = it
            // Null tells updateList to reuse the adapter's current items and only rebuild the
            // extra cells.
            updateList(null)
        }

        viewModel?.askForPinCodeLiveData?.observe(viewLifecycleOwner) {
            showPinCodeDialog(it)
        }

        viewModel?.warningNotificationLiveData?.observe(viewLifecycleOwner) {
            // Only notifications with visible == true are kept; false or null removes the banner.
            alertMessage = if (it.visible == true) it else null
            updateList(null)
        }

        viewModel?.requestBusinessCardReviewLiveData?.observe(viewLifecycleOwner) {
            if (it != null) showServiceCheckDialog(it)
        }

        viewModel?.showBatteryNotificationLiveData?.observe(viewLifecycleOwner) {
            if (it) showBatteryNotificationBanner()
            else binding?.bottomBannerView?.fadeOutAndHide()
        }
    }

    private fun updateEmptyState() {
        val dashboardItems = viewModel?.dashboardItemsLiveData?.value
        // Example: no items, loading false and homeContentsResolved true shows the empty state. A
        // loading value that was never emitted (null) also passes, since only true blocks it.
        val showEmptyState = (dashboardItems.isNullOrEmpty()) &&
                viewModel?.loadingLiveData?.value != true &&
                viewModel?.homeContentsResolved == true

        binding?.emptyStateLayout?.isVisible = showEmptyState
    }

    private fun updateList(items: List<DashboardItem>?) {
        binding?.recyclerView?.runAfterAllAnimations {
            val cells = mutableListOf<DashboardListCell>()

            // A null argument falls back to the items already shown, so cell-only updates leave
            // the item list unchanged.
            val itemsList = items ?: this@MyDevicesFragment.adapter.items

            // The "my devices" header is added only when at least one device or sidekick item
            // exists; a list without either gets no header.
            if (itemsList.any { it is DashboardItem.DeviceDashboardItem || it is DashboardItem.SidekickDashboardItem })
                cells.add(DashboardListCell.ListHeader(R.string.my_devices))

            // Cells are added in a fixed order of header, review card, then warning banner.
            if (showReviewCard) cells.add(DashboardListCell.ReviewCard)

            if (alertMessage != null) {
                alertMessage?.let { cells.add(DashboardListCell.WarningBanner(it)) }
            }

            this@MyDevicesFragment.adapter.prepareItemsForDisplay(itemsList, cells)
        }
    }

    private fun showConfigWifiDialog() {
        dialog?.dismiss()
        // Also hides the base class's loading indicator so it does not sit over the dialog.
        getBaseLoading()?.dismiss()

        dialog = MaterialAlertDialogBuilder(requireContext(), R.style.CustomDialogTheme)
            .setTitle(R.string.config_wifi_dialog_title)
            .setMessage(R.string.config_wifi_dialog_message)
            .setPositiveButton(R.string.config_wifi_dialog_button_add) { _, _ ->
                AnalyticsHelper.logConfigWiFiAddToAccountTapped()
                viewModel?.onAddToAccountTapped(requireActivity())
            }
            .setNeutralButton(R.string.config_wifi_dialog_button_take_to_settings) { dialog, _ ->
                AnalyticsHelper.logConfigWiFiSettingsTapped()
                // The neutral button dismisses the dialog explicitly before opening the system
                // Wi-Fi settings.
                dialog.dismiss()
                viewModel?.showWifiSettings(requireContext())
            }.show()
    }

    private fun showPinCodeDialog(bondID: String) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(
            requireContext(),
            R.style.CustomDialogTheme
        ).pinCodeDialog {
            // A null code from the pin dialog sends nothing to the view model.
            if (it != null) viewModel?.setPinCode(
                bondID,
                it,
                requireActivity()
            )
        }.show()
    }

    private fun showServiceCheckDialog(businessCard: BusinessCard) {
        reviewDialog?.dismiss()

        // The card's email is logged with the event; later steps in this flow log it the same way.
        AnalyticsHelper.logShowCheckService(businessCard.email)

        reviewDialog = MaterialAlertDialogBuilder(requireContext(), R.style.CustomDialogTheme)
            .businessCardConfirmationDialog(
                requireContext(),
                businessCard,
                R.string.confirm_service_message,
                R.string.yes,
                R.string.no,
                {
                    AnalyticsHelper.logConfirmServiceTapped(businessCard.email)
                    // "Yes" moves on to the review dialog, which dismisses this one through
                    // reviewDialog before showing itself.
                    showServiceReviewDialog(businessCard)
                },
                {
                    // "No" reports that the service was not provided and closes the dialog.
                    viewModel?.onServiceNotProvided()
                    reviewDialog?.dismiss()
                }
            ).show()
    }

    private fun showServiceReviewDialog(businessCard: BusinessCard) {
        reviewDialog?.dismiss()

        AnalyticsHelper.logShowServiceReviewDialog(businessCard.email)

        reviewDialog = MaterialAlertDialogBuilder(requireContext(), R.style.CustomDialogTheme)
            .businessCardConfirmationDialog(
                requireContext(),
                businessCard,
                R.string.did_you_like_give_review_message,
                R.string.write_a_review,
                R.string.not_now,
                {
                    AnalyticsHelper.logWriteAReviewTapped(businessCard.email)
                    // The view model handles the review action, and the dialog closes afterwards.
                    viewModel?.onWriteAReviewClicked(businessCard, requireActivity())
                    reviewDialog?.dismiss()
                },
                {
                    reviewDialog?.dismiss()
                }
            ).show()
    }

    private fun showBatteryNotificationBanner() {
        binding?.bottomBannerView?.setup(
            R.drawable.ic_low_battery_notification,
            R.string.battery_status_banner_title,
            R.string.allow_notifications,
            {
                AnalyticsHelper.logBatteryNotificationAllowTapped()
                viewModel?.requestNotificationPermission(requireActivity())
            },
            {
                AnalyticsHelper.logBatteryNotificationCloseTapped()
                viewModel?.closeBatteryNotificationBanner()
            }
        )

        // Opacity is reset to full, because the banner may last have been hidden through
        // fadeOutAndHide.
        binding?.bottomBannerView?.alpha = 1f
        binding?.bottomBannerView?.isVisible = true
    }

    override fun onDeviceClicked(device: DeviceShadow) {
        // A missing device type is logged as the string "null". The category is SBB only when the
        // bond id's serial maps to a BondType with isSBB true; otherwise it is RAW_RECORDED.
        AnalyticsHelper.logDeviceCardTapped(
            device.type?.analyticsName ?: "null",
            if (BondType.fromSerial(device.bondId)?.isSBB == true) DeviceCategory.SBB else DeviceCategory.RAW_RECORDED
        )

        viewModel?.deviceTapped(requireContext(), device)
    }

    override fun onCloudDeviceClicked(cloudDevice: CloudDevice) {
        // The raw cloud type string is first mapped to a DeviceType; an unknown type is logged as
        // "null".
        AnalyticsHelper.logDeviceCardTapped(
            DeviceType.from(cloudDevice.type)?.analyticsName ?: "null",
            DeviceCategory.CLOUD_DEVICE
        )

        viewModel?.cloudDeviceTapped(requireContext(), cloudDevice)
    }

    override fun onBondClicked(bond: BondShadow) {
        AnalyticsHelper.logBondBridgeCardTapped()
        viewModel?.onBondClicked(requireContext(), bond)
    }

    override fun onSidekickClicked(sidekick: SidekickShadow) {
        AnalyticsHelper.logSidekickTapped()
        viewModel?.onSidekickClicked(requireContext(), sidekick)
    }

    override fun onReviewResponse(isEnjoying: Boolean, isWillingToReview: Boolean) {
        // The answers and the context are passed straight to the view model.
        viewModel?.onReviewResponse(isEnjoying, isWillingToReview, requireContext())
    }

    override fun onWarningBannerButtonTapped(warningNotification: WarningNotification) {
        AnalyticsHelper.logWarningBannerButtonTapped()
        viewModel?.onWarningBannerButtonTapped(requireContext(), warningNotification)
    }
}
