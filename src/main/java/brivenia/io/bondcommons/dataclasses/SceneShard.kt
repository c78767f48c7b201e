/*
 * Holds a scene shard's fields decoded from a TopicTreeNode. fromNode decodes them at construction
 * and again each time node is reassigned, so the vars follow the latest node. A field is
 * overwritten only when its key is present and well-formed, so a missing or malformed key keeps
 * the previous value instead of resetting it.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toMap

/** A Bond Home's Scene Shard.
 *
 *  @property bondID The Bond ID to which this Shard belongs.
 *  @property id The Shard's ID.
 *  @property name The Shard name.
 */
class SceneShard internal constructor(val id: String, val bondID: String, initialNode: TopicTreeNode) {
    /**
     * These vars are filled by fromNode; assigning one directly does not change node, and the next
     * node assignment may overwrite it.
     */
    var importedFrom:   String?                = null
    var localHash:      String?                = null
    var modifiedTimestamp: Long?               = null
    var name:           String?                = null
    var sceneActions:   List<SceneAction>      = listOf()
    var locations:      List<String>           = listOf()
    var types:          List<DeviceType>       = listOf()
    var actions:        List<String>           = listOf()
    var schedules:      List<BondSchedule>     = listOf()

    /** The [TopicTreeNode] storage associated with this `SceneShard`. */
    var node: TopicTreeNode = initialNode
        set(value) {
            // The field is stored before fromNode runs so the parse reads the new node.
            field = value
            fromNode()
        }

    /**
     * Needed because the setter does not run for the initial constructor value.
     */
    init {
        fromNode()
    }

    private fun fromNode() {
        //------------------------------------------------------------
        // Extract values from the node.
        node.values["name"]?.asStringOrNull()?.let {
            name = it
        }

        // Entries that are not objects, or that SceneAction.from returns null for, are dropped, so
        // the list can be shorter than the array.
        node.values["actors"]?.asJsonArrayOrNull()?.let { jarrActors ->
            sceneActions = jarrActors
                .mapNotNull { it.asJsonObjectOrNull() }
                .mapNotNull { SceneAction.from(it, bondID) }
        }

        // Entries that are not strings, or that DeviceType.from maps to null, are skipped.
        node.values["types"]?.asJsonArrayOrNull()?.let { jarrTypes ->
            types = jarrTypes.mapNotNull { it.asStringOrNull()?.let { s ->
                DeviceType.from(s)
            } } }

        node.values["locations"]?.asJsonArrayOrNull()?.let { jarrLocations ->
            locations = jarrLocations.mapNotNull { it.asStringOrNull() }
        }

        node.values["actions"]?.asJsonArrayOrNull()?.let { jarrActions ->
            actions = jarrActions.mapNotNull { it.asStringOrNull() }
        }

        // Schedules come from the "skeds" child node, not from values; each entry's key goes to
        // BondSchedule.fromJson with an owner naming this scene and its bond, and non-object
        // entries are dropped.
        node.get("skeds")?.toJsonObject()?.toMap()?.let { skedObjects ->
            schedules = skedObjects.entries.mapNotNull { skedEntry ->
                skedEntry.value.asJsonObjectOrNull()?.let {
                    BondSchedule.fromJson(it, skedEntry.key, BondSchedule.Owner.Scene(id, listOf(bondID)))
                }
            }
        }

        node.values["imported_from"]?.asStringOrNull()?.let {
            importedFrom = it
        }

        // Local metadata.
        node.values["__"]?.asStringOrNull()?.let {
            localHash = it
        }

        // A value that does not parse as a Long, such as "abc", leaves modifiedTimestamp
        // unchanged.
        node.values["__modified"]?.asStringOrNull()?.let {
            it.toLongOrNull()?.let { n -> modifiedTimestamp = n }
        }
    }

    /**
     * Prints the node's JSON, so direct edits to the vars do not show here.
     */
    override fun toString(): String = node.toJsonObject().toString()
}
