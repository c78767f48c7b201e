/*
 * Shared actions for dealer screens. Most handlers build an Android intent from one BusinessCard
 * field and start it on the activity passed in, so the view model keeps no activity reference
 * after the call. addDealerToList is the one asynchronous path. It adds a card on the backend,
 * fetches the whole list again, and reports back through callbacks and through the loading and
 * snackbar LiveData inherited from BaseViewModel.
 */
package io.brivenia.bondapp.modules.account.dealer.base

import android.app.Application
import android.content.Intent
import android.net.Uri
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.MissingReviewsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondsdk.BondSDK

abstract class  BaseDealerViewModel(app: Application) : BaseViewModel(app) {

    fun onCallInstallerSelected(businessCard: BusinessCard, activity: BaseDealerActivity) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel: ${businessCard.onlyNumbersPhone}")
        activity.startActivity(intent)
    }

    fun onMessageInstallerSelected(businessCard: BusinessCard, activity: BaseDealerActivity) {
        // The smsto: scheme with ACTION_VIEW opens a messaging app addressed to the card's
        // digits-only phone.
        val sendSmsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("smsto:${businessCard.onlyNumbersPhone}"))
        activity.startActivity(sendSmsIntent)
    }

    fun onEmailInstallerSelected(businessCard: BusinessCard, activity: BaseDealerActivity) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:${businessCard.email}") // only email apps should handle this
        // The chooser makes the user pick the mail app each time.
        activity.startActivity(Intent.createChooser(intent, "Send feedback"))
    }

    fun onShareContactClicked(businessCard: BusinessCard, activity: BaseDealerActivity) {

        // If the card's email equals the signed-in user's email, the user's own card is being
        // shared, so the own-card message is used; otherwise the message names the contact.
        val shareText = when (businessCard.email == BondSDK.backend.userEmail) {
            true -> app.getString(R.string.share_my_business_card_message)
            else -> app.getString(R.string.share_contact_message, businessCard.name)
        }


        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        // The plain-text share is the message followed by a link carrying the card's email as a
        // query parameter.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "$shareText https://app.example/business-card/?email=${businessCard.email}")
        activity.startActivity(Intent.createChooser(sendIntent, app.getString(R.string.share_contact)))
    }

    fun onSeeMyReviewsClicked(businessCard: BusinessCard, activity: BaseDealerActivity) {
        val intent = Intent(Intent.ACTION_VIEW)
        // ACTION_VIEW hands the stored URL to whichever app handles it.
        intent.data = Uri.parse(businessCard.googleBusinessUrl)
        activity.startActivity(intent)
    }

    fun onWriteReviewsClicked(businessCard: BusinessCard, activity: BaseDealerActivity) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(businessCard.googleReviewsUrl)
        activity.startActivity(intent)
    }


    /**
     * Sets loading first. andThen runs the fetch only after the add completes. The work runs on
     * the io scheduler and results arrive on the main thread, where LiveData.value may be set. The
     * subscription is kept in compositeDisposable with the view model's others.
     */
    fun addDealerToList(email: String, onSuccess: (List<BusinessCard>) -> Unit, onError: () -> Unit) {
        baseLoadingLiveData.value = true

        compositeDisposable.add(
                BondSDK.backend.addBusinessCard(email)
                        .andThen(BondSDK.backend.fetchBusinessCards())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({

                            val listing = it.find { card -> card.email == email }
                            if (listing != null) {

                                // Only cards with review requests enabled are handed to
                                // MissingReviewsHelper.
                                if (listing.isReviewRequestEnabled) {
                                    MissingReviewsHelper.businessCardAdded(listing)
                                }

                                // The callback gets the whole refreshed list, not just the new
                                // card.
                                onSuccess(it)
                                snackbarMessageLiveData.value = app.getString(R.string.business_card_added)
                                baseLoadingLiveData.value = false
                            } else {
                                onError()
                                baseLoadingLiveData.value = false
                                snackbarErrorLiveData.value = app.getString(R.string.failed_to_add_business_card)
                            }
                        }, {
                            // A stream error takes the same path as a missing card: callback,
                            // loading cleared, same failure message.
                            onError()
                            baseLoadingLiveData.value = false
                            snackbarErrorLiveData.value = app.getString(R.string.failed_to_add_business_card)
                        })
        )

    }

}
