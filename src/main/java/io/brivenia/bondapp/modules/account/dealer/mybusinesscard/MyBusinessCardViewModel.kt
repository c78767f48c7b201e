/*
 * Holds the current user's business card for MyBusinessCardActivity, read once from the SDK's
 * business account when the view model is created, and opens an external web page for editing
 * details.
 */
package io.brivenia.bondapp.modules.account.dealer.mybusinesscard

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.account.dealer.base.BaseDealerViewModel
import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondsdk.BondSDK

class MyBusinessCardViewModel(app: Application) : BaseDealerViewModel(app) {

    /**
     * Left without a value when no card exists, so the observer never fires.
     */
    var businessCardLiveData = MutableLiveData<BusinessCard>()

    init {
        getBusinessCard()
    }

    fun onEditMyInformationClicked(activity: MyBusinessCardActivity) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://share.hsforms.com/YOUR_FORM_ID")
        activity.startActivity(intent)
    }

    /**
     * A synchronous read of cached account data with no network call; it sets either the card or
     * the error message, never both.
     */
    private fun getBusinessCard() {

        val card = BondSDK.backend.businessAccount?.businessCard

        if (card != null) {
            businessCardLiveData.value = card
        } else {
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        }
    }
}
