package brivenia.io.bondcommons.dataclasses

/**
 * Up or down, each paired with its lowercase string in value.
 */
enum class Direction(val value: String) {
    UP("up"),
    DOWN("down"),
}
