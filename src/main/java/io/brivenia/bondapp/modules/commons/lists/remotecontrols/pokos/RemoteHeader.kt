/*
 * Section header row that groups the list by category; its identifier is the category itself, and
 * it has no device state to refresh.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import java.util.HashMap

class RemoteHeader(override var category: String?) : RemoteControlCell() {

    override val cellType: RemoteControlCellType = RemoteControlCellType.SECTION
    override val indentifier: String?
        get() = category
    override var activatedColorResource: Int = 0

    override fun refreshState(newState: HashMap<String, Any>) {

    }

    /**
     * Equality uses only category and cell type, so two headers with the same category match. The
     * hashCode below mixes the same two fields with factor 31.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RemoteHeader

        if (category != other.category) return false
        if (cellType != other.cellType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = category?.hashCode() ?: 0
        result = 31 * result + cellType.hashCode()
        return result
    }

}
