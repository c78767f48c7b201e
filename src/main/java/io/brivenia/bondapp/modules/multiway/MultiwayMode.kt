/*
 * Pairs each multiway mode with a string for lookup.
 */
package io.brivenia.bondapp.modules.multiway

enum class MultiwayMode(val value: String) {
  SWITCH("switch"),
  KEYPAD("keypad");

  companion object {
    /**
     * Exact, case-sensitive match; null if none.
     */
    fun fromString(value: String): MultiwayMode? {
      for (enum in MultiwayMode.values()) {
        if (enum.value == value) return enum
      }
      return null
    }
  }
}
