/*
 * Models a device's commission progress as four optional phases, each with a status, and derives
 * from them the current phase, completion and the failed phase. The companion's fromJson builds an
 * instance from the JSON keys setup, identify_dev, create_dev and test_dev. The currentPhase,
 * isCompleted, hasFailed and getFailedPhase members all read the same four fields.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.enums.CommissionPhaseStatus
import brivenia.io.bondcommons.enums.CommissionPhaseType
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull

/**
 * Tracks the commission process status for a device.
 *
 * The commission process consists of four phases:
 * 1. Setup
 * 2. Identify Dev
 * 3. Create Dev
 * 4. Test Dev (optional)
 */
data class CommissionState(
    val setup: CommissionPhase?,
    val identifyDev: CommissionPhase?,
    val createDev: CommissionPhase?,
    val testDev: CommissionPhase?
){
    /**
     * Checks run in a fixed order: a test phase that is not PENDING wins, then the later RUNNING
     * phase before an earlier one. For example, setup COMPLETED with identifyDev RUNNING yields
     * IDENTIFYING.
     */
    val currentPhase: CommissionPhaseType?
        get() {
            if(testDev !=null && testDev.status != CommissionPhaseStatus.PENDING) {
                return CommissionPhaseType.TEST
            }

            if (createDev?.status == CommissionPhaseStatus.RUNNING) {
                return CommissionPhaseType.CREATING
            }

            if (identifyDev?.status == CommissionPhaseStatus.RUNNING) {
                return CommissionPhaseType.IDENTIFYING
            }

            if (setup?.status == CommissionPhaseStatus.RUNNING) {
                return CommissionPhaseType.SETUP
            }

            // This is reached as complete only when testDev is null, because a COMPLETED test
            // phase already returned TEST above.
            if (isCompleted()){
                return CommissionPhaseType.CREATING
            }

            return null
        }

    /**
     * Check if the commission process is completed
     */
    fun isCompleted(): Boolean {
        // A null setup, identifyDev or createDev counts as not completed, while a null testDev is
        // accepted.
        return setup?.status == CommissionPhaseStatus.COMPLETED && identifyDev?.status == CommissionPhaseStatus.COMPLETED && createDev?.status == CommissionPhaseStatus.COMPLETED && (testDev == null || testDev.status == CommissionPhaseStatus.COMPLETED)
    }

    /**
     * Check if any phase has failed
     */
    val hasFailed: Boolean
        get() = listOfNotNull(setup, identifyDev, createDev, testDev).any { it.status == CommissionPhaseStatus.FAILED }

    /**
     * Get the failed phase type if any
     */
    fun getFailedPhase(): CommissionPhaseType? {
        // Phases are checked in process order, so the earliest failed phase is returned when
        // several have failed.
        if (setup?.status == CommissionPhaseStatus.FAILED) return CommissionPhaseType.SETUP
        if (identifyDev?.status == CommissionPhaseStatus.FAILED) return CommissionPhaseType.IDENTIFYING
        if (createDev?.status == CommissionPhaseStatus.FAILED) return CommissionPhaseType.CREATING
        if (testDev?.status == CommissionPhaseStatus.FAILED) return CommissionPhaseType.TEST
        return null
    }

    companion object {
        fun fromJson(json: JsonObject?): CommissionState? {
            // Any exception during parsing gives null for the whole state instead of a partly
            // built one.
            return try {
                if (json == null) {
                    null
                } else {
                CommissionState(
                    setup = CommissionPhase.fromJson(json["setup"]?.asJsonObjectOrNull()),
                    identifyDev = CommissionPhase.fromJson(json["identify_dev"]?.asJsonObjectOrNull()),
                    createDev = CommissionPhase.fromJson(json["create_dev"]?.asJsonObjectOrNull()),
                    testDev = CommissionPhase.fromJson(json["test_dev"]?.asJsonObjectOrNull())
                )}
            } catch (e: Exception) {
                null
            }
        }
    }
}
