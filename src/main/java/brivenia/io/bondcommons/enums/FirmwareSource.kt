/*
 * Names two firmware sources with order values: LOCAL 0, CLOUD 1.
 */
package brivenia.io.bondcommons.enums

enum class FirmwareSource(val order: Int) {
    LOCAL(0),
    CLOUD(1),
}
