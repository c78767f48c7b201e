/*
 * Stores a shadow and a token through BondDatabaseRepository, reads them back, and then deletes
 * the bond. A BondTokenListener records every token change the repository reports. The first test
 * checks the round trip, and that deleting the bond drops its token as well and reports that to
 * the listener as null. The second test checks that writing a null token clears a stored one.
 */
package io.brivenia.bonddatabase

import android.app.Application
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.listeners.BondTokenListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The Room database keeps a bond's shadow and its token, and deleting the bond drops both. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BondDatabaseRepositoryTest {

    /**
     * Records each listener call as the bondID with its token, in call order.
     */
    private val tokenChanges = mutableListOf<Pair<String, String?>>()
    private val repository = BondDatabaseRepository(RuntimeEnvironment.getApplication(), object : BondTokenListener {
        override fun bondTokenChanged(bondID: String, token: String?) { tokenChanges += bondID to token }
    })

    @Test
    fun bondAndTokenAreStoredReadBackAndDeletedTogether() {
        val shadow = BondShadow.fromJsonString("ZZBL12345", """{"bridge":{"name":"Living Room","location":"Home"}}""")!!

        repository.insertOrUpdate(shadow).blockingAwait()
        repository.updateToken("ZZBL12345", "tok123").blockingAwait()

        val stored = repository.fetch("ZZBL12345").blockingGet()!!
        assertEquals("ZZBL12345", stored.bondID)
        // Compared through toString, so the read-back shadow must print the same as the one
        // stored.
        assertEquals(shadow.toString(), stored.toString())
        // The database holds exactly this one bond.
        assertEquals(listOf("ZZBL12345"), repository.fetchAll().blockingGet().map { it.bondID })
        assertEquals("tok123", repository.getTokenSync("ZZBL12345"))

        // The delete reports 1 for the one bond it removed.
        assertEquals(1, repository.delete("ZZBL12345").blockingGet())
        assertNull(repository.fetch("ZZBL12345").blockingGet())
        assertNull(repository.getTokenSync("ZZBL12345"))
        // The listener heard only the delete's null, not the earlier tok123 write.
        assertEquals(listOf("ZZBL12345" to null), tokenChanges)
    }

    @Test
    fun nullTokenRemovesTheStoredOne() {
        repository.updateToken("ZZBL12345", "tok123").blockingAwait()
        repository.updateToken("ZZBL12345", null).blockingAwait()
        // The null write leaves no token behind, so a read gives null, the same as for a bond that
        // never had one.
        assertNull(repository.getTokenSync("ZZBL12345"))
    }
}
