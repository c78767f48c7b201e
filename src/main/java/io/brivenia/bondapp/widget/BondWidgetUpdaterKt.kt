/*
 * Control sizing; both margins scale with width: 2 * 64 / 64 = 2.
 */
package io.brivenia.bondapp.widget

//region Consts
private const val CONTROL_WIDTH = 64
private const val LIST_HORIZONTAL_MARGIN = 2 * CONTROL_WIDTH / 64
private const val CONTROL_HORIZONTAL_MARGIN = 2 * CONTROL_WIDTH / 64
//endregion
