/*
 * Runs a firmware update of one bond for a screen and publishes progress, update state and whether
 * to hide the cancel button through LiveData. Setup loads the bond shadow, then asks the bond
 * whether an upgrade is already running: if so it resumes polling, otherwise it fetches the target
 * and fallback versions. A click starts a cloud target directly, while a local target is first
 * checked against the LAN, then loaded and served, and then upgraded. Every status response passes
 * through handleUpgradeResponse, which routes it to stall detection, an error, a reboot or a final
 * version check. All async work shares compositeDisposable, and most phases clear it before
 * subscribing, which stops whatever phase was running before.
 */
package io.brivenia.bondapp.modules.remote.firmwareupdate

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.FirmwareUpdateError
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ChosenVersions
import io.brivenia.bondapp.shared.helpers.LocalFirmwareHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.dataclasses.UpgradeResponse
import brivenia.io.bondcommons.datastructures.CircularBufferList
import brivenia.io.bondcommons.enums.FirmwareSource
import brivenia.io.bondcommons.exceptions.BondNotOnLocalNetworkException
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondsdk.BondSDK

class FirmwareUpdateViewModel(app: Application) : BaseViewModel(app) {

  companion object {
    /**
     * Milliseconds between two status requests while polling.
     */
    private const val POLL_INTERVAL = 1500L
    /**
     * Seconds the polling stream may go without emitting a status before it fails with a timeout.
     */
    private const val POLL_TIMEOUT = 15L
    /**
     * Seconds passed to retryAfter for the polling and version-check streams.
     */
    private const val RETRY_TIMEOUT = 2L
    /**
     * Seconds the reboot request may take before it errors. The error path still goes on to the
     * version check.
     */
    private const val REBOOT_TIMEOUT = 10L
    /**
     * Number of recent progress values kept for stall detection. A stall can only be declared once
     * this many responses have arrived.
     */
    private const val UPDATE_PROGRESS_BUFFER_SIZE = 10
  }

  /**
   * Holds the raw progress from the bond. It is set to 0 at start and to 1000 when the update
   * finishes, so values above 100 occur.
   */
  var progressLiveData: MutableLiveData<Int> = MutableLiveData()
  var updateStateLiveData: MutableLiveData<OtaState> = MutableLiveData()
  var hideCancelButtonLiveData: MutableLiveData<Boolean> = MutableLiveData()

  /**
   * Keeps the latest progress values, oldest dropped first. It is cleared at each startUpdate so
   * values from an earlier attempt never count toward a stall.
   */
  private val progressBuffer = CircularBufferList<Int>(UPDATE_PROGRESS_BUFFER_SIZE)

  /**
   * Set only by setupWithIntent. Because it is lateinit, any SDK call made before a successful
   * setup throws.
   */
  private lateinit var bondID: String
  private var bondShadow: BondShadow? = null
  /**
   * Filled by fetchAvailableVersions. onUpdateClicked cannot start anything until this holds a
   * target.
   */
  private var targetVersions: ChosenVersions? = null
  /**
   * The version being installed. A local update replaces it with the version actually served. When
   * it is null, cancelUpdate and checkIfCorrectVersion refetch the available versions.
   */
  private var targetVersion: FirmwareVersion? = null
  /**
   * Used at most once: the retry passes null as the new fallback, so a second failure ends in an
   * error instead of looping.
   */
  private var fallbackVersion: FirmwareVersion? = null

  private var shouldBeUsingLocal = false //if true and update failed, makes us show extra message to user

  /**
   * Entry point for the screen. It needs a "bond_id" extra, and every later SDK call uses that id.
   */
  fun setupWithIntent(intent: Intent?, context: Context) {
    BondLogger.logInfo("setupWithIntent")

    // Get the Bond ID
    val bondId = intent?.getStringExtra("bond_id")

    // Check the Bond ID
    when (bondId) {
      // Without an id the screen is closed and nothing else is loaded.
      null -> {
        // Log the error
        closeScreenLiveData.value = true
        val logString = "BondID is NULL!"
        val exception = LoggerFakeException(logString)
        // Built from the top stack frame of the freshly created exception, which is the file and
        // line where it was constructed. The report therefore points here and not into the logger.
        val lineToBlameInApp = "${exception.stackTrace[0].fileName}:${exception.stackTrace[0].lineNumber}"
        BondLogger.reportError(logString, exception, lineToBlameInApp)
        return
      }
      else -> this.bondID = bondId
    }

    // Success stores the shadow and then checks for an update in progress. Failure is only logged,
    // so the update state stays unset.
    loadBondShadowFromDB(bondId, { bondShadow ->
      BondLogger.logInfo("done getting bondShadow")
      this.bondShadow = bondShadow
      bondShadow.version?.firmwareVersion?.let {
        // Compares by string prefix: "v1.4" hides the cancel button and "v2.0" shows it. Nothing
        // changes when the shadow has no firmware version.
        hideCancelButtonLiveData.value = it.startsWith("v1")
      }
      checkIfUpdateIsInProgress(context)
    }, { exception -> BondLogger.logError(exception) })
  }

  /**
   * Works only after fetchAvailableVersions has succeeded. The fallback may be null, in which case
   * a failed local serve ends in an error.
   */
  fun onUpdateClicked(context: Context) {
    // Get the target and fallback versions
    val targetFirmwareVersion = targetVersions?.targetVersion?.firmwareVersion
    val fallbackFirmwareVersion = targetVersions?.fallbackVersion?.firmwareVersion
    when {
      targetFirmwareVersion != null -> chooseUpgradeMethod(context, targetFirmwareVersion, fallbackFirmwareVersion)
      else -> {
        val logString = "Update clicked but no target version available"
        val exception = LoggerFakeException(logString)
        val lineToBlameInApp = "${exception.stackTrace[0].fileName}:${exception.stackTrace[0].lineNumber}"
        BondLogger.reportError(logString, exception, lineToBlameInApp)
        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
      }
    }
  }

  /**
   * Stores target and fallback before branching, because the fallback retry and the final version
   * check read these fields later. Any source other than CLOUD or LOCAL starts nothing and changes
   * no state.
   */
  private fun chooseUpgradeMethod(context: Context, target: FirmwareVersion, fallback: FirmwareVersion?) {
    targetVersion = target
    fallbackVersion = fallback
    when (target.fwSource) {
      FirmwareSource.CLOUD -> startUpdate(context, target)
      FirmwareSource.LOCAL -> startMegapackUpdate(context, target)
      else -> {}
    }
  }

  /**
   * Clears every subscription first, which stops polling so no late status overwrites the result
   * of the cancel. On success it returns to the offer screen, or refetches the versions if no
   * target was ever chosen.
   */
  fun cancelUpdate(context: Context) {
    compositeDisposable.clear()

    compositeDisposable.add(BondSDK.communication
            .cancelFirmwareUpgrade(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
              AnalyticsHelper.logFirmwareUpdateCancel(result, bondID)
              if (targetVersion == null)
                fetchAvailableVersions(context)
              else updateStateLiveData.value = OtaState.UpgradeAvailable(bondShadow?.version?.firmwareVersion, targetVersion?.version)
            }, { exception ->
              BondLogger.logError(exception)
              val error = FirmwareUpdateError.FAILED_TO_CANCEL_UPDATE
              AnalyticsHelper.logFirmwareUpdateCancel(false, bondID, "${error.code} - ${error.name}")
              updateStateLiveData.value = OtaState.Error(error)
            }))
  }

  /**
   * Asks the bond to upgrade to the given version and then hands over to polling. This is the last
   * step of both the cloud path and the local path.
   */
  private fun startUpdate(context: Context, targetVersion: FirmwareVersion) {
    compositeDisposable.clear() //stop polling / getting upgrade responses

    progressBuffer.clear()

    // The current version is needed both for the v1 check and for the downgrade check. Without it
    // the update fails as UNKNOWN before anything is sent to the bond.
    when (val currentVersionNotNull = bondShadow?.version?.firmwareVersion) {
      null -> {
        // Log the error
        val logString = "currentVersion is NULL!"
        val exception = LoggerFakeException(logString)
        val lineToBlameInApp = "${exception.stackTrace[0].fileName}:${exception.stackTrace[0].lineNumber}"
        BondLogger.reportError(logString, exception, lineToBlameInApp)
        val error = FirmwareUpdateError.UNKNOWN
        AnalyticsHelper.logFirmwareUpdate(false, bondID, "${error.code} - ${error.name}")
        updateStateLiveData.value = OtaState.Error(error)
      }
      else -> {
        // Check if current version starts with v1
        hideCancelButtonLiveData.value = currentVersionNotNull.startsWith("v1")

        // Check if we're downgrading a major version
        if (currentVersionNotNull.startsWith("v4") && targetVersion.version?.startsWith("v3") == true) {
          // Only v4 to v3 is logged as a major downgrade. Other pairs, such as v3 to v2, are not.
          AnalyticsHelper.logDowngradingMajorVersion()
        }

        // Log the update
        AnalyticsHelper.logFirmwareVersionTapped()

        // Inform the user
        updateStateLiveData.value = OtaState.Updating()
        // Resets the bar so values from an earlier attempt don't show while the request is
        // pending.
        progressLiveData.value = 0

        // Start the firmware update
        compositeDisposable.add(BondSDK.communication
                .upgradeFirmware(bondID, targetVersion, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ upgradeResponse ->
                  // Polling follows both outcomes, since the upgrade may be running on the bond
                  // even if this request failed. It starts before the response is handled, so a
                  // terminal response clears the poll rather than the poll clearing what it started.
                  pollUpgradeStatus(context) //continue polling status
                  handleUpgradeResponse(upgradeResponse, context)
                }, { exception ->
                  BondLogger.logError(exception)
                  pollUpgradeStatus(context) //continue polling status
                }))
      }
    }
  }

  /**
   * Serves a firmware file from the phone, which requires the phone and the bond to be on the same
   * network. Every failure in this chain tries the fallback version once.
   */
  private fun startMegapackUpdate(context: Context, requestedTargetVersion: FirmwareVersion) {
    compositeDisposable.clear()

    //first we try to check if we're on the same LAN
    compositeDisposable.add(BondSDK.communication
            .isOnLocalNetwork(bondID)
            .flatMap { isOnLocalNetwork ->
              BondLogger.logVerbose("isOnLocalNetwork: $isOnLocalNetwork")
              when (isOnLocalNetwork) {
                // When the bond is not on the LAN, the chain fails with
                // BondNotOnLocalNetworkException, so the error handler below tries the fallback.
                true -> LocalFirmwareHelper.getFirmwareFile(requestedTargetVersion, context)
                else -> Single.error(BondNotOnLocalNetworkException())
              }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file ->
              BondLogger.logVerbose("got fw file: ${file.fileName}")
              // Returns the version being served, or null when serving failed. That served
              // version, not the requested one, becomes the target.
              val version = BondSDK.firmwareUpdater.startServing(file, true, true)

              if (version == null) {
                //triggering  the fallback here again, this might not be the smartest way
                BondLogger.logError("Failed to serve the target version, retrying with fallback...")
                // Passing null as the fallback means a failing fallback cannot trigger another
                // retry.
                fallbackVersion?.let { chooseUpgradeMethod(context, it, null) }
                        ?: run {
                          BondLogger.logError("Failed to serve the target version and there's no fallback")
                          val error = FirmwareUpdateError.UNKNOWN
                          AnalyticsHelper.logFirmwareUpdate(false, bondID, "${error.code} - ${error.name}")
                          updateStateLiveData.value = OtaState.Error(error)
                        }
                return@subscribe
              }

              // Keeps the served version so checkIfCorrectVersion compares the bond against the
              // firmware that was really offered.
              targetVersion = version
              startUpdate(context, version)
            }, { exception ->
              BondLogger.logError(exception)

              fallbackVersion?.let { chooseUpgradeMethod(context, it, null) }
                      ?: run {
                        val error = FirmwareUpdateError.UNKNOWN
                        AnalyticsHelper.logFirmwareUpdate(false, bondID, "${error.code} - ${error.name}")
                        updateStateLiveData.value = OtaState.Error(error)
                      }
            }))
  }

  /**
   * Progress -1 is excluded, so a finished or idle upgrade leads to the version offer instead of
   * to polling.
   */
  private fun checkIfUpdateIsInProgress(context: Context) {
    compositeDisposable.clear()

    compositeDisposable.add(BondSDK.communication
            .getFirmwareUpgradeStatus(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it ->
              if (it.upgradeInProgress && it.progress != -1) {
                // Polling starts before the first response is handled, so a terminal response can
                // still clear it.
                pollUpgradeStatus(context)
                handleUpgradeResponse(it, context)
              } else fetchAvailableVersions(context)
            }, { exception ->
              BondLogger.logError(exception)
              // On failure the versions are not fetched, so the user sees the error and gets no
              // update offer.
              AnalyticsHelper.logFirmwareUpdate(false, bondID, "FAILED_TO_CHECK_IF_UPDATE_IN_PROGRESS")
              updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.FAILED_TO_CHECK_IF_UPDATE_IN_PROGRESS)
            }))
  }

  private fun fetchAvailableVersions(context: Context) {
    // Needs the shadow for the bond id and the current version. It is null if loading from the DB
    // failed.
    if (bondShadow == null) {
      // Log the error
      val logString = "bondShadow is NULL!"
      val exception = LoggerFakeException(logString)
      val lineToBlameInApp = "${exception.stackTrace[0].fileName}:${exception.stackTrace[0].lineNumber}"
      BondLogger.reportError(logString, exception, lineToBlameInApp)

      // Inform the user
      updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.UNKNOWN)

      return
    }

    compositeDisposable.add(BondHelper
            .getTargetFirmwareVersion(bondShadow!!.bondID, bondShadow!!.version, context)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
              targetVersions = result
              // The target carries its own otaState, for example whether an upgrade is offered.
              updateStateLiveData.value = result.targetVersion.otaState
              // Remembered so that a later version mismatch can suggest retrying on the local
              // network.
              shouldBeUsingLocal = result.targetVersion.source == FirmwareSource.LOCAL
            }, { exception ->
              BondLogger.logError(exception)
              AnalyticsHelper.logFirmwareUpdate(false, bondID, "FAILED_TO_RETRIEVE_AVAILABLE_FIRMWARE_VERSIONS")
              updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.FAILED_TO_GET_AVAILABLE_VERSIONS)
            }))
  }

  /**
   * Polling replaces every other subscription. Each tick requests the status once, and
   * flatMapSingle forwards each result to handleUpgradeResponse.
   */
  private fun pollUpgradeStatus(context: Context) {
    compositeDisposable.clear() //stop previous polling

    // Reads bondID into a local value so the stream and its error handler use the id that was
    // current when polling began.
    val localBondId = bondID
    compositeDisposable.add(Observable.interval(POLL_INTERVAL, TimeUnit.MILLISECONDS)
            .flatMapSingle {
              BondSDK.communication
                      .getFirmwareUpgradeStatus(localBondId)
            }
            .retryAfter(RETRY_TIMEOUT, TimeUnit.SECONDS)
            .timeout(POLL_TIMEOUT, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
              handleUpgradeResponse(response, context)
            }, { exception ->
              if ((progressLiveData.value ?: 0) > 200) { //hmm, slightly arbitrary threshold
                updateStateLiveData.value = OtaState.Rebooting
                checkIfCorrectVersion(context)
              } else {
                BondLogger.logError(exception)
                AnalyticsHelper.logFirmwareUpdate(false, localBondId, "FAILED_TO_POLL_UPDATE_STATUS")
                updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.FAILED_TO_POLL_UPDATE_STATUS)
              }
            }))
  }

  private fun handleUpgradeResponse(upgradeResponse: UpgradeResponse, context: Context) {
    // Adds the value before the check, so the buffer includes the current response.
    progressBuffer.add(upgradeResponse.progress)
    val progress = upgradeResponse.progress

    // Stall check: with ten buffered values all equal, for example ten responses of 420, polling
    // stops with UPDATE_PROGRESS_STUCK. Repeats at or below 100, such as 0 during preparation,
    // never count.
    if (progress > 100 && progressBuffer.isFull) {
      val updateStuck = progressBuffer.all { it == progressBuffer.first() }
      if (updateStuck) {
        compositeDisposable.clear()
        val error = FirmwareUpdateError.UPDATE_PROGRESS_STUCK
        AnalyticsHelper.logFirmwareUpdate(false, bondID, "${error.code} - ${error.name} - ${error.customMessage}")
        updateStateLiveData.value = OtaState.Error(error)
        return
      }
    }

    when (upgradeResponse.progress) {
      -1 -> {
        //progress -1: check which version the bond ended up on
        compositeDisposable.clear()
        // Shows the bar as complete, 1000, before confirming which version the bond ended up on.
        progressLiveData.value = 100 * 10
        checkIfCorrectVersion(context)
      }
      // Progress 1000 means the install is complete. Polling stops and the bond is rebooted, and
      // rebootBond then checks the version.
      1000 -> {
        compositeDisposable.clear()
        progressLiveData.value = upgradeResponse.progress
        rebootBond(context)
      }
      else -> {
        upgradeResponse.errorMessage?.let {
          compositeDisposable.clear()
          val error = FirmwareUpdateError.FIRMWARE_RETURNED_ERROR
          // Stores the bond's message on the error value so it is included in the analytics text
          // and in the state sent to the screen.
          error.customMessage = it
          AnalyticsHelper.logFirmwareUpdate(false, bondID, "${error.code} - ${error.name} - ${error.customMessage}")
          updateStateLiveData.value = OtaState.Error(error)
        }
                ?: run {
                  // Sets Updating again on every response, so the state also recovers after the
                  // screen showed something else.
                  updateStateLiveData.value = OtaState.Updating()
                  progressLiveData.value = upgradeResponse.progress
                }
      }
    }
  }

  /**
   * Both outcomes lead to the version check, because a failed or timed-out reboot request may
   * still leave the bond rebooting. The caller already cleared the subscriptions.
   */
  private fun rebootBond(context: Context) {
    compositeDisposable.add(BondSDK.communication
            .reboot(bondID)
            .subscribeOn(Schedulers.io())
            .timeout(REBOOT_TIMEOUT, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              updateStateLiveData.value = OtaState.Rebooting
              checkIfCorrectVersion(context)
            }, { exception ->
              BondLogger.logError(exception)
              updateStateLiveData.value = OtaState.Rebooting
              checkIfCorrectVersion(context)
            }))
  }

  /**
   * Turns the Single into an Observable so retryAfter and the two-minute timeout apply while the
   * bond is offline. firstOrError then takes the first version it returns.
   */
  private fun checkIfCorrectVersion(context: Context) {
    compositeDisposable.add(BondSDK.communication
            .getVersion(bondID)
            .toObservable()
            .retryAfter(RETRY_TIMEOUT, TimeUnit.SECONDS)
            .timeout(2 * 60, TimeUnit.SECONDS)
            .firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bondVersion ->
              bondShadow?.version = bondVersion //required for the targetFirmwareVersion check later
              bondVersion.firmwareVersion?.let {
                // Updates the cancel button for the firmware now installed, using the same v1
                // prefix rule as setup.
                hideCancelButtonLiveData.value = it.startsWith("v1")
              }

              val targetedVersion = targetVersion?.version
              if (targetedVersion == null) {
                // When no update was started here, for example when an upgrade was resumed after
                // setup, it offers the versions based on the new shadow version instead of judging
                // success.
                fetchAvailableVersions(context)
                return@subscribe
              }
              // Compares exact version strings, so "v3.1.0" against "v3.1" counts as a mismatch.
              if (targetedVersion == bondVersion.firmwareVersion) {
                AnalyticsHelper.logFirmwareUpdate(true, bondID)
                updateStateLiveData.value = OtaState.Success(targetedVersion)

              } else {

                //simple way of showing a user that update was successful but didnt succeed in targeted version.
                var error = FirmwareUpdateError.UPDATED_MISMATCH_TARGETED_VERSION
                // Suggests the local network when local was recommended but the installed target
                // did not come from a local source, for example a cloud fallback.
                if (shouldBeUsingLocal && targetVersion?.fwSource != FirmwareSource.LOCAL) {
                  error = FirmwareUpdateError.UPDATED_MISMATCH_TARGETED_VERSION_TRY_ON_LOCAL
                }
                updateStateLiveData.value = OtaState.Error(error)
                AnalyticsHelper.logFirmwareUpdate(false, bondID, error.name)
              }
            }, { exception ->
              BondLogger.logError(exception)
              // Reached when the retries run out or two minutes pass without any version being
              // read.
              val error = FirmwareUpdateError.UPDATED_VERSION_CHECK_FAILED
              AnalyticsHelper.logFirmwareUpdate(false, bondID, "${error.code} - ${error.name}")
              updateStateLiveData.value = OtaState.Error(error)
            }))

  }

}
