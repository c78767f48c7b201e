/*
 * Receives requests from EndlessListAdapter to fetch the next page.
 */
package io.brivenia.bondapp.modules.commons.lists.common.endless

interface EndlessListListener {
  fun loadNextItems()
}
