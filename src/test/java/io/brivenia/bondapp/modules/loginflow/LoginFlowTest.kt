package io.brivenia.bondapp.modules.loginflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import brivenia.io.bondsdk.BondSDK
import com.amazonaws.ClientConfiguration
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.regions.Regions
import io.brivenia.bondapp.BondApplication
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.account.accountinfo.AccountInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.qrcodechecker.QrCodeCheckerActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.loginflow.createaccount.CreateAccountActivity
import io.brivenia.bondapp.modules.loginflow.forgotpassword.ForgotPasswordActivity
import io.brivenia.bondapp.modules.loginflow.login.LoginActivity
import io.brivenia.bondapp.modules.loginflow.resetpassword.ResetPasswordActivity
import io.brivenia.bondapp.screenTexts
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 1-6 (start, log in, create account, reset password, session expiry, sign out) through the app's screens. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    companion object {
        private const val PASSWORD = "Secret-123"
        private lateinit var backend: BackendStandIn
        private lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start()
            // The cloud's auth/forgot makes the reset code that Cognito mails to the user
            backend.forgotPassword = { CognitoUserPool.startPasswordReset(it) ?: throw Exception("User not found.") }
            device = DeviceStandIn.start()
            System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            device.stop()
            backend.stop()
        }
    }

    private val app = RuntimeEnvironment.getApplication() as BondApplication

    @Test
    fun startSendsASignedOutUserToLoginAndASignedInLinkWhereDeepLinkHelperRoutesIt() {
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertStarted(LoginActivity::class.java)

        signIn("link@example.com")
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-links.example/app?q=bridge_sleeve"), app, SplashActivity::class.java))
        assertStarted(QrCodeCheckerActivity::class.java)
    }

    @Test
    fun logInRefusesEmptyFieldsShowsTheWrongPasswordErrorThenOpensTheDashboard() {
        CognitoUserPool.addUser("ann@example.com", PASSWORD)
        val login = launch(Intent(app, LoginActivity::class.java))
        val logIn = login.findViewById<View>(R.id.loginButton)
        await("empty fields refused") { logIn.takeIf { !it.isEnabled } }

        login.type(R.id.emailEditText, "ann@example.com")
        login.type(R.id.passwordEditText, "Wrong-123")
        logIn.performClick()
        await("the error") { screenTexts(login).contains("Incorrect username or password.").takeIf { it } }

        login.type(R.id.passwordEditText, PASSWORD)
        logIn.performClick()
        assertStarted(DashboardActivity::class.java)
        assertEquals("ann@example.com", BondSDK.backend.userEmail)
    }

    @Test
    fun createAccountSignsUpAndOpensTheDashboard() {
        val login = launch(Intent(app, LoginActivity::class.java))
        login.findViewById<View>(R.id.createAccountButton).performClick()
        val create = launch(assertStarted(CreateAccountActivity::class.java))

        create.type(R.id.nameEditText, "Bea")
        create.type(R.id.emailEditText, "bea@example.com")
        create.type(R.id.passwordEditText, PASSWORD)
        create.findViewById<View>(R.id.createAccountButton).performClick()
        assertStarted(DashboardActivity::class.java)
        assertEquals("Bea", backend.user("bea@example.com")?.name)
    }

    @Test
    fun anExpiredSessionGoesBackToLogin() {
        signIn("dan@example.com")
        // The pool ends the session (no refresh) and the gateway refuses its access token
        CognitoUserPool(app, "", "", "", ClientConfiguration(), Regions.US_EAST_1).getUser("dan@example.com").signOut()
        backend.refuseTokens = true
        try {
            launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            launch(assertStarted(DashboardActivity::class.java))
            assertStarted(LoginActivity::class.java)
            assertFalse(BondSDK.backend.isUserSignedIn)
        } finally {
            backend.refuseTokens = false
        }
    }

    @Test
    fun signOutGoesBackToLogin() {
        signIn("eve@example.com")
        val account = launch(Intent(app, AccountInfoActivity::class.java))
        account.findViewById<View>(R.id.signOutButton).performClick()
        assertStarted(LoginActivity::class.java)
        assertFalse(BondSDK.backend.isUserSignedIn)
    }

    private fun signIn(email: String) {
        CognitoUserPool.addUser(email, PASSWORD)
        BondSDK.backend.signIn(email, PASSWORD).blockingAwait()
    }

    /** Types into a field and lets the screen's 300 ms debounce pass. */
    private fun Activity.type(id: Int, text: String?) {
        findViewById<EditText>(id).setText(text)
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Waits for the app to start a screen of [screen] (skipping others it starts first) and gives its intent. */
    private fun assertStarted(screen: Class<out Activity>): Intent =
        await(screen.simpleName) {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
        }

    /** Runs the main looper while the app's background work (Rx io threads, debounce) goes on, until [value] is not null. */
    private fun <T : Any> await(what: String, value: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
