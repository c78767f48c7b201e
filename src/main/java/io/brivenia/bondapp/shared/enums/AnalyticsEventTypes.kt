/*
 * Lists the UI interactions reported to analytics, each with its event type string.
 */
package io.brivenia.bondapp.shared.enums

enum class AnalyticsEventTypes(val description: String) {
    BUTTON("button"),
    PULL_TO_REFRESH("pull_to_refresh"),
    BACK_BUTTON("back"),
    UP_BUTTON("up"),
    TO_LIST("to_list"),
    TO_GRID("to_grid")
}
