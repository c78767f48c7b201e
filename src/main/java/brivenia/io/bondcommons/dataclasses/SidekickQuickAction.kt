package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * Represents the value of a Sidekick Quick Action. Quick Actions are
 * presented as a node on a topic, which contains specifically structured
 * parameters.
 */
class SidekickQuickAction(
    val sidekickID: String,
    initialNode: TopicTreeNode
) {
    var name: String? = null
    var label: String? = null
    var links: List<SidekickKeyLink>? = null

    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            // Re-parses on every reassignment; keys the new node lacks reset their fields to null.
            fromNode()
        }

    /**
     * Setters skip the constructor value, so parse here; keep this after the null initializers
     * above, which would otherwise overwrite the parsed fields.
     */
    init {
        fromNode()
    }

    /**
     * A JSON representation of [node].
     */
    val description: String
        get() = jsonObject.toString()

    /**
     * The node's wrapped JSON object.
     */
    val jsonObject: JsonObject
        get() = node.toJsonObject()

    /**
     * Fills the object's fields from the Topic Tree node.
     *
     * The following dictionary values are recognized:
     *
     *     "name"  : A name for the action.
     *     "label" : The label of the action.
     *     "links" : An array of key links, each parsed by [SidekickKeyLink.fromJson].
     */
    private fun fromNode() {

        name = node.values["name"]?.asStringOrNull()
        label = node.values["label"]?.asStringOrNull()
        // Entries that fromJson maps to null are dropped.
        links = node.values["links"]?.asJsonArrayOrNull()?.mapNotNull { SidekickKeyLink.fromJson(it, sidekickID) }
    }
}
