/*
 * Identifies the five dashboard sections the screen can show.
 */
package io.brivenia.bondapp.modules.dashboard

enum class FragmentID {
    DEVICES,
    GROUPS,
    SCENES,
    SCHEDULES,
    SETTINGS
}
