/*
 * Addresses nodes of a TopicTreeNode tree by slash-separated topic paths, walking child by child
 * from firstNode and returning null at the first missing segment. Only a root update that reports
 * a change notifies the listener.
 */
package brivenia.io.bondcommons.datastructures

import com.google.gson.JsonObject

import brivenia.io.bondcommons.listeners.TopicTreeListener

class TopicTree(
    var firstNode: TopicTreeNode
) {
    constructor(treeID: String, rootTopic: String, content: JsonObject) : this(TopicTreeNode.create(treeID, rootTopic, content, null, null))

    var listener: TopicTreeListener? = null

    private fun findNodeForTopic(topic: String): TopicTreeNode? {
        // Blank segments are dropped, so "/a//b/" walks a then b, and "" or "/" returns the root
        // itself.
        val topicList = topic.split("/").filter { !it.isBlank() }

        var currentNode = firstNode

        topicList.forEach {
            currentNode = currentNode[it] ?: return null
        }

        return currentNode
    }

    fun update(content: JsonObject): Boolean {
        val updateResult = firstNode.update(content)
        if (updateResult) {
            listener?.onTreeUpdated()
        }
        return updateResult
    }

    fun setAllAsExpanded(isExpanded: Boolean?) {
        firstNode.setAllUnderAsExpanded(isExpanded)
    }

    operator fun get(topic: String): TopicTreeNode? {
        return findNodeForTopic(topic)
    }

    operator fun set(topic: String, content: JsonObject) {
        // Unknown topics are ignored, and the listener is not notified even if the node changes.
        val node = get(topic)
        node?.update(content)
    }

    override fun toString(): String {
        return firstNode.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is TopicTree) return false
        return other.firstNode == this.firstNode && other.listener == this.listener
    }

    companion object {
        const val emptyHash = "00000000"
    }
}
