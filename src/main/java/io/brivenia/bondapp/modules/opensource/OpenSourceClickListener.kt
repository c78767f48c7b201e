/*
 * Callback a row uses to report which library was tapped.
 */
package io.brivenia.bondapp.modules.opensource

interface OpenSourceClickListener {
    fun onItemClicked(library: OpenSourceLibrary)
}
