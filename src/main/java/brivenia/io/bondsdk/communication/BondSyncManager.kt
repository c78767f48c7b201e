package brivenia.io.bondsdk.communication

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondConnectionInfo
import brivenia.io.bondcommons.datastructures.TopicTree
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.topicToRegex

internal class BondSyncManager(
    private val connectionInfo: BondConnectionInfo,
    private val startTopic: String,
    private val ignoreTopics: List<String>,
    existingTree: TopicTree?
) {
    private var numberOfRequests = 0
    private var transportCount = hashMapOf<String, Int>()
    private var errorCount = 0
    /**
     * Bluetooth allows only one fetch in flight; other transports use the shared sync thread
     * count.
     */
    private val allowedConcurrently: Int = if (connectionInfo is BondConnectionInfo.Bluetooth) 1 else BondCommunication.syncThreadCount
    private val queue: ArrayList<Flowable<JsonObject>> = arrayListOf()
    private val queueSubject: BehaviorSubject<Flowable<JsonObject>> = BehaviorSubject.create()
    private var data: JsonObject = JsonObject()

    private var debug: Boolean = false

    /**
     * A tree from an earlier sync lets unchanged subtrees be skipped by comparing hashes.
     */
    val tree: TopicTree = existingTree ?: TopicTree(connectionInfo.bondID, startTopic, JsonObject())

    fun sync(): Flowable<JsonObject> {
        val flowable = fetchTopicAndQueueChildren(startTopic)
        queue.add(flowable)

        val start = Date().time

        val flow = iterateQueue().toFlowable()

        // Every child is written into data as it arrives, so the final value is always the whole
        // merged data object rather than any single response.
        return flow.reduce { _, _ -> data }
            .doOnSubscribe { queueSubject.onNext(flowable) }.doOnSuccess {
                val end = Date().time
                val duration = (end - start).toDuration(DurationUnit.MILLISECONDS)
                // Example: 3725042 ms is shown as "01:02:05.042"; dividing nanoseconds by 1000
                // twice gives milliseconds.
                val format = duration.toComponents { hours, minutes, seconds, nanoseconds ->
                    String.format(
                        "%02d:%02d:%02d.%03d",
                        hours,
                        minutes,
                        seconds,
                        nanoseconds / 1000 / 1000
                    )
                }
                if (debug)
                    BondLogger.logVerbose("DONE SYNCING ${connectionInfo.bondID}! Duration: ${duration.toString()} | threads: $allowedConcurrently | number of requests: $numberOfRequests | error count: $errorCount | $transportCount | CSV: ${allowedConcurrently},$format,${errorCount}")
            }.doOnError {
                val end = Date().time
                if (debug)
                    BondLogger.logError("ERROR SYNCING ${connectionInfo.bondID}! Duration: ${(end - start).toDuration(DurationUnit.MILLISECONDS)} | threads: $allowedConcurrently | number of requests: $numberOfRequests | $transportCount |  error count: $errorCount")
            }
            .doOnDispose { if (debug) BondLogger.logDebug("sync - UNSUBSCRIBED") }
            .toFlowable()
    }

    private fun iterateQueue(): Maybe<JsonObject> {
        var count = 0

        // Each queued fetch is flattened; at most allowedConcurrently fetches run at the same time
        val queueFlowable: Flowable<JsonObject> = queueSubject.toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.io(), true, allowedConcurrently)
            .parallel(allowedConcurrently, 1).runOn(Schedulers.io(), 1)
            .concatMapDelayError({ it }, false).sequential()

        return queueFlowable.doOnNext {
            count++
            queue.removeFirstOrNull()
            // This relies on order. A fetch queues its children in doOnSuccess before its own
            // result reaches here, so the queue only empties once no fetch is pending, and
            // completing the subject then ends the stream.
            if (queue.isEmpty()) {
                queueSubject.onComplete()
            }
        }
            .reduce { _, _ -> data }
            .doOnError {
                if (debug) BondLogger.logError("QUEUE_ERROR: Failed! Completed $count")
            }
            .doOnDispose {
                if (debug) BondLogger.logDebug("iterateQueue - UNSUBSCRIBED")
            }
    }

    private fun fetchTopicAndQueueChildren(topic: String): Flowable<JsonObject> {
        val command = BondCommand(connectionInfo, topic, BondCommunication.generateMessageID(), CommandMethod.GET, hashMapOf())
        // Only the first response from any transport is used; its error count adds to the sync
        // total.
        return BondCommunication.mergeAndGetFirst(BondCommunication.sendCommandToAll(command))
            .doOnSuccess { response ->
                errorCount += response.errorCount
                // Counts responses per transport name, for example {"BLE": 3}.
                response.transport?.name?.also {
                    transportCount[it] = (transportCount[it] ?: 0) + 1
                }
            }
            .map { it.body ?: JsonObject() }
            .doOnSubscribe {
                if (debug) BondLogger.logDebug("[${Thread.currentThread().name}] will fetch '$topic'")
            }
            .doOnSuccess { json ->
                numberOfRequests++
                appendData(json, topic)
                // Children must be queued before this fetch emits, or the queue could look empty
                // too early.
                val childCount = addChildrenToQueue(json, topic)
                if (debug) BondLogger.logDebug("[${Thread.currentThread().name}] got '$topic' - added $childCount children to queue | current queue size: ${queue.size}")
            }
            .doOnError { if (debug) BondLogger.logError(it) }
            .doOnDispose { if (debug) BondLogger.logDebug("fetch '$topic' - UNSUBSCRIBED") }
            .toFlowable()
    }

    private fun addChildrenToQueue(json: JsonObject, topic: String): Int {
        val childTopics = filterChildTopics(json, topic)

        for (item in childTopics) {
            // Joins without a doubled or leading slash, so "" plus "devices" gives "devices" and
            // "devices/" plus "ab" gives "devices/ab".
            val newTopic = (topic.removeSuffix("/") + "/${item.key}").removePrefix("/")
            // Adding to the queue and pushing to the subject happen under one lock, so the queue
            // size never lags behind work already emitted.
            synchronized(this@BondSyncManager) {
                fetchTopicAndQueueChildren(newTopic).also {
                    queue.add(it)
                    queueSubject.onNext(it)
                }
            }
        }
        return childTopics.size
    }

    // A child is expanded unless it is private ("_" prefix), ignored, or has the empty hash "00000000"
    private fun shouldExpand(entry: Map.Entry<String, Any?>, parentTopic: String): Boolean =
        entry.value is JsonObject && (parentTopic.removeSuffix("/") + "/${entry.key}").removePrefix("/").let { childTopic -> !entry.key.startsWith("_") && !ignoreTopics.asSequence().map { it.topicToRegex() }.any { it.matches(childTopic) } && ((entry.value as JsonObject).let { element -> element.has("_") && element["_"]?.asStringOrNull() != "00000000" }) }

    // Children whose hash matches the known tree and that are fully expanded are skipped
    private fun filterChildTopics(json: JsonObject?, topic: String) = (json?.entrySet()
        ?.filter { jsonObject: Map.Entry<String, JsonElement> -> jsonObject.value is JsonObject && jsonObject.value.asJsonObject.has("_") }
        ?.filter { topicTreeItem ->
            val childTopic = (topic.removeSuffix("/") + "/${topicTreeItem.key}").removePrefix("/")
            // A missing hash becomes true, so it never matches a string hash and the child is
            // fetched.
            val serverHash: Any = ((topicTreeItem.value as? JsonObject)?.get("_")?.asStringOrNull()) ?: true
            val node = tree.get(childTopic)
            val treeHash: Any = node?.hash ?: true
            // A child is fetched if its hash changed, it is not yet in the tree, or its node still
            // has unexpanded children.
            treeHash != serverHash || node == null || node.hasUnexpandedChildren(ignoreTopics)
        }
        ?.filter { item -> shouldExpand(item, topic) }
    ?: listOf()).let { filteredItems ->
        JsonObject().also { mutableJsonObject ->
            filteredItems.forEach { mutableJsonObject.add(it.key, it.value) }
        }
    }.entrySet()

    private fun appendData(newData: JsonObject, topic: String) {
        synchronized(this@BondSyncManager) {
            // Example: "devices/ab" walks data["devices"] and stores the response under "ab". The
            // empty root topic merges its entries into data itself.
            val pathComponents = topic.removeSuffix("/").splitToSequence("/")
            val lastKey: String = pathComponents.lastOrNull() ?: ""
            var parentObject: JsonObject? = data
            newData.addProperty("isExpanded", true)
            for (component in pathComponents.take(pathComponents.count() - 1)) {
                val element = parentObject?.get(component)
                parentObject = element?.asJsonObject
            }
            if (lastKey.isEmpty()) {
                newData.entrySet().forEach { data.add(it.key, it.value) }
            } else {
                // If a parent along the path is absent, parentObject is null and the response is
                // dropped.
                parentObject?.add(lastKey, newData)
            }
        }
    }
}
