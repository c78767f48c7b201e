/*
 * Holds the invite parameters from the launching intent and turns a chosen self-role into an owner
 * invite submission. setupWithIntent must run before createOwnerInvite; otherwise the home id and
 * label stay empty. The result comes back through inviteResultLiveData.
 */
package io.brivenia.bondapp.modules.homes.invite.selfrole

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.homes.invite.submitInvite
import io.brivenia.bondapp.shared.pokos.homes.InviteContext
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import io.brivenia.bondapp.shared.pokos.homes.OwnerSelfRole
import brivenia.io.bondcommons.dataclasses.HomeRole

class InviteSelfRoleViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Lives in the view model, so a result survives activity recreation and is redelivered to the
     * new observer.
     */
    val inviteResultLiveData: MutableLiveData<InviteResult?> = MutableLiveData()

    private var homeID: String = ""
    private var sharerIsDealer: Boolean = false
    private var label: String = ""

    fun setupWithIntent(intent: Intent) {
        homeID = intent.getStringExtra("home_id").orEmpty()
        sharerIsDealer = intent.getBooleanExtra("invite_sharer_is_dealer", false)
        label = intent.getStringExtra("invite_label").orEmpty()
    }

    fun createOwnerInvite(selfRole: OwnerSelfRole) {
        val inviteContext = InviteContext(
            label,
            HomeRole.OWNER,
            sharerIsDealer,
            null,
            selfRole
        )
        submitInvite(homeID, inviteContext) { inviteResultLiveData.value = it }
    }
}
