/*
 * A single callback invoked when a topic tree has been updated.
 */
package brivenia.io.bondcommons.listeners

interface TopicTreeListener {
    fun onTreeUpdated()
}
