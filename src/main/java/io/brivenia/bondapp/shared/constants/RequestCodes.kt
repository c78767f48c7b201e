/*
 * Integer codes for matching a request with its reply. Every value is distinct and below 65536,
 * inside the 16-bit range AndroidX's FragmentActivity accepts for request codes; a new code must
 * keep both.
 */
package io.brivenia.bondapp.shared.constants

object RequestCodes {

    const val SELECT_LOCATION = 1111
    const val ADDRESS_AUTOCOMPLETE = 1121

    const val REMOVE_DEVICE = 1112

    const val BACKUP_BEFORE_UPDATE = 1113

    const val INVITE_FLOW = 1122
    const val BUSINESS_CONTACT = 1123

    const val INVITE_SUCCESS = 1124

    const val SCENE_DETAILS = 5112

    const val SELECT_COMMANDS = 2111

    const val MULTIWAY = 4111

    const val SELECT_WHEN = 3111
    const val SELECT_WHAT = 3112
    const val SELECT_REPEAT = 3113
    const val ADD_SCHEDULE = 3114

    const val NEW_SCENE = 5113
    const val SELECT_SUBTYPE = 5111
    const val SELECT_TECHNOLOGY = 6111
    const val SELECT_CHANNEL = 7111

    const val NOTIFICATIONS = 5114

    const val BLUETOOTH_PERMISSIONS = 6112
}
