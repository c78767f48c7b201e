/*
 * Backs the screen shown when a recording attempt fails. setupWithIntent reads the failed state
 * and device details from the launching Intent and fills the title, description and icon LiveData;
 * for ceiling fans it also publishes tips and whether to offer support. Later actions read the
 * stored state and fields back, so setup must run first. The buttons either finish the screen,
 * with a retry result code, or open a support chat tagged with the error type and attempt count.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.error

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording.RecordingState
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.helpers.MessagingHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper

import java.time.ZoneId
import java.time.ZonedDateTime

import brivenia.io.bondcommons.enums.DeviceType
import io.brivenia.bondapp.shared.constants.ResultCodes

class ErrorRecordingViewModel(app: Application) : BaseViewModel(app) {

  /**
   * Null until setupWithIntent runs, in which case recordingErrorType reports COMMUNICATION.
   */
  private var state: RecordingState? = null
  private var deviceType: DeviceType? = null
  /**
   * Zero when the Intent is null or lacks the extra.
   */
  private var attemptCount: Int = 0
  private var bondID: String? = null
  private var deviceID: String? = null
  private var firmwareVersion: String? = null

  var titleLiveData = MutableLiveData<String>()
  var descriptionLiveData = MutableLiveData<String>()
  var iconResourceLiveData = MutableLiveData<Int>()
  var tipsLiveData = MutableLiveData<List<TipItem>>()
  var showContactSupportLiveData = MutableLiveData<Boolean>()

  private val isCeilingFan: Boolean get() = deviceType == DeviceType.CEILING_FAN
  private val recordingErrorType: RecordingErrorType get() = RecordingErrorType.from(state)

  fun setupWithIntent(intent: Intent?) {
    // A null Intent, a missing extra or a null from fromString all fall back to ERROR, which the
    // when below shows as a generic recording error and analytics reports as "communication".
    val error = intent?.getStringExtra("record_state")?.let { RecordingState.fromString(it) } ?: RecordingState.ERROR
    state = error
    // Must be assigned before the show*Error calls, because isCeilingFan reads it to choose the
    // ceiling-fan subtitle.
    deviceType = intent?.getStringExtra("device_type")?.let { DeviceType.from(it) }
    attemptCount = intent?.getIntExtra("attempt_count", 0) ?: 0
    bondID = intent?.getStringExtra("bond_id")
    deviceID = intent?.getStringExtra("device_id")
    firmwareVersion = intent?.getStringExtra("firmware_version")
    iconResourceLiveData.value = R.drawable.ic_exclamation_yellow
    when (error) {
      RecordingState.TIMEOUT -> showTimeoutError()
      RecordingState.WRONG_SIGNAL -> showWrongSignalError()
      else -> showRecordingError()
    }
    // For other device types the tips and contact-support LiveData are never assigned, so their
    // observers receive no value.
    if (isCeilingFan) {
      setupTips()
      showContactSupportLiveData.value = shouldShowContactSupport(attemptCount, isCustomerSupportAvailable())
    }
    AnalyticsHelper.logRecordingError(recordingErrorType.analyticsValue, deviceType, attemptCount, isCeilingFan, bondID, deviceID, firmwareVersion)
  }

  fun tryAgainButtonTapped(activity: Activity) {
    // Result code the calling screen treats as a retry request
    activity.setResult(ResultCodes.RECORD_AGAIN)
    // Finishing after setResult is what delivers the code to the caller.
    activity.finish()
  }

  fun cancelButtonTapped(activity: Activity) {
    // No result is set, so the caller gets the default RESULT_CANCELED rather than RECORD_AGAIN.
    activity.finish()
  }

  fun contactSupportTapped(activity: Activity) {
    RecordingSessionManager.markContactedSupport()
    RecordingSessionManager.logStep("contacted_support")
    val type = recordingErrorType.analyticsValue
    AnalyticsHelper.logRecordingErrorContactSupport(type, deviceType, attemptCount, isCeilingFan, bondID, deviceID, firmwareVersion)
    // Tags are added to ZendeskHelper on both branches, before choosing which chat to open.
    ZendeskHelper.addRecordingErrorTags(type, attemptCount)
    // Messaging is used only once its helper reports it is initialized; otherwise the chat opens
    // through ZendeskHelper.
    if (MessagingHelper.isInitialize) {
      MessagingHelper.setRecordingErrorTags(type, attemptCount)
      MessagingHelper.showMessaging(activity, true)
    } else {
      ZendeskHelper.showChat(activity)
    }
  }

  private fun showTimeoutError() {
    titleLiveData.value = app.applicationContext.getString(R.string.recording_timeout_error_title)
    descriptionLiveData.value = if (isCeilingFan) app.applicationContext.getString(R.string.cf_error_subtitle)
    else app.applicationContext.getString(R.string.timeout_error_subtitle)
  }

  private fun showWrongSignalError() {
    titleLiveData.value = app.applicationContext.getString(R.string.wrong_signal_error_title)
    descriptionLiveData.value = if (isCeilingFan) app.applicationContext.getString(R.string.cf_error_subtitle)
    else app.applicationContext.getString(R.string.wrong_signal_error_subtitle)
  }

  private fun showRecordingError() {
    titleLiveData.value = app.applicationContext.getString(R.string.record_error_title)
    descriptionLiveData.value = if (isCeilingFan) app.applicationContext.getString(R.string.cf_error_subtitle)
    else app.applicationContext.getString(R.string.record_error_description)
  }

  private fun setupTips() {
    tipsLiveData.value = buildTips()
  }

  private fun isCustomerSupportAvailable(): Boolean {
    // The hour is taken in New York time whatever the phone's own zone is, so the window check is
    // the same everywhere.
    val rightNow = ZonedDateTime.now(ZoneId.of("America/New_York"))
    return isCustomerSupportAvailable(rightNow)
  }

  companion object {
    /**
     * Example: a third attempt at 21:30 Eastern gives 3 >= 3 and hour 21 inside 10..21, so true;
     * the same attempt at 22:05 gives hour 22, so false.
     */
    fun shouldShowContactSupport(attemptCount: Int, supportAvailable: Boolean): Boolean = attemptCount >= 3 && supportAvailable
    // Support is staffed from 10:00 until 22:00 Eastern time
    fun isCustomerSupportAvailable(easternTime: ZonedDateTime): Boolean = easternTime.hour in 10..21
    /**
     * Four fixed tips in display order; TipAdapter hides the separator after the last one.
     */
    fun buildTips(): List<TipItem> = listOf(
      TipItem(R.drawable.ic_tip_hold_release, R.string.cf_tip_hold_release_title, R.string.cf_tip_hold_release_subtitle),
      TipItem(R.drawable.ic_tip_tap_repeatedly, R.string.cf_tip_tap_repeatedly_title, R.string.cf_tip_tap_repeatedly_subtitle),
      TipItem(R.drawable.ic_tip_move_closer, R.string.cf_tip_move_closer_title, R.string.cf_tip_move_closer_subtitle),
      TipItem(R.drawable.ic_tip_replace_battery, R.string.cf_tip_replace_battery_title, R.string.cf_tip_replace_battery_subtitle)
    )
  }
}
