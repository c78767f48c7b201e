/*
 * Row kinds for the selectable list, each with an integer value.
 */
package io.brivenia.bondapp.widget.controls.list.enum_

enum class SelectableCellType(val value:Int)
{
    SECTION(0),
    BUTTON(1)
}
