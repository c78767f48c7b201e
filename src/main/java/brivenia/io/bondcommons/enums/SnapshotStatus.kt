/*
 * Maps integer snapshot codes to states; from gives null for unlisted codes such as 3.
 */
package brivenia.io.bondcommons.enums

enum class SnapshotStatus (val value: Int){
    NOT_RUNNING(0),
    STILL_RUNNING(1),
    SUCCESS(2),
    FAILURE(-1);

    companion object {
        fun from(value: Int) = SnapshotStatus.values().associateBy(SnapshotStatus::value)[value]
    }
}
