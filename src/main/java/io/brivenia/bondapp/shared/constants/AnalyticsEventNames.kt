/*
 * Holds the event-name strings the app's analytics code refers to, sorted by screen or feature
 * into nested objects so a caller writes a qualified reference such as
 * AnalyticsEventNames.Login.LOGIN_TAPPED. There is no behavior and no mutable state. Every
 * constant is a const val String, so the compiler copies the literal into each call site and the
 * objects are only namespaces. The enclosing object's name never appears in the string, so two
 * groups holding the same literal give the same event name. The literals mostly use lowercase
 * snake_case with endings such as _tapped, _selected, _successful and _failed.
 */
package io.brivenia.bondapp.shared.constants

/**
 * Outer namespace only. Each constant is a compile-time value that is inlined where it is read, so
 * reading one does not need an instance or any initialization of this object.
 */
object AnalyticsEventNames {

    /**
     * Controls shared across screens. The literals carry no screen prefix, so "back_tapped" is the
     * same string whichever screen reports it. Changing a value here changes the event name for
     * every caller at once.
     */
    object General {
        const val BACK_TAPPED = "back_tapped"
        const val CANCEL_TAPPED = "cancel_tapped"
        const val CLOSE_TAPPED = "close_tapped"
        const val CONFIRM_TAPPED = "confirm_tapped"
        const val CONTINUE_TAPPED = "continue_tapped"
        const val DONE_TAPPED = "done_tapped"
        const val LEAVE_TAPPED = "leave_tapped"
        const val NEXT_TAPPED = "next_tapped"
        const val OK_TAPPED = "ok_tapped"
        /**
         * Unlike most entries in this group, the literal names a specific purchase control rather
         * than a generic button.
         */
        const val BUY_BRIDGE_PRO_TAPPED = "buy_bridge_pro_tapped"
        const val PULL_TO_REFRESH_TRIGGERED = "pull_to_refresh_triggered"
        const val GOT_IT_TAPPED = "got_it_tapped"
        const val IDENTIFY_MATE_TAPPED = "identify_mate_tapped"
        const val YES_IM_SURE_TAPPED = "yes_im_sure_tapped"
        const val NAME_TAPPED = "name_tapped"
        const val LOCATION_TAPPED = "location_tapped"
        /**
         * SBBTestDevice.SKIP_TEST_DEVICE_TAPPED holds this same literal, so the two constants give
         * one event name. Editing only one of them makes them different events.
         */
        const val SKIP_TEST_DEVICE_TAPPED = "skip_test_device_tapped"
        const val BACKUP_AND_RESTORE_TAPPED = "backup_and_restore_tapped"
        const val AUTO_BRIGHTNESS_TAPPED = "auto_brightness_tapped"
        const val IGNORE_TAPPED = "ignore_tapped"
        /**
         * This constant and the next form a pair, one literal per target mode. A caller reports
         * the mode the user picked by choosing which of the two constants to use.
         */
        const val CONVERT_TO_SWITCH_MODE_SELECTED = "convert_to_switch_mode_selected"
        const val CONVERT_TO_KEYPAD_MODE_SELECTED = "convert_to_keypad_mode_selected"
        const val WARNING_BANNER_BUTTON_TAPPED = "warning_banner_button_tapped"
        /**
         * This literal and the next two name error reports, not user taps, even though they sit
         * among the tap events.
         */
        const val UI_ERROR_BANNER = "ui_error_banner"
        const val LOG_ERROR = "log_error"
        const val REPORT_ERROR = "report_error"
        /**
         * AccountInfo.PRIVACY_POLICY_TAPPED holds the identical literal, so taps reported through
         * either constant give the same event name.
         */
        const val PRIVACY_POLICY_TAPPED = "privacy_policy_tapped"
        /**
         * This entry and the next two form a three-step sequence: open the region choice, pick a
         * region, then confirm the change. DeviceSettingsCommon holds the matching successful and
         * failed outcomes.
         */
        const val COMPLIANCE_REGION_TAPPED = "compliance_region_tapped"
        const val COMPLIANCE_REGION_SELECTED = "compliance_region_selected"
        const val COMPLIANCE_REGION_CHANGE_CONFIRM_TAPPED = "compliance_region_change_confirm_tapped"
        const val SAVE_TAPPED = "save_tapped"
    }

    /**
     * Login attempt and outcome events. LOGIN_TAPPED records the attempt, and LOGIN_SUCCESSFUL or
     * LOGIN_FAILED records its result. KEYBOARD_ENTER_TAPPED has its own literal, so an attempt
     * started from the keyboard can be told apart from the button.
     */
    object Login {
        const val SHOW_CREATE_ACCOUNT_TAPPED = "show_create_account_tapped"
        const val LOGIN_TAPPED = "login_tapped"
        const val FORGOT_PASSWORD_TAPPED = "forgot_password_tapped"
        const val PASSWORD_VISIBILITY_TAPPED = "password_visibility_tapped"
        const val LOGIN_SUCCESSFUL = "login_successful"
        const val LOGIN_FAILED = "login_failed"
        const val KEYBOARD_ENTER_TAPPED = "keyboard_enter_tapped"
    }

    object RemoteCommands {
        /**
         * The recorded literal is plural ("manage_remotes_tapped") while the constant name is
         * singular. Queries on the event data must use the string, not the constant name.
         */
        const val MANAGE_REMOTE_TAPPED = "manage_remotes_tapped"
        const val MANAGE_FEATURES_TAPPED = "manage_features_tapped"
        const val VIRTUAL_REMOTE_CONTROL_TAPPED = "virtual_remote_control_tapped"
        const val EDIT_CONTROLLER_TAPPED = "edit_controller_tapped"
        const val EDIT_COMMANDS_TAPPED = "edit_commands_tapped"
        /**
         * Each confirmation dialog in this group has two literals, a _yes_tapped and a
         * _cancel_tapped, so a caller reports the user's answer by picking one. Override,
         * restore-factory and forget follow this pattern.
         */
        const val OVERRIDE_REMOTE_YES_TAPPED = "override_remote_yes_tapped"
        const val OVERRIDE_REMOTE_CANCEL_TAPPED = "override_remote_cancel_tapped"
        const val RESTORE_FACTORY_REMOTE_YES_TAPPED = "restore_factory_remote_yes_tapped"
        const val RESTORE_FACTORY_REMOTE_CANCEL_TAPPED = "restore_factory_remote_cancel_tapped"
        const val LEARN_NEW_REMOTE_TAPPED = "learn_new_remote_tapped"
        const val LEARN_NEW_REMOTE_ERROR = "learn_new_remote_error"
        const val FORGET_REMOTE_YES_TAPPED = "forget_remote_yes_tapped"
        const val FORGET_REMOTE_CANCEL_TAPPED = "forget_remote_cancel_tapped"
        const val SET_PRESET_TAPPED = "set_preset_tapped"
    }

    /**
     * Every literal here begins with "graber_", which the constant names leave out. That keeps
     * SCAN_STARTED and the other entries distinct from any unprefixed string with the same tail.
     */
    object Graber {
        const val MOTOR_SELECTED = "graber_motor_selected"
        const val IDENTIFY_TAPPED = "graber_identify_tapped"
        /**
         * Failure of a subsystem enable step. Together with the scan and adoption entries below,
         * it gives each stage its own outcome literal.
         */
        const val SUBSYSTEM_ENABLE_FAILED = "graber_subsystem_enable_failed"
        const val SCAN_COMPLETED = "graber_scan_completed"
        const val ADOPTION_SUCCEEDED = "graber_adoption_succeeded"
        const val ADOPTION_FAILED = "graber_adoption_failed"
        /**
         * SCAN_STARTED and SCAN_COMPLETED bracket a scan. SCAN_RESTALE_TRIGGERED is a separate
         * literal, so it is not counted as either end.
         */
        const val SCAN_STARTED = "graber_scan_started"
        const val SCAN_RESTALE_TRIGGERED = "graber_scan_restale_triggered"
    }

    /**
     * Four of these five literals carry a "transformer_" prefix. RESET_FAULT_STATE_TAPPED's
     * literal does not, so a search by prefix does not find it.
     */
    object Transformer {
        const val TECHNOLOGY_SELECTED = "transformer_technology_selected"
        /**
         * TECHNOLOGY_SELECTED records the choice and TECHNOLOGY_SET records that it was applied.
         * The same selected-then-set split appears below with TAP_SETTINGS_TAPPED and TAPS_SET.
         */
        const val TECHNOLOGY_SET = "transformer_technology_set"
        const val RESET_FAULT_STATE_TAPPED = "reset_fault_state_tapped"
        const val TAP_SETTINGS_TAPPED = "transformer_tap_settings_tapped"
        const val TAPS_SET = "transformer_taps_set"
    }

    /**
     * Widget creation plus a success/failure pair for commands sent through a widget. The literals
     * have no group prefix beyond their own "widget_" start.
     */
    object Widget {
        const val WIDGET_CREATED = "widget_created"
        const val WIDGET_COMMAND_SUCCESS = "widget_command_success"
        const val WIDGET_COMMAND_FAILED = "widget_command_failed"
    }

    /**
     * Both blocks of this group use a "firefly_" prefix. The blank line separates the light-mode
     * test event from the two pairing upsell answers.
     */
    object Firefly {
        const val TEST_CHANGE_LIGHT_MODE = "firefly_test_change_light_mode"

        const val FIREFLY_PAIRING_UPSELL_CLOSE = "firefly_pairing_upsell_close"
        const val FIREFLY_PAIRING_UPSELL_LEARN_MORE = "firefly_pairing_upsell_learn_more"
    }

    /**
     * The CONFIGURE_PORTS_* names also exist in FireflyPixel. Only the literal prefix
     * ("firefly_aura_" here, "firefly_pixel_" there) keeps them apart, so callers must name the
     * enclosing object. Star-importing both objects' members would make the short names ambiguous.
     */
    object FireflyAura {
        /**
         * This selection comes before the port configuration events below. Those follow a
         * continue, then succeeded or failed, pattern.
         */
        const val WIRE_COUNT_SELECTED = "firefly_aura_wire_count_selected"
        const val CONFIGURE_PORTS_CONTINUE = "firefly_aura_configure_ports_continue"
        const val CONFIGURE_PORTS_SUCCEEDED = "firefly_aura_configure_ports_succeeded"
        const val CONFIGURE_PORTS_FAILED = "firefly_aura_configure_ports_failed"
    }

    /**
     * The blank lines split this group into three stages: protocol choice, port configuration and
     * color-order setup. Each later stage has its own continue and outcome literals.
     */
    object FireflyPixel {
        const val PROTOCOL_SELECTED = "firefly_pixel_protocol_selected"

        const val CONFIGURE_PORTS_CONTINUE = "firefly_pixel_configure_ports_continue"
        const val CONFIGURE_PORTS_SUCCEEDED = "firefly_pixel_configure_ports_succeeded"
        const val CONFIGURE_PORTS_FAILED = "firefly_pixel_configure_ports_failed"

        /**
         * The color-order stage has a continue event, a per-step event and three distinct endings:
         * succeeded, failed and aborted. An abort is therefore recorded separately from a failure.
         */
        const val COLOR_ORDER_CONTINUE = "firefly_pixel_color_order_continue"
        const val COLOR_ORDER_SUCCEEDED = "firefly_pixel_color_order_succeeded"
        const val COLOR_ORDER_FAILED = "firefly_pixel_color_order_failed"
        const val COLOR_ORDER_STEP = "firefly_pixel_color_order_step"
        const val COLOR_ORDER_ABORTED = "firefly_pixel_color_order_aborted"
    }

    /**
     * Taps inside an advanced settings screen, plus one save event. The save event's literal lacks
     * the usual _tapped ending.
     */
    object AdvancedSettings {
        const val SEARCH_REMOTE_TAPPED = "search_remote_tapped"
        const val FREQUENCY_TAPPED = "frequency_tapped"
        const val SIGNAL_TYPE_TAPPED = "signal_type_tapped"
        const val SAVE_ADVANCED_SETTINGS = "save_advanced_settings"
    }

    /**
     * Single event for picking a device type. Any detail about which type was tapped is not part
     * of this literal.
     */
    object DeviceTypeSelection {
        const val DEVICE_TYPE_TAPPED = "device_type_tapped"
    }

    /**
     * Setup steps shared across flows. PIN confirmation, device info and bond info each have a
     * _successful/_failed pair. The exit, cancel and retry taps are plain literals with no flow
     * prefix.
     */
    object SetupCommon {
        const val EXIT_SETUP_TAPPED = "exit_setup_tapped"
        /**
         * The exit-to-support prompt gets separate cancel and confirm literals (this line and the
         * next), so the answer is encoded in which constant is reported.
         */
        const val EXIT_SETUP_TO_ZENDESK_CANCEL_TAPPED = "exit_setup_to_zendesk_cancel_tapped"
        const val EXIT_SETUP_TO_ZENDESK_CONFIRM_TAPPED = "exit_setup_to_zendesk_confirm_tapped"
        const val CANCEL_SETUP_TAPPED = "cancel_setup_tapped"
        const val RETRY_TAPPED = "retry_tapped"
        const val CONNECTION_LOST_OK_TAPPED = "connection_lost_ok_tapped"
        const val CONFIRM_PIN_SUCCESSFUL = "confirm_pin_successful"
        const val CONFIRM_PIN_FAILED = "confirm_pin_failed"
        const val GET_HELP_TAPPED = "get_help_tapped"
        /**
         * PIN_CODE_TAPPED opens PIN entry and PIN_CODE_CANCEL_TAPPED backs out of it. The result
         * of the entry itself is the CONFIRM_PIN_* pair above.
         */
        const val PIN_CODE_TAPPED = "pin_code_tapped"
        const val PIN_CODE_CANCEL_TAPPED = "pin_code_cancel_tapped"
        const val SET_DEVICE_INFO_SUCCESSFUL = "set_device_info_successful"
        const val SET_DEVICE_INFO_FAILED = "set_device_info_failed"
        const val SET_BOND_INFO_SUCCESSFUL = "set_bond_info_successful"
        const val SET_BOND_INFO_FAILED = "set_bond_info_failed"
    }

    /**
     * Two alternative confirmation methods, one literal each. A caller reports which one the user
     * chose.
     */
    object SBBConfirmDevice {
        const val USE_PIN_TAPPED = "use_pin_tapped"
        const val USE_REMOTE_CONTROL_TAPPED = "use_remote_control_tapped"
    }

    /**
     * Two taps on a multi-device screen. The literals carry no group prefix, so they are the same
     * strings wherever else such names are used.
     */
    object SBBMultiDevice {
        const val DEVICE_INFO_TAPPED = "device_info_tapped"
        const val BOND_INFO_TAPPED = "bond_info_tapped"
    }

    object BridgeSetupStart {
        /**
         * Single event from the start of bridge setup. It carries no success or failure
         * counterpart.
         */
        const val NOT_FLASHING_TAPPED = "not_flashing_tapped"
    }

    /**
     * Outcome pair for a communication step: completed or failed.
     */
    object Communication {
        const val COMMUNICATION_COMPLETED = "communication_completed"
        const val COMMUNICATION_FAILED = "communication_failed"
    }

    /**
     * Outcome pair for creating a device found by a scan.
     */
    object PairingScan {
        const val CREATE_SCANNED_DEVICE_SUCCESSFUL = "create_scanned_device_successful"
        const val CREATE_SCANNED_DEVICE_FAILED = "create_scanned_device_failed"
    }

    object SetupComplete {
        /**
         * The constant name has no _TAPPED ending, but the literal does
         * ("add_another_device_tapped").
         */
        const val ADD_ANOTHER_DEVICE = "add_another_device_tapped"
        const val SETUP_COMPLETED = "setup_completed"
    }

    /**
     * One generic setup failure event. Any detail about which step failed is not part of this
     * literal.
     */
    object SetupError {
        const val SETUP_ERROR = "setup_error"
    }

    /**
     * Wi-Fi setup. The password dialog and the insecure-network warning each have a confirm/OK and
     * cancel pair. SET_WIFI reports its outcome as successful or failed.
     */
    object SetupWiFi {
        const val WIFI_CELL_TAPPED = "wifi_cell_tapped"
        const val WIFI_PASSWORD_CANCEL_TAPPED = "wifi_password_cancel_tapped"
        const val WIFI_PASSWORD_OK_TAPPED = "wifi_password_ok_tapped"
        const val OTHER_WIFI_TAPPED = "other_wifi_tapped"
        const val SET_WIFI_SUCCESSFUL = "set_wifi_successful"
        const val SET_WIFI_FAILED = "set_wifi_failed"
        const val INSECURE_WIFI_CONFIRM_TAPPED = "insecure_wifi_confirm_tapped"
        const val INSECURE_WIFI_CANCEL_TAPPED = "insecure_wifi_cancel_tapped"
        /**
         * Forgetting a network runs through four literals in order: tap, confirmed tap, then
         * either successful or failed.
         */
        const val FORGET_WIFI_TAPPED = "forget_wifi_tapped"
        const val FORGET_WIFI_CONFIRMED_TAPPED = "forget_wifi_confirmed_tapped"
        const val FORGET_WIFI_SUCCESSFUL = "forget_wifi_successful"
        const val FORGET_WIFI_FAILED = "forget_wifi_failed"
    }

    /**
     * Device discovery and permission handling. The *_PERMISSION_* outcome literals (granted,
     * denied, never_ask_again) are distinct from the *_TAPPED literals for the buttons the user
     * pressed. A tap and its resulting outcome are two separate events.
     */
    object SearchingForDevices {
        const val DISCOVERY_RESPONSE = "discovery_response"
        const val FOUND_DEVICE_SETUP_TAPPED = "found_device_setup_tapped"
        const val PERMISSION_DENIED = "permission_denied"
        const val PERMISSION_NEVER_ASK_AGAIN = "permission_never_ask_again"
        const val PERMISSION_GRANTED = "permission_granted"
        const val OPEN_SETTINGS_TAPPED = "open_settings_tapped"
        /**
         * Names a condition (location turned off) rather than a tap. OPEN_LOCATION_SETTINGS_TAPPED
         * is the related user action.
         */
        const val LOCATION_OFF = "location_off"
        const val OPEN_LOCATION_SETTINGS_TAPPED = "open_location_settings_tapped"
        const val REQUEST_PERMISSION_TAPPED = "request_permission_tapped"
        /**
         * The literal is "refresh_discover_tapped", without the "device" that appears in the
         * constant name.
         */
        const val REFRESH_DISCOVER_DEVICE_TAPPED = "refresh_discover_tapped"
        const val ALLOW_PERMISSION_TAPPED = "allow_permission_tapped"
        const val DENY_PERMISSION_TAPPED = "deny_permission_tapped"
        const val DONT_ASK_AGAIN_TAPPED = "dont_ask_again_tapped"
    }

    /**
     * Panel test: a tap on a panel button, then the user either tries another remote or accepts
     * this one.
     */
    object TestRemotePanel {
        const val PANEL_BUTTON_TAPPED = "panel_button_tapped"
        const val TEST_ANOTHER_REMOTE_TAPPED = "test_another_remote_tapped"
        const val THIS_IS_MY_REMOTE_TAPPED = "this_is_my_remote_tapped"
    }

    /**
     * Recording error handling. RECORDING_ERROR is the failure itself, while TRY_AGAIN_TAPPED and
     * RECORDING_ERROR_CONTACT_SUPPORT are the two ways the user can respond.
     */
    object ErrorRecording {
        const val TRY_AGAIN_TAPPED = "try_again_tapped"
        const val RECORDING_ERROR = "recording_error"
        const val RECORDING_ERROR_CONTACT_SUPPORT = "recording_error_contact_support"
    }

    /**
     * Starting a scan, cancelling a scan and creating a command each have a _successful/_failed
     * pair. RECORDING_SUCCEEDED is a single success literal with no failed partner in this group.
     */
    object RecordingRemote {
        const val START_SCAN_REMOTE_SUCCESSFUL = "start_scan_remote_successful"
        const val START_SCAN_REMOTE_FAILED = "start_scan_remote_failed"
        const val CANCEL_SCAN_REMOTE_SUCCESSFUL = "cancel_scan_remote_successful"
        const val CANCEL_SCAN_REMOTE_FAILED = "cancel_scan_remote_failed"
        const val CREATE_COMMAND_SUCCESSFUL = "create_command_successful"
        const val CREATE_COMMAND_FAILED = "create_command_failed"
        const val RECORDING_SUCCEEDED = "recording_succeeded"
    }

    /**
     * Two choices from a list of found remotes: pick a listed row, or record manually.
     */
    object RemoteListFound {
        const val REMOTE_ROW_TAPPED = "remote_row_tapped"
        const val RECORD_REMOTE_MANUALLY_TAPPED = "record_remote_manually_tapped"
    }

    /**
     * Generic "start_tapped" and "advanced_tapped" literals with no group prefix.
     */
    object RecordingInstructions {
        const val START_TAPPED = "start_tapped"
        const val ADVANCED_TAPPED = "advanced_tapped"
    }

    /**
     * Single tap on a brand cell.
     */
    object RemoteSettings {
        const val BRAND_CELL_TAPPED = "brand_cell_tapped"
    }

    /**
     * Reload-defaults and remove-command dialogs follow a tap, then a cancel or confirm pattern.
     * COMMAND_BUTTON_TAPPED is the plain tap on a command.
     */
    object ChooseCommand {
        /**
         * The literal says "restore_defaults_tapped" while the cancel and confirm literals below
         * say "reload_defaults". A query covering the whole sequence must match both words.
         */
        const val RELOAD_DEFAULTS_TAPPED = "restore_defaults_tapped"
        const val CANCEL_RELOAD_DEFAULTS_TAPPED = "cancel_reload_defaults_tapped"
        const val CONFIRM_RELOAD_DEFAULTS_TAPPED = "confirm_reload_defaults_tapped"
        const val REMOVE_COMMAND_TAPPED = "remove_command_tapped"
        const val CANCEL_REMOVE_COMMAND_TAPPED = "cancel_remove_command_tapped"
        const val CONFIRM_REMOVE_COMMAND_TAPPED = "confirm_remove_command_tapped"
        const val COMMAND_BUTTON_TAPPED = "command_button_tapped"
    }

    /**
     * Two answers after testing a command: accept it, or record it again.
     */
    object TestCommand {
        const val YES_IT_WORKS_TAPPED = "yes_it_works_tapped"
        const val RECORD_AGAIN_TAPPED = "record_again_tapped"
    }

    /**
     * Network details screen. Each copy action (SSID, BSSID, IP, MAC address) has its own
     * _copy_tapped literal, so the field copied is encoded in the event name.
     */
    object NetworkInfo {
        const val NETWORK_CHANGE_TAPPED = "network_change_tapped"
        const val ADVANCED_NETWORK_SETTINGS_TAPPED = "advanced_network_settings_tapped"
        /**
         * This line and the next three are four mode choices, each with its own literal: manual,
         * static, DHCP and automatic.
         */
        const val MANUAL_TAPPED = "manual_tapped"
        const val STATIC_TAPPED = "static_tapped"
        const val DHCP_TAPPED = "dhcp_tapped"
        const val AUTOMATIC_TAPPED = "automatic_tapped"
        const val IP_SETTINGS_TAPPED = "ip_settings_tapped"
        const val DNS_SETTINGS_TAPPED = "dns_settings_tapped"
        const val DEVICE_SSID_COPY_TAPPED = "device_ssid_copy_tapped"
        const val DEVICE_BSSID_COPY_TAPPED = "device_bssid_copy_tapped"
        const val DEVICE_IP_COPY_TAPPED = "device_ip_copy_tapped"
        const val DEVICE_MAC_ADDRESS_COPY_TAPPED = "device_mac_address_copy_tapped"
    }

    /**
     * Single event for a feature toggle change. The toggle's identity and new value are not part
     * of this literal.
     */
    object SetController {
        const val FEATURE_TOGGLE_CHANGED = "feature_toggle_changed"
    }

    /**
     * Records a state update of a setup check, not a user tap.
     */
    object SetupCheck {
        const val SETUP_CHECK_STATE_UPDATED = "setup_check_state_updated"
    }

    /**
     * Choosing a listed location versus entering another one.
     */
    object LocationSelector {
        const val LOCATION_CELL_TAPPED = "location_cell_tapped"
        const val OTHER_LOCATION_TAPPED = "other_location_tapped"
    }

    /**
     * Schedule list and editor events. Removal follows a tap, then a confirmed tap. The remaining
     * literals name individual editor controls (when, what, repeat, weekday, time option, offset).
     */
    object Schedules {
        const val SCHEDULE_CELL_TAPPED = "schedule_cell_tapped"
        const val DELETE_BATCH_TAPPED = "delete_batch_tapped"
        const val REMOVE_SCHEDULE_TAPPED = "remove_schedule_tapped"
        const val REMOVE_SCHEDULE_CONFIRMED_TAPPED = "remove_schedule_confirmed_tapped"
        const val SCHEDULE_ARGUMENT_SELECTED = "schedule_argument_selected"
        const val SCHEDULE_ACTION_TAPPED = "schedule_action_tapped"
        const val SCHEDULE_SWITCH_TAPPED = "schedule_switch_tapped"
        const val ADD_NEW_SCHEDULE_TAPPED = "add_new_schedule_tapped"
        const val STOP_EDIT_TAPPED = "stop_edit_tapped"
        /**
         * Names a list refresh rather than a tap. It sits beside the general
         * PULL_TO_REFRESH_TRIGGERED, which has a different literal.
         */
        const val REFRESHED_SCHEDULES_LIST = "refreshed_schedules_list"
        const val SCHEDULE_TIME_OFFSET_SELECTED = "schedule_time_offset_selected"
        const val SCHEDULE_LONG_PRESS = "schedule_long_press"
        const val SCHEDULE_REPEAT_TAPPED = "schedule_repeat_tapped"
        const val SCHEDULE_TIME_OPTION_TAPPED = "schedule_time_option_tapped"
        const val SCHEDULE_WEEKDAY_TAPPED = "schedule_weekday_tapped"
        const val SCHEDULE_WHEN_TAPPED = "schedule_when_tapped"
        const val SCHEDULE_WHAT_TAPPED = "schedule_what_tapped"
    }

    /**
     * Integration screens. CHANGE_TECHNOLOGY_INTEGRATION lacks the _tapped ending that its toggle
     * neighbor carries.
     */
    object Integrations {
        const val INTEGRATION_HOW_TO_FIX_TAPPED = "integration_how_to_fix_tapped"
        const val INTEGRATION_TAPPED = "integration_tapped"
        const val CHANGE_TECHNOLOGY_INTEGRATION = "change_technology_integration"
        const val TOGGLE_TECHNOLOGY_INTEGRATION_TAPPED = "toggle_technology_integration_tapped"
        const val INTEGRATIONS_TROUBLESHOOTING_TAPPED = "integrations_troubleshooting_tapped"
    }

    /**
     * Subtype choice (SUBTYPE_SELECTED) followed by the outcome of applying it
     * (SET_DEVICE_SUBTYPE_*). The tap that opens the choice is
     * DeviceSettingsCommon.SUBTYPE_TAPPED.
     */
    object Subtype {
        const val SUBTYPE_SELECTED = "subtype_selected"
        const val SET_DEVICE_SUBTYPE_SUCCESSFUL = "set_device_subtype_successful"
        const val SET_DEVICE_SUBTYPE_FAILED = "set_device_subtype_failed"
    }

    /**
     * Device settings shared across device kinds. Most actions have a _successful/_failed pair.
     * Destructive ones add a confirmation step: for example REMOVE_DEVICE_TAPPED, then
     * REMOVE_DEVICE_CONFIRMED_TAPPED, then REMOVE_DEVICE_SUCCESSFUL or REMOVE_DEVICE_FAILED.
     */
    object DeviceSettingsCommon {
        const val SUBTYPE_TAPPED = "subtype_tapped"
        const val TIME_AND_LOCATION_TAPPED = "time_and_location_tapped"
        const val BOND_LOCATION_TAPPED = "bond_location_tapped"
        const val BOND_TIMEZONE_TAPPED = "bond_timezone_tapped"
        const val TIMEZONE_TAPPED = "timezone_tapped"
        const val USE_CURRENT_LOCATION_TAPPED = "use_current_location_tapped"
        const val CHANGE_NAME_SUCCESSFUL = "change_name_successful"
        const val CHANGE_NAME_FAILED = "change_name_failed"
        const val CHANGE_LOCATION_SUCCESSFUL = "change_location_successful"
        const val CHANGE_LOCATION_FAILED = "change_location_failed"
        const val FIRMWARE_VERSION_TAPPED = "firmware_version_tapped"
        const val NETWORK_INFO_TAPPED = "network_info_tapped"
        /**
         * This copy tap and the ones below each get their own literal, so the copied identifier is
         * encoded in the event name.
         */
        const val DEVICE_ID_COPY_TAPPED = "device_id_copy_tapped"
        const val LOCAL_TOKEN_COPY_TAPPED = "local_token_copy_tapped"
        const val BOND_ID_COPY_TAPPED = "bond_id_copy_tapped"
        const val MOTOR_ID_COPY_TAPPED = "motor_id_copy_tapped"
        const val FIXTURE_ADDRESS_COPY_TAPPED = "fixture_address_copy_tapped"
        const val MECHO_UID_COPY_TAPPED = "mecho_uid_copy_tapped"
        const val FIX_TRACKED_STATE_TAPPED = "fix_tracked_state_tapped"
        const val OVERFLOW_MENU_TAPPED = "overflow_menu_tapped"
        const val REMOVE_BOND_SUCCESSFUL = "remove_bond_successful"
        const val REMOVE_BOND_FAILED = "remove_bond_failed"
        const val CHANGE_FEATURE_SUCCESSFUL = "change_feature_successful"
        const val CHANGE_FEATURE_FAILED = "change_feature_failed"
        const val CHANGE_KEYPAD_MODE_SUCCESSFUL = "change_keypad_mode_successful"
        const val CHANGE_KEYPAD_MODE_FAILED = "change_keypad_mode_failed"
        const val CHANGE_COMPLIANCE_REGION_SUCCESSFUL = "change_compliance_region_successful"
        const val CHANGE_COMPLIANCE_REGION_FAILED = "change_compliance_region_failed"
        /**
         * The literal is singular ("calibrate_shade_tapped") while the constant name says SHADES.
         */
        const val CALIBRATE_SHADES_TAPPED = "calibrate_shade_tapped"
        const val ADJUST_SHADE_LIMITS_TAPPED = "adjust_shade_limits_tapped"
        const val REMOVE_DEVICE_TAPPED = "remove_device_tapped"
        const val REMOVE_DEVICE_CONFIRMED_TAPPED = "remove_device_confirmed_tapped"
        const val REMOVE_BOND_TAPPED = "remove_bond_tapped"
        const val REMOVE_BOND_CONFIRMED_TAPPED = "remove_bond_confirmed_tapped"
        const val REMOVE_DEVICE_SUCCESSFUL = "remove_device_successful"
        const val REMOVE_DEVICE_FAILED = "remove_device_failed"
        /**
         * This entry and the next are a reachable/unreachable pair, recording the bridge's state
         * during removal rather than a user action.
         */
        const val REMOVE_BOND_WAS_UNREACHABLE = "remove_bond_was_unreachable"
        const val REMOVE_BOND_WAS_REACHABLE = "remove_bond_was_reachable"
        const val SET_LIGHT_COLOR_CODE_SUCCESSFUL = "set_light_color_code_successful"
        const val SET_LIGHT_COLOR_CODE_FAILED = "set_light_color_code_failed"
        const val CHANGE_BRIGHTNESS_SUCCESSFUL = "change_brightness_successful"
        const val CHANGE_BRIGHTNESS_FAILED = "change_brightness_failed"
        const val REMOVE_SIDEKICK_SUCCESSFUL = "remove_sidekick_successful"
        const val REMOVE_SIDEKICK_FAILED = "remove_sidekick_failed"
        const val MANAGE_OPEN_DIRECTION_TAPPED = "manage_open_direction_tapped"
        const val FCC_COMPLIANCE_TAPPED = "fcc_compliance_tapped"
        const val REMOVE_DEVICE_ANYWAY_TAPPED = "remove_device_anyway_tapped"
        /**
         * Pair, unpair and a combined pair_unpair tap each have distinct literals. Only unpair has
         * a successful/failed outcome pair here.
         */
        const val PAIR_DEVICE_TAPPED = "pair_device_tapped"
        const val UNPAIR_DEVICE_TAPPED = "unpair_device_tapped"
        const val PAIR_UNPAIR_DEVICE_TAPPED = "pair_unpair_device_tapped"
        const val UNPAIR_DEVICE_SUCCESSFUL = "unpair_device_successful"
        const val UNPAIR_DEVICE_FAILED = "unpair_device_failed"
        /**
         * The unreachable-bond removal path has its own two literals, separate from the
         * REMOVE_BOND_* sequence above.
         */
        const val REMOVE_UNREACHABLE_BOND_ANYWAY = "remove_unreachable_bond_anyway"
        const val REMOVE_UNREACHABLE_BOND_CONFIRMED_TAPPED = "remove_unreachable_bond_confirmed_tapped"
        const val CONFIGURE_DEVICE_PORTS_TAPPED = "configure_device_ports_tapped"
        const val CONVERT_TO_KEYPAD_TAPPED = "convert_to_keypad_tapped"
        const val POWER_ON_BEHAVIOR_TAPPED = "power_on_behavior_tapped"
        const val ENABLE_SHADE_SLIDER_TAPPED = "enable_shade_slider_tapped"
        /**
         * Tap for the trust setting. Its outcome is the CHANGE_TRUST_STATE_* pair that follows.
         */
        const val TRUST_TRACKED_STATE_TAPPED = "trust_tracked_state_tapped"
        const val CHANGE_TRUST_STATE_SUCCESSFUL = "change_trust_state_successful"
        const val CHANGE_TRUST_STATE_FAILED = "change_trust_state_failed"
    }

    /**
     * Firmware update events. The update, undo, skip and cancel actions each use tap and confirm
     * literals. Update, undo and cancel also have a successful/failed outcome.
     */
    object DeviceFirmwareUpdate {
        const val FIRMWARE_UPDATE_SUCCESSFUL = "firmware_update_successful"
        const val FIRMWARE_UPDATE_FAILED = "firmware_update_failed"
        const val FIRMWARE_ALREADY_LATEST_VERSION = "firmware_already_latest_version"
        const val BACKUP_BEFORE_FW_MAJOR_UPDATE_TAPPED = "backup_before_fw_major_update_tapped"
        const val UNDO_UPDATE_TAPPED = "undo_update_tapped"
        const val UNDO_UPDATE_CONFIRM_TAPPED = "undo_update_confirm_tapped"
        const val UNDO_UPDATE_SUCCESSFUL = "undo_update_successful"
        const val UNDO_UPDATE_FAILED = "undo_update_failed"
        const val UPDATE_TAPPED = "update_tapped"
        const val SKIP_FIRMWARE_UPDATE_TAPPED = "skip_firmware_update_tapped"
        const val SKIP_FIRMWARE_UPDATE_CONFIRM_TAPPED = "skip_firmware_update_confirm_tapped"
        /**
         * Names a condition found when setup is skipped, not a user tap.
         */
        const val BRIDGE_INFO_NULL_ON_SETUP_SKIP = "bridge_info_null_on_setup_skip"
        /**
         * Cancelling an update takes three literals: the tap that opens the prompt, then the
         * prompt's cancel or confirm answer.
         */
        const val CANCEL_UPDATE_TAPPED = "cancel_update_tapped"
        const val CANCEL_UPDATE_CANCEL_TAPPED = "cancel_update_cancel_tapped"
        const val CANCEL_UPDATE_CONFIRM_TAPPED = "cancel_update_confirm_tapped"
        const val FIRMWARE_UPDATE_CANCEL_SUCCESSFUL = "FirmwareUpdateCancel_successful"
        const val FIRMWARE_UPDATE_CANCEL_FAILED = "firmware_update_cancel_failed"
        /**
         * This literal and the next name conditions met during an update rather than user actions.
         */
        const val DOWNGRADING_MAJOR_VERSION = "downgrading_major_version"
        const val BLOCKED_UPDATE_ON_BLOCKLIST = "blocked_update_on_blocklist"
        /**
         * The major-update prompt has a cancel/confirm pair here.
         * BACKUP_BEFORE_FW_MAJOR_UPDATE_TAPPED above is the third choice offered around it.
         */
        const val CANCEL_FW_MAJOR_UPDATE_TAPPED = "cancel_fw_major_update_tapped"
        const val CONFIRM_FW_MAJOR_UPDATE_TAPPED = "confirm_fw_major_update_tapped"
    }

    /**
     * Device control screen. The timer literals separate viewing, editing, setting, cancelling and
     * stopping. The ACTION_* literals name the kind of control used, and SEND_COMMAND records the
     * command itself.
     */
    object Remote {
        const val DEVICE_SCHEDULES_TAPPED = "device_schedules_tapped"
        const val DEVICE_SETTINGS_TAPPED = "device_settings_tapped"
        const val DEVICE_VIEW_TIMER_TAPPED = "device_view_timer_tapped"
        const val DEVICE_EDIT_TIMER_TAPPED = "device_edit_timer_tapped"
        const val DEVICE_SET_TIMER_TAPPED = "device_set_timer_tapped"
        const val DEVICE_VIEW_TIMER_CANCELLED = "device_view_timer_cancelled"
        const val DEVICE_SET_TIMER_CANCELLED = "device_set_timer_cancelled"
        const val DEVICE_TIMER_SET = "device_timer_set"
        const val DEVICE_VIEW_TIMER_STOPPED = "device_view_timer_stopped"
        const val ACTION_BUTTON_TAPPED = "action_button_tapped"
        const val ACTION_SLIDER_TAPPED = "action_slider_tapped"
        const val ACTION_SHADE_SLIDER_TAPPED = "action_shade_slider_tapped"
        const val ACTION_COLOR_PICKER_TAPPED = "action_color_picker_tapped"
        const val SEND_COMMAND = "send_command"
    }

    /**
     * Two taps from bridge settings. BRIGHTNESS_TAPPED's outcome is
     * DeviceSettingsCommon.CHANGE_BRIGHTNESS_*.
     */
    object BridgeSettings {
        const val ADD_A_NEW_DEVICE_TAPPED = "add_a_new_device_tapped"
        const val BRIGHTNESS_TAPPED = "brightness_tapped"
    }

    /**
     * Request tap and outcome pair for changing a password. The entry tap on the account screen is
     * AccountInfo.CHANGE_PASSWORD_TAPPED, a different literal.
     */
    object ChangePassword {
        const val REQUEST_CHANGE_PASSWORD_TAPPED = "request_change_password_tapped"
        const val CHANGE_PASSWORD_SUCCESSFUL = "change_password_successful"
        const val CHANGE_PASSWORD_FAILED = "change_password_failed"
    }

    /**
     * Create-account tap and its outcome pair. Login.SHOW_CREATE_ACCOUNT_TAPPED is the separate
     * tap that opens the form.
     */
    object CreateAccount {
        const val CREATE_ACCOUNT_TAPPED = "create_account_tapped"
        const val CREATE_ACCOUNT_SUCCESSFUL = "create_account_successful"
        const val CREATE_ACCOUNT_FAILED = "create_account_failed"
    }

    /**
     * Sign-out follows a tap, then a successful or failed outcome. Firmware channel has a tap
     * (open) and a changed (applied) literal.
     */
    object AccountInfo {
        const val SIGN_OUT_SUCCESSFUL = "sign_out_successful"
        const val SIGN_OUT_FAILED = "sign_out_failed"
        const val SIGN_OUT_TAPPED = "sign_out_tapped"
        const val ACCOUNT_CODE_COPIED = "account_code_copied"
        const val DELETE_ACCOUNT_TAPPED = "delete_account_tapped"
        /**
         * Same literal as General.PRIVACY_POLICY_TAPPED, so both constants report one event name.
         */
        const val PRIVACY_POLICY_TAPPED = "privacy_policy_tapped"
        const val CHANGE_PASSWORD_TAPPED = "change_password_tapped"
        const val FIRMWARE_CHANNEL_TAPPED = "firmware_channel_tapped"
        const val FIRMWARE_CHANNEL_CHANGED = "firmware_channel_changed"
    }

    /**
     * Adding a device. A QR read is recorded under one of three literals depending on where it
     * happened (plain, from outside, signed out), so each context is a separate event.
     */
    object AddNewDevice {
        const val NEW_DEVICE_TAPPED = "new_device_tapped"
        const val SCAN_QR_CODE_TAPPED = "scan_qr_code_tapped"
        const val SCAN_QR_CODE_READ = "scan_qr_code_read"
        const val SCAN_QR_CODE_READ_FROM_OUTSIDE = "scan_qr_code_read_from_outside"
        const val SCAN_QR_CODE_READ_SIGNED_OUT = "scan_qr_code_read_signed_out"
        const val EXPANDABLE_CARD_ARROW_TAPPED = "expandable_card_arrow_tapped"
        const val SET_UP_BOND_BRIDGE_TAPPED = "set_up_bond_bridge_tapped"
        const val CHECK_SMART_DEVICE_TAPPED = "check_smart_device_tapped"
    }

    object TestRemoteRaw {
        const val BACK_TO_RECORDING_TAPPED = "back_to_recording_tapped"
    }

    /**
     * Dashboard and menu navigation. Apart from DASHBOARD_VIEWED and CONNECTED_TO_BOND_WIFI, which
     * name a view and a condition, each entry is a tap with its own literal.
     */
    object Dashboard {
        const val DASHBOARD_VIEWED = "dashboard_viewed"
        const val DASHBOARD_ALERT_ACTION_TAPPED = "dashboard_alert_action_tapped"
        const val MENU_TAPPED = "menu_tapped"
        const val TAB_BAR_TAPPED = "tab_bar_tapped"
        /**
         * Battery notification prompt: allow or close, one literal each.
         */
        const val BATTERY_NOTIFICATION_ALLOW_TAPPED = "battery_notification_allow_tapped"
        const val BATTERY_NOTIFICATION_CLOSE_TAPPED = "battery_notification_close_tapped"
        const val HOME_TITLE_TAPPED = "home_title_tapped"
        const val DEVICE_CARD_TAPPED = "device_card_tapped"
        const val DEVICE_BATTERY_STATUS_TAPPED = "device_battery_status_tapped"
        const val SIDEKICK_CARD_TAPPED = "sidekick_card_tapped"
        const val CONFIG_WIFI_ADD_TO_ACCOUNT_TAPPED = "config_wifi_add_to_account_tapped"
        const val CONNECTED_TO_BOND_WIFI = "connected_to_bond_wifi"
        const val CONFIG_WIFI_SETTINGS_TAPPED = "config_wifi_settings_tapped"
        const val BOND_BRIDGE_CARD_TAPPED = "bond_bridge_card_tapped"
        const val ADD_DEVICE_TAPPED = "add_device_tapped"
        const val ACCOUNT_INFO_TAPPED = "account_info_tapped"
        /**
         * Opening the language list and picking a language are two separate events.
         */
        const val LANGUAGE_TAPPED = "language_tapped"
        const val LANGUAGE_SELECTED = "language_selected"
        const val HELP_CENTER_TAPPED = "help_center_tapped"
        const val MY_BUSINESS_CARD_TAPPED = "my_business_card_tapped"
        const val MY_DEALER_INFO_TAPPED = "my_dealer_info_tapped"
        const val USAGE_HISTORY_TAPPED = "usage_history_tapped"
        const val OPEN_SOURCE_LICENSES_TAPPED = "open_source_licenses_tapped"
        const val MANAGE_INTEGRATIONS_TAPPED = "manage_integrations_tapped"
        const val ACCOUNT_NOTIFICATIONS_TAPPED = "account_notifications_tapped"
        const val LIGHT_COLOR_CODE_TAPPED = "light_color_code_tapped"
        const val SCHEDULES_TAPPED = "schedules_tapped"
    }

    /**
     * Dealer contact, card and review events. Add-to-list, add-from-QR and delete-card each have a
     * successful/failed pair.
     */
    object MyDealer {
        const val MESSAGE_DEALER_TAPPED = "message_dealer_tapped"
        const val EMAIL_DEALER_TAPPED = "email_dealer_tapped"
        const val CALL_DEALER_TAPPED = "call_dealer_tapped"
        const val SHARE_DEALER_TAPPED = "share_dealer_tapped"
        const val CONTACT_DEALER_TAPPED = "contact_dealer_tapped"
        const val SHOW_BUSINESS_CARD_QR_CODE_TAPPED = "show_business_card_qr_code_tapped"
        const val SEE_DEALERS_QR_CODE_TAPPED = "see_dealers_qr_code_tapped"
        /**
         * SHOW_CHECK_SERVICE and SHOW_SERVICE_REVIEW name screens being shown rather than taps.
         */
        const val SHOW_CHECK_SERVICE = "show_check_service"
        const val SHOW_SERVICE_REVIEW = "show_service_review"
        /**
         * The literal is "check_service_tapped", not the "confirm" in the constant name.
         */
        const val CONFIRM_SERVICE_TAPPED = "check_service_tapped"
        const val SEE_REVIEWS_TAPPED = "see_reviews_tapped"
        const val SHOW_DELETE_CONFIRMATION_TAPPED = "show_delete_confirmation_tapped"
        const val DELETE_CARD_TAPPED = "delete_card_tapped"
        const val SEARCH_FOR_DEALER_TAPPED = "search_for_dealer_tapped"
        const val WRITE_A_REVIEW_TAPPED = "write_a_review_tapped"
        const val MY_REVIEWS_TAPPED = "my_reviews_tapped"
        const val ADD_TO_LIST_SUCCESSFUL = "add_to_list_successful"
        const val ADD_TO_LIST_FAILED = "add_to_list_failed"
        const val ADD_DEALER_FROM_QR_CODE_SUCCESSFUL = "add_dealer_from_qr_code_successful"
        const val ADD_DEALER_FROM_QR_CODE_FAILED = "add_dealer_from_qr_code_failed"
        const val DELETE_CARD_SUCCESSFUL = "delete_card_successful"
        const val DELETE_CARD_FAILED = "delete_card_failed"
        const val SHOW_ADD_CONFIRMATION_TAPPED = "show_add_confirmation_tapped"
        const val EDIT_MY_INFORMATION_TAPPED = "edit_my_information_tapped"
        const val DEALER_OVERFLOW_MENU_TAPPED = "dealer_overflow_menu_tapped"
    }

    /**
     * The first two literals ("setup_bbp_wifi", "setup_bbp_ethernet") use wording not found in
     * their constant names. The last two have no group prefix.
     */
    object BondBridgeProSetup {
        const val SETUP_VIA_WIFI = "setup_bbp_wifi"
        const val SETUP_VIA_ETHERNET = "setup_bbp_ethernet"
        const val USE_WIFI_INSTEAD = "use_wifi_instead"
        const val SET_WIFI_NETWORK = "set_wifi_network"
    }

    /**
     * Device test step. The disable-light prompt has cancel and confirm literals.
     * SKIP_TEST_DEVICE_TAPPED shares its literal with General.SKIP_TEST_DEVICE_TAPPED.
     */
    object SBBTestDevice {
        const val IT_WORKS_TAPPED = "it_works_tapped"
        const val TOGGLE_TAPPED = "toggle_tapped"
        const val DISABLE_LIGHT_CANCEL_TAPPED = "disable_light_cancel_tapped"
        const val DISABLE_LIGHT_CONFIRM_TAPPED = "disable_light_confirm_tapped"
        const val SKIP_TEST_DEVICE_TAPPED = "skip_test_device_tapped"
    }

    /**
     * Generic "yes_tapped" and "flow_tapped" literals with no group prefix.
     */
    object ShadePairingFlow {
        const val YES_TAPPED = "yes_tapped"
        const val FLOW_TAPPED = "flow_tapped"
    }

    /**
     * Two taps: one for unsupported technology, one for the supported remotes list.
     */
    object ShadeManufacturer {
        const val NOT_SUPPORTED_TECH_TAPPED = "not_supported_tech_tapped"
        const val SUPPORTED_SHADES_REMOTE_TAPPED = "supported_shades_remote_tapped"
    }

    /**
     * Review prompt answers, phrased as questions rather than taps. There are two parallel sets of
     * three, one for the app and one with select_bridge in the literal.
     */
    object ReviewFlow {
        const val IS_ENJOYING_THE_APP = "is_enjoying_the_app"
        const val IS_WILLING_TO_WRITE_REVIEW = "is_willing_to_write_review"
        const val IS_WILLING_TO_WRITE_FEEDBACK = "is_willing_to_write_feedback"
        const val IS_ENJOYING_THE_SELECT_BRIDGE = "is_enjoying_the_select_bridge"
        const val IS_WILLING_TO_WRITE_SELECT_BRIDGE_REVIEW = "is_willing_to_write_select_bridge_review"
        const val IS_WILLING_TO_WRITE_SELECT_BRIDGE_FEEDBACK = "is_willing_to_write_select_bridge_feedback"
    }

    /**
     * Correcting tracked device state: a toggle tap and a successful/failed outcome.
     * DeviceSettingsCommon.FIX_TRACKED_STATE_TAPPED is the separate literal that opens this.
     */
    object FixTrackedState {
        const val CHANGE_DEVICE_STATE_SUCCESSFUL = "change_device_state_successful"
        const val CHANGE_DEVICE_STATE_FAILED = "change_device_state_failed"
        const val TOGGLE_STATE_TAPPED = "toggle_state_tapped"
    }

    /**
     * Clear-limit and reverse-direction each take a tap and then a confirmation tap, one literal
     * per step.
     */
    object ShadeSliderSetup {
        const val SKIP_SHADE_SLIDER_SETUP_TAPPED = "skip_shade_slider_setup_tapped"
        const val SET_LIMIT_TAPPED = "set_limit_tapped"
        const val CLEAR_LIMIT_TAPPED = "clear_limit_tapped"
        const val CLEAR_LIMIT_CONFIRMATION_TAPPED = "clear_limit_confirmation_tapped"
        const val REVERSE_DIRECTION_TAPPED = "reverse_direction_tapped"
        const val REVERSE_DIRECTION_CONFIRMATION_TAPPED = "reverse_direction_confirmation_tapped"
        const val SET_MANUALLY_SHADE_SLIDER_TAPPED = "set_manually_shade_slider_tapped"
        const val STOP_SHADE_SLIDER_TIMER_TAPPED = "stop_shade_slider_timer_tapped"
    }

    /**
     * Home management taps. The group has one generic outcome pair, HOME_SUCCESS and HOME_ERROR,
     * rather than one pair per action.
     */
    object Homes {
        const val HOME_SETTINGS_TAPPED = "home_settings_tapped"
        const val HOME_ADDRESS_COPIED = "home_address_copied"
        const val EDIT_HOME_ADDRESS_TAPPED = "edit_home_address_tapped"
        const val HOME_ADDRESS_SELECTED = "home_address_selected"
        const val HOME_CODE_COPIED = "home_code_copied"
        const val ADD_MEMBER_TAPPED = "add_member_tapped"
        const val COPY_INVITE_LINK_TAPPED = "copy_invite_link_tapped"
        const val SHARE_INVITE_TAPPED = "share_invite_tapped"
        const val DECLINE_INVITE_TAPPED = "decline_invite_tapped"
        const val REGENERATE_INVITE_TAPPED = "regenerate_invite_tapped"
        const val RENAME_HOME_TAPPED = "rename_home_tapped"
        const val REVOKE_MEMBER_TAPPED = "revoke_member_tapped"
        const val ADD_HOME_TAPPED = "add_home_tapped"
        const val DELETE_HOME_TAPPED = "delete_home_tapped"
        const val LEAVE_HOME_TAPPED = "leave_home_tapped"
        const val SELECT_HOME_TAPPED = "select_home_tapped"
        const val HOME_SUCCESS = "home_success"
        const val HOME_ERROR = "home_error"
    }

    /**
     * ACTION_TAPPED and ACTION_ARGUMENT_SELECTED have generic literals. The weather sensor
     * literals all share a "weather_sensor_" prefix. Threshold and simulate-trigger each have a
     * matching learn-more tap.
     */
    object Sidekick {
        const val ACTION_TAPPED = "action_tapped"
        const val ACTION_ARGUMENT_SELECTED = "action_argument_selected"
        const val WEATHER_SENSOR_INFO_TAPPED = "weather_sensor_info_tapped"
        const val WEATHER_SENSOR_SETTINGS_TAPPED = "weather_sensor_settings_tapped"
        const val WEATHER_SENSOR_UNLINK_CONFIRMATION_TAPPED = "weather_sensor_unlink_confirmation_tapped"
        const val WEATHER_SENSOR_TOGGLE_TAPPED = "weather_sensor_toggle_tapped"
        const val WEATHER_SENSOR_LINK_DEVICE_TAPPED = "weather_sensor_link_device_tapped"
        const val WEATHER_SENSOR_LINKED_ACTOR_TAPPED = "weather_sensor_linked_actor_tapped"
        /**
         * A hold on a linked actor, recorded separately from the tap on the line above.
         */
        const val WEATHER_SENSOR_LINKED_ACTOR_HOLD = "weather_sensor_linked_actor_hold"
        const val WEATHER_SENSOR_LINK_ACTOR_TAPPED = "weather_sensor_link_actor_tapped"
        const val WEATHER_SENSOR_SAVE_ACTION_TAPPED = "weather_sensor_save_action_tapped"
        const val WEATHER_SENSOR_TEST_TRIGGER_TAPPED = "weather_sensor_test_trigger_tapped"
        const val WEATHER_SENSOR_SLIDER_UPDATED = "weather_sensor_slider_updated"
        const val WEATHER_SENSOR_SET_THRESHOLD_TAPPED = "weather_sensor_set_threshold_tapped"
        const val WEATHER_SENSOR_SET_THRESHOLD_LEARN_MORE_TAPPED = "weather_sensor_set_threshold_learn_more_tapped"
        const val WEATHER_SENSOR_SIMULATE_TRIGGER_TAPPED = "weather_sensor_simulate_trigger_tapped"
        const val WEATHER_SENSOR_SIMULATE_TRIGGER_LEARN_MORE_TAPPED = "weather_sensor_simulate_trigger_learn_more_tapped"
    }

    object SomfyTestRemote {
        /**
         * Single navigation tap back to pairing.
         */
        const val BACK_TO_PAIR_TAPPED = "back_to_pair_tapped"
    }

    /**
     * Scene events. Save, delete, execute and actor-delete each report one of three outcomes
     * (successful, partially_successful, failed), so a caller must pick the partial literal when
     * only some steps succeed.
     */
    object Scenes {
        const val SCENE_TAPPED = "scene_tapped"
        const val PLAY_SCENE_TAPPED = "play_scene_tapped"
        const val DETAILS_PLAY_SCENE_TAPPED = "details_play_scene_tapped"
        /**
         * The literal is "scene_deleted_tapped", worded differently from the constant name.
         */
        const val SCENE_DELETE_TAPPED = "scene_deleted_tapped"
        const val EXIT_NEW_SCENE_CONFIRMATION_TAPPED = "exit_new_scene_confirmation_tapped"
        const val EXIT_NEW_SCENE_TAPPED = "exit_new_scene_tapped"
        const val ADD_SCENE_TAPPED = "add_scene_tapped"
        const val ADD_DEVICE_OR_GROUP_TAPPED = "add_device_or_group_tapped"
        const val SCENE_ACTOR_TAPPED = "scene_actor_tapped"
        const val SCENE_ACTOR_LONG_TAPPED = "scene_actor_long_tapped"
        const val SCENE_ACTOR_ACTION_TAPPED = "scene_actor_action_tapped"
        const val SCENE_ACTOR_DELETE_TAPPED = "scene_actor_delete_tapped"
        const val ADD_SCHEDULE_TO_SCENE_TAPPED = "add_schedule_to_scene_tapped"
        const val SCENE_ID_COPY_TAPPED = "scene_id_copy_tapped"
        /**
         * The literal's word order ("scene_action_save_tapped") differs from the constant name's.
         */
        const val SAVE_SCENE_ACTION_TAPPED = "scene_action_save_tapped"
        const val SAVE_SCENE_SUCCESSFUL = "scene_save_successful"
        const val SAVE_SCENE_PARTIALLY_SUCCESSFUL = "scene_save_partially_successful"
        const val SAVE_SCENE_FAILED = "scene_save_failed"
        const val SCENE_DELETE_SUCCESSFUL = "scene_delete_successful"
        const val SCENE_DELETE_PARTIALLY_SUCCESSFUL = "scene_delete_partially_successful"
        const val SCENE_DELETE_FAILED = "scene_delete_failed"
        const val SCENE_EXECUTED_SUCCESSFUL = "scene_executed_successful"
        const val SCENE_EXECUTED_PARTIALLY_SUCCESSFUL = "scene_executed_partially_successful"
        const val SCENE_EXECUTED_FAILED = "scene_executed_failed"
        const val SCENE_ACTOR_DELETE_SUCCESSFUL = "scene_actor_delete_successful"
        const val SCENE_ACTOR_DELETE_PARTIALLY_SUCCESSFUL = "scene_actor_delete_partially_successful"
        const val SCENE_ACTOR_DELETE_FAILED= "scene_actor_delete_failed"
        const val SCENE_RENAME_ERROR = "scene_rename_error"
    }

    /**
     * Power-on behavior: restore the previous state, or use a custom one. The custom path has its
     * own literals for the state chosen and for each light and fan setting tapped.
     */
    object PowerOnBehavior {
        const val RESTORE_PREVIOUS_STATE_TAPPED = "restore_previous_state_tapped"
        const val USE_CUSTOM_STATE_TAPPED = "use_custom_state_tapped"
        const val CUSTOM_POWER_ON_STATE_SELECTED = "custom_power_on_state_selected"
        const val CUSTOM_LIGHT_STATE_TAPPED = "custom_light_state_tapped"
        const val CUSTOM_BRIGHTNESS_TAPPED = "custom_brightness_tapped"
        const val CUSTOM_COLOR_TEMP_TAPPED = "custom_color_temp_tapped"
        const val CUSTOM_FAN_STATE_TAPPED = "custom_fan_state_tapped"
    }

    /**
     * Help options, one literal each.
     */
    object HelpCenter {
        const val KNOWLEDGE_BASE_TAPPED = "knowledge_base_tapped"
        const val MESSAGING_TAPPED = "messaging_tapped"
        const val MY_TICKETS_TAPPED = "my_tickets_tapped"
        const val CHAT_TAPPED = "chat_tapped"
    }

    /**
     * Outcome of the push notification permission request: granted or denied.
     */
    object Notifications {
        const val PUSH_NOTIFICATION_PERMISSION_GRANTED = "push_notification_permission_granted"
        const val PUSH_NOTIFICATION_PERMISSION_DENIED = "push_notification_permission_denied"
    }

    object OpenSourceLicenses {
        /**
         * Single tap on a license cell.
         */
        const val OPEN_SOURCE_CELL_TAPPED = "open_source_cell_tapped"
    }

    object ForgotPassword {
        /**
         * Single tap to request verification.
         */
        const val GET_VERIFICATION_TAPPED = "get_verification_tapped"
    }

    object ResetPassword {
        /**
         * Single tap to submit a password reset.
         */
        const val RESET_PASSWORD_TAPPED = "reset_password_tapped"
    }

    /**
     * Bridge choice screen. The last two literals name a count and a technology, not taps.
     */
    object ChooseBondBridge {
        const val SETUP_BRIDGE_BUTTON_TAPPED = "setup_bridge_button_tapped"
        const val SETUP_BOND_BRIDGE_CARD_TAPPED = "setup_bond_bridge_card_tapped"
        const val BUY_BRIDGE_BUTTON_TAPPED = "buy_bridge_button_tapped"
        const val SETUP_BOND_AVAILABLE_COUNT = "setup_bond_available_count"
        const val SETUP_QR_TECHNOLOGY = "setup_qr_technology"
    }

    object Copilot {
        /**
         * End devices added and deleted, named in past tense as outcomes rather than taps.
         */
        const val END_DEVICE_ADDED = "end_device_added"
        const val END_DEVICE_DELETED = "end_device_deleted"
    }
}
