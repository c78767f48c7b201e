/*
 * Checks the integrations screen with the shared BondScreens setup. Each test signs a user in with
 * a bridge, adds one integration as raw JSON to that user's list on the backend, and then opens
 * the screen. One test taps the row and expects a view intent for the integration's url, with no
 * how-to-fix text on screen; the other gives an older created time and waits for the how-to-fix
 * text to appear.
 */
package io.brivenia.bondapp.modules.integrations

import android.content.Intent
import com.google.gson.JsonParser
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.bridge.BondScreens
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.backend
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.tapRow
import io.brivenia.bondapp.modules.bridge.BondScreens.texts
import io.brivenia.bondapp.modules.integrations.manageintegrations.ManageIntegrationsActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The account's integrations as the cloud lists them; a cloud one opens its page. */
@RunWith(RobolectricTestRunner::class)
class ManageIntegrationsTest {

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * await holds until the backend knows the user. The JSON is built with string templates, so
     * the values passed in must not contain quotes.
     */
    private fun addIntegration(email: String, id: String, name: String, created: String) =
        await("the account on the backend") { backend.user(email) }.integrations.add(JsonParser.parseString(
            """{"id":"$id","name":"$name","description":"Voice control","url":"https://vendor.example/$id",
               "integration_state":{"active":true,"created":"$created","last_login":null}}"""
        ))

    @Test
    fun aCloudIntegrationIsListedAndOpensItsPage() {
        signInWithBridge("ida@example.com")
        addIntegration("ida@example.com", "ALEXA", "Alexa", "2030-01-01T00:00:00.000000+0000")
        val screen = launch(ManageIntegrationsActivity.buildIntent(app))
        tapRow(screen, "Alexa")
        // Only a started intent with ACTION_VIEW counts; its data must be the integration's url
        // field.
        val page = await("the integration's page") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("https://vendor.example/ALEXA", page.dataString)
        // With the newer created time, the how-to-fix text must be absent.
        assertFalse(app.getString(R.string.how_to_fix) in texts(screen.window.decorView))
    }

    @Test
    fun aGoogleLinkThatAgesGetsHowToFix() {
        signInWithBridge("ivo@example.com")
        addIntegration("ivo@example.com", "GOOGLE", "Google Home", "2020-01-01T00:00:00.000000+0000")
        val screen = launch(ManageIntegrationsActivity.buildIntent(app))
        await("how to fix") { texts(screen.window.decorView).takeIf { app.getString(R.string.how_to_fix) in it } }
    }
}
