/*
 * Callbacks for actions on a business card. Every method has an empty default body, so an
 * implementer overrides only the actions it handles and the rest do nothing.
 */
package io.brivenia.bondapp.shared.listeners

import brivenia.io.bondcommons.dataclasses.BusinessCard

interface BusinessCardListener {
    fun onTopRightClicked(businessCard: BusinessCard) {}
    fun onAddToListClicked(businessCard: BusinessCard) {}
    fun seeReviewsClicked(businessCard: BusinessCard) {}
    fun seeMyReviewsClicked(businessCard: BusinessCard) {}
    fun onWriteAReviewClicked(businessCard: BusinessCard) {}
    fun editMyInformation(businessCard: BusinessCard) {}
    fun onContactInstallerClicked(businessCard: BusinessCard) {}
}
