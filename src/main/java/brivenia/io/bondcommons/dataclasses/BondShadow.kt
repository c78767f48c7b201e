/*
 * Keeps typed objects in step with a bond's topic tree, a path-addressed structure of nodes.
 * fromTree reads each known path and either points an existing object at the new node or creates
 * one, so references held elsewhere stay valid across updates. It runs at construction, after
 * removeDevice, and whenever the tree calls onTreeUpdated through the listener registered here.
 * The setters on the sys-level fields work the other way and write an object's node back into the
 * tree. Equality uses the tree's string form.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTree
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.extensions.compareVersionWith
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.listeners.TopicTreeListener

/** Representation of device/topic structure of an associated bond.
 *
 * This class takes the device topic structure and creates class representations for every subtopic.
 * */
class BondShadow(var bondID: String, tree: TopicTree) : TopicTreeListener {

    var ethernet: BondEthernet? = null
    var devices: HashMap<String, DeviceShadow> = hashMapOf()
    var groups: HashMap<String, GroupShard> = hashMapOf()
    var scenes: HashMap<String, SceneShard> = hashMapOf()
    var sidekicks: HashMap<String, SidekickShard> = hashMapOf()
    /**
     * Minimum firmware that supportsWeatherSensor compares the bond's version against.
     */
    val WEATHER_SENSOR_MIN_FW_VERSION = "3.19.4"
    var technologiesIntegrations: HashMap<String, TechnologyIntegration> = hashMapOf()
    var onlineStatus: OnlineStatus = OnlineStatus.UNDEFINED
    var isLoading = false
    var quickActions: HashMap<String, SidekickQuickAction>? = null
    /**
     * Declared nullable, but the getter only ever yields true or false.
     */
    val supportsBackup: Boolean? get() = treeRepresentation.get("sys/backup") != null
    val supportsGroups get() = treeRepresentation.get("groups") != null
    val supportsBondSidekicks get() = treeRepresentation.get("sidekicks") != null
    val supportsScenes get() = treeRepresentation.get("scenes") != null
    val supportsWeatherSensor: Boolean
        get() {
            return if (supportsBondSidekicks) {
                // A missing version or firmware string counts as -1, which reports false. A
                // comparison result of zero or more reports true.
                val versionCompare = this.version?.firmwareVersion?.compareVersionWith(WEATHER_SENSOR_MIN_FW_VERSION)
                (versionCompare ?: -1).compareTo(0) >= 0
            } else {
                false
            }
        }
    /**
     * True only when the sys/indicate node exists and its values map has an identify key.
     */
    val supportsIdentify
        get() = this.treeRepresentation["sys/indicate"]?.values
            ?.get("identify") != null
    /**
     * Depends on technologiesIntegrations, so it reflects the api children seen by past fromTree
     * runs.
     */
    val supportsGraber get() = technologiesIntegrations["graber"] != null

    var channels: HashMap<String, ChannelInfo>? = null

    /**
     * fromTree is called right after removing the child, so devices is rebuilt without this ID.
     */
    fun removeDevice(deviceID: String) {
        this.treeRepresentation["devices"]?.children?.remove(deviceID)
        this.fromTree()
    }

    /// topic structure object
    var treeRepresentation: TopicTree = tree
        set(value) {
            // Assigning a tree does not rebuild the typed objects. They refresh on the next
            // onTreeUpdated or removeDevice.
            field = value
            value.listener = this
        }

    private fun fromTree() {
        this.treeRepresentation["sys/version"]?.let {
            // The assignment goes through the version setter below, which also writes the node
            // back into the tree at sys/version.
            this.version = this.version?.apply { node = it } ?: BondVersion(it)
        }
        this.treeRepresentation["sys/time"]?.let {
            this.timeInfo = this.timeInfo?.apply { node = it } ?: TimeInfo(it)
        }
        this.treeRepresentation["sys/wifi/sta"]?.let {
            this.wifiStation = this.wifiStation?.apply { node = it } ?: WifiStation(it)
        }
        this.treeRepresentation["sys/eth"]?.let {
            this.ethernet = this.ethernet?.apply { node = it } ?: BondEthernet(it)
        }
        this.treeRepresentation["sys/locale"]?.let {
            this.locale = this.locale?.apply { node = it } ?: BondLocale(it)
        }
        this.treeRepresentation["sys/panel"]?.let {
            this.panel = this.panel?.apply { node = it } ?: BondPanel(it)
        }
        this.treeRepresentation["devices"]?.let {
            it.children?.let { children ->
                this.devices = HashMap(children		.map {
                    Pair(
                        it.key,
                        (this.devices.get(it.key)?.apply { node = it.value } ?: DeviceShadow(it.key, this.bondID, it.value))
                    )
                }.toMap())
            }
        }
        // Unlike devices, a missing groups node clears the map.
        this.treeRepresentation["groups"]?.children?.let {
            this.groups = it.map {
                Pair(
                    it.key,
                    (this.groups.get(it.key)?.apply { node = it.value })
                        ?: GroupShard(it.key, this.bondID, it.value)
                )
            }.toMap().toHashMap()
        } ?: kotlin.run {
            this.groups = hashMapOf()
        }
        this.treeRepresentation["scenes"]?.children?.let {
            this.scenes = it.map {
                Pair(
                    it.key,
                    (this.scenes.get(it.key)?.apply { node = it.value })
                        ?: SceneShard(it.key, this.bondID, it.value)
                )
            }.toMap().toHashMap()
        } ?: kotlin.run {
            this.scenes = hashMapOf()
        }
        // Each child key not in IGNORE_API_TOPICS gets a new TechnologyIntegration on every run.
        // Keys that leave the tree are never removed from the map.
        this.treeRepresentation["api"]?.let {
            it.children.keys.forEach {
                if (TechnologyIntegration.IGNORE_API_TOPICS.contains(it).not()) {
                    this.treeRepresentation["api/${it}"]?.let { node ->
                        this.technologiesIntegrations[it] = TechnologyIntegration(this.bondID, node)
                    }
                }
            }
        }
        // Keys starting with an underscore are skipped and never become sidekicks.
        this.treeRepresentation["sidekicks"]?.children?.let {
            this.sidekicks = it
                .filter { (key, _) -> key.startsWith("_").not() }
                .map {
                    Pair(
                        it.key,
                        (this.sidekicks.get(it.key)?.apply { node = it.value })
                            ?: SidekickShard(it.key, this.bondID, it.value)
                    )
                }.toMap().toHashMap()
        } ?: kotlin.run {
            this.sidekicks = hashMapOf()
        }
        // Stays null until a channels node appears, and keeps its last value if that node later
        // disappears. Inside apply, this.node refers to the ChannelInfo's node.
        this.treeRepresentation["channels"]?.let { node ->
            node.children?.let { children ->
                this.channels = HashMap(children.map {
                    Pair(
                        it.key,
                        (this.channels?.get(it.key)?.apply { this.node = it.value } ?: ChannelInfo(this.bondID, it.key, it.value))
                    )
                }.toMap())
            }
        }
        // Works like channels: null until a quick node exists, and otherwise rebuilt from its
        // children while reusing matching actions.
        this.treeRepresentation["quick"]?.let { node ->
            node.children?.let { children ->
                this.quickActions = children.map { Pair(it.key, (this.quickActions?.get(it.key)?.apply { this.node = it.value } ?: SidekickQuickAction(it.key, it.value))) }.toMap().toHashMap()
            }
        }
        // bondInfo, bridgeInfo and transformerInfo have no custom setters, so reassigning them
        // never writes to the tree.
        this.treeRepresentation["bond"]?.let {
            this.bondInfo = bondInfo?.apply { node = it } ?: BondInfo(it)
        }
        this.treeRepresentation["bridge"]?.let {
            this.bridgeInfo = bridgeInfo?.apply { node = it } ?: BridgeInfo(it)
        }
        this.treeRepresentation["transformer"]?.let {
            this.transformerInfo = transformerInfo?.apply { node = it } ?: TransformerInfo(it)
        }
    }

    /// class representations for subtopics
    var version: BondVersion? = null
        set(value) {
            // The node is reattached under sys and renamed before being serialised into
            // sys/version. Assigning null only clears the field and leaves the tree unchanged.
            value?.node?.parent = this.treeRepresentation ["sys"]
            value?.node?.name = "version"
            value?.node?.toJsonObject()?.let {
                this.treeRepresentation.set("sys/version", it)
            }
            field = value
        }
    var wifiStation: WifiStation? = null
        set(value) {
            // Same write-back as version, but under sys/wifi with the name sta.
            value?.node?.parent = this.treeRepresentation ["sys/wifi"]
            value?.node?.name = "sta"
            value?.node?.toJsonObject()?.let {
                this.treeRepresentation.set("sys/wifi/sta", it)
            }
            field = value
        }
    var timeInfo: TimeInfo? = null
        set(value) {
            // Same write-back as version, at sys/time.
            value?.node?.parent = this.treeRepresentation ["sys"]
            value?.node?.name = "time"
            value?.node?.toJsonObject()?.let {
                this.treeRepresentation.set("sys/time", it)
            }
            field = value
        }
    var locale: BondLocale? = null
        set(value) {
            // Same write-back as version, at sys/locale.
            value?.node?.parent = this.treeRepresentation ["sys"]
            value?.node?.name = "locale"
            value?.node?.toJsonObject()?.let {
                this.treeRepresentation.set("sys/locale", it)
            }
            field = value
        }
    var panel: BondPanel? = null
        set(value) {
            // Same write-back as version, at sys/panel.
            value?.node?.parent = this.treeRepresentation ["sys"]
            value?.node?.name = "panel"
            value?.node?.toJsonObject()?.let {
                this.treeRepresentation.set("sys/panel", it)
            }
            field = value
        }
    var bondInfo: BondInfo? = null
    var bridgeInfo: BridgeInfo? = null
    var transformerInfo: TransformerInfo? = null

    /**
     * This block must stay after every property declaration. Initializers run in textual order, so
     * any declared later would reset the fields fromTree just filled back to null.
     */
    init {
        this.fromTree()
        // The treeRepresentation initializer sets the backing field directly without running its
        // setter, so the listener has to be attached here.
        this.treeRepresentation.listener = this
    }

    companion object {
        /**
         * Convenience constructor
         *
         * @param bondID
         * Unique bond ID
         *
         * @param json
         * Device/topic structure as JSON String
         *
         * @return Bond helper object created from the device/topic structure representation
         * as JSON String. Returns null if the JSON String cannot be parsed.
         */
        fun fromJsonString(bondID: String, json: String): BondShadow? {
            // The root node gets the bond ID, an empty name and no parent. If the string does not
            // parse to a JSON object, null is returned.
            json.toJsonObject()?.let {
                return BondShadow(
                    bondID,
                    TopicTree(
                        TopicTreeNode.fromJson(
                            bondID,
                            "",
                            null,
                            it
                        )
                    )
                )
            }
            return null
        }
    }

    /**
     * Called when the TopicTree
     * representation has changed
     */
    override fun onTreeUpdated() {
        // Re-reads every known path so the typed objects match the changed tree.
        this.fromTree()
    }

    /**
     * Delegate to internal TopicTree representation
     */
    override fun toString(): String {
        return this.treeRepresentation.toString()
    }

    /**
     * Compare toString() result of the equality of bonds. Bonds are presumed equal therefore
     * if the toString() values are equal.
     *
     */
    override fun equals(other: Any?): Boolean {
        // A null argument becomes the string "null", and an object of any type is equal if its
        // toString matches the tree's text.
        return this.toString() == other.toString()
    }

    /**
     * Controlled hashcode calculation
     *
     */
    override fun hashCode(): Int {
        // Standard 31-multiplier combination. Null members contribute 0.
        var result = bondID.hashCode()
        result = 31 * result + (version?.hashCode() ?: 0)
        result = 31 * result + (wifiStation?.hashCode() ?: 0)
        result = 31 * result + devices.hashCode()
        result = 31 * result + treeRepresentation.hashCode()
        result = 31 * result + (bridgeInfo?.hashCode() ?: 0)
        return result
    }
}
