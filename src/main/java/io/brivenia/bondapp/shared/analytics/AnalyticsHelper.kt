/*
 * Sends named analytics events from across the app to a list of AnalyticsClient instances, through
 * many public log methods named after user actions or outcomes. Each log method builds a HashMap
 * of event keys, or passes none. It hands the map to trackUIEvent or trackSessionEvent, which add
 * event_category, or straight to trackEvent. trackEvent fills source from currentScreen when it is
 * missing, adds user_email when known, and passes the same map to every client. The singleton's
 * shared state is clients (replaced by setup), currentScreen (set by logScreen), userEmail, and
 * userID, whose setter pushes the value to the clients present at that moment. setup has to run
 * before events are logged, or those events reach no client.
 */
package io.brivenia.bondapp.shared.analytics

import com.google.gson.JsonElement

import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits.SetLimitType
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceItem
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck.SetupCheckState
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorType
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.AnalyticsCategories
import io.brivenia.bondapp.shared.enums.AnalyticsEventTypes
import io.brivenia.bondapp.shared.enums.DeviceCategory
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.enums.SignalType
import io.brivenia.bondapp.shared.exceptions.HomesError
import io.brivenia.bondapp.shared.extensions.analyticsName
import io.brivenia.bondapp.shared.extensions.backendDetailOrNull
import io.brivenia.bondapp.shared.extensions.backendStatusCode
import io.brivenia.bondapp.shared.helpers.AdvancedSettingsHelper
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.UserReviewHelper
import io.brivenia.bondapp.shared.pokos.BondAction
import io.brivenia.bondapp.shared.pokos.SceneFlowData
import io.brivenia.bondcommons.enums.ConnectionSource
import io.brivenia.bondcommons.pokos.ReviewFlowMessages

import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.ResponseTransport
import brivenia.io.bondcommons.enums.ThresholdType
import brivenia.io.bondcommons.listeners.BondRequestListener

/**
 * A Kotlin object, so one instance holds the client list and the user and screen state, and every
 * log method reads those same fields. It also implements BondRequestListener through the two
 * overrides near the end, so it can be handed to code that reports request results.
 */
object AnalyticsHelper : BondRequestListener {

    /**
     * Each assignment stores the ID and forwards it at once to the clients currently in clients.
     * Clients installed later by setup are not given the stored value, so userID has to be
     * assigned again after setup for them to receive it. A null assignment is forwarded the same
     * way as any other value.
     */
    var userID: String? = null
        set(value) {
            field = value
            // This runs on every assignment, even when the new value equals the old one, because
            // the setter does no comparison.
            clients.forEach { it.setUserID(value) }
        }

    /**
     * When non-null, trackEvent copies this into user_email on every event, including UI and
     * session events. When null, the key is left out rather than written as null.
     */
    var userEmail: String? = null
    /**
     * Holds the last non-null name passed to logScreen, and trackEvent uses it as the default
     * source. Nothing in this object clears it, so events keep the previous screen's name until
     * logScreen receives a new non-null name.
     */
    var currentScreen: String? = null
    /**
     * Empty until setup is called. Events logged before then are built and then dropped, because
     * the forEach in trackEvent has no client to call.
     */
    private var clients = listOf<AnalyticsClient>()

    /**
     * Replaces the whole client list, so calling this again drops the earlier clients instead of
     * adding to them. It does not replay userID or currentScreen to the new clients.
     */
    fun setup(clients: List<AnalyticsClient>) {
        this.clients = clients
    }

    /**
     * Tags the map with the UI event category and passes it on. A map supplied by the caller is
     * modified in place, and any event_category it already holds is overwritten. With no map, a
     * new empty one is created, so the event still carries the category, source and user_email.
     */
    internal fun trackUIEvent(eventName: String, parameters: HashMap<String, Any?>? = null) {
        val newParameters = parameters ?: hashMapOf()
        // The category is written after the caller's keys, so a caller cannot set its own
        // event_category through this path.
        newParameters["event_category"] = AnalyticsCategories.UI_EVENT.description
        trackEvent(eventName, newParameters)
    }

    /**
     * Same path as trackUIEvent but with the session category. Login, account creation, sign-out
     * and the account-code copy use it, so those records can be told apart from plain taps.
     */
    internal fun trackSessionEvent(eventName: String, parameters: HashMap<String, Any?>? = null) {
        val newParameters = parameters ?: hashMapOf()
        newParameters["event_category"] = AnalyticsCategories.SESSION_EVENT.description
        trackEvent(eventName, newParameters)
    }

    /**
     * Final step for every event. The default map is a new one for each call, because Kotlin
     * evaluates default arguments at every call. Events sent here directly, without the two
     * wrappers above, carry no event_category key.
     */
    internal fun trackEvent(eventName: String, parameters: HashMap<String, Any?> = hashMapOf()) {
        // This is the same object as the argument, not a copy, so the keys added below also end up
        // in the caller's map.
        val newParameters = parameters
        // A source key that maps to null counts the same as a missing one. Callers that set source
        // themselves, such as logAddHomeTapped, logFlowTapped and logScannedCodeTechnology, keep
        // their value. Otherwise source becomes the current screen, or SCREEN_NAME_ERROR when
        // logScreen has never received a name.
        if (newParameters["source"] == null) {
            newParameters["source"] = currentScreen ?: "SCREEN_NAME_ERROR"
        }
        // let skips the key entirely for a null email instead of writing a null value.
        userEmail?.let {
            newParameters["user_email"] = it
        }
        // Every client receives the same map instance, one after another in list order. The map is
        // not copied between clients.
        clients.forEach { it.logAnalyticsEvent(eventName, newParameters) }
    }

    /**
     * Copies the nine review-flow prompt texts into the caller's map under fixed keys, replacing
     * any earlier values for those keys. It sends nothing itself: the map only reaches the clients
     * once it is passed to one of the track methods.
     */
    fun addReviewFlowMessageParameters(
        parameters: HashMap<String, Any?>,
        reviewFlowMessages: ReviewFlowMessages
    ) {
        parameters["is_enjoying_question"] = reviewFlowMessages.enjoyingQuestion
        parameters["is_enjoying_positive"] = reviewFlowMessages.enjoyingPositive
        parameters["is_enjoying_negative"] = reviewFlowMessages.enjoyingNegative
        parameters["review_question"] = reviewFlowMessages.writeReviewQuestion
        parameters["review_positive"] = reviewFlowMessages.writeReviewPositive
        parameters["review_negative"] = reviewFlowMessages.writeReviewNegative
        parameters["feedback_question"] = reviewFlowMessages.writeFeedbackQuestion
        parameters["feedback_positive"] = reviewFlowMessages.writeFeedbackPositive
        parameters["feedback_negative"] = reviewFlowMessages.writeFeedbackNegative
    }

    // region [Shared events]

    fun logScreen(screenName: String?) {
        // A null name is ignored entirely: currentScreen keeps its previous value and no client is
        // called.
        screenName?.let { name ->
            currentScreen = name
            clients.forEach { it.logScreen(name) }
        }
    }

    fun logNextTapped() {
        trackUIEvent("next_tapped")
    }

    /**
     * All three keys are always present, and an omitted argument becomes a null value rather than
     * a missing key. device_type holds DeviceType.value, whereas logDeviceTypeTapped sends the
     * analyticsName of the same enum under the same key.
     */
    fun logDoneTapped(
        transmitterId: String? = null,
        templateId: String? = null,
        deviceType: DeviceType? = null
    ) {
        val params = hashMapOf<String, Any?>()
        params["transmitter_id"] = transmitterId
        params["template_id"] = templateId
        params["device_type"] = deviceType?.value
        trackUIEvent("done_tapped", params)
    }

    fun logOKTapped() {
        trackUIEvent("ok_tapped")
    }

    /**
     * event_type holds the description text of the AnalyticsEventTypes constant, not its enum
     * name. logRefreshDiscoverDeviceTapped uses the same key and mapping.
     */
    fun logBackTapped(type: AnalyticsEventTypes) {
        val parameters = hashMapOf<String, Any?>()
        parameters["event_type"] = type.description
        trackUIEvent("back_tapped", parameters)
    }

    fun logCloseTapped() {
        trackUIEvent("close_tapped")
    }

    fun logContinueTapped(option: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["option"] = option
        trackUIEvent("continue_tapped")
    }

    fun logConfirmTapped() {
        trackUIEvent("confirm_tapped")
    }

    fun logCancelTapped() {
        trackUIEvent("cancel_tapped")
    }

    fun logIgnoreTapped() {
        trackUIEvent("ignore_tapped")
    }

    fun logYesImSureTapped() {
        trackUIEvent("yes_im_sure_tapped")
    }

    fun logSkipTestDeviceTapped() {
        trackUIEvent("skip_test_device_tapped")
    }

    fun logPrivacyPolicyTapped() {
        trackUIEvent("privacy_policy_tapped")
    }

    fun logNameTapped() {
        trackUIEvent("name_tapped")
    }

    fun logLocationTapped() {
        trackUIEvent("location_tapped")
    }

    fun logComplianceRegionTapped() {
        trackUIEvent("compliance_region_tapped")
    }

    fun logIdentifyMateTapped() {
        trackUIEvent("identify_mate_tapped")
    }

    /**
     * new_value is sent as a Boolean. logTrustTrackedStateTapped and logChangeKeypadMode instead
     * convert their flag to the text true or false under the same key.
     */
    fun logAutoBrightnessTapped(isChecked: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["new_value"] = isChecked
        trackUIEvent("auto_brightness_tapped", parameters)
    }

    fun logBackupAndRestoreTapped() {
        trackUIEvent("backup_and_restore_tapped")
    }

    fun logComplianceRegionSelected(region: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = region
        trackUIEvent("compliance_region_selected", parameters)
    }

    fun logComplianceRegionChangeConfirmTapped() {
        trackUIEvent("compliance_region_change_confirm_tapped")
    }

    fun logLeaveTapped() {
        trackUIEvent("leave_tapped")
    }

    /**
     * location is added only when given, so a call without it sends just the category, source and
     * user_email.
     */
    fun logSaveTapped(location: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        location?.let {
            parameters["location"] = it
        }
        trackUIEvent("save_tapped", parameters)
    }

    fun logGotItTapped() {
        trackUIEvent("got_it_tapped")
    }

    /**
     * critical picks the event name: true sends report_error and false sends log_error. It goes
     * through trackEvent directly, so no event_category is added. msg, error and tag are each
     * added only when their argument is non-null. A throwable whose message is null still adds an
     * error key, holding null.
     */
    fun logError(critical: Boolean = false, msg: String? = null, throwable: Throwable?, tag: String?) {
        val parameters = hashMapOf<String, Any?>()
        msg?.let { parameters["msg"] = it }
        throwable?.let { parameters["error"] = it.message }
        tag?.let { parameters["tag"] = it }

        trackEvent(if (critical) "report_error" else "log_error", parameters)
    }

    /**
     * The banner text is sent verbatim under msg, as a UI event, unlike logError, which has no
     * category.
     */
    fun logUiErrorBanner(message: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["msg"] = message
        trackUIEvent("ui_error_banner", parameters)
    }

    fun logPullToRefreshTriggered() {
        trackUIEvent("pull_to_refresh_triggered")
    }

    fun logBuyBridgeProTapped() {
        trackUIEvent("buy_bridge_pro_tapped")
    }

    fun logWarningBannerButtonTapped() {
        trackUIEvent("warning_banner_button_tapped")
    }

    // endregion

    // region [Logged out]

    fun logPasswordVisibilityTapped(toSecure: Boolean) {
        // toSecure true means the password is being hidden, so new_state reads invisible. false
        // reads visible.
        val parameters = hashMapOf<String, Any?>()
        parameters["new_state"] = if (toSecure) "invisible" else "visible"
        trackUIEvent("password_visibility_tapped", parameters)
    }

    /**
     * The address is sent as typed. trackEvent may also add the stored userEmail as user_email, so
     * the two keys can differ, for example before sign-in.
     */
    fun logLoginTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("login_tapped", parameters)
    }

    fun logKeyboardEnterTapped() {
        trackUIEvent("keyboard_enter_tapped")
    }

    fun logForgotPasswordTapped() {
        trackUIEvent("forgot_password_tapped")
    }

    fun logShowCreateAccountTapped() {
        trackUIEvent("show_create_account_tapped")
    }

    /**
     * Session event whose name carries the outcome: true gives login_successful and false gives
     * login_failed. error is added only when non-null, so a failure without text sends just email.
     */
    fun logLogin(successful: Boolean, email: String, error: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        error?.let { parameters["error"] = it }
        trackSessionEvent(if (successful) "login_successful" else "login_failed", parameters)
    }

    fun logCreateAccountClicked(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("create_account_tapped", parameters)
    }

    /**
     * Same naming and optional-error rule as logLogin, with the create_account prefix, also as a
     * session event.
     */
    fun logCreateAccount(successful: Boolean, email: String, error: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        error?.let { parameters["error"] = it }
        trackSessionEvent(if (successful) "create_account_successful" else "create_account_failed", parameters)
    }

    fun logGetVerificationTapped() {
        trackUIEvent("get_verification_tapped")
    }

    fun logResetPasswordTapped() {
        trackUIEvent("reset_password_tapped")
    }

    // endregion

    // region [Dashboard]

    fun logMenuTapped() {
        trackUIEvent("menu_tapped")
    }

    fun logDashboardViewed() {
        trackUIEvent("dashboard_viewed")
    }

    /**
     * target is always written, as a null value when the caller has none.
     */
    fun logTabBarTapped(target: String?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["target"] = target
        trackUIEvent("tab_bar_tapped", parameters)
    }

    fun logHomeTitleTapped() {
        trackUIEvent("home_title_tapped")
    }

    fun logHomeCodeCopied() {
        trackUIEvent("home_code_copied")
    }

    fun logHomeAddressCopied() {
        trackUIEvent("home_address_copied")
    }

    /**
     * The role string is sent under the key type. A null role is stored as a null value, unlike
     * logRevokeMemberTapped, which leaves out null keys.
     */
    fun logSelectHomeTapped(role: String?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["type"] = role
        trackUIEvent("select_home_tapped", parameters)
    }

    /**
     * Setting source here replaces the screen-name default, because trackEvent fills source only
     * when the key is missing or null.
     */
    fun logAddHomeTapped(source: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["source"] = source
        trackUIEvent("add_home_tapped", parameters)
    }

    fun logHomeSettingsTapped() {
        trackUIEvent("home_settings_tapped")
    }

    fun logCopyInviteLinkTapped() {
        trackUIEvent("copy_invite_link_tapped")
    }

    fun logShareInviteTapped() {
        trackUIEvent("share_invite_tapped")
    }

    fun logRegenerateInviteTapped() {
        trackUIEvent("regenerate_invite_tapped")
    }

    fun logRenameHomeTapped() {
        trackUIEvent("rename_home_tapped")
    }

    fun logEditHomeAddressTapped() {
        trackUIEvent("edit_home_address_tapped")
    }

    fun logDeleteHomeTapped() {
        trackUIEvent("delete_home_tapped")
    }

    fun logLeaveHomeTapped() {
        trackUIEvent("leave_home_tapped")
    }

    fun logAddMemberTapped() {
        trackUIEvent("add_member_tapped")
    }

    fun logDeclineInviteTapped() {
        trackUIEvent("decline_invite_tapped")
    }

    /**
     * role goes to type and status goes to state, each only when non-null, so a call with two
     * nulls sends neither key.
     */
    fun logRevokeMemberTapped(role: String?, status: String?) {
        val parameters = hashMapOf<String, Any?>()
        role?.let { parameters["type"] = it }
        status?.let { parameters["state"] = it }
        trackUIEvent("revoke_member_tapped", parameters)
    }

    // endregion

    // region [Home management]

    fun logHomeAddressSelected(source: String) {
        // Built inline with hashMapOf. Its explicit source survives trackEvent in place of the
        // current screen.
        trackUIEvent("home_address_selected", hashMapOf("source" to source))
    }

    /**
     * action holds HomeOperation.value, and type and state are added only when given. The event is
     * sent through trackEvent, so it carries no event_category, like the home_error events below.
     */
    fun logHomeSuccess(operation: HomeOperation, role: String? = null, status: String? = null) {
        val parameters = hashMapOf<String, Any?>("action" to operation.value)
        role?.let { parameters["type"] = it }
        status?.let { parameters["state"] = it }
        trackEvent("home_success", parameters)
    }

    /**
     * Shares the home_error event with logHomeError, but result is always local and status_code
     * and reason are never added. state appears only when status is given.
     */
    fun logHomeLocalFailure(operation: HomeOperation, message: String, status: String? = null) {
        val parameters = hashMapOf<String, Any?>(
            "action" to operation.value,
            "error_description" to message,
            "result" to HOME_RESULT_LOCAL
        )
        status?.let { parameters["state"] = it }
        trackEvent("home_error", parameters)
    }

    /**
     * Classifies how a failed home operation was reported to the user by comparing the backend
     * detail text with the message shown. The detail comes from the backendDetailOrNull extension
     * and falls back to the backendDetail of a HomesError when that is null. A null error leaves
     * http null.
     */
    fun logHomeError(operation: HomeOperation, error: Throwable?, message: String) {
        val http = error?.backendDetailOrNull ?: (error as? HomesError)?.backendDetail
        // Branches are checked in order and the first match wins. A HomesError is always
        // classified by homeErrorResult, whatever its detail. Otherwise, an empty or missing
        // detail gives no_detail, and a detail equal to the message gives unmapped. A non-null
        // BackendErrorMessages.presentable result gives mapped, and anything else gives
        // suppressed. For example, detail x with message x gives unmapped, while detail x with
        // message y and a null presentable result gives suppressed.
        val result: String = when {
            error is HomesError -> homeErrorResult(error)
            http.isNullOrEmpty() -> HOME_RESULT_NO_DETAIL
            // This is exact string equality, so any difference in case or spacing between detail
            // and message moves the error past unmapped to the presentable check.
            http == message -> HOME_RESULT_UNMAPPED
            BackendErrorMessages.presentable(error) != null -> HOME_RESULT_MAPPED
            else -> HOME_RESULT_SUPPRESSED
        }
        val parameters = hashMapOf<String, Any?>(
            "action" to operation.value,
            "error_description" to message,
            "result" to result
        )
        // status_code is added only when the backendStatusCode extension yields a value. reason is
        // added only when the detail text is non-empty, so a no_detail result never carries a
        // reason key.
        error?.backendStatusCode?.let { parameters["status_code"] = it }
        if (!http.isNullOrEmpty()) parameters["reason"] = http
        trackEvent("home_error", parameters)
    }

    /**
     * The when has no else branch, so adding a HomesError subtype stops this from compiling until
     * the new case gets a result here. Object cases are matched by equality, and cases that carry
     * data are matched with is.
     */
    private fun homeErrorResult(error: HomesError): String = when (error) {
        HomesError.InviteNotFound, HomesError.InviteExpired, HomesError.AlreadyHomeMember,
        HomesError.CannotAcceptOwnTransfer -> HOME_RESULT_MAPPED
        is HomesError.InviteNoLongerValid -> HOME_RESULT_MAPPED
        is HomesError.UnmappedBackendDetail -> HOME_RESULT_UNMAPPED
        HomesError.NoActiveHome, HomesError.AccountHasNoHomes,
        is HomesError.SdkMethodNotAvailable -> HOME_RESULT_LOCAL
    }

    /**
     * Values written to the result key of home_error events. Being private, they are used only by
     * logHomeError, logHomeLocalFailure and homeErrorResult.
     */
    private const val HOME_RESULT_MAPPED = "mapped"
    private const val HOME_RESULT_UNMAPPED = "unmapped"
    private const val HOME_RESULT_NO_DETAIL = "no_detail"
    private const val HOME_RESULT_SUPPRESSED = "suppressed"
    private const val HOME_RESULT_LOCAL = "local"

    // endregion

    // region [Device cards section / Add device]

    fun logAddDeviceTapped() {
        trackUIEvent("add_device_tapped")
    }

    fun logDashboardAlertActionTapped() {
        trackUIEvent("dashboard_alert_action_tapped")
    }

    /**
     * device_type is the caller's string as given, while category is the description text of the
     * DeviceCategory.
     */
    fun logDeviceCardTapped(deviceType: String, category: DeviceCategory) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_type"] = deviceType
        parameters["category"] = category.description
        trackUIEvent("device_card_tapped", parameters)
    }

    fun logBondBridgeCardTapped() {
        trackUIEvent("bond_bridge_card_tapped")
    }

    fun logSidekickTapped() {
        trackUIEvent("sidekick_card_tapped")
    }

    fun logConfigWiFiAddToAccountTapped() {
        trackUIEvent("config_wifi_add_to_account_tapped")
    }

    fun logConfigWiFiSettingsTapped() {
        trackUIEvent("config_wifi_settings_tapped")
    }

    /**
     * Sent as connected_to_bond_wifi through trackEvent, so it has no event_category, unlike the
     * Wi-Fi taps around it.
     */
    fun logConnectToBondWifi(bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent("connected_to_bond_wifi", parameters)
    }

    fun logBatteryNotificationAllowTapped() {
        trackUIEvent("battery_notification_allow_tapped")
    }

    fun logBatteryNotificationCloseTapped() {
        trackUIEvent("battery_notification_close_tapped")
    }

    // endregion

    // region [Scenes]

    fun logAddSceneTapped() {
        trackUIEvent("add_scene_tapped")
    }

    fun logSceneTapped(sceneID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        trackUIEvent("scene_tapped")
    }

    fun logSceneDeleteTapped(sceneID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        trackUIEvent("scene_deleted_tapped")
    }

    fun logSceneDeleted(sceneID: String, successful: Boolean, complete: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        // The event name is built from the two flags. successful with complete gives
        // scene_delete_successful, and successful without complete gives
        // scene_delete_partially_successful. Unsuccessful gives scene_delete_failed, whatever
        // complete is.
        trackUIEvent("scene_delete" + if (successful) (if (complete) "_successful" else "_partially_successful") else "_failed")
    }

    fun logPlaySceneTapped(sceneID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        trackUIEvent("play_scene_tapped")
    }

    fun logSceneExecuted(sceneID: String, successful: Boolean, complete: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        // Same three-way naming as scene deletion, with the scene_executed prefix. complete is
        // read only when successful is true.
        trackUIEvent("scene_executed" + if (successful) (if (complete) "_successful" else "_partially_successful") else "_failed")
    }

    fun logAddAnotherDeviceOrGroupTapped(sceneID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        trackUIEvent("add_device_or_group_tapped")
    }

    fun logAddScheduleToSceneTapped(sceneID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        trackUIEvent("add_schedule_to_scene_tapped")
    }

    fun logCreateSceneTapped() {
        trackUIEvent("add_scene_tapped")
    }

    fun logSceneActorActionTapped(actorID: ActorID, action: String, sceneID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        sceneID?.let {
            parameters["scene_id"] = it
        }
        parameters["actor_id"] = actorID.uniqueID
        parameters["action"] = action
        trackUIEvent("scene_actor_action_tapped")
    }

    /**
     * The selected actor ID and the actions object from SceneFlowData are passed as they are, not
     * converted to strings, so each client decides how to encode them.
     */
    fun logSaveSceneActionTapped(sceneID: String?, sceneFlowData: SceneFlowData) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        parameters["actor_id"] = sceneFlowData.selectedActorID
        parameters["scene_actions"] = sceneFlowData.actions
        trackUIEvent("scene_action_save_tapped", parameters)
    }

    fun logSceneSaved(sceneID: String?, successful: Boolean, complete: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        trackUIEvent(if (successful) "scene_save_successful" else "scene_save_failed", parameters)
    }

    fun logSceneActorTapped(actorID: ActorID, sceneID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        parameters["actor_id"] = actorID
        trackUIEvent("scene_actor_tapped")
    }

    fun logSceneActorLongTapped(actorID: ActorID, sceneID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        parameters["actor_id"] = actorID
        trackUIEvent("scene_actor_long_tapped")
    }

    fun logSceneActorDeleteTapped(actorID: ActorID, sceneID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        parameters["actor_id"] = actorID
        trackUIEvent("scene_actor_delete_tapped")
    }

    fun logSceneActorDeleted(actorID: ActorID, successful: Boolean, complete: Boolean, sceneID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        parameters["actor_id"] = actorID
        // Same three-way successful, partially_successful and failed naming as logSceneDeleted,
        // with the scene_actor_delete prefix.
        trackUIEvent("scene_actor_delete" + if (successful) (if (complete) "_successful" else "_partially_successful") else "_failed")
    }

    /**
     * Shares the scene_rename_error event with logSceneRenameError. Only this method adds the name
     * that was checked. scene_id may be a null value in both.
     */
    fun logSceneNameCheckError(error: String, name: String, sceneID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = name
        parameters["scene_id"] = sceneID
        parameters["error_description"] = error
        trackEvent("scene_rename_error", parameters)
    }

    fun logSceneRenameError(error: String, sceneID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        parameters["error_description"] = error
        trackEvent("scene_rename_error", parameters)
    }

    fun logExitNewSceneTapped() {
        trackUIEvent("exit_new_scene_tapped")
    }

    /**
     * confirm is sent as the text yes or no rather than a Boolean. logExitSetupTapped uses the
     * same mapping.
     */
    fun logExitNewSceneConfirmationTapped(confirm: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["confirm"] = if (confirm) "yes" else "no"
        trackUIEvent("exit_new_scene_confirmation_tapped", parameters)
    }

    fun logDetailsPlaySceneTapped(sceneID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["scene_id"] = sceneID
        trackUIEvent("details_play_scene_tapped")
    }

    fun logSceneIdCopyTapped() {
        trackUIEvent("scene_id_copy_tapped")
    }

    // endregion

    // region [Account]

    fun logAccountInfoTapped() {
        trackUIEvent("account_info_tapped")
    }

    fun logLanguageTapped() {
        trackUIEvent("language_tapped")
    }

    fun logLanguageSelected(language: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = language
        trackUIEvent("language_selected", parameters)
    }

    fun logMyBusinessCardTapped() {
        trackUIEvent("my_business_card_tapped")
    }

    fun logMyDealerInfoTapped() {
        trackUIEvent("my_dealer_info_tapped")
    }

    fun logUsageHistoryTapped() {
        trackUIEvent("usage_history_tapped")
    }

    fun logLightColorCodeTapped() {
        trackUIEvent("light_color_code_tapped")
    }

    fun logManageIntegrationsTapped() {
        trackUIEvent("manage_integrations_tapped")
    }

    fun logDeviceBatteryStatusTapped() {
        trackUIEvent("device_battery_status_tapped")
    }

    fun logAccountNotificationsTapped() {
        trackUIEvent("account_notifications_tapped")
    }

    fun logSchedulesTapped() {
        trackUIEvent("schedules_tapped")
    }

    fun logHelpCenterTapped() {
        trackUIEvent("help_center_tapped")
    }

    fun logOpenSourceLicensesTapped() {
        trackUIEvent("open_source_licenses_tapped")
    }

    fun logAccountCodeCopied() {
        // Goes through the session category, unlike the other copy taps in this object, which are
        // UI events.
        trackSessionEvent("account_code_copied")
    }

    fun logFirmwareChannelTapped() {
        trackUIEvent("firmware_channel_tapped")
    }

    fun logFirmwareChannelChanged(branch: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["firmware_branch"] = branch
        trackUIEvent("firmware_channel_changed")
    }

    fun logSignOutTapped() {
        trackUIEvent("sign_out_tapped")
    }

    /**
     * Session event with the outcome in its name. error appears only when given.
     */
    fun logSignOut(successful: Boolean, error: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        error?.let { parameters["error"] = it }
        trackSessionEvent(if (successful) "sign_out_successful" else "sign_out_failed", parameters)
    }

    fun logDeleteAccountTapped() {
        trackUIEvent("delete_account_tapped")
    }

    fun logChangePasswordTapped() {
        trackUIEvent("change_password_tapped")
    }

    fun logRequestChangePasswordTapped() {
        trackUIEvent("request_change_password_tapped")
    }

    fun logChangePasswordComplete(success: Boolean) {
        // No map is passed, so trackEvent's default empty map receives only source and, when set,
        // user_email.
        trackEvent(if (success) "change_password_successful" else "change_password_failed")
    }

    fun logKnowledgeBaseTapped() {
        trackUIEvent("knowledge_base_tapped")
    }

    fun logMyTicketsTapped() {
        trackUIEvent("my_tickets_tapped")
    }

    fun logChatTapped() {
        trackUIEvent("chat_tapped")
    }

    fun logMessagingTapped() {
        trackUIEvent("messaging_tapped")
    }

    fun logOpenSourceCellTapped(name: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["license"] = name
        trackUIEvent("open_source_cell_tapped", parameters)
    }

    // endregion

    // region [Pair / Unpair]

    fun logCancelSetupTapped() {
        trackUIEvent("cancel_setup_tapped")
    }

    fun logConnectionLostOKTapped() {
        trackUIEvent("connection_lost_ok_tapped")
    }

    /**
     * is_sbb is sent as a Boolean, as in logPinCodeCancelTapped and logCheckSmartDeviceTapped.
     */
    fun logPinCodeTapped(isSBB: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["is_sbb"] = isSBB
        trackUIEvent("pin_code_tapped", parameters)
    }

    fun logPinCodeCancelTapped(isSBB: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["is_sbb"] = isSBB
        trackUIEvent("pin_code_cancel_tapped", parameters)
    }

    /**
     * successful picks between confirm_pin_successful and confirm_pin_failed. The event goes
     * through trackEvent, so it has no event_category.
     */
    fun logConfirmPin(successful: Boolean, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "confirm_pin_successful" else "confirm_pin_failed", parameters)
    }

    /**
     * Same three always-present keys as logDoneTapped, with null for any argument not supplied.
     * logRetryTapped and logYesTapped build the identical set.
     */
    fun logGetHelpTapped(transmitterId: String? = null, templateId: String? = null, deviceType: DeviceType? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["transmitter_id"] = transmitterId
        parameters["template_id"] = templateId
        parameters["device_type"] = deviceType?.value
        trackUIEvent("get_help_tapped", parameters)
    }

    fun logRetryTapped(transmitterId: String? = null, templateId: String? = null, deviceType: DeviceType? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["transmitter_id"] = transmitterId
        parameters["template_id"] = templateId
        parameters["device_type"] = deviceType?.value
        trackUIEvent("retry_tapped", parameters)
    }

    fun logExitSetupTapped(confirm: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["confirm"] = if (confirm) "yes" else "no"
        trackUIEvent("exit_setup_tapped", parameters)
    }

    fun logExitSetupToZendeskConfirmTapped() {
        trackUIEvent("exit_setup_to_zendesk_confirm_tapped")
    }

    fun logExitSetupToZendeskCancelTapped() {
        trackUIEvent("exit_setup_to_zendesk_cancel_tapped")
    }

    /**
     * name and location are optional and left out when null. logSetDeviceInfo always sends both
     * because its arguments are non-null.
     */
    fun logSetBondInfo(successful: Boolean, bondID: String, name: String?, location: String?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        name?.let { parameters["name"] = it }
        location?.let { parameters["location"] = it }
        trackEvent(if (successful) "set_bond_info_successful" else "set_bond_info_failed", parameters)
    }

    fun logSetDeviceInfo(successful: Boolean, bondID: String, deviceID: String, name: String, location: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["device_id"] = deviceID
        parameters["name"] = name
        parameters["location"] = location
        trackEvent(if (successful) "set_device_info_successful" else "set_device_info_failed", parameters)
    }

    fun logAddAnotherDeviceTapped() {
        trackUIEvent("add_another_device_tapped")
    }

    // endregion

    // region [Setup]

    fun logExpandableCardArrowTapped(isExpanded: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["is_expanded"] = isExpanded
        trackUIEvent("expandable_card_arrow_tapped", parameters)
    }

    // endregion

    // region [Scan QR code]

    fun logScanQrCodeTapped() {
        trackUIEvent("scan_qr_code_tapped")
    }

    /**
     * The full scanned text goes under code, with no trimming or parsing. The three read methods
     * that follow differ only in their event name.
     */
    fun logScanQrCodeRead(url: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["code"] = url
        trackUIEvent("scan_qr_code_read", parameters)
    }

    fun logScanQrCodeReadFromOutside(url: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["code"] = url
        trackUIEvent("scan_qr_code_read_from_outside", parameters)
    }

    fun logScanQrCodeReadSignedOut(url: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["code"] = url
        trackUIEvent("scan_qr_code_read_signed_out", parameters)
    }

    // endregion

    // region [Add new device]

    fun logNewDeviceTapped(device: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["add_type"] = device
        trackUIEvent("new_device_tapped", parameters)
    }

    fun logSetUpBondBridgeTapped() {
        trackUIEvent("set_up_bond_bridge_tapped")
    }

    fun logCheckSmartDeviceTapped(isSBB: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["is_sbb"] = isSBB
        trackUIEvent("check_smart_device_tapped", parameters)
    }

    // endregion

    // region [Add bridge or device]

    fun logFoundDeviceSetupTapped(device: SearchDeviceItem) {
        // bondID is used twice: to look up a BondType from the serial, and unchanged as bond_id.
        // bond_type is written only when fromSerial returns a type. bond_id is always written,
        // possibly as null.
        val parameters = hashMapOf<String, Any?>()
        // let is called here without a safe call, so the block always runs, and the elvis passes
        // an empty string to fromSerial when bondID is null.
        device.bondID.let { serial ->
            BondType.fromSerial(serial ?: "")?.let { bondType ->
                parameters["bond_type"] = bondType.name
            }
        }
        parameters["bond_id"] = device.bondID
        trackUIEvent("found_device_setup_tapped", parameters)
    }

    // endregion

    // region [Discover devices / Search bridge]

    fun logRefreshDiscoverDeviceTapped(type: AnalyticsEventTypes) {
        val parameters = hashMapOf<String, Any?>()
        parameters["event_type"] = type.description
        trackUIEvent("refresh_discover_tapped", parameters)
    }

    /**
     * device_ids is one string joined with a comma and a space, and device_count is the list size.
     * Ids A and B give "A, B" and 2. An empty list gives an empty string and 0.
     */
    fun logDiscoveryResponse(devicesIds: List<String>) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_ids"] = devicesIds.joinToString(", ")
        parameters["device_count"] = devicesIds.size
        trackEvent("discovery_response", parameters)
    }

    // endregion

    // region [Permissions]

    fun logOpenSettingsTapped() {
        trackUIEvent("open_settings_tapped")
    }

    fun logRequestPermissionTapped() {
        trackUIEvent("request_permission_tapped")
    }

    fun logOpenLocationSettingsTapped() {
        trackUIEvent("open_location_settings_tapped")
    }

    fun logLocationOff() {
        // Passing hashMapOf() explicitly has the same effect as relying on trackEvent's default.
        // These permission outcomes carry no event_category, while the permission taps below do.
        trackEvent("location_off", hashMapOf())
    }

    fun logPermissionGranted() {
        trackEvent("permission_granted", hashMapOf())
    }

    fun logPermissionDenied() {
        trackEvent("permission_denied", hashMapOf())
    }

    fun logPermissionNeverAskAgain() {
        trackEvent("permission_never_ask_again", hashMapOf())
    }

    fun logAllowPermissionTapped() {
        trackUIEvent("allow_permission_tapped")
    }

    fun logDenyPermissionTapped() {
        trackUIEvent("deny_permission_tapped")
    }

    fun logDontAskAgainTapped() {
        trackUIEvent("dont_ask_again_tapped")
    }

    fun logPushNotificationAuthorization(granted: Boolean) {
        // No map is passed, and granted alone picks between the two event names.
        trackEvent(if (granted) "push_notification_permission_granted" else "push_notification_permission_denied")
    }

    // endregion

    // region [Connect SBB / Select Bridge]

    fun logNotFlashingTapped() {
        trackUIEvent("not_flashing_tapped")
    }

    fun logUseRemoteControlTapped() {
        trackUIEvent("use_remote_control_tapped")
    }

    fun logUsePinTapped() {
        trackUIEvent("use_pin_tapped")
    }

    fun logToggleTapped(command: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["command"] = command
        trackUIEvent("toggle_tapped", parameters)
    }

    fun logItWorksTapped() {
        trackUIEvent("it_works_tapped")
    }

    fun logDisableLightConfirmTapped() {
        trackUIEvent("disable_light_confirm_tapped")
    }

    fun logDisableLightCancelTapped() {
        trackUIEvent("disable_light_cancel_tapped")
    }

    // endregion

    // region [Choose location]

    fun logLocationCellTapped(location: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["location"] = location
        trackUIEvent("location_cell_tapped", parameters)
    }

    fun logOtherLocationTapped() {
        trackUIEvent("other_location_tapped")
    }

    // endregion

    // region [Choose WiFi]

    fun logFeatureToggleChanged(featureName: String, newValue: Boolean) {
        // Sent through trackEvent, so unlike the Wi-Fi taps around it this event has no
        // event_category. value stays a Boolean.
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = featureName
        parameters["value"] = newValue
        trackEvent("feature_toggle_changed", parameters)
    }

    fun logWiFiCellTapped(isSecure: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        // isSecure true is sent as required and false as not_required, the same mapping that
        // logSetWifi uses.
        parameters["wifi_security"] = if (isSecure) "required" else "not_required"
        trackUIEvent("wifi_cell_tapped", parameters)
    }

    fun logOtherWiFiTapped() {
        trackUIEvent("other_wifi_tapped")
    }

    fun logWifiPasswordCancelTapped() {
        trackUIEvent("wifi_password_cancel_tapped")
    }

    fun logWifiPasswordOkTapped() {
        trackUIEvent("wifi_password_ok_tapped")
    }

    fun logInsecureWifiConfirmTapped() {
        trackUIEvent("insecure_wifi_confirm_tapped")
    }

    fun logInsecureWifiCancelTapped() {
        trackUIEvent("insecure_wifi_cancel_tapped")
    }

    /**
     * The outcome is in the event name. bond_id and the wifi_security text are always present.
     */
    fun logSetWifi(successful: Boolean, bondID: String, isSecure: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["wifi_security"] = if (isSecure) "required" else "not_required"
        trackEvent(if (successful) "set_wifi_successful" else "set_wifi_failed", parameters)
    }

    fun logForgetWifiTapped() {
        trackUIEvent("forget_wifi_tapped")
    }

    fun logForgetWifiConfirmedTapped() {
        trackUIEvent("forget_wifi_confirmed_tapped")
    }

    fun logForgetWifi(successful: Boolean, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "forget_wifi_successful" else "forget_wifi_failed", parameters)
    }

    // endregion

    // region [Setup progress / Setup check]

    fun logSetupCheckStateUpdated(state: SetupCheckState) {
        val parameters = hashMapOf<String, Any?>()
        // value is whatever getStateAnalyticsName returns for the given state. No other state
        // detail is attached.
        parameters["value"] = state.getStateAnalyticsName()
        trackEvent("setup_check_state_updated", parameters)
    }

    fun logSetupComplete(bondID: String, addDeviceType: AddDeviceType) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        // add_type uses the analyticsName extension of AddDeviceType. logNewDeviceTapped puts a
        // caller-supplied string under the same key.
        parameters["add_type"] = addDeviceType.analyticsName
        trackEvent("setup_completed", parameters)
    }

    /**
     * Both arguments are optional. A call with neither sends setup_error carrying only source and
     * user_email.
     */
    fun logSetupError(bondID: String?, errorType: SetupErrorType? = null) {
        val parameters = hashMapOf<String, Any?>()
        bondID?.let {
            parameters["bond_id"] = it
        }
        errorType?.let {
            parameters["error"] = it.errorAnalyticsName
        }
        trackEvent("setup_error", parameters)
    }

    fun logSetupBondAvailableCount(count: Int) {
        val parameters = hashMapOf<String, Any?>()
        parameters["count"] = count
        trackEvent("setup_bond_available_count", parameters)
    }

    /**
     * source is set from idSource, which cannot be null, so this event never takes the current
     * screen as its source. id and template_id may be null values.
     */
    fun logScannedCodeTechnology(result: String, technologyID: String?, templateID: String?, idSource: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["result"] = result
        parameters["id"] = technologyID
        parameters["template_id"] = templateID
        parameters["source"] = idSource
        trackEvent("setup_qr_technology", parameters)
    }

    // endregion

    // region [Choose Bond Bridge screen]

    fun logSetupBondBridgeCardTapped() {
        trackUIEvent("setup_bond_bridge_card_tapped")
    }

    fun logChooseBondBridgeBuyButtonTapped() {
        trackUIEvent("buy_bridge_button_tapped")
    }

    fun logChooseBondBridgeSetupButtonTapped() {
        trackUIEvent("setup_bridge_button_tapped")
    }

    fun logDeviceTypeTapped(deviceType: DeviceType) {
        val parameters = hashMapOf<String, Any?>()
        // device_type here is the analyticsName extension, not the value field that the
        // transmitter-based taps send.
        parameters["device_type"] = deviceType.analyticsName
        trackUIEvent("device_type_tapped", parameters)
    }

    fun logSetupViaEthernet() {
        trackUIEvent("setup_bbp_ethernet")
    }

    fun logSetupViaWifi() {
        trackUIEvent("setup_bbp_wifi")
    }

    fun logUseWifiInsteadTapped() {
        trackUIEvent("use_wifi_instead")
    }

    fun logSetWifiNetworkTapped() {
        trackUIEvent("set_wifi_network")
    }

    // endregion

    // region [Dynamic IR screen]

    fun logSupportedShadesRemoteTapped(transmitterId: String?, templateId: String?, deviceType: DeviceType?) {
        // Same three keys as logDoneTapped, each present even when null.
        val parameters = hashMapOf<String, Any?>()
        parameters["transmitter_id"] = transmitterId
        parameters["template_id"] = templateId
        parameters["device_type"] = deviceType?.value
        trackUIEvent("supported_shades_remote_tapped", parameters)
    }

    fun logNotSupportedTechTapped(transmitterId: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["transmitter_id"] = transmitterId
        trackUIEvent("not_supported_tech_tapped", parameters)
    }

    fun logFlowTapped(transmitterId: String, flowSource: ConnectionSource) {
        val parameters = hashMapOf<String, Any?>()
        parameters["transmitter_id"] = transmitterId
        // source is the ConnectionSource value and takes the place of the screen name that
        // trackEvent would otherwise add.
        parameters["source"] = flowSource.value
        trackUIEvent("flow_tapped", parameters)
    }

    fun logYesTapped(transmitterId: String? = null, templateId: String? = null, deviceType: DeviceType? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["transmitter_id"] = transmitterId
        parameters["template_id"] = templateId
        parameters["device_type"] = deviceType?.value
        trackUIEvent("yes_tapped", parameters)
    }

    // endregion

    // region [Light and shade]

    fun logReverseDirectionTapped() {
        trackUIEvent("reverse_direction_tapped")
    }

    fun logReverseDirectionConfirmationTapped() {
        trackUIEvent("reverse_direction_confirmation_tapped")
    }

    fun logSetLimitTapped(setLimitType: SetLimitType) {
        val parameters = hashMapOf<String, Any?>()
        // type is the SetLimitType constant's enum name, so renaming a constant changes the logged
        // value.
        parameters["type"] = setLimitType.name
        trackUIEvent("set_limit_tapped", parameters)
    }

    fun logClearLimitTapped() {
        trackUIEvent("clear_limit_tapped")
    }

    fun logClearLimitConfirmationTapped(setLimitType: SetLimitType) {
        val parameters = hashMapOf<String, Any?>()
        parameters["type"] = setLimitType.name
        trackUIEvent("clear_limit_confirmation_tapped", parameters)
    }

    fun logSkipShadeSliderSetupTapped() {
        trackUIEvent("skip_shade_slider_setup_tapped")
    }

    fun logSetManuallyShadeSliderTapped() {
        trackUIEvent("set_manually_shade_slider_tapped")
    }

    fun logStopShadeSliderTimerTapped() {
        trackUIEvent("stop_shade_slider_timer_tapped")
    }

    fun logBackToPairTapped() {
        trackUIEvent("back_to_pair_tapped")
    }

    /**
     * name, id and action are sent as given, and all four keys are always present.
     */
    fun logCommandButtonTapped(name: String, action: String, id: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = name
        parameters["id"] = id
        parameters["action"] = action
        // A JsonElement is read with Gson's asString, so a JSON string primitive open is logged as
        // open, where toString would give its quoted JSON form. Other arguments use toString, so
        // an Int 50 becomes the text 50.
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("command_button_tapped", parameters)
    }

    /**
     * This method and the next two build the same four keys, with the same argument conversion, as
     * logCommandButtonTapped. Only the event name differs.
     */
    fun logRemoveCommandTapped(name: String, action: String, id: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = name
        parameters["id"] = id
        parameters["action"] = action
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("remove_command_tapped", parameters)
    }

    fun logConfirmRemoveCommandTapped(name: String, action: String, id: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = name
        parameters["id"] = id
        parameters["action"] = action
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("confirm_remove_command_tapped", parameters)
    }

    fun logCancelRemoveCommandTapped(name: String, action: String, id: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = name
        parameters["id"] = id
        parameters["action"] = action
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("cancel_remove_command_tapped", parameters)
    }

    /**
     * The three reload-defaults methods send the same device_id and bond_id pair, so the open,
     * confirm and cancel steps of one dialog carry matching IDs.
     */
    fun logReloadDefaultsTapped(deviceID: String, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        trackUIEvent("restore_defaults_tapped", parameters)
    }

    fun logConfirmReloadDefaultsTapped(deviceID: String, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        trackUIEvent("confirm_reload_defaults_tapped", parameters)
    }

    fun logCancelReloadDefaultsTapped(deviceID: String, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        trackUIEvent("cancel_reload_defaults_tapped", parameters)
    }

    // endregion

    // region [Advanced settings]

    fun logStartTapped() {
        trackUIEvent("start_tapped")
    }

    fun logAdvancedTapped() {
        trackUIEvent("advanced_tapped")
    }

    fun logSignalTypeTapped() {
        trackUIEvent("signal_type_tapped")
    }

    fun logFrequencyTapped() {
        trackUIEvent("frequency_tapped")
    }

    fun logSearchRemoteTapped(newValue: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["new_value"] = newValue.toString()
        trackUIEvent("search_remote_tapped")
    }

    /**
     * Sent through trackEvent as a settings result rather than a tap. signal_type uses the
     * SignalType analyticsName extension, and search_database stays a Boolean.
     */
    fun logSaveAdvancedSettings(
        deviceID: String,
        bondID: String,
        signalType: SignalType,
        frequency: Int?,
        searchDatabase: Boolean
    ) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        parameters["signal_type"] = signalType.analyticsName
        // A null frequency is sent as 0, so a missing frequency and an explicit 0 look the same in
        // this event.
        parameters["frequency"] = frequency ?: 0
        parameters["search_database"] = searchDatabase
        trackEvent("save_advanced_settings", parameters)
    }

    /**
     * The outcome is in the event name, and only device_id is attached, with no bond_id.
     * logCancelScanRemote follows the same shape.
     */
    fun logStartScanRemote(successful: Boolean, deviceID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        trackEvent(if (successful) "start_scan_remote_successful" else "start_scan_remote_failed", parameters)
    }

    /**
     * Carries the same name, id, action and argument keys as the command taps, plus bond_id and
     * device_id. argument uses the same JsonElement-or-toString conversion.
     */
    fun logCreateCommand(successful: Boolean, bondID: String, deviceID: String, name: String, action: String, id: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["device_id"] = deviceID
        parameters["name"] = name
        parameters["id"] = id
        parameters["action"] = action
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackEvent(if (successful) "create_command_successful" else "create_command_failed", parameters)
    }

    fun logCancelScanRemote(successful: Boolean, deviceID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        trackEvent(if (successful) "cancel_scan_remote_successful" else "cancel_scan_remote_failed", parameters)
    }

    fun logCreateScannedDeviceSuccess(bondID: String, deviceID: String?, name: String?, location: String?, templateID: String, properties: HashMap<String, Any>?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["device_id"] = deviceID
        parameters["name"] = name
        parameters["location"] = location
        parameters["template_id"] = templateID
        // properties is flattened with HashMap.toString, so a map holding a to 1 is logged as
        // {a=1}. A null map gives a null argument value. device_id, name and location may also be
        // null values.
        parameters["argument"] = properties?.toString()
        trackEvent("create_scanned_device_successful", parameters)
    }

    /**
     * The failure variant keeps only bond_id, template_id and the flattened properties, because no
     * device was created to describe.
     */
    fun logCreateScannedDeviceFailure(bondID: String, templateID: String, properties: HashMap<String, Any>?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["template_id"] = templateID
        parameters["argument"] = properties?.toString()
        trackEvent("create_scanned_device_failed", parameters)
    }

    // endregion

    // region [Recording]

    fun logYesItWorksTapped() {
        trackUIEvent("yes_it_works_tapped")
    }

    fun logRecordAgainTapped() {
        trackUIEvent("record_again_tapped")
    }

    fun logBackToRecordingTapped(transmitterId: String?, templateId: String?, deviceType: DeviceType?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["transmitter_id"] = transmitterId
        parameters["template_id"] = templateId
        parameters["device_type"] = deviceType?.value
        trackUIEvent("back_to_recording_tapped", parameters)
    }

    fun logRemoteRowTapped(remoteID: String, fccID: String, description: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["remote_id"] = remoteID
        parameters["fcc_id"] = fccID
        parameters["description"] = description
        trackUIEvent("remote_row_tapped", parameters)
    }

    fun logRecordRemoteManuallyTapped() {
        trackUIEvent("record_remote_manually_tapped")
    }

    fun logPanelButtonTapped(name: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = name
        // Same JsonElement-or-toString conversion of argument as the command taps.
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("panel_button_tapped", parameters)
    }

    fun logThisIsMyRemoteTapped() {
        trackUIEvent("this_is_my_remote_tapped")
    }

    fun logTestAnotherRemoteTapped() {
        trackUIEvent("test_another_remote_tapped")
    }

    fun logTryAgainTapped() {
        trackUIEvent("try_again_tapped")
    }

    // endregion

    // region [Recording funnel]

    fun logRecordingError(
        error: String,
        deviceType: DeviceType? = null,
        count: Int = 0,
        tipsShown: Boolean = false,
        bondID: String? = null,
        deviceID: String? = null,
        firmwareVersion: String? = null
    ) {
        // Records a failed recording attempt as the error text plus the funnel dimensions from
        // addRecordingFunnelDimensions. With only error given, the defaults produce an empty
        // device_type, count 0 and prompted false. type, target and search_database are absent
        // because bondID is null.
        val parameters = hashMapOf<String, Any?>()
        parameters["error"] = error

        addRecordingFunnelDimensions(
            parameters = parameters,
            deviceType = deviceType,
            count = count,
            tipsShown = tipsShown,
            bondID = bondID,
            deviceID = deviceID,
            firmwareVersion = firmwareVersion
        )

        trackEvent("recording_error", parameters)
    }

    /**
     * Same parameters, defaults and keys as logRecordingError. Only the event name differs.
     */
    fun logRecordingErrorContactSupport(
        error: String,
        deviceType: DeviceType? = null,
        count: Int = 0,
        tipsShown: Boolean = false,
        bondID: String? = null,
        deviceID: String? = null,
        firmwareVersion: String? = null
    ) {
        val parameters = hashMapOf<String, Any?>()
        parameters["error"] = error

        addRecordingFunnelDimensions(
            parameters = parameters,
            deviceType = deviceType,
            count = count,
            tipsShown = tipsShown,
            bondID = bondID,
            deviceID = deviceID,
            firmwareVersion = firmwareVersion
        )

        trackEvent("recording_error_contact_support", parameters)
    }

    /**
     * Unlike the error variants, bondID and deviceID cannot be null here, so type, target and
     * search_database are always present.
     */
    fun logRecordingSucceeded(
        deviceType: DeviceType?,
        count: Int,
        tipsShown: Boolean,
        bondID: String,
        deviceID: String,
        firmwareVersion: String?,
        commandSuccess: Boolean
    ) {
        val parameters = hashMapOf<String, Any?>()

        addRecordingFunnelDimensions(
            parameters = parameters,
            deviceType = deviceType,
            count = count,
            tipsShown = tipsShown,
            bondID = bondID,
            deviceID = deviceID,
            firmwareVersion = firmwareVersion
        )

        // Added after the helper runs. The helper never writes command_success, so this value is
        // what the clients see.
        parameters["command_success"] = commandSuccess

        trackEvent("recording_succeeded", parameters)
    }

    /**
     * Writes the shared recording-funnel keys into the caller's map in place and returns nothing.
     * device_type becomes an empty string when deviceType is null, and count and prompted are
     * always written. The keys that need a bridge serial are added only when bondID is given. Keys
     * the caller set beforehand survive unless they share one of these names.
     */
    private fun addRecordingFunnelDimensions(
        parameters: HashMap<String, Any?>,
        deviceType: DeviceType?,
        count: Int,
        tipsShown: Boolean,
        bondID: String?,
        deviceID: String?,
        firmwareVersion: String?
    ) {
        parameters["device_type"] = deviceType?.analyticsName ?: ""
        parameters["count"] = count
        parameters["prompted"] = tipsShown

        if (bondID != null) {
            // type is the value of the BondType looked up from the serial, or an empty string when
            // fromSerial finds none. target is the firmware version, or an empty string.
            parameters["type"] = BondType.fromSerial(bondID)?.value ?: ""
            parameters["target"] = firmwareVersion ?: ""

            // search_database needs both IDs, so it is added only when deviceID is also non-null.
            // Its value comes from AdvancedSettingsHelper.shouldSearchRemoteDatabase for that
            // bridge and device.
            if (deviceID != null) {
                parameters["search_database"] =
                    AdvancedSettingsHelper.shouldSearchRemoteDatabase(bondID, deviceID)
            }
        }
    }

    // endregion

    // region [Dynamic settings]

    fun logActionButtonTapped(action: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["action"] = action
        // The dynamic-settings action taps share the JsonElement-or-toString conversion used by
        // the command taps.
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("action_button_tapped", parameters)
    }

    fun logActionsShadeSliderTapped(action: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["action"] = action
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("action_slider_tapped", parameters)
    }

    fun logActionSliderTapped(action: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["action"] = action
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("action_slider_tapped", parameters)
    }

    fun logActionColorPickerTapped(action: String, argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        parameters["action"] = action
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("action_color_picker_tapped", parameters)
    }

    fun logDeviceSettingsTapped() {
        trackUIEvent("device_settings_tapped")
    }

    fun logDeviceSchedulesTapped() {
        trackUIEvent("device_schedules_tapped")
    }

    fun logOverflowMenuTapped() {
        trackUIEvent("overflow_menu_tapped")
    }

    fun logEditCommandsTapped() {
        trackUIEvent("edit_commands_tapped")
    }

    fun logVirtualRemoteControlTapped() {
        trackUIEvent("virtual_remote_control_tapped")
    }

    fun logSetPresetTapped() {
        trackUIEvent("set_preset_tapped")
    }

    fun logEditControllerTapped() {
        trackUIEvent("edit_controller_tapped")
    }

    fun logSubtypeTapped() {
        trackUIEvent("subtype_tapped")
    }

    fun logManageRemotesTapped() {
        trackUIEvent("manage_remotes_tapped")
    }

    fun logManageFeaturesTapped() {
        trackUIEvent("manage_features_tapped")
    }

    fun logLearnNewRemoteTapped() {
        trackUIEvent("learn_new_remote_tapped")
    }

    fun logLearnNewRemoteError() {
        trackEvent("learn_new_remote_error")
    }

    fun logRestoreFactoryRemoteCancelTapped() {
        trackUIEvent("restore_factory_remote_cancel_tapped")
    }

    fun logRestoreFactoryRemoteYesTapped() {
        trackUIEvent("restore_factory_remote_yes_tapped")
    }

    fun logOverrideRemoteCancelTapped() {
        trackUIEvent("override_remote_cancel_tapped")
    }

    fun logOverrideRemoteYesTapped(address: String) {
        // The remote address appears only on the confirming tap. The cancel variant sends no
        // parameters. logForgetRemoteYesTapped follows the same split.
        val parameters = hashMapOf<String, Any?>()
        parameters["remote_address"] = address
        trackUIEvent("override_remote_yes_tapped", parameters)
    }

    fun logForgetRemoteCancelTapped() {
        trackUIEvent("forget_remote_cancel_tapped")
    }

    fun logForgetRemoteYesTapped(address: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["remote_address"] = address
        trackUIEvent("forget_remote_yes_tapped", parameters)
    }

    fun logBondInfoTapped() {
        trackUIEvent("bond_info_tapped")
    }

    fun logDeviceInfoTapped() {
        trackUIEvent("device_info_tapped")
    }

    fun logTimerDialogOpen() {
        trackUIEvent("device_set_timer_tapped")
    }

    fun logTimerDialogCancelled() {
        trackUIEvent("device_set_timer_cancelled")
    }

    fun logTimerSet(seconds: Int) {
        val parameters = hashMapOf<String, Any?>()
        // seconds is sent unchanged as an Int under timer_in_seconds.
        parameters["timer_in_seconds"] = seconds
        trackUIEvent("device_timer_set", parameters)
    }

    fun logViewTimerDialogOpen() {
        trackUIEvent("device_view_timer_tapped")
    }

    fun logViewTimerDialogCancelled() {
        trackUIEvent("device_view_timer_cancelled")
    }

    fun logTimerStopped() {
        trackUIEvent("device_view_timer_stopped")
    }

    fun logEditTimerTapped() {
        trackUIEvent("device_edit_timer_tapped")
    }

    fun logChangeFeature(successful: Boolean, name: String, value: Any, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = name
        // A Boolean is kept as a Boolean. Any other value is converted with toString, so the Int 3
        // becomes the text 3, and a String is sent unchanged. The outcome is in the event name.
        if (value is Boolean) {
            parameters["value"] = value
        } else {
            parameters["value"] = value.toString()
        }
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "change_feature_successful" else "change_feature_failed", parameters)
    }

    fun logRestorePreviousStateTapped() {
        trackUIEvent("restore_previous_state_tapped")
    }

    fun logUseCustomStateTapped() {
        trackUIEvent("use_custom_state_tapped")
    }

    fun logCustomLightStateTapped() {
        trackUIEvent("custom_light_state_tapped")
    }

    fun logCustomBrightnessTapped() {
        trackUIEvent("custom_brightness_tapped")
    }

    fun logCustomColorTempTapped() {
        trackUIEvent("custom_color_temp_tapped")
    }

    fun logCustomFanStateTapped() {
        trackUIEvent("custom_fan_state_tapped")
    }

    fun logCustomPowerOnStateSelected(stateKey: String, value: Any?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["state"] = stateKey

        value?.let {
            parameters["value"] = if (it is JsonElement) it.asString else it.toString()
        }

        trackUIEvent("custom_power_on_state_selected")
    }

    fun logCustomFanStateSelected(value: Any?) {
        val parameters = hashMapOf<String, Any?>()

        value?.let {
            val stringValue: String? = if (it is JsonElement) it.asString else it.toString()
            parameters["value"] = stringValue
        }

        trackUIEvent("custom_power_on_state_selected")
    }


    // endregion

    // region [Device info screen]

    fun logFirmwareVersionTapped() {
        trackUIEvent("firmware_version_tapped")
    }

    fun logTimeAndLocationTapped() {
        trackUIEvent("time_and_location_tapped")
    }

    fun logBondLocationTapped() {
        trackUIEvent("bond_location_tapped")
    }

    fun logBondTimezoneTapped() {
        trackUIEvent("bond_timezone_tapped")
    }

    fun logUseCurrentLocationTapped() {
        trackUIEvent("use_current_location_tapped")
    }

    fun logTimezoneTapped(timezone: String, isPhoneTimezone: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["timezone"] = timezone
        parameters["is_phone_timezone"] = isPhoneTimezone
        trackUIEvent("timezone_tapped")
    }

    fun logBondIDCopyTapped() {
        trackUIEvent("bond_id_copy_tapped")
    }

    fun logDeviceIDCopyTapped() {
        trackUIEvent("device_id_copy_tapped")
    }

    fun logFixtureAddressCopyTapped() {
        trackUIEvent("fixture_address_copy_tapped")
    }

    fun logMotorIDCopyTapped() {
        trackUIEvent("motor_id_copy_tapped")
    }

    fun logMechoUIDCopyTapped() {
        trackUIEvent("mecho_uid_copy_tapped")
    }

    fun logLocalTokenCopyTapped() {
        trackUIEvent("local_token_copy_tapped")
    }

    fun logCalibrateShadesTapped() {
        trackUIEvent("calibrate_shade_tapped")
    }

    fun logAdjustShadeLimitsTapped() {
        trackUIEvent("adjust_shade_limits_tapped")
    }

    fun logEnableShadeSliderTapped() {
        trackUIEvent("enable_shade_slider_tapped")
    }

    fun logManageOpenDirectionTapped() {
        trackUIEvent("manage_open_direction_tapped")
    }

    fun logFixTrackedStateTapped() {
        trackUIEvent("fix_tracked_state_tapped")
    }

    fun logPowerOnBehaviorTapped() {
        trackUIEvent("power_on_behavior_tapped")
    }

    fun logConvertToKeypadModeTapped() {
        trackUIEvent("convert_to_keypad_tapped")
    }

    fun logChangeKeypadMode(successful: Boolean, newValue: Boolean, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["new_value"] = newValue.toString()
        parameters["bond_id"] = bondID
        // new_value is the text true or false and the outcome is in the event name. Unlike
        // logChangeName and the other change_* outcomes, this one is a UI event carrying
        // event_category.
        trackUIEvent(if (successful) "change_keypad_mode_successful" else "change_keypad_mode_failed", parameters)
    }

    fun logTrustTrackedStateTapped(newValue: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["new_value"] = newValue.toString()
        trackUIEvent("trust_tracked_state_tapped", parameters)
    }

    /**
     * deviceID defaults to an empty string, so a rename without a device still sends device_id,
     * holding an empty string rather than null.
     */
    fun logChangeName(successful: Boolean, deviceID: String = "", bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "change_name_successful" else "change_name_failed", parameters)
    }

    /**
     * Same empty-string default for deviceID as logChangeName.
     */
    fun logChangeLocation(successful: Boolean, deviceID: String = "", bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "change_location_successful" else "change_location_failed", parameters)
    }

    fun logChangeComplianceRegion(successful: Boolean, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "change_compliance_region_successful" else "change_compliance_region_failed", parameters)
    }

    fun logChangeTrustState(successful: Boolean, deviceID: String, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "change_trust_state_successful" else "change_trust_state_failed", parameters)
    }

    fun logChangeLightColor(successful: Boolean, deviceID: String, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "set_light_color_code_successful" else "set_light_color_code_failed", parameters)
    }

    fun logPairUnpairDeviceTapped() {
        trackUIEvent("pair_unpair_device_tapped")
    }

    fun logPairDeviceTapped() {
        trackUIEvent("pair_device_tapped")
    }

    fun logUnpairDeviceTapped() {
        trackUIEvent("unpair_device_tapped")
    }

    /**
     * A successful removal sends two events in this order: remove_device_successful, then
     * end_device_deleted from logEndDeviceDeleted with the same IDs. A failure sends only
     * remove_device_failed.
     */
    fun logRemoveDevice(successful: Boolean, deviceID: String, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "remove_device_successful" else "remove_device_failed", parameters)

        if (successful) {
            logEndDeviceDeleted(bondID, deviceID)
        }
    }

    fun logRemoveDeviceAnywayTapped() {
        trackUIEvent("remove_device_anyway_tapped")
    }

    fun logSidekickShadowRemoved(successful: Boolean, sidekickID: String, bondIDs: List<String>) {
        val parameters = hashMapOf<String, Any?>()
        parameters["sidekick_id"] = sidekickID
        // bond_ids holds the List itself, not a joined string as in logDiscoveryResponse, so each
        // client decides how to encode it.
        parameters["bond_ids"] = bondIDs
        trackEvent(if (successful) "remove_sidekick_successful" else "remove_sidekick_failed", parameters)
    }

    fun logBondOnlineOnRemove(isReachable: Boolean, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        // isReachable only picks the event name: remove_bond_was_reachable or
        // remove_bond_was_unreachable.
        trackEvent(if (isReachable) "remove_bond_was_reachable" else "remove_bond_was_unreachable", parameters)
    }

    fun logRemoveUnreachableBondAnyway(bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent("remove_unreachable_bond_anyway", parameters)
    }

    fun logRemoveBond(successful: Boolean, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "remove_bond_successful" else "remove_bond_failed", parameters)
    }

    fun logFccComplianceTapped() {
        trackUIEvent("fcc_compliance_tapped")
    }

    fun logConfigureDevicePortsTapped() {
        trackUIEvent("configure_device_ports_tapped")
    }

    fun logNetworkInfoTapped() {
        trackUIEvent("network_info_tapped")
    }

    fun logBrandCellTapped(atButton: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        // atButton true records website_button and false records entire_cell.
        parameters["user_touched"] = if (atButton) "website_button" else "entire_cell"
        trackUIEvent("brand_cell_tapped", parameters)
    }

    fun logBrightnessTapped(argument: Any) {
        val parameters = hashMapOf<String, Any?>()
        // Same JsonElement-or-toString conversion of argument as the command taps.
        parameters["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
        trackUIEvent("brightness_tapped", parameters)
    }

    fun logChangeBrightness(successful: Boolean, bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent(if (successful) "change_brightness_successful" else "change_brightness_failed", parameters)
    }

    fun logAddANewDeviceTapped() {
        trackUIEvent("add_a_new_device_tapped")
    }

    fun logWipeWifiTapped() {
        trackUIEvent("remove_device_confirmed_tapped")
    }

    fun logWipeAllDataTapped() {
        trackUIEvent("remove_device_confirmed_tapped")
    }

    fun logRemoveDeviceTapped() {
        trackUIEvent("remove_device_tapped")
    }

    fun logRemoveBondTapped() {
        trackUIEvent("remove_bond_tapped")
    }

    fun logRemoveDeviceConfirmedTapped() {
        trackUIEvent("remove_device_confirmed_tapped")
    }

    fun logRemoveBondConfirmedTapped() {
        trackUIEvent("remove_bond_confirmed_tapped")
    }

    fun logRemoveUnreachableBondConfirmedTapped() {
        trackUIEvent("remove_unreachable_bond_confirmed_tapped")
    }

    // endregion

    // region [Unpair]

    fun logUnpairDevice(successful: Boolean) {
        // The outcome goes through trackUIEvent, so it carries the UI category, unlike
        // logRemoveDevice and the remove_bond outcomes, which use trackEvent.
        trackUIEvent(if (successful) "unpair_device_successful" else "unpair_device_failed")
    }

    // endregion

    // region [Firmware updates]

    fun logBlockedUpdateOnBlocklist(bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent("blocked_update_on_blocklist", parameters)
    }

    fun logUpdateTapped() {
        trackUIEvent("update_tapped")
    }

    fun logCancelUpdateTapped() {
        trackUIEvent("cancel_update_tapped")
    }

    fun logCancelUpdateConfirmTapped() {
        trackUIEvent("cancel_update_confirm_tapped")
    }

    fun logCancelUpdateCancelTapped() {
        trackUIEvent("cancel_update_cancel_tapped")
    }

    fun logBackupBeforeMajorTapped() {
        trackUIEvent("backup_before_fw_major_update_tapped")
    }

    fun logConfirmMajorTapped() {
        trackUIEvent("confirm_fw_major_update_tapped")
    }

    fun logCancelMajorTapped() {
        trackUIEvent("cancel_fw_major_update_tapped")
    }

    fun logFirmwareAlreadyLatestVersion(bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent("firmware_already_latest_version", parameters)
    }

    /**
     * error and fw_source are optional. The first element of firmwareVersions goes to source,
     * replacing the screen name that trackEvent would otherwise add, and the second goes to
     * target. A pair of 2.1 and null gives source 2.1 and no target. A pair of null and 3.0 leaves
     * source to trackEvent, which fills in the current screen, and gives target 3.0.
     */
    fun logFirmwareUpdate(successful: Boolean, bondID: String, error: String? = null, fwSource: String? = null, firmwareVersions: Pair<String?, String?>? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        error?.let { parameters["error"] = it }
        fwSource?.let { parameters["fw_source"] = it }
        firmwareVersions?.first?.let { parameters["source"] = it }
        firmwareVersions?.second?.let { parameters["target"] = it }
        trackEvent(if (successful) "firmware_update_successful" else "firmware_update_failed", parameters)
    }

    fun logFirmwareUpdateCancel(successful: Boolean, bondID: String, error: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        error?.let { parameters["error"] = it }
        trackEvent(if (successful) "FirmwareUpdateCancel_successful" else "firmware_update_cancel_failed", parameters)
    }

    fun logSkipFirmwareUpdateTapped() {
        trackUIEvent("skip_firmware_update_tapped")
    }

    fun logSkipFirmwareUpdateConfirmTapped() {
        trackUIEvent("skip_firmware_update_confirm_tapped")
    }

    fun logBridgeInfoNullOnSetupSkip(bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackEvent("bridge_info_null_on_setup_skip", parameters)
    }

    fun logDowngradingMajorVersion() {
        trackUIEvent("downgrading_major_version")
    }

    // endregion

    // region [Undo firmware update]

    fun logUndoUpdateTapped() {
        trackUIEvent("undo_update_tapped")
    }

    fun logUndoUpdateConfirmTapped() {
        trackUIEvent("undo_update_confirm_tapped")
    }

    /**
     * Same source and target handling as logFirmwareUpdate, including the fallback of source to
     * the current screen when the first version is null. There is no fw_source key.
     */
    fun logUndoUpdate(successful: Boolean, bondID: String,
                      error: String? = null,
                      firmwareVersions: Pair<String?, String?>? = null
    ) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        error?.let { parameters["error"] = it }
        firmwareVersions?.first?.let { parameters["source"] = it }
        firmwareVersions?.second?.let { parameters["target"] = it }
        trackEvent(if (successful) "undo_update_successful" else "undo_update_failed", parameters)
    }

    // endregion

    // region [Change network]

    fun logChangeNetworkTapped() {
        trackUIEvent("network_change_tapped")
    }

    fun logAdvancedNetworkSettingsTapped() {
        trackUIEvent("advanced_network_settings_tapped")
    }

    fun logIPSettingsTapped() {
        trackUIEvent("ip_settings_tapped")
    }

    fun logDNSSettingsTapped() {
        trackUIEvent("dns_settings_tapped")
    }

    fun logDhcpTapped() {
        trackUIEvent("dhcp_tapped")
    }

    fun logStaticTapped() {
        trackUIEvent("static_tapped")
    }

    fun logAutomaticTapped() {
        trackUIEvent("automatic_tapped")
    }

    fun logManualTapped() {
        trackUIEvent("manual_tapped")
    }

    fun logDeviceIPCopyTapped() {
        trackUIEvent("device_ip_copy_tapped")
    }

    fun logDeviceSSIDCopyTapped() {
        trackUIEvent("device_ssid_copy_tapped")
    }

    fun logDeviceBSSIDCopyTapped() {
        trackUIEvent("device_bssid_copy_tapped")
    }

    fun logDeviceMACAddressCopyTapped() {
        trackUIEvent("device_mac_address_copy_tapped")
    }

    // endregion

    // region [Changing device states]

    fun logToggleStateTapped(stateName: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = stateName
        trackUIEvent("toggle_state_tapped")
    }

    /**
     * The outcome is in the event name, and both IDs are always present.
     */
    fun logChangeDeviceState(successful: Boolean, bondID: String, deviceID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["device_id"] = deviceID
        trackEvent(if (successful) "change_device_state_successful" else "change_device_state_failed", parameters)
    }

    // endregion

    // region [Widgets]

    fun logWidgetCreated(bondID: String, deviceID: String, controlsCount: Int) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["device_id"] = deviceID
        // controls_count is the Int passed in, unconverted.
        parameters["controls_count"] = controlsCount
        trackEvent("widget_created", parameters)
    }

    fun logWidgetCommandSent(bondID: String, deviceID: String, action: String, argument: Any?, successful: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["device_id"] = deviceID
        parameters["action"] = action
        // A null argument leaves the argument key out. Otherwise it is converted like the
        // command-tap arguments. successful picks widget_command_success or widget_command_failed.
        argument?.let {
            parameters["argument"] = if (it is JsonElement) it.asString else it.toString()
        }
        trackEvent(if (successful) "widget_command_success" else "widget_command_failed", parameters)
    }

    // endregion

    // region [Setting device subtype]

    fun logSubtypeSelected(subtype: DeviceSubtype, deviceType: DeviceType, selected: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        // Both enums use their analyticsName extensions. is_selected is the text true or false,
        // not a Boolean.
        parameters["device_type"] = deviceType.analyticsName
        parameters["subtype"] = subtype.analyticsName
        parameters["is_selected"] = if (selected) "true" else "false"
        trackEvent("subtype_selected", parameters)
    }

    fun logSetDeviceSubtype(successful: Boolean, deviceID: String, bondID: String, subtype: DeviceSubtype) {
        val parameters = hashMapOf<String, Any?>()
        parameters["device_id"] = deviceID
        parameters["bond_id"] = bondID
        parameters["subtype"] = subtype.analyticsName
        // Uses the set_device_info event names shared with logSetDeviceInfo, so the subtype key is
        // what separates these records.
        trackEvent(if (successful) "set_device_info_successful" else "set_device_info_failed", parameters)
    }

    // endregion

    // region [Reviews]

    fun logUserEnjoyingApp(isEnjoying: Boolean, reviewFlowMessages: ReviewFlowMessages) {
        val parameters = hashMapOf<String, Any?>()
        parameters["is_enjoying"] = isEnjoying
        // The event name is chosen when the call runs, from UserReviewHelper.isSelectConnectUser,
        // so the same answer is logged under a select-bridge name or an app name depending on that
        // flag. is_enjoying is a Boolean.
        val eventName = if (UserReviewHelper.isSelectConnectUser) {
            "is_enjoying_the_select_bridge"
        } else "is_enjoying_the_app"
        trackEvent(eventName, parameters)
    }

    fun logUserWillingToWriteReview(isWilling: Boolean, reviewFlowMessages: ReviewFlowMessages) {
        val parameters = hashMapOf<String, Any?>()
        parameters["willing_to_review"] = isWilling
        // Same flag-based naming as logUserEnjoyingApp. willing_to_review holds the Boolean
        // answer.
        val eventName = if (UserReviewHelper.isSelectConnectUser) {
            "is_willing_to_write_select_bridge_review"
        } else "is_willing_to_write_review"
        trackEvent(eventName, parameters)
    }

    fun logUserWillingToWriteFeedback(isWilling: Boolean, reviewFlowMessages: ReviewFlowMessages) {
        val parameters = hashMapOf<String, Any?>()
        parameters["willing_to_give_feedback"] = isWilling
        // Same flag-based naming again, with the Boolean answer under willing_to_give_feedback.
        val eventName = if (UserReviewHelper.isSelectConnectUser) {
            "is_willing_to_write_select_bridge_feedback"
        } else "is_willing_to_write_feedback"
        trackEvent(eventName, parameters)
    }

    // endregion

    // region [Commands]
    fun logCommandEvent(success: Boolean) {
        // A single send_command event whose command_success flag records the outcome, instead of
        // separate success and failure names.
        trackEvent(
            "send_command",
            hashMapOf("command_success" to success)
        )
    }
    // endregion

    // region [Schedules]

    fun logAddNewScheduleTapped(channel: Int, mateID: String) {
        // Overload that carries context. mateID is sent under bond_id, channel as an Int, and it
        // goes through trackEvent without event_category. The no-argument overload below sends the
        // same event name as a UI event with no IDs.
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = mateID
        parameters["channel"] = channel
        trackEvent("add_new_schedule_tapped", parameters)
    }

    fun logAddNewScheduleTapped() {
        trackUIEvent("add_new_schedule_tapped")
    }

    fun logScheduleWhenTapped() {
        trackUIEvent("schedule_when_tapped")
    }

    fun logScheduleWhatTapped() {
        trackUIEvent("schedule_what_tapped")
    }

    fun logScheduleRepeatTapped() {
        trackUIEvent("schedule_repeat_tapped")
    }

    fun logRemoveScheduleTapped() {
        trackUIEvent("remove_schedule_tapped")
    }

    fun logStopEditTapped() {
        trackUIEvent("stop_edit_tapped")
    }

    fun logDeleteBatchTapped() {
        trackUIEvent("delete_batch_tapped")
    }

    fun logScheduleTimeOptionTapped(timeOption: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["time_option"] = timeOption
        trackUIEvent("schedule_time_option_tapped", parameters)
    }

    fun logScheduleTimeOffsetSelected(timeOption: String, offset: Long) {
        val parameters = hashMapOf<String, Any?>()
        parameters["time_option"] = timeOption
        // offset is sent as the Long passed in, with no conversion, next to the option it applies
        // to.
        parameters["offset"] = offset
        trackEvent("schedule_time_offset_selected", parameters)
    }

    fun logScheduleActionTapped(action: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["action"] = action
        trackUIEvent("schedule_action_tapped", parameters)
    }

    fun logScheduleArgumentSelected(action: String, argument: Any?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["action"] = action
        // toString on a nullable value gives the text null for a null argument, so the key is
        // always present as a string.
        parameters["argument"] = argument.toString()
        trackEvent("schedule_argument_selected", parameters)
    }

    fun logScheduleWeekdayTapped(weekday: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["weekday"] = weekday
        trackEvent("schedule_weekday_tapped", parameters)
    }

    fun logScheduleCellTapped(scheduleID: String?) {
        val parameters = hashMapOf<String, Any?>()
        // schedule_id is always present, as null when the caller has none. These schedule list
        // events go through trackEvent, so they carry no event_category although they record taps.
        parameters["schedule_id"] = scheduleID
        trackEvent("schedule_cell_tapped", parameters)
    }

    fun logScheduleSwitchTapped(scheduleID: String?, newValue: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["schedule_id"] = scheduleID
        parameters["new_value"] = newValue
        trackEvent("schedule_switch_tapped", parameters)
    }

    fun logScheduleLongPress(scheduleID: String?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["schedule_id"] = scheduleID
        trackEvent("schedule_long_press", parameters)
    }

    fun logRemoveScheduleConfirmedTapped(scheduleID: String? = null) {
        val parameters = hashMapOf<String, Any?>()
        parameters["schedule_id"] = scheduleID
        trackEvent("remove_schedule_confirmed_tapped", parameters)
    }

    fun logRefreshedSchedulesList(syncType: BondHelper.SyncType, duration: Long) {
        val parameters = hashMapOf<String, Any?>()
        // sync_type is the SyncType analyticsName extension. duration is sent as the Long given,
        // unconverted.
        parameters["sync_type"] = syncType.analyticsName
        parameters["duration"] = duration
        trackEvent("refreshed_schedules_list", parameters)
    }

    // endregion

    // region [Integrations]

    fun logIntegrationTapped(integrationName: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = integrationName
        // Sent through trackEvent without event_category, while the troubleshooting tap below is a
        // UI event.
        trackEvent("integration_tapped", parameters)
    }

    fun logIntegrationHowToFixTapped(integrationName: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["name"] = integrationName
        trackEvent("integration_how_to_fix_tapped", parameters)
    }

    fun logIntegrationsTroubleshootingTapped() {
        trackUIEvent("integrations_troubleshooting_tapped")
    }

    // endregion

    // region [Add/Remove devices]

    fun logEndDeviceAdded(bondID: String, deviceID: String, deviceType: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["device_id"] = deviceID
        // thing_id joins the two IDs with a colon: bondID ab and deviceID cd give ab:cd.
        // logEndDeviceDeleted builds it the same way, so the added and deleted records of one
        // device share a thing_id.
        parameters["thing_id"] = "${bondID}:${deviceID}"
        parameters["device_type"] = deviceType
        trackEvent("end_device_added", parameters)
    }

    /**
     * Also called by logRemoveDevice after a successful removal, so a removal logged there
     * produces this event too.
     */
    fun logEndDeviceDeleted(bondID: String, deviceID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        parameters["device_id"] = deviceID
        parameters["thing_id"] = "${bondID}:${deviceID}"
        trackEvent("end_device_deleted", parameters)
    }


    // endregion

    // region [BondRequestListener]
    override fun onRequestCompleted(response: BondResponse) {
        if (response == null) return

        val parameters = hashMapOf<String, Any?>()

        response.topic?.let {
            parameters["topic"] = it
        }

        response.method?.let {
            parameters["method"] = it
        }

        response.transport?.let {
            parameters["transport"] = it.value
        }

        response.responseDelay?.let {
            parameters["response_delay"] = it
        }

        response.status?.let {
            parameters["status_code"] = it
        }

        parameters["is_success"] = response.isSuccess
    }

    override fun onRequestFailed(error: Throwable, transport: ResponseTransport, topic: String, method: CommandMethod) {
        val parameters = hashMapOf<String, Any?>()
        parameters["topic"] = topic
        parameters["transport"] = transport.value
        parameters["method"] = method.value
        error?.message?.let { parameters["error_description"] = it }
    }

//endregion

    fun logActionTapped(action: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["action"] = action
        // Sent through trackEvent without event_category.
        trackEvent("action_tapped", parameters)
    }

    fun logActionArgumentSelected(action: String, argument: Any?) {
        val parameters = hashMapOf<String, Any?>()
        parameters["action"] = action
        // Same null-to-text conversion as logScheduleArgumentSelected: a null argument is logged
        // as the text null.
        parameters["argument"] = argument.toString()
        trackEvent("action_argument_selected", parameters)
    }

    // region [Weather Sensors]

    fun logWeatherSensorToggleTapped(thresholdType: ThresholdType, value: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        // threshold_type is the ThresholdType enum name, and value stays a Boolean.
        parameters["threshold_type"] = thresholdType.name
        parameters["value"] = value
        trackUIEvent("weather_sensor_toggle_tapped", parameters)
    }

    fun logWeatherSensorInfoTapped(thresholdType: ThresholdType) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        trackUIEvent("weather_sensor_info_tapped", parameters)
    }

    fun logWeatherSensorSliderUpdated(thresholdType: ThresholdType) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        trackUIEvent("weather_sensor_slider_updated", parameters)
    }

    fun logWeatherSensorLinkDeviceTapped(thresholdType: ThresholdType) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        trackUIEvent("weather_sensor_link_device_tapped", parameters)
    }

    fun logWeatherSensorLinkActorTapped(thresholdType: ThresholdType, actor: BondActor) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        // actor_type is the name of the actor's type enum and actor_id is its actorID property,
        // both read from the BondActor. The linked-actor and delete variants below send the same
        // three keys.
        parameters["actor_type"] = actor.type.name
        parameters["actor_id"] = actor.actorID
        trackUIEvent("weather_sensor_link_actor_tapped", parameters)
    }

    fun logWeatherSensorSaveActionTapped(thresholdType: ThresholdType, actorID: ActorID, action: BondAction) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        // action is the value of the BondAction's action field, and argument is its toString text.
        // actor_id here is the ActorID object itself, unlike logSceneActorActionTapped, which
        // sends its uniqueID.
        parameters["action"] = action.action.value
        parameters["argument"] = action.argument.toString()
        parameters["actor_id"] = actorID
        trackUIEvent("weather_sensor_save_action_tapped", parameters)
    }

    fun logWeatherSensorLinkedActorTapped(thresholdType: ThresholdType, actor: BondActor) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        parameters["actor_type"] = actor.type.name
        parameters["actor_id"] = actor.actorID
        trackUIEvent("weather_sensor_linked_actor_tapped", parameters)
    }

    fun logWeatherSensorLinkedActorHold(thresholdType: ThresholdType, actor: BondActor) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        parameters["actor_type"] = actor.type.name
        parameters["actor_id"] = actor.actorID
        trackUIEvent("weather_sensor_linked_actor_hold", parameters)
    }

    fun logWeatherSensorLinkDeleteActorTapped(thresholdType: ThresholdType, actor: BondActor) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        parameters["actor_type"] = actor.type.name
        parameters["actor_id"] = actor.actorID
        // Sends weather_sensor_unlink_confirmation_tapped with the same three keys as the link
        // methods.
        trackUIEvent("weather_sensor_unlink_confirmation_tapped", parameters)
    }

    fun logWeatherSensorTestTriggerTapped(thresholdType: ThresholdType) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        trackUIEvent("weather_sensor_test_trigger_tapped", parameters)
    }

    fun logWeatherSensorSimulateTriggerTapped(thresholdType: ThresholdType) {
        val parameters = hashMapOf<String, Any?>()
        parameters["threshold_type"] = thresholdType.name
        trackUIEvent("weather_sensor_simulate_trigger_tapped", parameters)
    }

    fun logWeatherSensorSetThresholdTapped() {
        trackUIEvent("weather_sensor_set_threshold_tapped")
    }

    fun logWeatherSensorSettingsTapped() {
        trackUIEvent("weather_sensor_settings_tapped")
    }

    fun logWeatherSensorSetThresholdLearnMoreTapped() {
        trackUIEvent("weather_sensor_set_threshold_learn_more_tapped")
    }

    fun logWeatherSensorSimulateTriggerLearnMoreTapped() {
        trackUIEvent("weather_sensor_simulate_trigger_learn_more_tapped")
    }

    // endregion

    // region [Nearby Dealers]

    fun logSearchForDealerTapped() {
        trackUIEvent("search_for_dealer_tapped")
    }

    fun logDealerOverflowMenuTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        // Dealer events identify the dealer by email. As UI events they go through trackEvent,
        // which also adds the signed-in user's user_email when set, so two email keys can appear.
        parameters["email"] = email
        trackUIEvent("dealer_overflow_menu_tapped", parameters)
    }

    fun logShowBusinessCardQRCodeDialog(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("show_business_card_qr_code_tapped", parameters)
    }

    fun logAddDealerFromQRCode(email: String) {
        // This overload and the two-argument one below share a name. This one sends
        // show_add_confirmation_tapped, and the other sends the add outcome.
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("show_add_confirmation_tapped", parameters)
    }

    fun logShowDeleteConfirmationTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("show_delete_confirmation_tapped", parameters)
    }

    fun logContactDealerTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("contact_dealer_tapped", parameters)
    }

    fun logWriteAReviewTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("write_a_review_tapped", parameters)
    }

    fun logCallDealerTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("call_dealer_tapped", parameters)
    }

    fun logEmailDealerTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("email_dealer_tapped", parameters)
    }

    fun logMessageDealerTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("message_dealer_tapped", parameters)
    }

    fun logMyReviewsTapped() {
        trackUIEvent("my_reviews_tapped")
    }

    fun logEditMyInformationTapped() {
        trackUIEvent("edit_my_information_tapped")
    }

    fun logAddDealerFromQRCode(successful: Boolean, email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        // successful appears both in the event name and as a Boolean key.
        parameters["successful"] = successful
        trackUIEvent(if (successful) "add_dealer_from_qr_code_successful" else "add_dealer_from_qr_code_failed", parameters)
    }

    fun logDeleteDealerCard(successful: Boolean, email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        parameters["successful"] = successful
        trackUIEvent(if (successful) "delete_card_successful" else "delete_card_failed", parameters)
    }

    fun logSeeReviewsTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("see_reviews_tapped", parameters)
    }

    fun logAddToListTapped(successful: Boolean, email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        parameters["successful"] = successful
        trackUIEvent(if (successful) "add_to_list_successful" else "add_to_list_failed", parameters)
    }

    fun logShareDealersTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("share_dealer_tapped", parameters)
    }

    fun logSeeDealersQRCodeTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("see_dealers_qr_code_tapped", parameters)
    }

    fun logDeleteCardTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("delete_card_tapped", parameters)
    }

    fun logShowCheckService(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("show_check_service", parameters)
    }

    fun logConfirmServiceTapped(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("check_service_tapped", parameters)
    }

    fun logShowServiceReviewDialog(email: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["email"] = email
        trackUIEvent("show_service_review", parameters)
    }

    // endregion

    // region [Technology Integration]

    fun logToggleTechnologyIntegrationTapped(bondID: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackUIEvent("toggle_technology_integration_tapped", parameters)
    }

    fun logChangeTechnologyIntegration(bondID: String, successful: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["bond_id"] = bondID
        trackUIEvent("change_technology_integration", parameters)
    }

    // endregion

    // region [Tap Transformer]

    fun logTransformerTechnologySelected(tapMode: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = tapMode
        trackUIEvent("transformer_technology_selected", parameters)
    }

    fun logTransformerTechnologySet(tapMode: String, successful: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = tapMode
        // is_success holds the outcome as a Boolean, while the event name stays the same for both
        // outcomes, unlike the paired successful and failed names elsewhere.
        parameters["is_success"] = successful
        trackUIEvent("transformer_technology_set", parameters)
    }

    fun logTransformerTapsSet(tapModes: String, successful: Boolean) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = tapModes
        parameters["is_success"] = successful
        trackUIEvent("transformer_taps_set", parameters)
    }

    fun logTransformerTapSettingsTapped() {
        trackUIEvent("transformer_tap_settings_tapped")
    }

    fun logResetFaultStateTapped() {
        trackUIEvent("reset_fault_state_tapped")
    }

    // endregion

    // region [Firefly Aura]

    fun logFireflyAuraWireCountSelected(auraMode: String) {
        val parameters = hashMapOf<String, Any?>()
        // value is the selected mode string. The selection and continue steps are UI events, while
        // the succeeded and failed results below go through trackEvent without event_category.
        parameters["value"] = auraMode
        trackUIEvent("firefly_aura_wire_count_selected", parameters)
    }

    fun logFireflyAuraConfigurePortsContinue(auraMode: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = auraMode
        trackUIEvent("firefly_aura_configure_ports_continue", parameters)
    }

    fun logFireflyAuraConfigurePortsSucceeded(auraMode: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = auraMode
        trackEvent("firefly_aura_configure_ports_succeeded", parameters)
    }

    fun logFireflyAuraConfigurePortsFailed(auraMode: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = auraMode
        trackEvent("firefly_aura_configure_ports_failed", parameters)
    }

    fun logFireflyTestChangeLightMode() {
        trackUIEvent("firefly_test_change_light_mode")
    }

    fun logFireflyPairingUpsellLearnMoreTapped() {
        trackUIEvent("firefly_pairing_upsell_learn_more")
    }

    fun logFireflyPairingUpsellCloseTapped() {
        trackUIEvent("firefly_pairing_upsell_close")
    }

    // endregion

    // region [Firefly Pixel]

    fun logFireflyPixelProtocolSelected(proto: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = proto
        trackUIEvent("firefly_pixel_protocol_selected", parameters)
    }

    fun logFireflyPixelConfigurePortsContinue(proto: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = proto
        trackUIEvent("firefly_pixel_configure_ports_continue", parameters)
    }

    fun logFireflyPixelConfigurePortsSucceeded(proto: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = proto
        trackEvent("firefly_pixel_configure_ports_succeeded", parameters)
    }

    fun logFireflyPixelConfigurePortsFailed(proto: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = proto
        trackEvent("firefly_pixel_configure_ports_failed", parameters)
    }

    fun logFireflyPixelColorOrderStep(count: Int, value: String) {
        val parameters = hashMapOf<String, Any?>()
        // count and the chosen value are sent together for one step. The aborted event later sends
        // only count.
        parameters["count"] = count
        parameters["value"] = value
        trackUIEvent("firefly_pixel_color_order_step", parameters)
    }

    fun logFireflyPixelColorOrderContinue(order: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = order
        trackUIEvent("firefly_pixel_color_order_continue", parameters)
    }

    fun logFireflyPixelColorOrderSucceeded(order: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = order
        trackEvent("firefly_pixel_color_order_succeeded", parameters)
    }

    fun logFireflyPixelColorOrderFailed(order: String) {
        val parameters = hashMapOf<String, Any?>()
        parameters["value"] = order
        trackEvent("firefly_pixel_color_order_failed", parameters)
    }

    fun logFireflyPixelColorOrderAborted(count: Int) {
        val parameters = hashMapOf<String, Any?>()
        parameters["count"] = count
        trackEvent("firefly_pixel_color_order_aborted", parameters)
    }

    // endregion

    // region [Graber - motor BLE identify]

    fun logGraberScanStarted(bondID: String) {
        // Graber scan events are built inline and sent as UI events. The adoption results at the
        // end go through trackEvent instead.
        trackUIEvent("graber_scan_started", hashMapOf("bond_id" to bondID))
    }

    fun logGraberSubsystemEnableFailed(bondID: String, errorCode: Int?) {
        // error_code is written even when null, as a null value.
        trackUIEvent("graber_subsystem_enable_failed", hashMapOf("bond_id" to bondID, "error_code" to errorCode))
    }

    fun logGraberMotorSelected(bondID: String, mac: String, rssi: Int, battery: Int) {
        // rssi and battery are sent as Ints, unconverted, next to the motor's mac text.
        trackUIEvent("graber_motor_selected", hashMapOf("bond_id" to bondID, "mac" to mac, "rssi" to rssi, "battery" to battery))
    }

    fun logGraberIdentifyTapped(bondID: String, mac: String, result: String) {
        trackUIEvent("graber_identify_tapped", hashMapOf("bond_id" to bondID, "mac" to mac, "result" to result))
    }

    fun logGraberScanRestaleTriggered(bondID: String, secondsSinceStart: Long) {
        // seconds_since_start is the Long passed in, unconverted.
        trackUIEvent("graber_scan_restale_triggered", hashMapOf("bond_id" to bondID, "seconds_since_start" to secondsSinceStart))
    }

    fun logGraberScanCompleted(bondID: String, motorCount: Int) {
        trackUIEvent("graber_scan_completed", hashMapOf("bond_id" to bondID, "motor_count" to motorCount))
    }

    fun logGraberAdoptionSucceeded(deviceID: String, elapsedMs: Long) {
        // elapsed_ms is the Long passed in. Adoption outcomes use separate succeeded and failed
        // event names and carry no event_category.
        trackEvent("graber_adoption_succeeded", hashMapOf("device_id" to deviceID, "elapsed_ms" to elapsedMs))
    }

    fun logGraberAdoptionFailed(deviceID: String, reason: String) {
        trackEvent("graber_adoption_failed", hashMapOf("device_id" to deviceID, "reason" to reason))
    }

    // endregion

}
