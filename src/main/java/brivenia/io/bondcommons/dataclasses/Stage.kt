/*
 * Models a connection stage as fixed singletons plus an Unknown case keeping the raw string; from
 * matches by value, so from("paired") gives Unknown("paired") and from(null) gives
 * Unknown("unknown").
 */
package brivenia.io.bondcommons.dataclasses

sealed class Stage(val value: String) {
    object Idle : Stage("idle")
    object Scanning : Stage("scanning")
    object Connecting : Stage("connecting")
    object Connected : Stage("connected")
    object Sending : Stage("sending")
    data class Unknown(val raw: String) : Stage(raw)

    companion object {
        const val UNKNOWN_RAW = "unknown"
        private val known: List<Stage> by lazy { listOf(Idle, Scanning, Connecting, Connected, Sending) }
        fun from(value: String?): Stage = known.find { it.value == value } ?: Unknown(value ?: UNKNOWN_RAW)
    }
}
