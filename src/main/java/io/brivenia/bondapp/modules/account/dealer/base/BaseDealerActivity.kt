/*
 * Base for dealer screens that turns the three contact taps into an analytics event followed by a
 * call on a shared view model. Subclasses get their view model through getContactDealerViewModel,
 * which stores it both as baseViewModel and as contactInstallerBaseViewModel. Until that happens,
 * the contact callbacks only log, because each forwarding call is null-safe.
 */
package io.brivenia.bondapp.modules.account.dealer.base

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.listeners.ContactInstallerListener
import brivenia.io.bondcommons.dataclasses.BusinessCard

abstract class BaseDealerActivity(screenTitle: Screens): BaseActivity(screenTitle), ContactInstallerListener {

    /**
     * Stays null unless getContactDealerViewModel has run for this activity.
     */
    var contactInstallerBaseViewModel: BaseDealerViewModel? = null

    /**
     * Reified so T::class.java is known at runtime; as an extension, ViewModelProvider(this)
     * scopes the view model to the receiver activity.
     */
    protected inline fun <reified T : BaseDealerViewModel> AppCompatActivity.getContactDealerViewModel(): T {
        return ViewModelProvider(this).get(T::class.java).also {
            baseViewModel = it
            contactInstallerBaseViewModel = it
        } as T
    }

    /**
     * Each contact handler logs the card's email and then passes this activity, so the view model
     * can start the intent from it.
     */
    override fun callInstaller(businessCard: BusinessCard) {
        AnalyticsHelper.logCallDealerTapped(businessCard.email)
        contactInstallerBaseViewModel?.onCallInstallerSelected(businessCard, this)
    }

    override fun messageInstaller(businessCard: BusinessCard) {
        AnalyticsHelper.logMessageDealerTapped(businessCard.email)
        contactInstallerBaseViewModel?.onMessageInstallerSelected(businessCard, this)
    }

    override fun emailInstaller(businessCard: BusinessCard) {
        AnalyticsHelper.logEmailDealerTapped(businessCard.email)
        contactInstallerBaseViewModel?.onEmailInstallerSelected(businessCard, this)
    }

}
