/*
 * Loads the user's integrations for the management screen and turns taps on them into navigation.
 * init raises the refreshing flag and starts the first fetch. Each refreshIntegrations call
 * fetches on the io scheduler, delivers on the main thread, and publishes either the list or an
 * empty list plus a snackbar error, lowering the flag in both cases. Click handlers open a cloud
 * integration's URL, the details screen for a local one, or help articles.
 */
package io.brivenia.bondapp.modules.integrations.manageintegrations

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.integrations.technologyintegrationdetails.TechnologyIntegrationDetailsActivity
import io.brivenia.bondapp.shared.extensions.articleId
import io.brivenia.bondapp.shared.helpers.IntegrationsHelper
import io.brivenia.bondapp.shared.helpers.UserIntegrationCellData
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.ZendeskConstants

class ManageIntegrationsViewModel(app: Application) : BaseViewModel(app) {

    val integrationsLiveData: MutableLiveData<List<UserIntegrationCellData>> = MutableLiveData()
    val refreshingLiveData: MutableLiveData<Boolean> = MutableLiveData()

    // region Lifecycle
    init {
        // Set before the fetch starts, so the activity's first observation already sees the
        // spinner as on.
        this.refreshingLiveData.value = true
        this.refreshIntegrations()
    }

    // endregion

    // region Event Handlers
    fun refreshIntegrations() {
        // Each call starts a new subscription. observeOn(mainThread) is needed because
        // LiveData.value may only be assigned on the main thread.
        val disposable = IntegrationsHelper.getIntegrations(app.applicationContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ integrations ->
                    this.refreshingLiveData.value = false
                    this.integrationsLiveData.value = integrations
                }, { error ->
                    this.refreshingLiveData.value = false
                    // On failure, the previous list is replaced by an empty one, so the activity
                    // hides the RecyclerView instead of keeping old rows.
                    this.integrationsLiveData.value = listOf()
                    this.snackbarErrorLiveData.value =
                            app.getString(R.string.fetch_integrations_error)
                    BondLogger.logError(error)
                })
        // Collected in compositeDisposable, inherited from BaseViewModel, along with every earlier
        // fetch.
        this.compositeDisposable.add(disposable)
    }

    fun onCloudIntegrationClicked(context: Context, integration: UserIntegration) {
        // An integration without a URL makes the tap do nothing.
        integration.url?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            context.startActivity(intent)
        }
    }

    fun onLocalIntegrationClicked(
        activity: Activity,
        userIntegration: UserIntegration
    ) {
        // The current cell is looked up by id because isHiddenInOthers lives on the cell data, not
        // on UserIntegration.
        val integration = integrationsLiveData.value
                ?.firstOrNull { it.userIntegration.id == userIntegration.id }

        if (integration != null) {
            activity.startActivityForResult(
                    TechnologyIntegrationDetailsActivity.buildIntent(
                            activity,
                            userIntegration,
                            isHiddenInOthers = integration.isHiddenInOthers
                    ), 0
            )
            return
        }
        // Integration not found
        BondLogger.reportError(LoggerFakeException("Integration not found in list. ${userIntegration.id}"))
        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        activity.startActivityForResult(TechnologyIntegrationDetailsActivity.buildIntent(
                activity,
                userIntegration,
                isHiddenInOthers = false
        ), 0)
    }

    /**
     * Opens one fixed general article, whichever integrations are shown.
     */
    fun onTroubleshootingClicked(context: Context) = ZendeskHelper.showArticle(
            context,
            ZendeskConstants.INTEGRATIONS_ARTICLE_ID
    )

    /**
     * An integration whose articleId is null opens nothing and only reports an error.
     */
    fun onIntegrationFixTapped(
        context: Context,
        userIntegration: UserIntegration
    ) = userIntegration.articleId?.let {
        ZendeskHelper.showArticle(context, it)
    } ?: BondLogger.reportError(LoggerFakeException("Trying to fix integration that is not supported. ${userIntegration.id}"))
    // endregion
}
