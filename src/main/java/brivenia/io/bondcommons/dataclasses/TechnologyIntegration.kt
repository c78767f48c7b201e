package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * A BOND Technology Integration
 *
 * @constructor Create a new [TechnologyIntegration] instance
 *
 * @param bondID The Bond ID of the technology from which this integration belongs to
 * @param initialNode The initial [TopicTreeNode] of the integration
 *
 */
@Suppress("unused")
class TechnologyIntegration(
    /**
     * The Bond ID of the technology that this integration belongs to
     *
     */
    val bondID: String,
    initialNode: TopicTreeNode
) {
    /**
     * Status of a technology integration
     */
    enum class TechnologyIntegrationStatus(val value: String) {
        /**
         * The string values are the exact wire spellings matched by from(); renaming one changes
         * which payloads parse.
         */
        RESET(value = "reset"),
        RESOLVING(value = "resolving"),
        CONNECTING(value = "connecting"),
        CONNECTED(value = "connected"),
        READY(value = "ready");

        companion object {
            /**
             * Returns null for any string that matches no entry, including a different letter case
             * such as "Ready".
             */
            fun from(value: String): TechnologyIntegrationStatus? {
                return entries.find { it.value == value }
            }
        }
    }

    /**
     * The name of the Integration
     *
     */
    var name: String? = null

    /**
     * If this integration allow devices (objects) to be added or not
     *
     */
    var enabled: Boolean = false

    /**
     * The status of this technology integration
     *
     */
    var status: TechnologyIntegrationStatus? = null

    /**
     * The number of devices that has been added using this integration
     *
     */
    var deviceCount: Int? = null

    /**
     * The TopicTreeNode associate with this technology
     *
     * @see TopicTreeNode
     *
     */
    var node: TopicTreeNode = initialNode
        set(value) {
            // Setting a new node re-reads it, but enabled, deviceCount and status keep their old
            // values when the new node lacks those keys.
            field = value
            fromNode()
        }

    /**
     * Must stay below the declarations of node and the other properties; initializers run in
     * textual order, so fromNode would otherwise read uninitialized fields.
     */
    init {
        fromNode()
    }

    override fun toString(): String {
        return node.toJsonObject().toString()
    }

    private fun fromNode() {
        // Check if the "enabled" value is available and set it
        node.values["enabled"]?.asBooleanOrNull()?.let { enabled = it }

        // Check if the "dev_count_added" value is available and set it
        node.values["dev_count_added"]?.asIntOrNull()?.let { deviceCount = it }

        // Check if the "status" value is available
        node.values["status"]?.asStringOrNull()?.let {
            // An unrecognized status string overwrites a previously known status with null.
            status = TechnologyIntegrationStatus.from(it)
        }

        // Always reassigned: if the grandparent, its "bridge" child or the "name" value is
        // missing, name becomes null.
        name = node.parent?.parent?.children?.get("bridge")?.values?.get("name")?.asStringOrNull()
    }

    companion object {
        /**
         * Technology integration topics that should be ignored
         *
         */
        val IGNORE_API_TOPICS = listOf(
            "bpup",
            "mqtt",
            "bhk",
        )
    }
}
