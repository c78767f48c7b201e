/*
 * Holds the editable type, name, location and compliance-region choices for a sidekick being
 * added; the region fields stay null until set.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.info

import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.SidekickType

data class BondSidekickInfoData(
    val type: SidekickType,
    var name: String,
    var location: String,
    var availableComplianceRegions: List<ComplianceRegion>? = null,
    var complianceRegion: ComplianceRegion? = null
)
