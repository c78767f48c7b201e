/*
 * Declares the home, member, invite, business contact and owner code operations that HomesApi
 * implements. Every operation returns an RxJava Single or Completable except
 * getStoredBusinessContact, which is the one synchronous call.
 */
package io.brivenia.bondapp.shared.helpers

import com.google.gson.JsonObject
import io.brivenia.bondapp.shared.pokos.homes.InviteContext
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import io.reactivex.Completable
import io.reactivex.Single
import brivenia.io.bondcommons.dataclasses.AcceptResult
import brivenia.io.bondcommons.dataclasses.DealerInfo
import brivenia.io.bondcommons.dataclasses.Home
import brivenia.io.bondcommons.dataclasses.ReceivedInvite

interface HomesApiContract {
    fun fetchHomes(): Single<List<Home>>

    fun fetchHome(homeID: String): Single<Home>

    fun createHome(name: String, address: String?, googlePlacesData: JsonObject?): Single<Home>

    fun updateHome(homeID: String, name: String?, address: String?, googlePlacesData: JsonObject?): Completable

    fun deleteHome(homeID: String): Completable

    fun removeMember(homeID: String, userID: String): Completable

    fun cancelInvite(homeID: String, inviteID: String): Completable

    fun createInvite(homeID: String, context: InviteContext): Single<InviteResult>

    fun fetchInviteShare(homeID: String, inviteID: String): Single<InviteResult>

    fun fetchReceivedInvite(token: String): Single<ReceivedInvite>

    /**
     * businessContact defaults to null, so callers can accept an invite without passing business
     * contact details.
     */
    fun acceptInvite(token: String, businessContact: DealerInfo? = null): Single<AcceptResult>

    /**
     * Returns the contact directly rather than through a reactive type, so the call runs on the
     * caller's thread.
     */
    fun getStoredBusinessContact(): DealerInfo?

    fun saveBusinessContact(contact: DealerInfo): Completable

    fun clearStoredBusinessContact(): Completable

    fun declineInvite(token: String): Completable

    /**
     * A null ownerCode is allowed here, and HomesApi passes it to the device unchanged.
     */
    fun setOwnerCode(bondID: String, ownerCode: String?): Completable
}
