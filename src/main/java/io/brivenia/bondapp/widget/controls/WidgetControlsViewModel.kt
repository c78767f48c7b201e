/*
 * Lets the user pick which non-momentary remote buttons of one device go on a home-screen widget,
 * then saves that choice. setupWithIntent reads the widget, bond and device IDs from the launching
 * intent. It then builds the selectable list from a cloud device's remote panel, from the bond
 * device's commands, or from the device's actions when it has no commands. Selection callbacks
 * change the shared SelectableControl objects and re-derive whether saving is allowed.
 * onSaveTapped builds a WidgetConfiguration from the same state, stores it off the main thread and
 * finishes the activity with a result, so setupWithIntent must have run first.
 */
package io.brivenia.bondapp.widget.controls

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.CommandHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.brivenia.bondapp.shared.pokos.DeviceActorShadow
import io.brivenia.bondapp.widget.controls.list.pokos.SelectableControl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.WidgetConfiguration
import brivenia.io.bondcommons.enums.CommandButtonType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

class WidgetControlsViewModel(app: Application) : BaseViewModel(app) {
  /**
   * Holds the same objects published through controlsLiveData, so selection changes made on them
   * are seen by checkIfSaveEnabled and onSaveTapped.
   */
  private var controls: List<SelectableControl> = listOf()
  private var bondShadow: BondShadow? = null;
  private var cloudDevice: CloudDevice? = null;

  /**
   * Assigned only by setupWithIntent; onSaveTapped reads both, so calling it before they are set
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var bondID: String
  private lateinit var deviceID: String

  /**
   * 0 means no widget; setupWithIntent stops when the extra is absent or 0.
   */
  private var widgetID: Int = 0
  private var isCloudDevice: Boolean = false

  var controlsLiveData= MutableLiveData<List<SelectableControl>>()
  var saveEnabledLiveData = MutableLiveData<Boolean>()


  /**
   * Each early return leaves controlsLiveData unset. bondID is assigned before device_id is
   * checked, so a missing device_id leaves only deviceID uninitialized.
   */
  fun setupWithIntent(intent: Intent?) {
    if (intent != null) {
      widgetID = intent.getIntExtra("widget_id", 0)

      if (widgetID != 0) {
        val bondIDValue = intent.getStringExtra("bond_id")
        if (bondIDValue != null) {
          this.bondID = bondIDValue
        } else {
          // report with the current source location
          val element = Throwable().stackTrace[0]
          BondLogger.reportError("bondID is null onCreate!!", LoggerFakeException("bondID is null onCreate!!"),
            "${element.fileName}:${element.lineNumber}")
          return;
        }
        val deviceIDValue = intent.getStringExtra("device_id")
        if (deviceIDValue != null) {
          this.deviceID = deviceIDValue
        } else {
          val element = Throwable().stackTrace[0]
          BondLogger.reportError("deviceID is null onCreate!!", LoggerFakeException("deviceID is null onCreate!!"),
            "${element.fileName}:${element.lineNumber}")
          return;
        }

        // The typed getSerializableExtra exists only from API 33. On older versions the safe cast
        // makes an extra of the wrong type yield null instead of throwing.
        cloudDevice = if (Build.VERSION.SDK_INT >= 33) {
          intent.getSerializableExtra(
            "cloud_device",
            CloudDevice::class.java
          )
        } else {
          intent.getSerializableExtra("cloud_device") as? CloudDevice
        }
        isCloudDevice = intent.getBooleanExtra("is_cloud_device", false)

        if (isCloudDevice) {
          loadCloudDeviceCommands()
        } else {
          // The in-memory home is tried first. Only when it lacks the bond is the database
          // consulted, and a failure there closes the screen.
          val home = HomesHelper.homeContainingBond(bondID)
          val bondShadow = home?.bonds?.get(bondID)
          if (bondShadow != null) {
            this.bondShadow = bondShadow
            loadDeviceCommands()
          } else {
            // The shadow is stored before loadDeviceCommands runs because that method reads the
            // field, not the callback value.
            loadBondShadowFromDB(bondID, { this.bondShadow = it; loadDeviceCommands() },
              { onCleared(); closeScreenLiveData.value = true;
                BondLogger.reportError("bondShadow is NULL!", it); })
          }
        }
      } else {
        val element = Throwable().stackTrace[0]
        BondLogger.reportError("widgetID is invalid!!", LoggerFakeException("widgetID is invalid!!"),
          "${element.fileName}:${element.lineNumber}")
        return;
      }
    } else {
      val element = Throwable().stackTrace[0]
      BondLogger.reportError("widgetID is null onCreate!!", LoggerFakeException("widgetID is null onCreate!!"),
        "${element.fileName}:${element.lineNumber}")
      return;
    }
  }

  // Bond devices
  private fun loadDeviceCommands() {
    val bondShadow = bondShadow ?: return
    // A missing shadow or device returns silently, so no list is published.
    val bondDevice = bondShadow.devices[deviceID] ?: return
    val commands = bondDevice.commands ?: listOf()

    // Null commands count as empty here, and the device's actions are listed instead.
    if (commands.isEmpty()) {
      val deviceActor = DeviceActorShadow(bondDevice, bondShadow)
      loadActorActions(deviceActor)
    } else {
      val orderedCommands = CommandHelper.orderDeviceCommandsFirebase(bondDevice.type, commands)

      // Commands that fromCommand cannot convert are dropped, as are momentary buttons. For
      // example, four commands giving three buttons, one of them momentary, publish two unselected
      // entries.
      val controls = orderedCommands.asSequence()
        .mapNotNull { RemoteControlCell.fromCommand(it, null) }
        .filterIsInstance<RemoteButton>()
        .filter { it.cellType != RemoteControlCellType.MOMENTARY_BUTTON }
        .map { SelectableControl(isSelected = false, control = it) }
        .toList()
      this.controls = controls
      this.controlsLiveData.value = controls
    }
  }

  private fun loadActorActions(actorShadow: ActorShadow) {
    val context = this@WidgetControlsViewModel.app.applicationContext
    val orderedActions = RemoteHelper.createButtonsFromActions(actorShadow, context)

      val controls = orderedActions.asSequence()
        .filterIsInstance<RemoteButton>()
        .filter { it.cellType != RemoteControlCellType.MOMENTARY_BUTTON }
        .map { SelectableControl(isSelected = false, control = it) }
        .toList()
    this.controls = controls
    this.controlsLiveData.value = controls
  }

  // Cloud Devices
  private fun loadCloudDeviceCommands() {
    // A null cloud device or panel publishes an empty list.
    val remoteButtons = cloudDevice?.remotePanel ?: listOf()

    val controls = remoteButtons
      .map { RemoteControlCell.fromRemotePanel(it, null) }
      .filterIsInstance<RemoteButton>()
      .filter { it.cellType != RemoteControlCellType.MOMENTARY_BUTTON }
      .map { SelectableControl(isSelected = false, control = it) }
    this.controls = controls
    this.controlsLiveData.value = controls
  }

  fun onControlSelected(control: SelectableControl) {
    control.isSelected = true;
    checkIfSaveEnabled()
  }

  fun onControlCleared(control: SelectableControl) {
    control.isSelected = false;
    checkIfSaveEnabled()
  }

  private fun checkIfSaveEnabled() {
    // Save stays enabled while at least one control is selected; clearing the last one disables
    // it.
    val anySelected = controls.any { it.isSelected };
    saveEnabledLiveData.value = anySelected;
  }

  fun onSaveTapped(activity: Activity) {
    // Selected buttons whose data is not a TAP type are dropped, so the saved list can be shorter
    // than the selection, or empty.
    val controlsData = controls.asSequence()
      .filter { it.isSelected }
      .map { it.control }
      .filterIsInstance<RemoteButton>()
      .map { it.toRemoteControlData() }
      .filter { it.buttonType == CommandButtonType.TAP }
      .toList()


    val configuration = WidgetConfiguration();
    configuration.accountCode = BondSDK.backend.accountCode;
    configuration.widgetID = widgetID;
    configuration.isCloudDevice = isCloudDevice;
    configuration.bondID = bondID;
    configuration.deviceID = deviceID;

    val home = HomesHelper.homeContainingBond(bondID);
    configuration.homeName = home?.name;
    configuration.controlsData = controlsData;

    if (isCloudDevice) {
      configuration.deviceName = cloudDevice?.name;
      configuration.deviceType = cloudDevice?.type;
    } else {
      // These stay null if the shadow or device is missing.
      configuration.deviceName = bondShadow?.devices?.get(deviceID)?.name;
      configuration.deviceType = bondShadow?.devices?.get(deviceID)?.type?.value;
    }


    // The insert runs on the IO scheduler. Results come back on the main thread because both
    // callbacks touch the activity or LiveData.
    compositeDisposable.add (
    BondSDK.database.insertOrUpdateWidgetConfiguration(configuration)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        // Logs the count of stored controls, which after the TAP filter may be lower than the
        // number selected.
        AnalyticsHelper.logWidgetCreated(this.bondID, this.deviceID, configuration.controlsData.size)
        activity.setResult(ResultCodes.WIDGET_CREATED);
        activity.finish()
      }, {
        // On failure the screen stays open so the user can retry, and the message is shown in a
        // snackbar.
        BondLogger.reportError(it);
        snackbarErrorLiveData.value = it.localizedMessage;
      })
    )
  }

}
