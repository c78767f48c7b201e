/*
 * Drives the sign-in screens under Robolectric with a BackendStandIn, a DeviceStandIn and the
 * CognitoUserPool users the tests add. Each flow is checked by the screens the app starts and by
 * the state of BondSDK.backend. launch keeps every ActivityController so closeScreens can end them
 * after each test, newest first. fill handles the screens' delayed field check: it clears the
 * fields, awaits the button off, types, then awaits the button on. assertStarted consumes the
 * app's started intents until one of the wanted class appears.
 */
package io.brivenia.bondapp.modules.loginflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import brivenia.io.bondsdk.BondSDK
import com.amazonaws.ClientConfiguration
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.regions.Regions
import io.brivenia.bondapp.BondApplication
import io.brivenia.bondapp.R
import io.brivenia.bondapp.await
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
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Start, log in, create account, reset password, session expiry, sign out, through the app's screens. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    companion object {
        /**
         * One password for every user these tests add.
         */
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

    /**
     * Cast to BondApplication; the cast fails if the test application is another class.
     */
    private val app = RuntimeEnvironment.getApplication() as BondApplication
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** Ends the screens the test opened, so their background work (a dashboard's calls) can't end the next test's session. */
    @After
    fun closeScreens() = screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    @Test
    fun startSendsASignedOutUserToLoginAndASignedInLinkWhereDeepLinkHelperRoutesIt() {
        // For a signed-out user, the launcher intent must lead to LoginActivity.
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertStarted(LoginActivity::class.java)

        signIn("link@example.com")
        // Once signed in, this link must be routed to QrCodeCheckerActivity.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-links.example/app?q=bridge_sleeve"), app, SplashActivity::class.java))
        assertStarted(QrCodeCheckerActivity::class.java)
    }

    @Test
    fun logInRefusesEmptyFieldsShowsTheWrongPasswordErrorThenOpensTheDashboard() {
        CognitoUserPool.addUser("ann@example.com", PASSWORD)
        val login = launch(Intent(app, LoginActivity::class.java))
        val logIn = login.findViewById<View>(R.id.loginButton)
        // With empty fields, the login button must be off.
        await("empty fields refused") { logIn.takeIf { !it.isEnabled } }

        login.fill(R.id.loginButton, R.id.emailEditText to "ann@example.com", R.id.passwordEditText to "Wrong-123").performClick()
        // The error text is the pool's message for a wrong password.
        await("the error") { screenTexts(login).contains("Incorrect username or password.").takeIf { it } }

        // Only the password is retyped; fill clears only the fields it is given, so the email
        // stays.
        login.fill(R.id.loginButton, R.id.passwordEditText to PASSWORD).performClick()
        assertStarted(DashboardActivity::class.java)
        assertEquals("ann@example.com", BondSDK.backend.userEmail)
    }

    @Test
    fun logInWithTheKeyboardDoneKeyRightAfterTypingSendsTheTypedPassword() {
        CognitoUserPool.addUser("fay@example.com", PASSWORD)
        val login = launch(Intent(app, LoginActivity::class.java))
        // First the wrong password is typed and checked. Then the right one is set and Done is
        // pressed without waiting for the 300 ms check, so sign-in must use the text just typed.
        login.fill(R.id.loginButton, R.id.emailEditText to "fay@example.com", R.id.passwordEditText to "Secret-12")

        val password = login.findViewById<EditText>(R.id.passwordEditText)
        password.setText(PASSWORD)
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertStarted(DashboardActivity::class.java)
        assertEquals("fay@example.com", BondSDK.backend.userEmail)
    }

    @Test
    fun createAccountSignsUpAndOpensTheDashboard() {
        val login = launch(Intent(app, LoginActivity::class.java))
        login.findViewById<View>(R.id.createAccountButton).performClick()
        val create = launch(assertStarted(CreateAccountActivity::class.java))

        create.fill(R.id.createAccountButton, R.id.nameEditText to "Bea", R.id.emailEditText to "bea@example.com", R.id.passwordEditText to PASSWORD)
            .performClick()
        assertStarted(DashboardActivity::class.java)
        assertEquals("Bea", backend.user("bea@example.com")?.name)
    }

    @Test
    fun forgotPasswordSetsTheNewPasswordWithTheMailedCode() {
        CognitoUserPool.addUser("cal@example.com", PASSWORD)
        // Opened with an empty string as its argument.
        val forgot = launch(ForgotPasswordActivity.buildIntent(app, ""))
        forgot.fill(R.id.recoverPassword, R.id.emailEditText to "cal@example.com").performClick()
        val reset = launch(assertStarted(ResetPasswordActivity::class.java))

        // The code the pool made when the backend's forgotPassword ran; !! fails if there is none.
        val code = CognitoUserPool.resetCode("cal@example.com")!!
        reset.fill(R.id.resetPassword, R.id.verificationCodeEditText to code, R.id.passwordEditText to "New-pass-456").performClick()
        val dialog = await("the success dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertStarted(LoginActivity::class.java)
        // blockingAwait throws unless sign-in with the new password succeeds.
        BondSDK.backend.signIn("cal@example.com", "New-pass-456").blockingAwait()
    }

    @Test
    fun anExpiredSessionGoesBackToLogin() {
        signIn("dan@example.com")
        // The pool ends the session (no refresh) and the gateway refuses its access token
        CognitoUserPool(app, "", "", "", ClientConfiguration(), Regions.US_EAST_1).getUser("dan@example.com").signOut()
        backend.refuseTokens = true
        // refuseTokens is reset in finally, so a failure here can't leave later tests refused.
        try {
            launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            // The dashboard is launched, and its refused calls must send the app back to login.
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

    /** Creates and shows the screen an intent names, as Android would, and keeps it to close after the test. */
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().also { screens += it }.get()

    /**
     * Signs in directly through the SDK, without going through the screens.
     */
    private fun signIn(email: String) {
        CognitoUserPool.addUser(email, PASSWORD)
        BondSDK.backend.signIn(email, PASSWORD).blockingAwait()
    }

    /**
     * Types [fields] and gives the [button] once the screen's check has taken them. The screen checks its fields 300 ms
     * after the last keystroke (on a background thread), turning the button off for an empty or invalid field: so the
     * fields are cleared and the button awaited off, then they are typed and the button awaited on.
     */
    private fun Activity.fill(button: Int, vararg fields: Pair<Int, String>): View {
        val view = findViewById<View>(button)
        // Fields not listed keep their text, which is what lets a test retype only the password.
        fields.forEach { (id, _) -> findViewById<EditText>(id).setText("") }
        await("the cleared fields checked") { view.takeIf { !it.isEnabled } }
        fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
        return await("the typed fields checked") { view.takeIf { it.isEnabled } }
    }

    /** Waits for the app to start a screen of [screen] (skipping others it starts first) and gives its intent. */
    private fun assertStarted(screen: Class<out Activity>): Intent =
        await(screen.simpleName) {
            // Consumes started intents until one names the class; those passed over are lost.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
        }
}
