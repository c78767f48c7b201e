package brivenia.io.bondcommons.extensions

/**
 * Two upper-case hex digits a byte, e.g. [0xDD, 0x0A] gives "DD0A".
 */
fun ByteArray.toHexString(): String = joinToString("") { "%02X".format(it) }

/**
 * The byte at index read as 0..255.
 */
fun ByteArray.unsigned(index: Int): Int = this[index].toInt() and 0xFF
