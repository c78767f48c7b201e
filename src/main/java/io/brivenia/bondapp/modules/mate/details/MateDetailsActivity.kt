/*
 * Shows one device's channel and key settings as a sectioned list. MateDetailsViewModel is created
 * in onCreate, reads the launching intent and publishes a MateChannelState through LiveData. Each
 * new state is stored in `state` and turned into list sections by applySegment. Tab 0 gets the
 * channel overview (name, technology, schedules, links), and any other tab gets the key links.
 * Taps on rows, header arrows, menu and dialogs go back to view model calls. Results from the
 * technology and channel pickers arrive in onActivityResult, and the unlink and apply-to-all
 * dialogs share the single `dialog` field.
 */
package io.brivenia.bondapp.modules.mate.details

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityMateDetailsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.skeds.BondScheduleItem
import io.brivenia.bondapp.modules.commons.lists.skeds.ScheduleClickListener
import io.brivenia.bondapp.modules.commons.lists.skeds.SchedulesItem
import io.brivenia.bondapp.modules.sidekick.logChannelTechnologyTapped
import io.brivenia.bondapp.modules.sidekick.logChangeChannelVisibilityTapped
import io.brivenia.bondapp.modules.sidekick.logShowUnlinkChannelConfirmation
import io.brivenia.bondapp.modules.sidekick.logLinkSidekickChannelTapped
import io.brivenia.bondapp.modules.sidekick.logShowUnlinkKeyConfirmation
import io.brivenia.bondapp.modules.sidekick.logLinkSidekickKeyTapped
import io.brivenia.bondapp.modules.sidekick.logUnlinkChannelConfirmedTapped
import io.brivenia.bondapp.modules.sidekick.logUnlinkChannelCancelTapped
import io.brivenia.bondapp.modules.sidekick.logUnlinkKeyConfirmedTapped
import io.brivenia.bondapp.modules.sidekick.logUnlinkKeyCancelTapped
import io.brivenia.bondapp.modules.sidekick.logApplyTechToAllTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.ChannelLinkCapabilityState
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.acceptLettersNumbersAndSpaces
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.buttonMappingDialog
import io.brivenia.bondapp.shared.extensions.getIconImage
import io.brivenia.bondapp.shared.extensions.nameOrId
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.toUserFacingString
import io.brivenia.bondapp.shared.extensions.unavailableInfoCell
import io.brivenia.bondapp.shared.extensions.withTextColor
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.ChannelTechnology
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import kotlin.collections.arrayListOf
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.SidekickControlMode
import brivenia.io.bondcommons.enums.SidekickKeySetMode
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * Keeps the last published state, the chosen channel and one open dialog, and rebuilds the
 * adapter's sections whenever the state or the selected tab changes.
 */
class MateDetailsActivity : BaseActivity(Screens.MATE_DETAILS) {
  /**
   * Stays null until onCreate and is also stored as baseViewModel, so every use goes through a
   * safe call.
   */
  private var viewModel: MateDetailsViewModel? = null
  private var adapter: CommonListAdapter = CommonListAdapter()
  private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityMateDetailsBinding.inflate(layoutInflater) }
  private var permissionHelper: NativePermissionHelper? = null
  /**
   * Latest MateChannelState from the view model. While it is null, applySegment returns without
   * touching the list.
   */
  private var state: MateDetailsViewModel.MateChannelState? = null
  /**
   * Null until the first channel info section is built or a channel picker result arrives.
   * buildChannelInfoSection pushes its channel to the header only while this is still null.
   */
  private var channelSelected: Int? = null
  /**
   * One reference shared by the unlink and apply-to-all dialogs, so a null apply-to-all emission
   * dismisses whichever of them is currently held.
   */
  private var dialog: Dialog? = null
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)

    // The view model must exist before setupWithIntent, setupView and registerObservers run,
    // because all three reach it through `viewModel`.
    baseViewModel = ViewModelProvider(this)[MateDetailsViewModel::class.java].also { viewModel = it }
    viewModel?.setupWithIntent(intent)
    setupView()
    registerObservers()

    // Created after the observers are registered. onResume hands it to the view model, which is
    // why it has to exist by the time the activity resumes.
    permissionHelper = NativePermissionHelper(this)
  }

  override fun onResume() {
    super.onResume()

    // Resume work is delegated to the view model together with the permission helper created in
    // onCreate.
    viewModel?.onResume(this, permissionHelper)
  }

  override fun onPause() {
    // The view model is paused before the base class, the reverse of the order used in onResume.
    viewModel?.onPause()

    super.onPause()
  }

  override fun onDestroy() {
    // Bluetooth helper state tied to this activity is cleared before the base class tears down.
    BluetoothHelper.clear(this)

    super.onDestroy()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.sidekick_details_menu, menu)
    val baseActionView: MenuItem? = menu?.findItem(R.id.settings)
    // The listener is set on the item's action view, so a tap on the settings icon is handled here
    // rather than in onOptionsItemSelected.
    baseActionView?.actionView?.setOnClickListener {
      AnalyticsHelper.logDeviceSettingsTapped()
      viewModel?.onSettingsClicked(this)
    }
    return super.onCreateOptionsMenu(menu)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only RESULT_OK picks are applied. A missing extra, or JSON that fromJsonString cannot turn
    // into a transmitter, leaves the view model untouched.
    super.onActivityResult(requestCode, resultCode, data)
    when {
      requestCode == RequestCodes.SELECT_TECHNOLOGY && resultCode == RESULT_OK -> {
        data?.getStringExtra("selected_technology")
          ?.let { technologyJson ->
            SupportedDeviceTransmitter.fromJsonString(technologyJson)
              ?.let { technology ->
                viewModel?.onTechnologySelected(technology)
              }
          }
      }

      (requestCode == RequestCodes.SELECT_CHANNEL && resultCode == RESULT_OK) -> {
        // Missing data or a missing extra both yield 0, which buildChannelInfoSection treats as
        // the "All" channel.
        val channelId = data?.getIntExtra("channel", 0) ?: 0
        // Setting this stops buildChannelInfoSection from resetting the header to the state's
        // channel later.
        channelSelected = channelId
        binding.mateDetailsHeaderView.setChannelSelected(channelId)
        viewModel?.onChannelSelected(channelId)
      }

      (requestCode == 0 && resultCode == ResultCodes.SIDEKICK_DELETED) -> finish()

      else -> BluetoothHelper.onActivityResult(this, requestCode, resultCode)
    }
  }

  override fun registerObservers() {
    super.registerObservers()

    // The toolbar title follows the device name and replaces the blank title set in setupView.
    viewModel?.mateNameLiveData?.observe(this) { deviceName ->
      title = deviceName
    }

    // Every state emission rebuilds the list for whichever tab is selected.
    viewModel?.mateStateLiveData?.observe(this) { state ->
      setupSidekickState(state)
    }

    viewModel?.showNameDialogWithNameLiveData?.observe(this) { name ->
      showNameDialog(name)
    }

    // A transmitter opens the apply-to-all prompt. Null dismisses the current shared dialog, if
    // any.
    viewModel?.showApplyToAllLiveData?.observe(this) { transmitter ->
      transmitter?.let { showApplyToAllDialog(it) } ?: run { dialog?.dismiss() }
    }

    // The view model can replay a button press on the header view.
    viewModel?.simulateButtonTapLiveData?.observe(this) { button ->
      binding.mateDetailsHeaderView.simulateButtonTap(button)
    }
  }

  private fun setupView() {
    // The toolbar is set again in setupSidekickState on every state update.
    setSupportActionBar(binding.toolbar)
    showBackButton()

    // Left blank until mateNameLiveData delivers a name.
    title = ""

    binding.sectionMessageBanner.setupBluetoothDisabledBanner()

    setupTabLayout()
    setupHeaderViewActions()
    // Deferred with post so initialization runs on a later pass of the UI thread, after the header
    // view has been attached.
    binding.mateDetailsHeaderView.post { binding.mateDetailsHeaderView.initializeMGFX() }

    binding.viewAllButton.setOnClickListener {
      viewModel?.onViewAllTapped(this)
    }

    // The spinner is not stopped here. setupSidekickState clears it when the next state arrives.
    binding.refreshLayout.setOnRefreshListener {
      AnalyticsHelper.logPullToRefreshTriggered()
      viewModel?.refreshData()
    }

    binding.recyclerView.adapter = adapter
    binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    // animateListChanges is called with false for this list.
    binding.recyclerView.animateListChanges(false)
  }

  //region Command Deck Interaction
  private fun setupHeaderViewActions() {
    // The header's next and previous actions step through channels on tab 0 and through keys on
    // any other tab. true means forward, false means backward.
    binding.mateDetailsHeaderView.setupActions(
      onUserNextInteraction = {
        if (binding.tabLayout.selectedTabPosition == 0) {
          viewModel?.selectChannel(true)
        } else {
          viewModel?.selectKey(true)
        }
      },
      onPreviousInteraction = {
        if (binding.tabLayout.selectedTabPosition == 0) {
          viewModel?.selectChannel(false)
        } else {
          viewModel?.selectKey(false)
        }
      }
    )
  }
  //endregion

  // region Segment Model & Logic

  private fun setupTabLayout() {
    binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab is ignored. Otherwise the header mode and the list both switch to the new
        // position.
        tab?.position?.let { position ->
          // Tab 0 shows channels, any other tab shows keys
          binding.mateDetailsHeaderView.setMode(position, true)
          applySegment(position)
        }
      }

      // Unselect and reselect do nothing, so reselecting the current tab does not rebuild the
      // list.
      override fun onTabUnselected(tab: TabLayout.Tab?) {
      }

      override fun onTabReselected(tab: TabLayout.Tab?) {
      }
    })
  }

  /**
   * Rebuilds the list and the header visibility for a tab, using the stored state.
   */
  private fun applySegment(position: Int) {
    // No state yet, for example a tab switch before the first emission, means nothing is drawn.
    val state = state ?: return

    if (position == 0) {
      binding.viewAllButton.visible()
      adapter.sectionedItems = buildOverviewSection(state)
      // The header shows the selected channel as visible unless its enabled flag is false. A
      // missing channel or a null flag both count as visible.
      binding.mateDetailsHeaderView.toggleChannelVisibility(state.mateChannels?.firstOrNull { it.channelID == state.selectedChannelID }?.channelIsEnabled ?: true)
    } else {
      binding.viewAllButton.gone()
      binding.mateDetailsHeaderView.toggleChannelVisibility(true) // Ensure channel always active if user flips to Key View
      adapter.sectionedItems = buildKeyLinkSection(state)
    }
  }

  //endregion

  // region Sidekick Model & Logic

  private fun setupSidekickState(state: MateDetailsViewModel.MateChannelState) {
    setSupportActionBar(binding.toolbar)
    showBackButton()

    // The banner is shown for every status other than ONLINE.
    binding.sectionMessageBanner.visibility = if (state.onlineStatus != OnlineStatus.ONLINE) View.VISIBLE else View.GONE
    // Any pull-to-refresh spinner stops once new state arrives.
    binding.refreshLayout.isRefreshing = false
    // Stored before applySegment, which reads the field rather than the parameter.
    this.state = state

    applySegment(binding.tabLayout.selectedTabPosition)
  }

  // region Overview

  private fun buildOverviewSection(state: MateDetailsViewModel.MateChannelState): List<List<CommonListItem>> {
    // If no channel matches selectedChannelID, the overview stays empty.
    val sections = mutableListOf<List<CommonListItem>>()
    state.mateChannels
      ?.firstOrNull { it.channelID == state.selectedChannelID }
      ?.let { selectedChanConfig ->
        sections.addAll(buildChannelInfoSection(selectedChanConfig))
        // Null counts as enabled. Only an explicit false hides schedules and links, leaving just
        // the info section.
        if (selectedChanConfig.channelIsEnabled != false) {
          // Schedules are looked up by channel id. A channel with no entry gets no schedules
          // section at all, not even its add button.
          state.schedules?.get(state.selectedChannelID)
            ?.let { bondScheduleList ->
              sections.addAll(buildSchedulesSection(bondScheduleList))
            }
          // Channel 0 ("All") never shows a links section.
          if (state.selectedChannelID != 0) {
            sections.addAll(buildChannelLinksSections(state))
          }
        }
      }
    return sections
  }

  // endregion

  // region Keys
  private fun buildKeyLinkSection(state: MateDetailsViewModel.MateChannelState): List<List<CommonListItem>> {
    return buildKeySections(state)
  }

  //endregion

  // region Sidekick Section Builders

  private fun buildChannelInfoSection(selectedChanConfig: ChannelTechnology): ArrayList<List<CommonListItem>> {
    // Register the initial intended config
    if (channelSelected == null) {
      // Only the first channel seen is pushed to the header. Later changes come from the channel
      // picker or the view model.
      channelSelected = selectedChanConfig.channelID
      binding.mateDetailsHeaderView.setChannelSelected(selectedChanConfig.channelID)
    }

    val items = mutableListOf<CommonListItem>()

    // setup name section
    val isAll = selectedChanConfig.channelID == 0
    // A null or empty name shows a grey placeholder: "All" for channel 0, and the naming prompt
    // otherwise. Only a real name is copied to the header label.
    val nameText = selectedChanConfig.channelName
      ?.takeIf { it.isNotEmpty() }
      ?.let { name ->
        selectedChanConfig.channelName?.let { binding.mateDetailsHeaderView.setChannelLabel(selectedChanConfig.channelID, it) }
        return@let name
      } ?: getString(if (isAll) R.string.all else R.string.name_this_channel).withTextColor(getColor(R.color.silver))
    // For channel 0 the row is disabled and its callback does nothing, so the "All" channel cannot
    // be renamed.
    items.add(CommonListItem.Routing(
      title = getString(R.string.name),
      value = nameText,
      identifier = "channel_name",
      isEnabled = !isAll,
      callback = {
        if (!isAll) {
          AnalyticsHelper.logNameTapped()
          viewModel?.onNameFieldClicked()
        }
      }
    ))

    // technology cell
    val technologyName = selectedChanConfig.technology?.name ?: getString(R.string.select_a_technology).withTextColor(getColor(R.color.silver))
    // The info icon and its bottom sheet appear only when the technology has a button mapping
    // image URL.
    val mappingImage = selectedChanConfig.technology?.buttonMappingImageUrl
    items.add(CommonListItem.Routing(
      title = getString(R.string.technology),
      value = technologyName,
      identifier = "channel_technology_${selectedChanConfig.channelID}",
      iconSource = mappingImage?.let { ImageSource.DrawableResource(R.drawable.ic_info) },
      iconCallback = { mappingImage?.let { BottomSheetDialog(this).buttonMappingDialog(it).show() } },
      callback = {
        AnalyticsHelper.logChannelTechnologyTapped(selectedChanConfig)
        viewModel?.onChannelTechnologyTapped(this)
      }
    ))

    // The visibility toggle is shown only when the channel reports an enabled flag. A null flag
    // means no toggle.
    selectedChanConfig.channelIsEnabled?.let { isChecked ->
      items.add(CommonListItem.Toggle(
        title = getString(R.string.display_on_mate),
        description = getString(R.string.display_on_mate_description),
        state = isChecked,
        listener = CommonListItem.Toggle.Listener(onToggleChanged = { isChecked ->
          AnalyticsHelper.logChangeChannelVisibilityTapped(isChecked, selectedChanConfig.channelID)
          viewModel?.toggleChannelVisibility(isChecked)
        })
      ))
    }
    return arrayListOf(items)
  }

  /**
   * Builds one section in this order: a header, one thumbnail per link of the selected channel,
   * then either the capability's unavailable cell or an add-link action.
   */
  private fun buildChannelLinksSections(state: MateDetailsViewModel.MateChannelState): ArrayList<List<CommonListItem>> {
    val items = mutableListOf<CommonListItem>()
    val selectedChannel = state.selectedChannelID
    // The same capability gates every row. Only CAN_LINK makes link rows tappable and enabled.
    val defaultLinkCapability = state.channelLinkCapability

    items.add(CommonListItem.Header(title = getString(R.string.links)))

    // get a list of all link cells
    val itemizedSettings: MutableList<CommonListItem> = state.channelLinks?.get(selectedChannel)?.map { supportedLink ->
      val sidekickControlMode = SidekickControlMode.fromBoolean(supportedLink.channelLink.isDirect).toUserFacingString(this)
      // Each link becomes a row showing the actor's name and whether its control mode is direct.
      val textDesc = supportedLink.actor.nameOrId
      val actorImage = supportedLink.actor.getIconImage(this, 40, 40)
      // Produces identifiers such as "<name> <mode> Channel 3", combining the actor, mode and
      // channel number.
      val accessibilityDescription = "${supportedLink.actor.nameOrId} $sidekickControlMode Channel $selectedChannel"
      // For any capability other than CAN_LINK, takeIf turns the tap callback into null and the
      // row is disabled.
      CommonListItem.Thumbnail(
        title = textDesc,
        description = sidekickControlMode,
        imageSource = actorImage,
        identifier = accessibilityDescription,
        onTapCallback = {
          AnalyticsHelper.logShowUnlinkChannelConfirmation(supportedLink.sidekickID, selectedChannel)
          showUnlinkChannelLinkDialog(selectedChannel, supportedLink)
        }.takeIf { defaultLinkCapability == ChannelLinkCapabilityState.CAN_LINK },
        isEnabled = defaultLinkCapability == ChannelLinkCapabilityState.CAN_LINK)
    }?.toMutableList()
      ?: mutableListOf()

    // add unavailable warning row for specific states
    defaultLinkCapability.unavailableInfoCell(this)
      ?.let { unavailableMessage ->
        itemizedSettings.add(unavailableMessage)
      }
      ?: itemizedSettings.add(CommonListItem.Action(
        title = getString(R.string.sidekick_add_channel_link_action_button, getString(R.string.device)),
        imageSource = ImageSource.DrawableResource(R.drawable.ic_plus_circle),
        identifier = "Add Button Channel $selectedChannel ${getString(R.string.device)}",
        onTapped = {
          AnalyticsHelper.logLinkSidekickChannelTapped(state.sidekickID, selectedChannel)
          viewModel?.onAddChannelLinkTapped(this, selectedChannel)
        }
      ))
    // Just above, add returns true on a mutable list, so the elvis fallback adds the add-link
    // action only when unavailableInfoCell returned null.
    items.addAll(itemizedSettings)

    return arrayListOf(items.toList())
  }

  /**
   * Same layout as the channel links section, but for the selected key, and without any capability
   * check.
   */
  private fun buildKeySections(state: MateDetailsViewModel.MateChannelState): ArrayList<List<CommonListItem>> {
    val items = mutableListOf<CommonListItem>()
    val selectedKey = state.selectedKeyID

    items.add(CommonListItem.Header(getString(R.string.actions)))

    val itemizedSettings: MutableList<CommonListItem> = state.keyLinks?.get(selectedKey)?.map { supportedLink ->
      // Determine the action type string for formatting
      val action = if (supportedLink.actor.type == BondActor.Type.SCENE) {
        // Scene actors always show the RUN action. Other actors use the link's own action, or an
        // empty string when it has none.
        DeviceActionType.RUN.value
      } else {
        supportedLink.keyLink.action ?: ""
      }

      // The description combines the key event with the action and the link's argument.
      val sidekickControlMode = supportedLink.keyLink.event.toUserFacingString(this, action, supportedLink.keyLink.argument)
      val textDesc = supportedLink.actor.nameOrId
      val actorImage = supportedLink.actor.getIconImage(this, 40, 40)
      val accessibilityDescription = "${supportedLink.actor.nameOrId} $sidekickControlMode Key $selectedKey"
      // Unlike channel links, key link rows are always tappable.
      CommonListItem.Thumbnail(
        title = textDesc,
        description = sidekickControlMode,
        imageSource = actorImage,
        identifier = accessibilityDescription,
        onTapCallback = {
          AnalyticsHelper.logShowUnlinkKeyConfirmation(supportedLink.sidekickID, selectedKey)
          showUnlinkKeyLinkDialog(selectedKey, supportedLink)
        }
      )
    }?.toMutableList()
      ?: mutableListOf()

    // The add-key action is always appended, even when the key has no links yet.
    itemizedSettings.add(CommonListItem.Action(
      title = getString(R.string.sidekick_add_key_link_action_button),
      imageSource = ImageSource.DrawableResource(R.drawable.ic_plus_circle),
      identifier = "Add Button Key $selectedKey",
      onTapped = {
        AnalyticsHelper.logLinkSidekickKeyTapped(state.sidekickID, selectedKey)
        viewModel?.onAddKeyLinkTapped(this, selectedKey)
      }
    ))
    items.addAll(itemizedSettings)

    return arrayListOf(items.toList())
  }

  //endregion

  //region Sked Section

  private fun buildSchedulesSection(bondSchedules: List<BondScheduleItem>): ArrayList<List<CommonListItem>> {
    // Builds a single section with a header, one row per schedule and a trailing add-schedule
    // action.
    val items = mutableListOf<CommonListItem>()

    items.add(CommonListItem.Header(getString(R.string.schedules)))
    val itemizedSchedules: MutableList<CommonListItem> = bondSchedules.map {
      // Each row's switch starts from the item's own isChecked value.
      SchedulesItem.Sked(scheduleItem = it, isSelected = it.isChecked, listener = object : ScheduleClickListener {
        override fun onScheduleTapped(schedule: BondSchedule) {
          AnalyticsHelper.logScheduleCellTapped(schedule.id)
          // Taps pass the schedule itself to the view model, together with this activity.
          viewModel?.onScheduleTapped(this@MateDetailsActivity, schedule)
        }

        override fun onScheduleSwitch(schedule: BondSchedule, isChecked: Boolean) {
          AnalyticsHelper.logScheduleSwitchTapped(schedule.id, isChecked)
          // Switch changes go straight to the view model as enable or disable requests.
          viewModel?.onScheduleEnableToggle(schedule, isChecked)
        }

        // Long presses are ignored on this screen.
        override fun onScheduleLongPress(schedule: BondSchedule) {
        }
      })
    }.toMutableList()

    // This reads the activity's `state` field, not a parameter. If it is null, only the analytics
    // log is skipped.
    itemizedSchedules.add(CommonListItem.Action(
      title = getString(R.string.add_schedule),
      imageSource = ImageSource.DrawableResource(R.drawable.ic_plus_circle),
      identifier = "Add Schedule Button",
      onTapped = {
        state?.let { state ->
          AnalyticsHelper.logAddNewScheduleTapped(state.selectedChannelID, state.sidekickID)
        }

        viewModel?.onAddScheduleTapped(this)
      }
    ))
    items.addAll(itemizedSchedules)

    return arrayListOf(items.toList())
  }

  //endregion

  //endregion

  //region Name field clicked
  private fun showNameDialog(name: String) {
    // Tracks the latest typed text so the cancel button can tell whether there are unsaved edits.
    var currentName = name
    // Each edit is previewed on the header label at once. Save passes the trimmed text to the view
    // model, and null becomes an empty string.
    val dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
      .inputField(
        messageRes = R.string.rename_your_channel,
        defaultText = name,
        hint = getString(R.string.name),
        positiveCallback = { value ->
          viewModel?.onNameChanged(value?.trim()?.toString() ?: "")
        },
        inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS,
        helperText = getText(R.string.channel_name_rules),
        positiveTextRes = R.string.save,
        textChangedCallback = { text ->
          currentName = text
          state?.selectedChannelID?.let { binding.mateDetailsHeaderView.setChannelLabel(it, text) }
        },
        configureEditText = {
          it.acceptLettersNumbersAndSpaces()
        }
      )
      .setNeutralButton(R.string.cancel, null)
      .setOnCancelListener {
        // Cancelling puts the header label back to the name the dialog opened with, undoing the
        // live preview.
        state?.selectedChannelID?.let { binding.mateDetailsHeaderView.setChannelLabel(it, name) }
      }
      .setCancelable(false)
      .setTitle(R.string.name)
      .create()

    // The neutral button's listener is replaced once the dialog is shown, because the builder's
    // null listener would dismiss the dialog without calling cancel.
    dialog.setOnShowListener {
      dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
        // For example, opening with "Fan" and typing "Fans" asks for confirmation first. Retyping
        // "Fan" cancels right away.
        if (currentName != name) {
          // Cancel runs only if the user confirms leaving, which in turn restores the label.
          showLeaveWithPendingChangesDialog { dialog.cancel() }
        } else {
          dialog.cancel()
        }
      }
    }

    dialog.show()
  }
  //endregion

  //region Unlink channel
  private fun showUnlinkChannelLinkDialog(channel: Int, linkData: MateDetailsViewModel.ChannelLinkData) {
    // Any dialog already held is closed before the new one replaces the reference.
    dialog?.dismiss()

    dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
      .setTitle(getString(R.string.unlink_x, linkData.actor.nameOrId))
      .setMessage(getString(R.string.delete_channel_link_dialog_message, linkData.actor.nameOrId, channel))
      .setNegativeButton(R.string.unlink) { _, _ ->
        AnalyticsHelper.logUnlinkChannelConfirmedTapped(linkData.sidekickID, channel)
        // The unlink request goes to the view model. The list is not changed here.
        viewModel?.onUnlinkChannelConfirmed(channel, linkData)
      }
      .setNeutralButton(R.string.cancel) { _, _ ->
        AnalyticsHelper.logUnlinkChannelCancelTapped()
      }
      .show()
  }
  //endregion

  //region Unlink key
  private fun showUnlinkKeyLinkDialog(channel: Int, linkData: MateDetailsViewModel.KeyLinkData) {
    // Same replacement rule as the channel unlink dialog.
    dialog?.dismiss()

    // The `channel` argument here is the selected key id passed in from buildKeySections.
    dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
      .setTitle(getString(R.string.unlink_x, linkData.actor.nameOrId))
      .setMessage(getString(R.string.delete_key_link_dialog_message, linkData.actor.nameOrId, channel))
      .setNegativeButton(R.string.unlink) { _, _ ->
        AnalyticsHelper.logUnlinkKeyConfirmedTapped(linkData.sidekickID, channel)
        viewModel?.onUnlinkKeyConfirmed(channel, linkData)
      }
      .setNeutralButton(R.string.cancel) { _, _ ->
        AnalyticsHelper.logUnlinkKeyCancelTapped()
      }.show()
  }
  //endregion

  //region Apply to all
  private fun showApplyToAllDialog(technology: SupportedDeviceTransmitter) {
    // Both buttons dismiss the dialog, so the dismiss listener runs after either choice, and also
    // after an external dismiss from the observer.
    dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
      .setTitle(R.string.apply_technology_to_all_title)
      .setMessage(R.string.apply_technology_to_all_message)
      .setNeutralButton(R.string.ignore) { dialog, _ ->
        AnalyticsHelper.logIgnoreTapped()
        dialog.dismiss()
      }
      .setPositiveButton(R.string.apply_to_all) { dialog, _ ->
        AnalyticsHelper.logApplyTechToAllTapped(technology)
        // The confirmation reaches the view model before the dismiss, so onApplyToAllDismissed
        // always follows onApplyToAllConfirmed.
        viewModel?.onApplyToAllConfirmed(technology)
        dialog.dismiss()
      }
      .setOnDismissListener {
        // Notifies the view model on every dismissal, whatever caused it.
        viewModel?.onApplyToAllDismissed()
      }
      .show()
  }
  //endregion

  companion object {
    /**
     * Builds the launch intent. The title falls back to the id when the name is null, and the mode
     * falls back to UNKNOWN's value when it is null.
     */
    fun buildIntent(context: Context, sidekick: SidekickShadow, showBackAsClose: Boolean = false): Intent {
      val intent = BaseActivity.buildIntent(context, MateDetailsActivity::class.java, showBackAsClose)
      intent.putExtra("sidekick_id", sidekick.id)
      val screenTitle = sidekick.name ?: sidekick.id
      intent.putExtra("screen_title", screenTitle)
      intent.putExtra("sidekick_mode", sidekick.mode?.value ?: SidekickKeySetMode.UNKNOWN.value)
      return intent
    }
  }
}
