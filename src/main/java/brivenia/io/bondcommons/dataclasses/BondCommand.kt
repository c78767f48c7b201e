/*
 * Bundles one command's connection, topic, message id, method and body; direction defaults to DOWN
 * and status to null.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.enums.CommandMethod

data class BondCommand(
    val info: BondConnectionInfo,
    val topic: String,
    val msgId: String,
    val method: CommandMethod,
    val body: Map<String, Any?> = hashMapOf(),
    val direction: Direction = Direction.DOWN,
    val status: Int? = null
)
