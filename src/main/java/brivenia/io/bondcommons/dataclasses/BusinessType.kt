/*
 * Holds one business category's id, name and label as plain values.
 */
package brivenia.io.bondcommons.dataclasses

data class BusinessType(val id: Long, val name: String, val label: String)
