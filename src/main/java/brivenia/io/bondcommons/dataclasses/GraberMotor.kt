/*
 * Decodes a single discovery motor entry from JSON, rejecting any entry with an absent or unusable
 * field. It also flags motors whose account id equals the unassigned marker.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * A motor entry from the Graber discovery results.
 */
public class GraberMotor(
    public val mac: String?,
    public val rssi: Int?,
    public val name: String?,
    public val position: Int?,
    public val battery: Int?,
    public val accountId: String?
) {
    public companion object {
        public const val UNASSIGNED_ACCOUNT_ID: String = "00000000"
        
        /**
         * Returns null and logs the raw JSON when any of the six fields is missing or rejected by
         * its asXOrNull helper. As a result, every motor it builds has all values non-null despite
         * the nullable types.
         */
        public fun from(json: JsonObject): GraberMotor? {
            val mac = json.get("mac")?.asStringOrNull()
            val rssi = json.get("rssi")?.asIntOrNull()
            val name = json.get("name")?.asStringOrNull()
            val position = json.get("position")?.asIntOrNull()
            val battery = json.get("battery")?.asIntOrNull()
            val accountId = json.get("account_id")?.asStringOrNull()
            
            if (mac == null || rssi == null || name == null
                || position == null || battery == null || accountId == null
            ) {
                BondLogger.logDebug("[Graber] motor decode failed (missing/mistyped field): $json", "Graber")
                return null
            }
            
            return GraberMotor(mac, rssi, name, position, battery, accountId)
        }
    }
    
    /**
     * This is an exact string match, so a null or differently formatted id counts as assigned.
     */
    public val isUnassigned: Boolean
        get() = accountId == UNASSIGNED_ACCOUNT_ID
}
