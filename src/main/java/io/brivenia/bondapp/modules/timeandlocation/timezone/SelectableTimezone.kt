/*
 * Holds one timezone choice: its title, an optional description, and whether it is selected.
 */
package io.brivenia.bondapp.modules.timeandlocation.timezone

data class SelectableTimezone(val title: String, val description: String?, val isSelected: Boolean)
