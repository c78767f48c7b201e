/*
 * Selects which button labels and actions a BusinessCardView shows.
 */
package io.brivenia.bondapp.shared.views

enum class BusinessCardViewType {
    DEALER_CARD,
    MY_BUSINESS_CARD,
    DEALER_SEARCH
}
