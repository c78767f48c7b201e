/*
 * Holds what the backup list shows: this bond's snapshots, other bonds' snapshots by name, and a
 * section flag.
 */
package io.brivenia.bondapp.modules.snapshots.listbackups

import brivenia.io.bondcommons.dataclasses.BondSnapshot

data class BackupListContent(
    val thisBondTitle: String,
    val thisBondSnapshots: List<BondSnapshot>,
    val otherBondSnapshots: Map<String, List<BondSnapshot>>,
    val showOtherBondsSection: Boolean
)
