/*
 * Lists the outcomes of a permission check, including location being off.
 */
package io.brivenia.bondapp.shared.enums

enum class PermissionState {
    GRANTED,
    LOCATION_OFF,
    DENIED,
    NEVER_ASK_AGAIN,
    GO_TO_SETTINGS
}
