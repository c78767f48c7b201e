/*
 * Parses a BLE advertisement payload into a typed record by reading fixed byte offsets. The
 * companion from() passes bytes 4–9 to decodeBondID and bytes 12–15 to decodeFirmwareVersion, and
 * keeps the original array as rawData. A payload shorter than 18 bytes, or an ID that cannot be
 * decoded, yields null. Mode and tech are filled only when bytes 18 and 19 are present.
 */
package io.brivenia.bondble

import brivenia.io.bondcommons.enums.BondBlueColor
import brivenia.io.bondcommons.enums.BondBlueModel
import brivenia.io.bondcommons.extensions.unsigned

data class BondBlueAdvertisementData(val identifier: String,
                                     val advertisementType: Int,
                                     val discoveryAge: Int,
                                     val bondID: String,
                                     val reserved: Int,
                                     val batteryLevel: String,
                                     val fwVersion: String,
                                     val model: BondBlueModel?,
                                     val color: BondBlueColor?,
                                     val mode: Int?,
                                     val tech: Int?,
                                     val rawData: ByteArray) {

    companion object {
        fun from(data: ByteArray): BondBlueAdvertisementData? {
            // Bytes 0–17 are required. With 18 bytes present, every fixed slice below is in range,
            // so decodeBondID always gets six bytes and can fail only on a malformed prefix.
            if (data.size < 18) return null
            val b0 = data.unsigned(0)
            val b1 = data.unsigned(1)
            val identifier = String.format("0x%02X%02X (%02X %02X)", b0, b1, b0, b1)
            val advertisementType = data.unsigned(2)
            val discoveryAge = data.unsigned(3)
            // An invalid ID rejects the whole advertisement, whereas a failed firmware decode only
            // leaves an empty version string.
            val bondID = decodeBondID(data.sliceArray(4..9)) ?: return null
            val reserved = data.unsigned(10)
            val batteryLevel = "${data.unsigned(11)}%"
            val fwVersion = decodeFirmwareVersion(data.sliceArray(12..15)) ?: ""
            val model = BondBlueModel.fromInt(data.unsigned(16))
            val color = BondBlueColor.fromInt(data.unsigned(17))
            // An 18-byte payload gives null mode and tech, and a 19-byte payload gives mode only.
            val mode = if (data.size > 18) data.unsigned(18) else null
            val tech = if (data.size > 19) data.unsigned(19) else null

            return BondBlueAdvertisementData(identifier,
                    advertisementType,
                    discoveryAge,
                    bondID,
                    reserved,
                    batteryLevel,
                    fwVersion,
                    model,
                    color,
                    mode,
                    tech,
                    data)
        }

        // Decodes a 6-byte packed ID: base-27 letter prefix, a two-letter date code and five decimal digits.
        private fun decodeBondID(buffer: ByteArray): String? {
            if (buffer.size != 6) return null

            // Three little-endian bytes form the prefix number. It is read as up to five base-27
            // digits, least significant first, with 1–26 mapped to A–Z. For example, 55 gives
            // digit 1 ('A') and then 2 ('B'), so the prefix is "AB".
            var prefixCode =
                    buffer.unsigned(0) or (buffer.unsigned(1) shl 8) or (buffer.unsigned(2) shl 16)

            val prefix = buildString {
                var index = 0
                while (index < BondBlueConstants.SYNC_SK_ID_PREFIX_DIGITS_MAX) {
                    val digit = prefixCode % BondBlueConstants.SYNC_SK_ID_PREFIX_BASE
                    prefixCode /= BondBlueConstants.SYNC_SK_ID_PREFIX_BASE
                    // A zero digit is accepted only when nothing remains of the code, as trailing
                    // padding. A zero followed by further nonzero digits returns null.
                    if (digit == 0) {
                        if (prefixCode != 0) {
                            return null
                        }
                    } else {
                        append((digit + 64).toChar())
                    }
                    index++
                }
            }

            var postfixCode =
                    buffer.unsigned(3) or (buffer.unsigned(4) shl 8) or (buffer.unsigned(5) shl 16)
            // The next three bytes split into a date sample (the value modulo 145) and an index
            // quotient. Sample 144 renders "XX". Otherwise the first letter is sample mod 12 and
            // the second is sample div 12, so 13 gives "BB" and 14 gives "CB".
            val sample = postfixCode % BondBlueConstants.SYNC_SK_ID_DATE_BASE
            val dateStr = if (sample == BondBlueConstants.SYNC_SK_ID_DATE_SAMPLE) "XX"
            else "" + ('A' + (sample % 12)) + ('A' + (sample / 12))

            postfixCode /= BondBlueConstants.SYNC_SK_ID_DATE_BASE

            val indexStr = buildString {
                var index = 0
                // Emits exactly five digits, least significant first, so a quotient of 123 becomes
                // "32100".
                while (index < BondBlueConstants.SYNC_SK_ID_INDEX_DIGITS) {
                    val digit = postfixCode % BondBlueConstants.SYNC_SK_ID_INDEX_BASE
                    postfixCode /= BondBlueConstants.SYNC_SK_ID_INDEX_BASE
                    append('0' + digit)
                    index++
                }
            }

            return "$prefix$dateStr$indexStr"
        }

        // Decodes a 4-byte little-endian packed firmware version with build, extra, dirty and stage fields.
        private fun decodeFirmwareVersion(fwBytes: ByteArray): String? {
            if (fwBytes.size != 4) return null

            val packed = fwBytes.unsigned(0) or
                (fwBytes.unsigned(1) shl 8) or (fwBytes.unsigned(2) shl 16) or
                    (fwBytes.unsigned(3) shl 24)

            // Bits 0–1 are added to MAJOR_MIN, and bits 2–11 and 12–19 give the next two numbers.
            // Bits 20–23 are build, 24–28 extra, 29 dirty and 30–31 stage. Masking after each
            // shift keeps the fields correct even when bit 31 makes the Int negative.
            val building = (packed shr 20) and 0xF
            val extra = (packed shr 24) and 0x1F
            val dirty = (packed shr 29) and 1
            val stage = (packed shr 30) and 3

            // For example, packed 28693 (1 | 5 shl 2 | 7 shl 12) gives "v4.5.7" with no suffixes.
            val version =
                "v${(packed and 3) + BondBlueConstants.MAJOR_MIN}" +
                ".${(packed shr 2) and 0x3ff}" +
                ".${((packed shr 12) and 0xFF).toInt()}"

            val builder = StringBuilder(version)
            if (building > 0) {
                builder.append(".$building")
            }
            if (extra > 0) {
                // An extra equal to the 5-bit maximum of 31 prints "-xx" instead of its number.
                if (extra == BondBlueConstants.SYNC_VERSION_EXTRA_MAX.toInt()) {
                    builder.append("-xx")
                } else {
                    builder.append("-$extra")
                }
            }
            if (dirty > 0) {
                builder.append("-dirty")
            }
            // Stage 0, the master value, adds no suffix.
            if (stage == BondBlueConstants.SYNC_VERSION_STAGE_BETA.toInt()) {
                builder.append("-beta")
            } else if (stage == BondBlueConstants.SYNC_VERSION_STAGE_ALPHA.toInt()) {
                builder.append("-alpha")
            } else if (stage == BondBlueConstants.SYNC_VERSION_STAGE_DEVELOP.toInt()) {
                builder.append("-dev")
            }
            return builder.toString()
        }
    }
}
