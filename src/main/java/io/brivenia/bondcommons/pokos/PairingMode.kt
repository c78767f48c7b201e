/*
 * Names the pairing modes. Each mode keeps its JSON string twice: in @SerializedName for Gson, and
 * in value for from().
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.SerializedName

enum class PairingMode(val value: String) {
	@SerializedName("pair")
	PAIR("pair"),

	@SerializedName("unpair")
	UNPAIR("unpair"),

	@SerializedName("toggle_pair")
	TOGGLE_PAIR("toggle_pair"),

	@SerializedName("bidirectional_pair")
	BIDIRECTIONAL_PAIR("bidirectional_pair"),

	@SerializedName("bidirectional_unpair")
	BIDIRECTIONAL_UNPAIR("bidirectional_unpair"),

	@SerializedName("unknown")
	UNKNOWN("unknown");

	val isBidirectional: Boolean get() {
		return this == BIDIRECTIONAL_PAIR || this == BIDIRECTIONAL_UNPAIR
	}

	val isUnpair: Boolean get() {
		return this == UNPAIR || this == BIDIRECTIONAL_UNPAIR
	}

	/**
	 * TOGGLE_PAIR and UNKNOWN leave isPair and isUnpair both false.
	 */
	val isPair: Boolean get() {
		return this == PAIR || this == BIDIRECTIONAL_PAIR
	}

	companion object {

		/**
		 * Builds a value-to-mode map on each call and returns null, not UNKNOWN, for a string that
		 * matches no value exactly, such as "Pair".
		 */
		fun from(value: String) = entries.associateBy(PairingMode::value)[value]

	}
}
