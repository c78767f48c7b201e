/*
 * Article identifiers stored as Long; each exceeds Int's maximum of 2147483647, so none of them
 * fits in an Int.
 */
package io.brivenia.bondapp.shared.constants

object ZendeskConstants {
    const val CONTROL_FIREFLY_MATE_ARTICLE_ID = 49941202254875L
    const val MANUALLY_PROGRAMMING_ARTICLE_ID = 17259820496411L
    const val INTEGRATIONS_ARTICLE_ID = 360037865431L
    const val RESET_BRIDGE_ARTICLE_ID = 4415463472539L
    const val BREEZE_PRO_ARTICLE_ID = 23274507386395L
    const val RESET_SBB_ARTICLE_ID = 360047523691L
    const val RELINK_GOOGLE_ARTICLE_ID = 360048432572L
}
