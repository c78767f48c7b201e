/*
 * Decides whether to show a review prompt and records the user's answers as app events in the SDK
 * database. The prompt is allowed only when the app was first installed more than seven days ago
 * and no stored review response has a non-null willingness answer. Responses are written
 * asynchronously on the IO scheduler and logged. The object also builds a feedback page URL that
 * carries the user's name and email.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import android.net.Uri
import io.reactivex.Maybe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.AppEventEntry
import brivenia.io.bondcommons.dataclasses.ReviewResponseEntry
import brivenia.io.bondcommons.enums.AppEventType
import brivenia.io.bondsdk.BondSDK

object UserReviewHelper {
    const val selectConnectQuestion = "Are you enjoying the Select Connect Bridge?"
    const val selectConnectFeedbackQuestion = "Could you take a moment to write a feedback comment so we can improve the bridge?"
    var isSelectConnectUser = false
    private val compositeDisposable = CompositeDisposable()

    /**
     * Record user review response
     */
    fun trackUserResponse(isEnjoying: Boolean, isWillingToReview: Boolean) {
        // Returns at once, because the insert only finishes later on the IO scheduler.
        addNewReviewEventEntry(ReviewResponseEntry.newEntry(isEnjoying, isWillingToReview))
    }

    /**
     * Should I show the user the review prompt ?
     */
    fun shouldShowReviewPrompt(context: Context): Maybe<Boolean> {
        return areReviewConditionsMet(context)
    }

    fun areReviewConditionsMet(context: Context): Maybe<Boolean> {
        // The install check runs inside map, on whatever thread emits the entries. If the fetch
        // completes with no value, no Boolean is emitted.
        return BondSDK.database.fetchAppEventEntries().map { entries ->
            if (!installationTimeConditionMet(context)) false
            else filterResponseEntries(entries)
        }
    }

    fun getSelectConnectUrl(name: String?, email: String?): String {
        // The base URL already has a query, so each parameter is appended with &. Null values are
        // left out, and a name such as "Ann Lee" becomes &name=Ann%20Lee.
        var url = "https://feedback-site.example/index.html?product=Select%20Connect%20Bridge"
        name?.let { value ->
            url += "&name=${Uri.encode(value)}"
        }
        email?.let { address ->
            url += "&email=${Uri.encode(address)}"
        }
        return url
    }

    /**
     * Have I installed the app over 7 days ago ?
     */
    private fun installationTimeConditionMet(context: Context): Boolean =
        try {
            val firstInstallTime = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            val timeOfInstall = Date(firstInstallTime)
            val oneWeekAgo = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))
            // The comparison is strict, so an install exactly seven days old does not qualify. One
            // eight days old does.
            timeOfInstall.before(oneWeekAgo)
        } catch (e: Exception) {
            BondLogger.reportError("Failed to retrieve installation date", e)
            // Any failure, such as the package not being found, counts as the condition not being
            // met.
            false
        }

    /**
     * Has the user never responded, or responded maybe to willing to review later ?
     */
    private fun filterResponseEntries(appEventEntries: List<AppEventEntry>): Boolean {
        val reviewEntries = appEventEntries
            .filter { it.type == AppEventType.REVIEW_RESPONSE }
            .filterIsInstance<ReviewResponseEntry>()

        // On an empty list all returns true, so a user with no responses qualifies. A single entry
        // with willingness true or false blocks the prompt from then on.
        return reviewEntries.all { it.isWillingToReview == null }
    }

    private fun addNewReviewEventEntry(appEventEntry: AppEventEntry) {
        compositeDisposable.add(BondSDK.database.insertAppEventEntry(appEventEntry)
            .subscribeOn(Schedulers.io())
            .subscribe({
                BondLogger.logDebug("Review flow entry created: " + appEventEntry.toJsonString())
            }, {
                // Failures are only logged, so the caller never learns that the entry was lost.
                BondLogger.logError("Review flow entry creation failed: " + appEventEntry.toJsonString(), it)
            }))
    }

}
