/*
 * Callbacks for the three ways to contact a card's installer. None has a default body, so
 * implementers must supply all three.
 */
package io.brivenia.bondapp.shared.listeners

import brivenia.io.bondcommons.dataclasses.BusinessCard

interface ContactInstallerListener {
    fun callInstaller(businessCard: BusinessCard)
    fun emailInstaller(businessCard: BusinessCard)
    fun messageInstaller(businessCard: BusinessCard)
}
