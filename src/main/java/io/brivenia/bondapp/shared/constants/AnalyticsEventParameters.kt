/*
 * Holds the parameter-name strings that go with analytics events, one const val per key, all in
 * lower snake_case. The object has no logic or state. Each value is the key string itself, so
 * renaming a constant changes nothing stored, but editing a value records that parameter under a
 * new key, apart from earlier data. Some strings also appear in IntentConstants, such as device_id
 * and email, yet the two objects are independent and editing one leaves the other unchanged.
 */
package io.brivenia.bondapp.shared.constants

object AnalyticsEventParameters {
    /**
     * EVENT_CATEGORY and CATEGORY are distinct keys with different strings, so an event that sets
     * both carries two parameters.
     */
    const val EVENT_CATEGORY = "event_category"
    const val DEVICE_ID = "device_id"
    const val CATEGORY = "category"
    const val ACTION = "action"
    const val NAME = "name"
    const val OPTION = "option"
    const val CODE = "code"
    const val METHOD = "method"
    const val COMMAND = "command"
    const val ARGUMENT = "argument"
    const val STATE = "state"
    const val ELAPSED_MS = "elapsed_ms"
    const val LOCATION = "location"
    const val VALUE = "value"
    const val DESCRIPTION = "description"
    const val TARGET = "target"
    const val BATTERY = "battery"
    const val TIMEZONE = "timezone"
    const val TAG = "tag"
    /**
     * SUCCESSFUL, IS_SUCCESS and COMMAND_SUCCESS are three separate keys; reusing the one an event
     * already sends keeps its data under one name.
     */
    const val SUCCESSFUL = "successful"
    const val RESULT = "result"
    const val WIFI_SECURITY = "wifi_security"
    const val TYPE = "type"
    const val ADD_TYPE = "add_type"
    const val LICENSE = "license"
    const val RSSI = "rssi"
    const val ERROR = "error"
    const val ID = "id"
    /**
     * COUNT is generic; DEVICE_COUNT, MOTOR_COUNT and CONTROLS_COUNT below are distinct keys, not
     * aliases of it.
     */
    const val COUNT = "count"
    const val SOURCE = "source"
    const val MSG = "msg"
    const val DURATION = "duration"
    const val OFFSET = "offset"
    const val STATUS_CODE = "status_code"
    /**
     * EMAIL and USER_EMAIL hold different strings, so the two never merge into one parameter.
     */
    const val EMAIL = "email"
    const val ERROR_CODE = "error_code"
    const val ERROR_DESCRIPTION = "error_description"
    const val USER_TOUCHED = "user_touched"
    const val DEVICE_TYPE = "device_type"
    const val DEVICE_WIFI = "device_wifi"
    const val CONFIRM = "confirm"
    const val TIMER_IN_SECONDS = "timer_in_seconds"
    const val TOPIC = "topic"
    const val MAC = "mac"
    const val IS_ENJOYING = "is_enjoying"
    const val WILLING_TO_REVIEW = "willing_to_review"
    const val WILLING_TO_GIVE_FEEDBACK = "willing_to_give_feedback"
    const val SEARCH_DATABASE = "search_database"
    const val FREQUENCY = "frequency"
    const val USER_EMAIL = "user_email"
    const val THRESHOLD_TYPE = "threshold_type"
    const val NEW_VALUE = "new_value"
    const val NEW_STATE = "new_state"
    /**
     * The plural keys DEVICE_IDS and BOND_IDS are separate from DEVICE_ID and BOND_ID.
     */
    const val DEVICE_IDS = "device_ids"
    const val BOND_IDS = "bond_ids"
    const val EVENT_TYPE = "event_type"
    const val IS_SUCCESS = "is_success"
    const val REMOTE_ADDRESS = "remote_address"
    const val REMOTE_ID = "remote_id"
    const val BOND_TYPE = "bond_type"
    const val FCC_ID = "fcc_id"
    const val WEEKDAY = "weekday"
    const val SCHEDULE_ID = "schedule_id"
    const val IS_PHONE_TIMEZONE = "is_phone_timezone"
    const val TEMPLATE_ID = "template_id"
    const val SIDEKICK_ID = "sidekick_id"
    const val SCENE_ID = "scene_id"
    const val TIME_OPTION = "time_option"
    const val BOND_ID = "bond_id"
    const val IS_SBB = "is_sbb"
    const val RESPONSE_DELAY = "response_delay"
    const val ACTOR_ID = "actor_id"
    const val ACTOR_TYPE = "actor_type"
    const val SCENE_ACTIONS = "scene_actions"
    const val TRANSPORT = "transport"
    const val REVIEW_QUESTION = "review_question"
    const val FEEDBACK_QUESTION = "feedback_question"
    const val IS_EXPANDED = "is_expanded"
    const val COMMAND_SUCCESS = "command_success"
    const val TRANSMITTER_ID = "transmitter_id"
    const val THING_ID = "thing_id"
    const val MOTOR_COUNT = "motor_count"
    const val CONTROLS_COUNT = "controls_count"
    const val IS_SELECTED = "is_selected"
    const val DEVICE_COUNT = "device_count"
    /**
     * These seven keys are separate from IS_ENJOYING, WILLING_TO_REVIEW and
     * WILLING_TO_GIVE_FEEDBACK above; each string is its own parameter.
     */
    const val IS_ENJOYING_POSITIVE = "is_enjoying_positive"
    const val IS_ENJOYING_NEGATIVE = "is_enjoying_negative"
    const val IS_ENJOYING_QUESTION = "is_enjoying_question"
    const val REVIEW_POSITIVE = "review_positive"
    const val REVIEW_NEGATIVE = "review_negative"
    const val FEEDBACK_POSITIVE = "feedback_positive"
    const val FEEDBACK_NEGATIVE = "feedback_negative"
    const val REVIEW_MODE = "review_mode"
    const val REASON = "reason"
    const val PROMPTED = "prompted"
    const val WIPE_ALL_DATA = "wipe_all_data"
    const val SIGNAL_TYPE = "signal_type"
    const val SUBTYPE = "subtype"
    const val FW_SOURCE = "fw_source"
    const val FIRMWARE_BRANCH = "firmware_branch"
    const val SYNC_TYPE = "sync_type"
    const val CHANNEL = "channel"
    const val SECONDS_SINCE_START = "seconds_since_start"
}
