/*
 * Maps header and ordinary cells to the integer codes 1 and 2.
 */
package io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter

enum class RemoteAddressCellType(val value: Int) {
    HEADER(1),
    CELL(2)
}
