/*
 * Holds the backup event names as constants matching the literals used in the logging extensions;
 * being private, they are visible only in this file.
 */
package io.brivenia.bondapp.modules.snapshots

private object EventNames {

    const val CREATE_BACKUP_ERROR = "create_backup_error"
    const val CREATE_BACKUP_SUCCESS = "create_backup_success"
    const val CREATE_BACKUP_TAPPED = "create_backup_tapped"

    const val DELETE_BACKUP_TAPPED = "delete_backup_tapped"

    const val RESTORE_BACKUP_ERROR = "restore_backup_error"
    const val RESTORE_BACKUP_SUCCESS = "restore_backup_success"
    const val RESTORE_BACKUP_TAPPED = "restore_backup_tapped"
}
