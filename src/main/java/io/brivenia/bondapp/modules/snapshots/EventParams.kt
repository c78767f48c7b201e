/*
 * Private key names for the backup and restore bond ID parameters.
 */
package io.brivenia.bondapp.modules.snapshots

private object EventParams {

    const val BACKUP_BOND_ID = "backup_bond_id"
    const val RESTORE_BOND_ID = "restore_bond_id"
}
