/*
 * Declares the string keys for values passed between screens, grouped by the existing comments
 * into common, screen, home membership, general, Firefly and firmware sets. The object holds only
 * const val strings, with no state or logic. Every value in it is distinct, so two entries written
 * into the same Intent or Bundle never overwrite each other, and a new key should keep that
 * property. Writer and reader must use the same constant, because the stored key is the string
 * value, which in a few places differs from the constant's name.
 */
package io.brivenia.bondapp.shared.constants

object IntentConstants {
    // Common
    const val SCREEN = "screen"

    // View models and screens
    const val URL = "url"
    const val CUSTOM_ERROR_MESSAGE = "custom_error_message"
    const val NATIVE_SLIDER_SCREEN = "native_slider_screen"
    const val OPEN_SOURCE_LIBRARY = "open_source_library"
    const val USER_ACCOUNT_SETTINGS = "user_account_settings"
    const val DEALER_PHONE = "dealer_phone"
    const val DEALER_EMAIL = "dealer_email"
    const val DEALER_WEBSITE = "dealer_website"
    const val DEALER_COMPANY_NAME = "dealer_company_name"
    const val DEALER_COMPANY_ADDRESS = "dealer_company_address"

    // Home membership
    const val HOME_ID = "home_id"
    const val HOME_NAME = "home_name"
    const val HOME_ROLE = "home_role"
    const val INVITE_TOKEN = "invite_token"
    const val INVITE_SHARE_URL = "invite_share_url"
    const val INVITE_QR_PAYLOAD = "invite_qr_payload"
    const val INVITE_EXPIRES_AT = "invite_expires_at"
    const val INVITE_LABEL = "invite_label"
    const val INVITE_IS_MANAGING_PENDING = "invite_is_managing_pending"
    const val INVITE_PENDING_MEMBER = "invite_pending_member"
    const val INVITE_INVITEE_NAME = "invite_invitee_name"
    const val INVITE_SELF_ROLE = "invite_self_role"
    const val INVITE_SHARER_IS_DEALER = "invite_sharer_is_dealer"
    const val INVITE_ID = "invite_id"
    const val SCREEN_TITLE = "screen_title"
    const val BUSINESS_CARD_EMAIL = "business_card_email"
    const val BUSINESS_CONTACT_MODE = "business_contact_mode"

    // General
    const val EMAIL = "email"
    const val PREVENT_REMOTE_SEARCH = "prevent_remote_search"
    const val IS_SETTINGS_MODE = "is_settings_mode"
    const val TIME = "time"
    /**
     * The key string is scene_data, not scene_flow_data; any reader must use this constant rather
     * than spelling the key from its name.
     */
    const val SCENE_FLOW_DATA = "scene_data"
    const val SIDEKICK_ID = "sidekick_id"
    const val SIDEKICK_TYPE = "sidekick_type"
    const val BOND_ID = "bond_id"
    const val BOND_ACTOR = "bond_actor"
    const val BUTTON_TITLE = "button_title"
    const val ACTOR_ID = "actor_id"
    const val ACTOR_NAME = "actor_name"
    const val IS_SUCCESS = "is_success"
    const val BOND_IDS = "bond_ids"
    const val USER_INTEGRATION = "user_integration"
    /**
     * The value is device_filter_type, which does not follow the constant name, while
     * REMOVE_DEVICE_TYPE below uses its own name, remove_device_type.
     */
    const val ADD_DEVICE_TYPE = "device_filter_type"
    const val REMOVE_DEVICE_TYPE = "remove_device_type"
    const val DEFAULT_LOCATION = "default_location"
    const val RETURN_RESULT = "return_result"
    const val SET_LIMIT_TYPE = "set_limit_type"
    const val DEVICE_SCHEDULE = "device_schedule"
    /**
     * IS_CLOUD_DEVICE and CLOUD_DEVICE are separate keys, is_cloud_device and cloud_device, so
     * both can be set at once.
     */
    const val IS_CLOUD_DEVICE = "is_cloud_device"
    const val FREQUENCY = "frequency"
    const val DEVICE_ADD_FLOW_DATA = "device_add_flow_data"
    const val DEFAULT_NAME = "default_name"
    const val IS_CHANGE_WIFI = "is_change_wifi"
    const val ERROR = "error"
    const val DEVICE_ID = "device_id"
    const val DEVICE_NAME = "device_name"
    const val CLOUD_DEVICE = "cloud_device"
    const val PIN_NUMBER = "pin_number"
    const val IS_HIDDEN_IN_OTHERS = "is_hidden_in_others"
    const val DEVICE_TYPE = "device_type"
    /**
     * The key is record_state, which differs from the constant's name, so a hand-typed
     * recording_state would not match.
     */
    const val RECORDING_STATE = "record_state"
    const val SCENE_ID = "scene_id"
    const val HIDE_TOOLBAR = "hide_toolbar"
    const val SPECIAL_DEVICE_TYPE = "special_device_type"
    const val REQUIRES_AP_CONNECTION = "requires_ap_connection"
    const val SHOW_REVERSE_BUTTON = "show_reverse_button"
    const val SHOW_BACK_AS_CLOSE = "show_back_as_close"
    const val SHOW_ONLY_BRIDGE = "show_only_bridge"
    const val SHOW_MESSAGING = "show_messaging"
    const val IS_MOTOR_PAIRING_FLOW = "is_motor_pairing_flow"
    const val ANALYTICS_SCREEN = "analytics_screen"
    const val ANIMATION_SCREEN_TYPE = "animation_screen_type"
    const val DEVICE_COMMAND = "device_command"
    const val SKED_OWNER = "sked_owner"
    const val EVENT = "event"
    const val DESCRIPTION = "description"
    const val SELECTED_TECHNOLOGY = "selected_technology"
    /**
     * WIDGET_COMMAND and WIDGET_COMMAND_RESPONSE are keys here and differ from the action strings
     * in IntentActions, execute_command and command_response.
     */
    const val WIDGET_COMMAND = "widget_command"
    const val WIDGET_COMMAND_RESPONSE = "widget_command_response"
    const val WIDGET_ID = "widget_id"
    const val ACTUALLY_SAVE = "actually_save"
    const val WIDGET_CONTROL = "widget_control"
    const val SELECTED_LOCATION = "selected_location"
    const val CONFIGURE_PORTS_ORDER_MAP = "configure_ports_order_map"
    const val CONFIGURE_PORTS_CURRENT_SELECTION = "configure_ports_current_selection"
    const val CONFIGURE_PORTS_INJECTED = "configure_ports_injected"
    const val CONFIGURE_PORTS_PROTO_LIST = "configure_ports_proto_list"
    /**
     * CONFIGURE_PORTS_FIRMWARE_VERSION is distinct from FIRMWARE_VERSION at the end of the object.
     */
    const val CONFIGURE_PORTS_FIRMWARE_VERSION = "configure_ports_firmware_version"
    const val BBP_CONNECTION_SET = "bbp_connection_set"
    const val MODE = "mode"
    const val MOTOR_UID = "motor_uid"
    /**
     * FW_TARGET_BOND_ID is a separate key from BOND_ID, so both values can travel together without
     * one replacing the other.
     */
    const val FW_TARGET_BOND_ID = "fw_target_bond_id"
    const val GROUP_NAME = "group_name"
    const val GROUP_ID = "group_id"
    const val ATTEMPT_COUNT = "attempt_count"
    const val PAIR_SCREEN = "pair_screen"
    const val SELECTED_FLOW = "selected_flow"
    const val CHANNEL = "channel"
    const val IS_SETUP_FLOW = "is_setup_flow"
    const val CLOSE_FLOW_ON_BACK = "close_flow_on_back"
    const val DEVICE_DEFAULT_SUBTYPE = "device_default_subtype"
    const val SHOW_BANNER = "show_banner"
    const val SHOW_BATTERY_STATUS = "show_battery_status"
    const val EMBEDDED_BRAND_ASSETS_PROFILE = "embedded_brand_assets_profile"
    const val BRIDGE_ASSETS_PROFILE = "bridge_assets_profile"
    const val DEVICE_ASSETS_PROFILE = "device_assets_profile"
    const val SIDEKICK_MODE = "sidekick_mode"
    const val CONNECTION_TYPE = "connection_type"
    const val KEY_LINK_DATA = "key_link_data"
    const val DEVICE_SUBTYPE = "device_subtype"
    const val MULTIWAY_MODE = "multiway_mode"
    const val SUPPORTED_DEVICE_TRANSMITTER = "supported_device_transmitter"
    /**
     * TITLE is a separate key from SCREEN_TITLE and BUTTON_TITLE.
     */
    const val TITLE = "title"
    const val ONE_CLICK_DEVICE_ID = "one_click_device_id"

    // Firefly
    const val FIREFLY_PIXEL_PROTOCOL = "firefly_pixel_protocol"
    const val FIREFLY_PIXEL_CHANNELS = "firefly_pixel_channels"
    /**
     * ONE_CLICK_REMOTES and ONE_CLICK_REMOTE differ only by the trailing s, so the plural and
     * singular values are kept under distinct keys.
     */
    const val ONE_CLICK_REMOTES = "one_click_remotes"
    const val ONE_CLICK_REMOTE = "one_click_remote"

    // Firmware
    const val FIRMWARE_VERSION = "firmware_version"
}
