/*
 * Inflates the search screen's binding from the activity's layout inflater when invoked, and
 * serves as the function that initializes the lazy binding.
 */
package io.brivenia.bondapp.modules.account.dealer.searchdealer

import android.app.Activity

import io.brivenia.bondapp.databinding.ActivitySearchInstallerBinding

class SearchDealerActivityBindingProvider(private val activity: Activity) :
    (() -> ActivitySearchInstallerBinding) {
    override fun invoke(): ActivitySearchInstallerBinding = ActivitySearchInstallerBinding.inflate(
        activity.layoutInflater
    )
}
