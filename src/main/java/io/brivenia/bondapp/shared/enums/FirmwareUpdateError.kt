/*
 * Maps firmware update failures to numeric codes and to string resources for an error title and
 * description; UNKNOWN is -1 and the others run from 100 to 117.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R

/**
 * code is separate from ordinal, so reordering entries leaves each code unchanged.
 */
enum class FirmwareUpdateError(val code : Int) {
    UNKNOWN(-1),
    FAILED_TO_CANCEL_UPDATE(100),
    FAILED_TO_CHECK_IF_UPDATE_IN_PROGRESS(101),
    INVALID_FIRMWARE_TARGET(102),
    FAILED_TO_GET_AVAILABLE_VERSIONS(103),
    NO_FIRMWARE_AVAILABLE(104),
    FAILED_TO_POLL_UPDATE_STATUS(105),
    FIRMWARE_RETURNED_ERROR(106),
    UPDATED_MISMATCH_TARGETED_VERSION(107),
    UPDATED_VERSION_CHECK_FAILED(108),
    UPDATE_PROGRESS_STUCK(109),
    UPDATED_MISMATCH_TARGETED_VERSION_TRY_ON_LOCAL(110),
    WAIT_FOR_WIFI_DISCONNECTION_FAILED(111),
    SCANNING_FOR_BOND_IN_WIFI_FAILED(112),
    WIFI_RECONNECTION_FAILED(113),
    FAILED_TO_DOWNLOAD_FIRMWARE_FILE(114),
    FAILED_TO_CONNECT_BLUETOOTH(115),
    FAILED_TO_POLL_BLE_UPDATE_STATUS(116),
    DISCONNECTED_WHILE_UPDATING(117);

    /**
     * Each enum entry is a single shared instance, so setting this on one entry makes the value
     * visible wherever that entry is used.
     */
    var customMessage : String? = null
    /**
     * Only FIRMWARE_RETURNED_ERROR gets the firmware-failed title; every other entry, UNKNOWN
     * included, uses the communication-failed title.
     */
    val titleResource: Int
        get() = when(this) {
            FIRMWARE_RETURNED_ERROR -> R.string.firmware_update_failed_title_with_error_code
            else -> R.string.firmware_update_communication_failed_title_with_error_code
        }

    /**
     * Recomputed on each read from the entry itself; customMessage plays no part in choosing it.
     */
    val descriptionResource : Int
        get() = when (this) {
            // These three entries share the generic communication message with the else branch.
            FAILED_TO_CANCEL_UPDATE, FAILED_TO_CHECK_IF_UPDATE_IN_PROGRESS, FAILED_TO_POLL_UPDATE_STATUS ->
                R.string.firmware_update_failed_communication_message

            FAILED_TO_GET_AVAILABLE_VERSIONS ->
                R.string.firmware_update_failed_retrieve_latest_version

            INVALID_FIRMWARE_TARGET ->
                R.string.firmware_update_invalid_firmware_target

            NO_FIRMWARE_AVAILABLE ->
                R.string.firmware_update_no_firmware_available

            UPDATED_VERSION_CHECK_FAILED ->
                R.string.firmware_update_failed_check_version

            UPDATED_MISMATCH_TARGETED_VERSION ->
                R.string.firmware_update_mismatch_target_version

            UPDATE_PROGRESS_STUCK ->
                R.string.firmware_update_stuck_error

            UPDATED_MISMATCH_TARGETED_VERSION_TRY_ON_LOCAL ->
                R.string.firmware_update_mismatch_target_version_try_local

            FAILED_TO_DOWNLOAD_FIRMWARE_FILE ->
                R.string.firmware_update_failed_download_file
            
            FAILED_TO_CONNECT_BLUETOOTH -> R.string.firmware_update_failed_to_connect_bluetooth

            FAILED_TO_POLL_BLE_UPDATE_STATUS -> R.string.firmware_update_failed_to_poll_ble_update_status

            DISCONNECTED_WHILE_UPDATING -> R.string.firmware_update_disconnected_while_updating

            UNKNOWN -> R.string.unknown_error

            else -> R.string.firmware_update_failed_communication_message
        }

}
