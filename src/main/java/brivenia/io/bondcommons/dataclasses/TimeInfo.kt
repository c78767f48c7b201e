package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * Time information from the Bond
 *
 * @param initialNode The initial TopicTreeNode
 *
 * @constructor Create a new TimeInfo instance
 *
 */
class TimeInfo(initialNode: TopicTreeNode) {
    /**
     * Unix time. This can be useful to correctly display events and time stamps in an application that
     * is preserving state
     *
     */
    var unixTime: Long? = null

    /**
     * Whether the time has been set
     * Check this before relying on any time stamps
     */
    var isTimeSet: Boolean? = null

    /**
     * Current [timezone](https://en.wikipedia.org/wiki/Tz_database) value
     *
     */
    var timezone: String? = null

    /**
     * Grid location
     *
     */
    var gridLocation: String? = null

    /**
     * The TopicTreeNode associate with the TimeInfo instance
     *
     */
    var node: TopicTreeNode = initialNode
        set(value) {
            // Re-reading a replacement node never clears fields: a key absent from the new node
            // leaves the previous value in place.
            field = value
            fromNode()
        }

    /**
     * Placed after all property declarations so fromNode writes to fields that are already
     * initialized.
     */
    init {
        fromNode()
    }

    /**
     * A value of the wrong type is skipped like a missing one, so unixTime can stay null even when
     * "unix_time" is present.
     */
    private fun fromNode() {
        // Update time information if available
        node.values["unix_time"]?.asLongOrNull()?.let { unixTime = it }

        // Update time set status if available
        node.values["time_set"]?.asBooleanOrNull()?.let { isTimeSet = it }

        // Update timezone if available
        node.values["tz"]?.asStringOrNull()?.let { timezone = it }

        // Update grid location if available
        node.values["grid"]?.asStringOrNull()?.let { gridLocation = it }
    }
}
