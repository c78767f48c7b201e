/*
 * Exposes a mutable count of location sections for implementers to supply.
 */
package io.brivenia.bondapp.modules.commons.lists.devices

interface DashboardItemSizeProvider {
    var numberOfLocationSections: Int
}
