/*
 * Shows one Sidekick's details screen and lets the user add or remove the key and channel links
 * shown in its list. buildIntent packs the id, a display title and the mode into extras, and
 * onCreate passes the launch intent to the view model before any observer is registered. Each
 * state emitted by the view model drives setupSidekickState, which rebuilds the title, banner,
 * empty state and every list section from scratch. Row taps either open an unlink confirmation
 * dialog or forward an add-link request to the view model, and each choice is logged to analytics
 * first. The single dialog field is shared by both unlink dialogs, so only one is on screen at a
 * time.
 */
package io.brivenia.bondapp.modules.sidekick.details

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAddFlowWithBannerBinding
import io.brivenia.bondapp.databinding.PartSidekickDetailsEmptyBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.details.SidekickDetailsViewModel.ChannelLinkData
import io.brivenia.bondapp.modules.sidekick.details.SidekickDetailsViewModel.KeyLinkData
import io.brivenia.bondapp.modules.sidekick.details.SidekickDetailsViewModel.SideKickState
import io.brivenia.bondapp.modules.sidekick.logLinkSidekickChannelTapped
import io.brivenia.bondapp.modules.sidekick.logLinkSidekickKeyTapped
import io.brivenia.bondapp.modules.sidekick.logShowUnlinkChannelConfirmation
import io.brivenia.bondapp.modules.sidekick.logShowUnlinkKeyConfirmation
import io.brivenia.bondapp.modules.sidekick.logUnlinkChannelCancelTapped
import io.brivenia.bondapp.modules.sidekick.logUnlinkChannelConfirmedTapped
import io.brivenia.bondapp.modules.sidekick.logUnlinkKeyCancelTapped
import io.brivenia.bondapp.modules.sidekick.logUnlinkKeyConfirmedTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.ChannelLinkCapabilityState
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.dashboardIcon
import io.brivenia.bondapp.shared.extensions.detailsScreenMessage
import io.brivenia.bondapp.shared.extensions.detailsScreenTitle
import io.brivenia.bondapp.shared.extensions.getIconImage
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.extensions.modeString
import io.brivenia.bondapp.shared.extensions.nameOrId
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondapp.shared.extensions.setupFlowBannerRes
import io.brivenia.bondapp.shared.extensions.shortNameResource
import io.brivenia.bondapp.shared.extensions.toUserFacingString
import io.brivenia.bondapp.shared.extensions.unavailableInfoCell
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondapp.shared.views.SectionMessageBanner
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.SidekickControlMode
import brivenia.io.bondcommons.enums.SidekickKeySetMode
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.extensions.toArrayList
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * Activity responsible for displaying the details of a Sidekick device, including its link states,
 * available device links, and providing options to manage and configure the Sidekick.
 *
 * **Key Responsibilities:**
 * - Displays Sidekick details such as name, status, and available controls.
 * - Logs analytics for key and channel link interactions.
 * - Manages user interactions related to linking/unlinking keys and channels.
 * - Shows dialogs for confirming unlink actions.
 * - Pulls data from [SidekickDetailsViewModel] for rendering UI.
 */
class SidekickDetailsActivity : BaseActivity(Screens.SIDEKICK_DETAILS) {

    companion object {

        /**
         * Builds an intent to launch the [SidekickDetailsActivity] with necessary extras.
         *
         * @param context The calling context.
         * @param sidekick The Sidekick object whose details need to be displayed.
         * @param showBackAsClose Determines whether the back button should be displayed as a close button.
         * @return An intent to start [SidekickDetailsActivity].
         */
        fun buildIntent(
            context: Context,
            sidekick: SidekickShadow,
            showBackAsClose: Boolean = false
        ): Intent {
            // The base builder sets up the class and the back-as-close flag, and the extras below
            // are then added to that same intent.
            return BaseActivity.buildIntent(
                context,
                SidekickDetailsActivity::class.java,
                showBackAsClose
            ).apply {
                putExtra("sidekick_id", sidekick.id)
                // A null name falls back to the id, so the title extra is never null when the id
                // itself is present.
                putExtra("screen_title", sidekick.name ?: sidekick.id)
                // A missing mode is sent as SidekickKeySetMode.UNKNOWN's value rather than
                // omitted, so the extra is always written.
                putExtra("sidekick_mode", sidekick.mode?.value ?: SidekickKeySetMode.UNKNOWN.value)
            }
        }
    }

    /**
     * Stays null until onCreate runs; every use goes through a safe call, so a tap that arrives
     * without a view model is ignored.
     */
    private var viewModel: SidekickDetailsViewModel? = null

    /**
     * Unsynchronized lazy; it is first read by setContentView in onCreate, and every later read
     * happens on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityAddFlowWithBannerBinding.inflate(layoutInflater) }
    private var adapter = CommonListAdapter()

    /**
     * Inflating this binding attaches the empty-state layout to binding.emptyStateLayout as a side
     * effect, which happens only the first time a state with showEmpty is shown.
     */
    private val emptyStateBinding by lazy { PartSidekickDetailsEmptyBinding.inflate(layoutInflater, binding.emptyStateLayout, true) }
    /**
     * Built once and then reused, so rebuilding the list puts the same banner view back instead of
     * creating a new one.
     */
    private val bluetoothBanner by lazy { SectionMessageBanner.buildBluetoothDisabledBanner(this) }

    /**
     * Holds the last unlink dialog so that opening another one first dismisses it.
     */
    private var dialog : Dialog? = null

    /**
     * Created at the end of onCreate; onResume always runs after onCreate, so it is set by the
     * time it is passed on.
     */
    private var permissionHelper : NativePermissionHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(SidekickDetailsViewModel::class.java)
        // Shares the same view model with BaseActivity so the base class can use it too.
        baseViewModel = viewModel
        // Must run before registerObservers so the view model knows which Sidekick to load before
        // anything observes it.
        viewModel?.setupWithIntent(intent)

        // The adapter has to be attached before observers can deliver the first state, which is
        // why setupView comes before registerObservers.
        setupView()
        registerObservers()

        permissionHelper = NativePermissionHelper(this)
    }

    override fun onResume() {
        super.onResume()

        // Called on every resume, so the view model can check again with the permission helper
        // each time the user returns.
        viewModel?.onResume(this, permissionHelper)
    }

    override fun onDestroy() {
        // Bluetooth helper state is cleared before the base teardown runs.
        BluetoothHelper.clear(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sidekick_details_menu, menu)

        // The listener goes on the item's action view, not the menu item; if the item or its view
        // is missing, the safe calls skip it and nothing is wired.
        menu?.findItem(R.id.settings)?.actionView?.setOnClickListener {
            AnalyticsHelper.logDeviceSettingsTapped()
            viewModel?.onSettingsClicked(this)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result with request code 0 and SIDEKICK_DELETED closes this screen, since the
        // Sidekick it shows no longer exists.
        if (requestCode == 0 && resultCode == ResultCodes.SIDEKICK_DELETED) {
            finish()
        }
        // Runs for every result, including the one that just called finish, so Bluetooth enable
        // requests are still handled.
        BluetoothHelper.onActivityResult(this, requestCode, resultCode)
    }

    override fun registerObservers() {
        super.registerObservers()

        // Assumes the view model never posts null; a null state would throw here.
        viewModel?.sidekickStateLiveData?.observe(this) { state ->
            setupSidekickState(state!!)
        }

        viewModel?.isRefreshingLiveData?.observe(this) {
            // Keeps the pull-to-refresh spinner in step with the view model instead of stopping it
            // by hand after refreshData.
            binding.swipeRefreshLayout.isRefreshing = it
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        binding.emptyStateLayout.gone()

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        // Turns off list change animations, since each state replaces every section at once.
        binding.recyclerView.animateListChanges(false)

        binding.emptyStateLayout.gone()
        binding.recyclerView.visible()

        binding.swipeRefreshLayout.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel?.refreshData()
        }
        binding.swipeRefreshLayout.isEnabled = true

        // Lays the toolbar overlay color over the banner image.
        binding.bannerImageView.foreground = getDrawable(R.color.toolbar_overlay)
    }

    private fun setupSidekickState(state: SideKickState) {
        // The same title goes to the activity, the collapsing toolbar layout and the toolbar, so
        // the expanded and collapsed headers agree.
        title = state.name
        binding.toolbarLayout.title = title
        binding.toolbar.title = title

        binding.gradientOverlayView.gone()

        binding.bannerImageView.setImageResource(state.type.setupFlowBannerRes)

        // Empty State or device list
        state.showEmpty?.let { controlMode ->
            emptyStateBinding.emptyStateBodyTextView.text = getText(R.string.sidekick_details_empty_state_text, controlMode.modeString(this))
            // Only a non-null showEmpty hides the list; the sections below are still built and
            // handed to the adapter while it is hidden.
            emptyStateBinding.emptyTextIconImageView.setImageSource(controlMode.dashboardIcon)
            binding.emptyStateLayout.visible()
            binding.recyclerView.gone()
        } ?: run {
            binding.emptyStateLayout.gone()
            binding.recyclerView.visible()
        }

        // Screen title
        screen = state.type.detailsScreenTitle

        // Sections are joined in a fixed order of header, then key sections, then channel
        // sections, so section positions follow that order.
        val headerSection: ArrayList<List<CommonListItem>> =
            buildHeader(state.type, state.onlineStatus)
        val keysSection: ArrayList<List<CommonListItem>> = buildKeySections(state)
        val channelsSection: ArrayList<List<CommonListItem>> = buildChannelSections(state)
        adapter.sectionedItems = headerSection + keysSection + channelsSection
    }

    /**
     * Always returns exactly one section. For a MATE whose status is OFFLINE or null, it holds the
     * Bluetooth banner followed by the message header; for any other case, only the header.
     */
    private fun buildHeader(type: SidekickType, onlineStatus: OnlineStatus?): ArrayList<List<CommonListItem>> {
        val headerItems = ArrayList<CommonListItem>()
        if (type == SidekickType.MATE && onlineStatus != OnlineStatus.ONLINE) {
            headerItems.add(CommonListItem.GenericItem("bluetooth_banner", bluetoothBanner))
        }

        headerItems.add(CommonListItem.Header(getText(type.detailsScreenMessage)))
        return arrayListOf(headerItems)
    }

    /**
     * Builds one section per entry of keyLinks, in the map's own order, because mapValues keeps
     * it. A null map gives no key sections. A key with an empty link list still gets its header
     * and add row, with a null sidekickID for analytics.
     */
    private fun buildKeySections(state: SideKickState): ArrayList<List<CommonListItem>> {
        val keysList = ArrayList<List<CommonListItem>>()

        // Add key sections
        state.keyLinks?.let { linksPerKey ->
            linksPerKey.mapValues { (key, links) ->
                val sidekickID = links.firstOrNull()?.sidekickID // Extract sidekickId once

                val keyItems: ArrayList<CommonListItem> =
                    links.map { keyLinkData: KeyLinkData ->
                        val action = if (keyLinkData.actor.type == BondActor.Type.SCENE) {
                            // Scene actors always show the RUN action; other actors use the link's
                            // own action, or an empty string when it has none.
                            DeviceActionType.RUN.value
                        } else {
                            keyLinkData.keyLink.action ?: ""
                        }

                        val event = keyLinkData.keyLink.event.toUserFacingString(
                            this,
                            action,
                            keyLinkData.keyLink.argument
                        )

                        // The identifier joins the actor name, event text and key, so it stays
                        // unique for each row within a key section.
                        CommonListItem.Thumbnail(
                            keyLinkData.actor.nameOrId,
                            event,
                            keyLinkData.actor.getIconImage(this, 40, 40),
                            identifier = "${keyLinkData.actor.nameOrId} $event Key $key",
                            onTapCallback = {
                                AnalyticsHelper.logShowUnlinkKeyConfirmation(keyLinkData.sidekickID, key)
                                showUnlinkKeyLinkDialog(key, keyLinkData)
                            })
                    }.toArrayList()

                // The add row is appended after the existing links, so it is always the last row
                // of each key section.
                keyItems.add(
                    CommonListItem.Action(
                        getString(R.string.sidekick_add_key_link_action_button),
                        ImageSource.DrawableResource(R.drawable.ic_plus_circle),
                        "Add Button Key $key",
                        onTapped = {
                            AnalyticsHelper.logLinkSidekickKeyTapped(sidekickID, key)
                            viewModel?.onAddKeyLinkTapped(this, key)
                        }
                    )
                )
                // mapValues turns each links list into its finished rows; forEach then puts the
                // header in front and adds the section.
                keyItems
            }.forEach { (sectionKey, items) ->
                val sectionHeaderTitle = getString(R.string.key_xx, sectionKey)
                val keySection = arrayListOf<CommonListItem>(CommonListItem.Header(sectionHeaderTitle))
                keySection.addAll(items)
                keysList.add(keySection)
            }
        }
        return keysList
    }

    /**
     * Works like buildKeySections, but each channel section also depends on the Sidekick's channel
     * link capability.
     */
    private fun buildChannelSections(state: SideKickState): ArrayList<List<CommonListItem>> {
        val channelList = ArrayList<List<CommonListItem>>()

        val capability = state.channelLinkCapability

        // Add channel link sections
        state.channelLinks?.let { linksPerChannel ->

            linksPerChannel.mapValues { (channel, links) ->
                val sidekickID = links.firstOrNull()?.sidekickID // Extract sidekickId once

                // A channel gets a specific type name only when exactly one type is listed for it.
                // For example, two listed types, none, or no map entry all fall back to the
                // GENERIC short name.
                val deviceType =
                    state.supportedTypesPerChannel?.get(channel)
                        ?.map { it.shortNameResource }
                        ?.takeIf { it.size == 1 }
                        ?.first()
                        ?: DeviceType.GENERIC.shortNameResource

                val channelItems: ArrayList<CommonListItem> =
                    links.map { channelLinkData: ChannelLinkData ->
                        val mode =
                            SidekickControlMode.fromBoolean(channelLinkData.channelLink.isDirect)
                                .toUserFacingString(this)

                        // Rows are tappable and enabled only when the capability is CAN_LINK; in
                        // any other state they have no tap callback and show as disabled.
                        CommonListItem.Thumbnail(
                            channelLinkData.actor.nameOrId,
                            mode,
                            channelLinkData.actor.getIconImage(this, 40, 40),
                            identifier = "${channelLinkData.actor.nameOrId} $mode Channel $channel",
                            onTapCallback = if (capability == ChannelLinkCapabilityState.CAN_LINK) {
                                {
                                    AnalyticsHelper.logShowUnlinkChannelConfirmation(channelLinkData.sidekickID, channel)
                                    showUnlinkChannelLinkDialog(
                                    channel,
                                    channelLinkData
                                ) } } else { null },
                            isEnabled = capability == ChannelLinkCapabilityState.CAN_LINK
                        )
                    }.toArrayList()

                // When the capability yields an info cell, that cell takes the add row's place, so
                // no add action is offered.
                capability.unavailableInfoCell(this)?.let {
                    channelItems.add(it)
                } ?: run {
                    channelItems.add(
                        CommonListItem.Action(
                            getString(
                                R.string.sidekick_add_channel_link_action_button,
                                getString(deviceType)
                            ),
                            ImageSource.DrawableResource(R.drawable.ic_plus_circle),
                            "Add Button Channel $channel ${getString(deviceType)}",
                            onTapped = {
                                AnalyticsHelper.logLinkSidekickChannelTapped(sidekickID, channel)
                                viewModel?.onAddChannelLinkTapped(this, channel)
                            }
                        )
                    )
                }
                channelItems
            }.forEach { (sectionKey, items) ->
                val sectionHeaderTitle = getString(R.string.channel_xx, sectionKey)

                val channelSection = arrayListOf<CommonListItem>(CommonListItem.Header(sectionHeaderTitle))
                channelSection.addAll(items)
                channelList.add(channelSection)
            }
        }
        return channelList
    }

    /**
     * Dismisses any dialog already open before showing a new one, so taps in quick succession
     * cannot stack dialogs.
     */
    private fun showUnlinkChannelLinkDialog(channel: Int, linkData: ChannelLinkData) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(getString(R.string.unlink_x, linkData.actor.nameOrId))
            .setMessage(
                getString(
                    R.string.delete_channel_link_dialog_message,
                    linkData.actor.nameOrId,
                    channel
                )
            )
            .setNegativeButton(R.string.unlink) { _, _ ->
                AnalyticsHelper.logUnlinkChannelConfirmedTapped(linkData.sidekickID, channel)
                // Unlinking is confirmed through the negative button, and cancel is the neutral
                // one; both choices are logged before anything else happens.
                viewModel?.onUnlinkChannelConfirmed(channel, linkData)
            }
            .setNeutralButton(R.string.cancel) { _, _ -> AnalyticsHelper.logUnlinkChannelCancelTapped() }
            .show()
    }

    /**
     * Key rows pass their key number into the channel parameter, and that number fills the message
     * and goes to onUnlinkKeyConfirmed.
     */
    private fun showUnlinkKeyLinkDialog(channel: Int, linkData: KeyLinkData) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(getString(R.string.unlink_x, linkData.actor.nameOrId))
            .setMessage(
                getString(
                    R.string.delete_key_link_dialog_message,
                    linkData.actor.nameOrId,
                    channel
                )
            )
            .setNegativeButton(R.string.unlink) { _, _ ->
                AnalyticsHelper.logUnlinkKeyConfirmedTapped(linkData.sidekickID, channel)
                viewModel?.onUnlinkKeyConfirmed(channel, linkData)
            }
            .setNeutralButton(R.string.cancel) { _, _ -> AnalyticsHelper.logUnlinkKeyCancelTapped() }
            .show()
    }
}
