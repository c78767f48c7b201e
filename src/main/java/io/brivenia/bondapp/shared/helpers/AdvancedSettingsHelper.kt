/*
 * Keeps advanced settings for each device in memory, in three maps keyed by bond ID and device ID
 * joined with a colon, so they last only as long as the process. Setting a frequency also
 * overwrites the stored signal type, which keeps the two in step unless setSignalType is called
 * later. Each getter falls back to a derived or default value when nothing was stored.
 */
package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondapp.shared.enums.SignalType

import kotlin.math.roundToInt

object AdvancedSettingsHelper {
    private val signalTypeMap = HashMap<String, SignalType>()
    private val frequencyMap = HashMap<String, Int?>()
    private val searchRemoteDatabaseMap = HashMap<String, Boolean>()

    private fun getMapKey(bondID: String, deviceID: String): String {
        return "$bondID:$deviceID"
    }

    /**
     * An explicitly stored type wins; otherwise a stored frequency of 38 gives INFRARED, any other
     * stored number gives RADIO_FREQUENCY, and no entry gives AUTO.
     */
    fun getSignalType(bondID: String, deviceID: String): SignalType {
        return signalTypeMap[getMapKey(bondID, deviceID)]
            ?: when (frequencyMap[getMapKey(bondID, deviceID)]) {
                38 -> SignalType.INFRARED
                null -> null
                else -> SignalType.RADIO_FREQUENCY
            } ?: SignalType.AUTO
    }

    fun setSignalType(bondID: String, deviceID: String, signalType: SignalType) {
        signalTypeMap[getMapKey(bondID, deviceID)] = signalType
    }

    fun getFrequencyInMHz(bondID: String, deviceID: String): Float? {
        val frequencyInHz = frequencyMap[getMapKey(bondID, deviceID)]
        return frequencyInHz?.let { it.toFloat() / 1_000 }
    }

    /**
     * The value is multiplied by 1000 and rounded: 2.5 is stored as 2500 (RADIO_FREQUENCY), 0.038
     * as 38 (INFRARED), and null clears it and sets AUTO.
     */
    fun setFrequencyInMHz(bondID: String, deviceID: String, frequencyInMHz: Float?) {
        val frequencyInHz = if (frequencyInMHz != null) {
            (frequencyInMHz * 1_000).roundToInt()
        } else {
            null
        }
        frequencyMap[getMapKey(bondID, deviceID)] = frequencyInHz
        signalTypeMap[getMapKey(bondID, deviceID)] = if (frequencyInHz == null) {
            SignalType.AUTO
        } else if (frequencyInHz == 38) {
            SignalType.INFRARED
        } else {
            SignalType.RADIO_FREQUENCY
        }
    }

    fun shouldSearchRemoteDatabase(bondID: String, deviceID: String): Boolean {
        // Unset devices default to true.
        return searchRemoteDatabaseMap[getMapKey(bondID, deviceID)] ?: true
    }

    fun setSearchRemoteDatabase(bondID: String, deviceID: String, searchRemoteDatabase: Boolean) {
        searchRemoteDatabaseMap[getMapKey(bondID, deviceID)] = searchRemoteDatabase
    }

    fun getSignalFrequency(bondID: String, deviceID: String): Int? {
        // INFRARED always reports 38, whatever frequency is stored.
        return if (signalTypeMap[getMapKey(bondID, deviceID)] == SignalType.INFRARED) {
            38
        } else {
            frequencyMap[getMapKey(bondID, deviceID)]
        }
    }
}
