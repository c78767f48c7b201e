/*
 * Lists the analytics event categories, each with the lowercase string sent as its label.
 */
package io.brivenia.bondapp.shared.enums

enum class AnalyticsCategories(val description: String) {
    UI_EVENT("ui_event"),
    SESSION_EVENT("session_event"),
    FW_UPGRADE("fw_upgrade"),
    DEVICE_RECORDING("device_recording")
}
