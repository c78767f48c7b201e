/*
 * Integer result codes a screen can report back. All are positive and distinct, so none equals
 * Activity.RESULT_OK (-1) or RESULT_CANCELED (0). LOCATION_SELECTED shares 1112 with
 * RequestCodes.REMOVE_DEVICE, which causes no clash while request and result codes are compared
 * separately.
 */
package io.brivenia.bondapp.shared.constants

object ResultCodes {

    const val LOCATION_SELECTED = 1112
    const val CLOSE_FLOW = 676

    const val SIDEKICK_DELETED = 8251

    const val DEVICE_DELETED = 8252

    const val WIDGET_CREATED = 9623
    const val MOTOR_PAIRING_FW_COMPLETED = 8260

    const val INVITE_FLOW_DONE = 8271
    const val INVITE_ACCEPTED_DONE = 8273

    const val HOME_CHANGED = 8270

    const val SCHEDULE_CREATED = 7129

    const val SCENE_DELETED = 7125
    const val SCENE_ACTION_SAVED = 7126
    const val SCENE_PARTIALLY_SAVED = 7127
    const val SCENE_SAVED = 7128

    const val GROUP_DELETED = 7124

    const val RECORD_COMMAND_CANCELED = 8361

    const val COMMAND_RECORDED = 8362

    const val RECORD_AGAIN = 8363

    const val RESTART_RECORDING = 8364
}
