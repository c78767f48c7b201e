package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.enums.VirtualKeyEventType

/**
 * (Virtual) Key Event
 *
 * @property seq The sequence number to associate with event acknowledgments coming from the gateway.
 *
 * @property event The type of event to execute.
 *
 * @property key The key the event applies to.
 *
 * @property holdMS The number of milliseconds to keep the key pressed, if any.
 */
data class VirtualKeyEvent(
    val seq: Int,
    val event: VirtualKeyEventType,
    val key: Any,
    val holdMS: Int? = null,
)
