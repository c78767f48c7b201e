/*
 * Keeps a tree of topics that mirrors nested JSON, where each node holds plain values, child nodes
 * and its "_" hash. Incoming JSON goes through update, which skips hash-only content below the
 * root and otherwise adds, replaces or removes values and children, returning whether anything
 * changed. isExpanded is stored per node, read from an "isExpanded" key, and walked by
 * hasUnexpandedChildren. toJsonObject and fromJson convert between the tree and the same JSON
 * shape, with "_" and "isExpanded" as reserved keys.
 */
package brivenia.io.bondcommons.datastructures

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.removeIfExisting
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondcommons.extensions.toJsonString
import brivenia.io.bondcommons.extensions.toMap
import brivenia.io.bondcommons.extensions.topicToRegex

data class TopicTreeNode(
    var treeID: String,
    var hash: String?,
    var name: String,
    var values: HashMap<String, JsonElement>,
    var children: HashMap<String, TopicTreeNode>,
    var parent: TopicTreeNode?,
    var isExpanded: Boolean?
) {

    operator fun get(key: String) = children[key]

    /**
     * Joins names up the parent chain with "/", so parent "a/b" and name "c" give "a/b/c", and a
     * nameless root adds no leading slash: child "a" gives "a".
     */
    fun getFullTopic(): String {
        val parentTopic = parent?.getFullTopic()?.removeSuffix("/").orEmpty()
        return "$parentTopic/$name".removePrefix("/")
    }

    /**
     * Also sets isExpanded as it walks. An expanded node with no children returns false, and an
     * unexpanded node that is not ignored returns true.
     */
    fun hasUnexpandedChildren(ignoreTopics: List<String>): Boolean {
        if (ignoreTopics.any { ignoreTopicRegexRaw ->
            val ignoreTopicRegex = ignoreTopicRegexRaw.topicToRegex()
            ignoreTopicRegex.matches(getFullTopic())
        }) {
            return false
        }

        // A node whose hash equals this literal always counts as expanded.
        if (hash == "00000000") {
            isExpanded = true
        }

        // A node with values but no children is treated as already expanded instead of reporting
        // unexpanded children.
        if (isExpanded != true && values.isNotEmpty() && children.isEmpty()) {
            BondLogger.logDebug("[$treeID] Unexpanded children corner case for topic '${getFullTopic()}'")
            isExpanded = true
        }

        if (isExpanded == true) {
            return children.any { child ->
                child.value.hasUnexpandedChildren(ignoreTopics)
            }
        }

        return true
    }

    fun setAllUnderAsExpanded(isExpanded: Boolean?) {
        this.isExpanded = isExpanded
        for (child in children) {
            child.value.setAllUnderAsExpanded(isExpanded)
        }
    }

    /**
     * True when the content has no "_" hash or one that differs from this node's. After that, only
     * nested objects with no matching child node or a detected change count; plain values never
     * do.
     */
    private fun hasChangedChildren(content: JsonObject): Boolean {
        val contentHash = content["_"]?.asStringOrNull() ?: return true
        if (hash != contentHash) {
            return true
        }

        val childTopics = content.keySet().filter { key ->
            key != "_" && key != "isExpanded" && key != "__"
        }
        return childTopics.any { childTopic ->
            val childContent = content[childTopic]
            val childHasChange = (childContent is JsonObject) && (
                children[childTopic] == null || hasChangedChildren(childContent)
            )
            childHasChange
        }
    }

    /**
     * False only when the node has no children and no values other than the "_" and "isExpanded"
     * keys.
     */
    private fun getHasContent(): Boolean {
        return !(children.isEmpty() && values.filterKeys { key -> key != "_" && key != "isExpanded" }.isEmpty())
    }

    /**
     * Starts at depth 0, so the root always takes the content, even when it carries only a hash.
     */
    fun update(content: JsonObject) = updateWithDepth(content, 0)

    private fun updateWithDepth(content: JsonObject, depth: Int): Boolean {
        // The flag is taken out before the entry-count checks below. Those checks then see only
        // "_", or "__" plus one other key.
        val newIsExpanded = content.removeIfExisting("isExpanded")?.asBooleanOrNull()

        // Below the root, content carrying only a hash is skipped unless the node is expanded
        val isHashBypassed =
            content["_"]?.asStringOrNull() == "00000000" || !(
                content.toAnyHashMap()?.isNotEmpty() != false && (
                    (content.has("_") && content.entrySet().size == 1) ||
                        (content.has("__") && content.entrySet().size == 2)
                    )
                ) || newIsExpanded == true || depth == 0

        // Example: {"_":"abc"} at depth 1 returns false and leaves the node as it was.
        // {"_":"abc","isExpanded":true} is applied.
        if (!isHashBypassed) {
            return false
        }

        var hasChanged = false
        content["_"]?.asStringOrNull()?.let { contentHash ->
            hasChanged = hash != contentHash
            hash = contentHash
        }

        // Existing keys missing from the new content are removed. Every change is folded into the
        // returned flag.
        if (hash == null || hasChanged || !getHasContent() || hasChangedChildren(content)) {
            val topicsToRemove = values.keys
                .union(children.keys)
                .filter { existingTopic -> !content.keySet().contains(existingTopic) }
            for (topicToRemove in topicsToRemove) {
                children.remove(topicToRemove)
                values.remove(topicToRemove)
                hasChanged = true
            }

            // Skips "_", "__", "isExpanded" and keys with a single leading underscore, so "_x" is
            // ignored but "__x" is kept. map runs for every key before any, so no child update is
            // cut short.
            val hasChangedInChildren = content.keySet()
                .filter { topic ->
                    topic != "_" && topic != "__" &&
                        !((topic.startsWith("_") && !topic.startsWith("__")) || topic == "isExpanded")
                }
                .map { childTopic ->
                    val contentValue = content[childTopic]
                    if (contentValue is JsonObject) {
                        val childNode = children[childTopic]
                        if (childNode == null) {
                            // A new child gets isExpanded true only when its hash is the literal.
                            // Otherwise it gets null, unless its content sets the flag.
                            val childIsExpanded = if (contentValue["_"]?.asStringOrNull() == "00000000") true else null
                            children[childTopic] = create(treeID, childTopic, contentValue, this, childIsExpanded)
                            true
                        } else {
                            childNode.updateWithDepth(contentValue, depth + 1)
                        }
                    } else if (values[childTopic] == contentValue) {
                        false
                    } else {
                        values[childTopic] = contentValue
                        true
                    }
                }
                .any { hasChangedInChild -> hasChangedInChild }

            hasChanged = hasChanged || hasChangedInChildren
        }

        // The flag is applied even when the content itself was not processed.
        newIsExpanded?.let { isExpanded = newIsExpanded }

        return hasChanged
    }

    /**
     * Key order is "_", values, children, "isExpanded". A child with the same key as a value
     * replaces it in the result.
     */
    fun toJsonObject(): JsonObject {
        val result = JsonObject()
        hash?.let { result.addProperty("_", it) }
        // The maps are copied while locked, and the copies are iterated.
        synchronized(values) {
            HashMap(values).forEach { (key, value) ->
                result.add(key, value)
            }
        }

        synchronized(children) {
            HashMap(children).forEach { (key, value) ->
                result.add(key, value.toJsonObject())
            }
        }
        isExpanded?.let { result.addProperty("isExpanded", it) }
        return result
    }

    override fun toString(): String {
        val jsonObject = toJsonObject()
        // Keys are sorted for a stable string. If the map conversion gives null, the raw
        // JsonObject text is used.
        val objectMap = jsonObject.toAnyHashMap()?.toSortedMap()?.toJsonString()
        return objectMap ?: jsonObject.toString()
    }

    /**
     * parent is left out of equals and hashCode, because children point back to their parent and
     * comparing it would loop. Children are compared recursively.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TopicTreeNode) {
            return false
        }
        return other.treeID == this.treeID &&
            other.hash == this.hash &&
            other.name == this.name &&
            other.values == this.values &&
            other.children == this.children &&
            other.isExpanded == this.isExpanded
    }

    /**
     * Topics are sorted within values and within children. "isExpanded" is always present, with
     * null when it is unset.
     */
    fun orderedTopicsToString(): String {
        val orderedMap = LinkedHashMap<String, String?>()
        hash?.let { orderedMap["_"] = it }
        synchronized(values) {
            for (topic in values.keys.sortedBy { it }) {
                orderedMap[topic] = values[topic].toString()
            }
        }
        synchronized(children) {
            for (topic in children.keys.sortedBy { it }) {
                orderedMap[topic] = children[topic]?.orderedTopicsToString()
            }
        }
        orderedMap["isExpanded"] = isExpanded?.toString()
        return orderedMap.toString()
    }

    override fun hashCode(): Int {
        var result = treeID.hashCode()
        result = 31 * result + (hash?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        result = 31 * result + values.hashCode()
        result = 31 * result + children.hashCode()
        result = 31 * result + (isExpanded?.hashCode() ?: 0)
        return result
    }

    companion object {
        fun create(
            treeID: String,
            topic: String,
            content: JsonObject,
            parent: TopicTreeNode?,
            isExpanded: Boolean?
        ): TopicTreeNode {
            val hash = content["_"]?.asStringOrNull()
            // An "isExpanded" key in the content overrides the argument.
            val newIsExpanded = content["isExpanded"]?.asBooleanOrNull() ?: isExpanded
            return TopicTreeNode(treeID, hash, topic, hashMapOf(), hashMapOf(), parent, newIsExpanded).also {
                // The new node starts empty, so update always fills it from the content.
                it.update(content)
            }
        }

        /**
         * Rebuilds the tree as it is, without update's skipping or change detection. Nested
         * objects become children, and the other entries become values.
         */
        fun fromJson(treeID: String, name: String, parent: TopicTreeNode?, json: JsonObject): TopicTreeNode {
            val hash = json["_"]?.asStringOrNull()
            val isExpanded = json["isExpanded"]?.asBooleanOrNull()
            val contentMap = json.toMap()?.filterKeys { key -> key != "_" && key != "isExpanded" }?.toHashMap()
            val values = contentMap?.filterValues { it !is JsonObject }?.toHashMap() ?: hashMapOf()

            // Children are attached after the node is built so that each child can take the new
            // node as its parent.
            return TopicTreeNode(treeID, hash, name, values, hashMapOf(), parent, isExpanded).also { newTopicTreeNode ->
                newTopicTreeNode.children = contentMap?.filterValues {
                    it is JsonObject
                }?.mapValues { (key, content) ->
                    TopicTreeNode.fromJson(treeID, key, newTopicTreeNode, content as JsonObject)
                }?.toHashMap() ?: hashMapOf()
            }
        }
    }
}
