/*
 * Loads the user's integrations from the backend into LiveData for the manage-integrations screen
 * and handles that screen's taps. Construction starts the first fetch and pull-to-refresh starts
 * later ones; success and failure both clear the refreshing flag.
 */
package io.brivenia.bondapp.modules.integrations

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ZendeskConstants

class ManageIntegrationsViewModel(app: Application) : BaseViewModel(app) {

    val integrationsLiveData = MutableLiveData<List<UserIntegration>>()
    val refreshingLiveData = MutableLiveData<Boolean>()

    init {
        // Set before the first fetch, so the spinner shows from the first observation until a
        // result arrives.
        refreshingLiveData.value = true
        refreshIntegrations()
    }

    fun refreshIntegrations() {
        // Fetches on the IO scheduler and delivers on the main thread, where setting
        // LiveData.value is allowed. On failure the list becomes empty and an error message goes
        // to snackbarErrorLiveData.
        val singleDisposable = BondSDK.backend.fetchUserIntegrations()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    refreshingLiveData.value = false
                    integrationsLiveData.value = it
                }, {
                    refreshingLiveData.value = false
                    integrationsLiveData.value = emptyList()
                    snackbarErrorLiveData.value = app.getString(R.string.fetch_integrations_error)
                    BondLogger.logError(it)
                })
        // Added to the base class's compositeDisposable so the subscription is tracked along with
        // the view model's others.
        compositeDisposable.add(singleDisposable)
    }

    fun onIntegrationClicked(context: Context, integration: UserIntegration) {
        // Opens the integration's URL with an app that handles ACTION_VIEW; a null url does
        // nothing.
        integration.url?.let {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
    }

    fun onTroubleshootingClicked(context: Context) {
        ZendeskHelper.showArticle(context, ZendeskConstants.INTEGRATIONS_ARTICLE_ID)
    }

    fun onIntegrationFixTapped(context: Context, userIntegration: UserIntegration) {
        // Only the GOOGLE id has a fix article. Any other id, null included, is reported as an
        // error tagged with the file and line of the frame where the Throwable is built, which is
        // this method.
        when (userIntegration.id) {
            "GOOGLE" -> {
                ZendeskHelper.showArticle(context, ZendeskConstants.RELINK_GOOGLE_ARTICLE_ID)
            }
            else -> {
                val message = "Trying to fix integration that is not supported. ${userIntegration.id}"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
            }
        }
    }
}
