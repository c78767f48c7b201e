/*
 * Holds a badge label plus color resource ids for background and text.
 */
package io.brivenia.bondapp.shared.views

import androidx.annotation.ColorRes

data class BadgeContent(val text: String, @ColorRes val backgroundColorRes: Int, @ColorRes val textColorRes: Int)
