/*
 * Extension functions on AnalyticsHelper that log backup create, delete and restore events. Each
 * one builds a map holding the bond ID, or the backup and restore bond IDs, adds the error
 * description on failures, and passes the map to trackEvent under a fixed event name.
 */
package io.brivenia.bondapp.modules.snapshots

import io.brivenia.bondapp.shared.analytics.AnalyticsHelper

import brivenia.io.bondcommons.extensions.bondErrorDescription

internal fun AnalyticsHelper.logCreateBackupTapped(bondID: String) {
    val eventParams = hashMapOf<String, Any?>(
        "bond_id" to bondID
    )
    trackEvent("create_backup_tapped", eventParams)
}

internal fun AnalyticsHelper.logCreateBackupSuccess(bondID: String) {
    val eventParams = hashMapOf<String, Any?>(
        "bond_id" to bondID
    )
    trackEvent("create_backup_success", eventParams)
}

/**
 * The error is sent as its bondErrorDescription text, not as the Throwable itself.
 */
internal fun AnalyticsHelper.logCreateBackupError(bondID: String, throwable: Throwable) {
    val eventParams = hashMapOf<String, Any?>(
        "bond_id" to bondID,
        "error" to throwable.bondErrorDescription
    )
    trackEvent("create_backup_error", eventParams)
}

/**
 * Although the name refers to a confirmed delete, it reports the delete_backup_tapped event.
 */
internal fun AnalyticsHelper.logDeleteBackupConfirmedTapped(bondID: String) {
    val eventParams = hashMapOf<String, Any?>(
        "bond_id" to bondID
    )
    trackEvent("delete_backup_tapped", eventParams)
}

/**
 * Logs the bond the backup came from and the bond it is restored to under separate keys.
 */
internal fun AnalyticsHelper.logRestoreBackupTapped(backupBondID: String, restoreBondID: String) {
    val eventParams = hashMapOf<String, Any?>(
        "backup_bond_id" to backupBondID,
        "restore_bond_id" to restoreBondID
    )
    trackEvent("restore_backup_tapped", eventParams)
}

internal fun AnalyticsHelper.logRestoreBackupSuccess(backupBondID: String, restoreBondID: String) {
    val eventParams = hashMapOf<String, Any?>(
        "backup_bond_id" to backupBondID,
        "restore_bond_id" to restoreBondID
    )
    trackEvent("restore_backup_success", eventParams)
}

internal fun AnalyticsHelper.logRestoreBackupError(backupBondID: String, restoreBondID: String, throwable: Throwable) {
    val eventParams = hashMapOf<String, Any?>(
        "backup_bond_id" to backupBondID,
        "restore_bond_id" to restoreBondID,
        "error" to throwable.bondErrorDescription
    )
    trackEvent("restore_backup_error", eventParams)
}
