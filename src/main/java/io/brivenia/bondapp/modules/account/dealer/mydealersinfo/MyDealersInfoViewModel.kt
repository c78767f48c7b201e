/*
 * Drives a screen listing the user's saved dealer business cards, exposing the list and each
 * pending prompt as LiveData for the screen to observe. An email can arrive from the launch intent
 * or a scanned QR code, and both go through checkBusinessCard. That method reloads the list and
 * then either shows a saved card's QR code or fetches the dealer's card so the user can confirm
 * adding it. Backend calls run on the io scheduler, deliver on the main thread, and are collected
 * in compositeDisposable.
 */
package io.brivenia.bondapp.modules.account.dealer.mydealersinfo

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.account.dealer.base.BaseDealerViewModel
import io.brivenia.bondapp.modules.account.dealer.searchdealer.SearchDealerActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.DeepLinkHelper
import io.brivenia.bondapp.shared.helpers.MissingReviewsHelper
import io.brivenia.bondapp.shared.helpers.QRCodeHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondsdk.BondSDK

class MyDealersInfoViewModel(app: Application) : BaseDealerViewModel(app) {

    /**
     * Holds the latest fetched list; each successful reload overwrites it, and a successful add
     * replaces it with the list addDealerToList returns.
     */
    val businessCardsLiveData = MutableLiveData<List<BusinessCard>>()
    /**
     * These three fields each carry the card a prompt should show, and are set back to null once
     * that prompt is answered or dismissed.
     */
    val addConfirmationLiveData = MutableLiveData<BusinessCard>()
    val deleteConfirmationLiveData = MutableLiveData<BusinessCard>()
    val showDealersQRCodeLiveData = MutableLiveData<BusinessCard>()

    fun setup(intent: Intent) {
        // A missing extra gives null, so the list is reloaded but no dealer lookup follows,
        // because checkBusinessCard skips blank emails.
        checkBusinessCard(intent.getStringExtra("email"))
    }

    fun onRefresh() {
        getBusinessCards()
    }

    fun onScanQrCodeRequested(activity: BaseActivity) {
        QRCodeHelper.scanQrCode(
                activity,
                {
                    // A code carrying a business card yields an email; any other code goes to the
                    // universal-link handler, and only a code neither path accepts shows the
                    // invalid-code error.
                    val email = DeepLinkHelper.getBusinessCard(it)
                    if (email != null)
                        checkBusinessCard(email)
                    else {
                        val intent = DeepLinkHelper.handleUniversalLink(activity, it, false)
                        if (intent != null)
                            activity.startActivityForResult(intent, 0)
                        else
                            snackbarErrorLiveData.value = app.getString(R.string.invalid_qr_code)
                    }
                },
                {
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    BondLogger.logError(it)
                })
    }

    fun onSearchInstallerTapped(activity: Activity) {
        activity.startActivityForResult(SearchDealerActivity.buildIntent(activity), 0)
    }

    fun onDeleteDealerCardTapped(businessCard: BusinessCard) {
        deleteConfirmationLiveData.value = businessCard
    }

    fun onAddCardConfirmation(businessCard: BusinessCard) {
        // Cleared first, so observers see the add prompt closed whatever the request's outcome.
        addConfirmationLiveData.value = null

        addDealerToList(
                businessCard.email,
                {
                    AnalyticsHelper.logAddDealerFromQRCode(true, businessCard.email)
                    businessCardsLiveData.value = it
                },
                {
                    AnalyticsHelper.logAddDealerFromQRCode(false, businessCard.email)
                })
    }

    fun onDeleteCardConfirmation(businessCard: BusinessCard) {
        deleteConfirmationLiveData.value = null
        baseLoadingLiveData.value = true

        // On success the list is reloaded, which also clears the loading flag, and whether the
        // card is still in that list decides which message is shown.
        val disposable = BondSDK.backend.deleteBusinessCard(businessCard.email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getBusinessCards { cards ->
                        // The card still being listed means the deletion did not take effect
                        if (cards.any { it.id == businessCard.id }) {
                            AnalyticsHelper.logDeleteDealerCard(true, businessCard.email)
                            snackbarErrorLiveData.value = app.getString(R.string.failed_to_delete_business_card)
                        } else {
                            // MissingReviewsHelper is told about the deletion only when the card
                            // is gone from the reloaded list.
                            MissingReviewsHelper.businessCardDeleted(businessCard.email)
                            AnalyticsHelper.logDeleteDealerCard(false, businessCard.email)
                            snackbarMessageLiveData.value = app.getString(R.string.business_card_deleted)
                        }
                    }
                }, {
                    AnalyticsHelper.logDeleteDealerCard(false, businessCard.email)
                    handleErrorDefault(it)
                })

        compositeDisposable.add(disposable)
    }

    fun onDealersQRCodeDismissed() {
        showDealersQRCodeLiveData.value = null
    }

    private fun checkBusinessCard(email: String?) {
        getBusinessCards { cards ->
            val card = cards.firstOrNull { it.email == email }
            if (card != null) {
                showDealersQRCodeLiveData.value = card
            } else if (!email.isNullOrBlank()) {
                getDealerInfo(email)
            }
        }
    }

    private fun getDealerInfo(email: String) {
        // Success offers the fetched card for add confirmation; errors show the dealer-not-found
        // message instead of the generic one.
        val disposable = BondSDK.backend.fetchDealerBusinessCard(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            addConfirmationLiveData.value = it
                        },
                        {
                            handleErrorDefault(it, R.string.dealer_not_found)
                        },
                        {
                            // No result means no dealer has this email.
                            snackbarErrorLiveData.value = app.getString(R.string.dealer_not_found)
                        })
        compositeDisposable.add(disposable)
    }

    /**
     * Publishes the fetched list and clears the loading flag before calling onSuccess. On failure
     * onSuccess never runs, so any step chained through it is skipped.
     */
    private fun getBusinessCards(onSuccess: (cards: List<BusinessCard>) -> Unit = {}) {
        baseLoadingLiveData.value = true
        val disposable = BondSDK.backend.fetchBusinessCards()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    businessCardsLiveData.value = it
                    baseLoadingLiveData.value = false
                    onSuccess(it)
                }, {
                    handleErrorDefault(it)
                })
        compositeDisposable.add(disposable)
    }

    /**
     * Shared failure path: logs the error, clears the loading flag set by the request, and shows
     * errorRes, which defaults to the generic message.
     */
    private fun handleErrorDefault(error: Throwable, @StringRes errorRes: Int = R.string.default_error_message) {
        BondLogger.logError(error)
        baseLoadingLiveData.value = false
        snackbarErrorLiveData.value = app.getString(errorRes)
    }

}
