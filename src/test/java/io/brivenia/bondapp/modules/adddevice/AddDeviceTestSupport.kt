/*
 * Holds the shared harness for the add-device tests: one backend for the class, one device server
 * at a time, and helpers that drive Robolectric screens and simulated Wi-Fi. The order matters.
 * startBackend sets system properties before the app reads them, startDevice runs per test,
 * closeScreens runs after each test, and stopAll runs at the end. Under Robolectric, starting an
 * activity only records its intent, so assertStarted drains those intents and launch builds the
 * activity. Every wait rests on await, which runs the main looper in 50 ms steps while background
 * threads go on. offerWifi feeds scan results to the app, and joinWifi and leaveWifi call the
 * app's network callbacks.
 */
package io.brivenia.bondapp.modules.adddevice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiManagerHelper
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import androidx.appcompat.widget.Toolbar
import io.brivenia.bondapp.BondApplication
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddTypeSelectionActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondhttp.MdnsDiscoverer
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/** The app, its stand-ins and the screen steps the add-device tests share. */
object AddDevice {

    /**
     * Every user the tests sign in gets this password.
     */
    const val PASSWORD = "Secret-123"
    /**
     * Set by startBackend; reading it before that throws.
     */
    lateinit var backend: BackendStandIn
    /**
     * The one running device; sendToDevice needs it to be non-null.
     */
    var device: DeviceStandIn? = null

    /**
     * Robolectric makes a new Application for each test, so this is read on every use rather than
     * stored.
     */
    val app get() = RuntimeEnvironment.getApplication() as BondApplication

    /**
     * Must run before any screen opens: the device addresses are read when the app starts.
     */
    fun startBackend() {
        backend = BackendStandIn.start()
        System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
        // The device's addresses, read when the app starts: the config-network IP (DeviceHttpRepository.defaultIP),
        // the legacy IP and the BPUP broadcast address all point at the device stand-in
        listOf(DeviceStandIn.CONFIG_IP, DeviceStandIn.LEGACY_IP, DeviceStandIn.BROADCAST_ADDRESS).forEach { System.setProperty(it, "127.0.0.1") }
    }

    /** A device stand-in answering as [bondID] (the app finds it at 127.0.0.1). */
    fun startDevice(bondID: String = "ZPAA00001", devices: List<DeviceStandIn.Device> = DeviceStandIn.DEFAULT_DEVICES): DeviceStandIn {
        // Only one device runs at a time, so the previous one is stopped before the next takes its
        // port.
        device?.stop()
        // A stand-in takes the port of the one before it, which may take a moment to be freed
        repeat(50) { runCatching { return DeviceStandIn.start(bondID = bondID, devices = devices).also { device = it } }; Thread.sleep(100) }
        // This last try sits outside runCatching, so its failure is thrown to the test.
        return DeviceStandIn.start(bondID = bondID, devices = devices).also { device = it }
    }

    /**
     * Also clears device, so a later sendToDevice fails on the null check instead of reaching a
     * stopped device.
     */
    fun stopAll() {
        device?.stop()
        device = null
        backend.stop()
    }

    /**
     * Controllers in the order they were launched; closeScreens tears them down newest first.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** Creates and shows the screen an intent names, as Android would; Robolectric only records started intents. */
    fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .also { screens += it }.setup().get()

    /**
     * Destroys the screens a test opened and stops the mDNS discovery as the app does when it ends:
     * Robolectric makes a new Application (and NsdManager, Wi-Fi and connectivity services) per test but keeps
     * the SDK's singletons.
     */
    fun closeScreens() {
        // Newest first, each in runCatching, so one failed teardown does not skip the rest.
        screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        screens.clear()
        MdnsDiscoverer.destroy()
        // Singletons outlive the test's app and phone. The view-model factory keeps the first app it was given
        // (every later screen's view model would get that app and its Wi-Fi): it is made again for the next app.
        // The phone leaves the config network (as the app hears when it does), and the Wi-Fi helper takes the next
        // app's Wi-Fi and connectivity services when it first needs them (it keeps, lazily, those it first got).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        BondSDK.communication.bondConfigNetwork(null)
        // The next test signs in another user: the homes cache is cleared as the app does when a user signs out
        HomesHelper.clear()
        // SynchronizedLazyImpl treats this sentinel as "not computed", so writing it back makes
        // the lazy compute again.
        val unset = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)
        // Both lazies in WifiManagerHelper get a fresh initializer and an unset value.
        listOf("wifiManager" to Context.WIFI_SERVICE, "connectivityManager" to Context.CONNECTIVITY_SERVICE).forEach { (name, service) ->
            val lazy = WifiManagerHelper::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null)
            // A computed lazy drops its initializer, so a new one is installed; it reads the
            // service through WifiManagerHelper.context.
            lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, { WifiManagerHelper.context.getSystemService(service) })
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, unset)
        }
    }

    /**
     * The user is added with the shared password, then signed in, blocking until the sign-in
     * completes.
     */
    fun signIn(email: String) {
        CognitoUserPool.addUser(email, PASSWORD)
        BondSDK.backend.signIn(email, PASSWORD).blockingAwait()
    }

    /** Puts [bondID] in the signed-in user's first home, as the cloud does once a bond is set up. */
    fun addToAccount(email: String, bondID: String, token: String? = null) {
        // The backend must already know this email, or the !! throws.
        backend.provisionBond(bondID, backend.user(email)!!.accountCode, token = token)
    }

    /**
     * Opens the Dashboard, as the app's start does for a signed-in user, waits for it to have the
     * account's [bondIDs] (it keeps them for the add screens), taps its add button and opens the
     * add-device choice.
     */
    fun addFromDashboard(vararg bondIDs: String): Activity {
        // Mirrors the Dashboard steps of the transformer fixture test, but waits for a set of bond
        // IDs instead of one synced bond.
        val dashboard = launch(Intent(app, DashboardActivity::class.java))
        // Waits until every ID in bondIDs is in the DB; with no IDs, the first successful read is
        // enough.
        await("the account's bonds") {
            runCatching { BondHelper.fetchActiveHomeBondsFromDB().blockingGet() }.getOrNull()
                ?.takeIf { bonds -> bondIDs.all { id -> bonds.any { it.bondID == id } } }
        }
        val toolbar = await("the add button") { find(dashboard.window.decorView) { it is Toolbar && it.menu.findItem(R.id.add) != null } as Toolbar? }
        toolbar.menu.performIdentifierAction(R.id.add, 0)
        return next(AddTypeSelectionActivity::class.java)
    }

    /** Runs the main looper while the app's background work goes on, until [value] is not null. */
    fun <T : Any> await(what: String, seconds: Int = 20, value: () -> T?): T {
        // The deadline is in real time; seconds * 1000L is Long, so a large seconds value cannot
        // overflow Int.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            // Advances the looper's clock by 50 ms and runs the main-thread tasks due by then; the
            // real sleep below lets background threads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Returns the first non-null value; an exception thrown by value is not caught here.
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Waits for the app to start a screen of [screen] (skipping others it starts first) and gives its intent. */
    fun assertStarted(screen: Class<out Activity>, seconds: Int = 20): Intent {
        // Short names of every started activity drained while waiting, reported if the wait times
        // out.
        val others = mutableListOf<String?>()
        return try {
            await(screen.simpleName, seconds) {
                // Pulls started intents until the queue is empty; those before the match are used
                // up, and ones after it stay queued because the sequence is lazy.
                generateSequence { shadowOf(app).nextStartedActivity }.onEach { others += it.component?.shortClassName }
                    .firstOrNull { it.component?.className == screen.name }
            }
        } catch (e: AssertionError) {
            // The timeout message also lists the texts on the newest open screen, for diagnosis.
            throw AssertionError("${e.message} (started instead: $others; the last screen shows ${screens.lastOrNull()?.get()?.let(::texts)})")
        }
    }

    /** Waits for [screen] to be started and opens it. */
    fun next(screen: Class<out Activity>): Activity = launch(assertStarted(screen))

    /** Changes the device's [topic] as its own API does (PATCH /v2/[topic] with its token). */
    fun patchDevice(topic: String, json: String) = sendToDevice("PATCH", topic, json)

    /** Adds a node under the device's [topic] as its own API does (POST /v2/[topic]; "_id" names the node). */
    fun postToDevice(topic: String, json: String) = sendToDevice("POST", topic, json)

    private fun sendToDevice(method: String, topic: String, json: String) {
        val standIn = device!!
        // An empty topic posts to /v2/ itself, as postToDevice does for the root node.
        val request = okhttp3.Request.Builder().url("http://127.0.0.1:${standIn.httpPort}/v2/$topic")
            .header("BOND-Token", standIn.token)
            .method(method, okhttp3.RequestBody.create(null, json))
            .build()
        // A non-2xx answer throws IllegalStateException with the method, topic and status code.
        okhttp3.OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "$method $topic: ${it.code}" } }
    }

    /** Texts of the views a screen shows. */
    fun texts(activity: Activity): List<String> {
        // Depth-first order, so the texts follow the view tree.
        val found = mutableListOf<String>()
        fun walk(view: View) {
            // A hidden view's whole subtree is skipped.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) found += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found
    }

    /** Taps the shown view that reads [text] (or the first clickable view holding it). */
    fun Activity.tap(text: String) {
        // Waits up to the default 20 s for a TextView with exactly this text.
        val view = try {
            await("\"$text\"") { find(window.decorView) { it is TextView && it.text.toString() == text } }
        } catch (e: AssertionError) {
            throw AssertionError("no \"$text\" on ${javaClass.simpleName}, which shows ${texts(this)}")
        }
        // The view and then its parents are checked for the first clickable one; first throws if
        // none is clickable.
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        // Runs the click's main-thread work, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the view [id] of the list row that reads [text] (a row whose label is not itself the button). */
    fun Activity.tap(text: String, id: Int) {
        // Waits for the label, matched by exact text.
        val label = await("\"$text\" on ${javaClass.simpleName}") { find(window.decorView) { it is TextView && it.text.toString() == text } }
        // Climbs from the label and searches each ancestor for id; the nearest ancestor holding it
        // wins, and firstNotNullOf throws if none does.
        generateSequence(label) { it.parent as? View }.firstNotNullOf { row -> find(row) { it.id == id } }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the view [id] once it is shown and enabled. */
    fun Activity.tap(id: Int) {
        // Waits until the view is both shown and enabled, so a disabled button is not clicked too
        // early.
        await("view $id on ${javaClass.simpleName}") { findViewById<View>(id)?.takeIf { it.isShown && it.isEnabled } }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps [id] (a pager's Next) until the screen starts [screen], and opens that. */
    fun Activity.tapThrough(id: Int, screen: Class<out Activity>): Activity {
        // At most 10 taps; peek does not remove the intent, so next can still find it.
        repeat(10) {
            tap(id)
            if (shadowOf(app).peekNextStartedActivity()?.component?.className == screen.name) return next(screen)
        }
        // After 10 taps without the screen, next still waits its full timeout for it.
        return next(screen)
    }

    fun Activity.type(id: Int, text: String) {
        // Sets the text at once, without waiting; the view must already exist.
        findViewById<EditText>(id).setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The dialog shown last, once it is showing. */
    fun dialog(): AlertDialog = await("a dialog") { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing } }

    /** Types [text] into the shown input dialog and confirms it. */
    fun answerDialog(text: String) {
        // Waits for a showing AlertDialog and uses the latest one.
        val dialog = dialog()
        // The first EditText in the dialog gets the answer.
        find(dialog.window!!.decorView) { it is EditText }.let { (it as EditText).setText(text) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The permissions the setup screens ask for, as granted by the user, with location on. */
    fun grantPermissions() {
        // Grants everything the scan and join screens may check, so no permission prompt is shown.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        // Location on, with GPS enabled, in case the screens check it as well as the permissions.
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        // A phone's Wi-Fi reports an empty scan until networks are found
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf())
    }

    /** The networks the phone's next Wi-Fi scan finds (Robolectric's Wi-Fi shadow). */
    fun offerWifi(vararg ssids: String) {
        // Waits for a scan-results receiver to be registered; a broadcast sent before that would
        // reach no one.
        try {
            await("a Wi-Fi scan") { shadowOf(app).registeredReceivers.firstOrNull { it.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) } }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; the screen shows ${screens.lastOrNull()?.get()?.let(::texts)}")
        }
        val wifi = app.getSystemService(WifiManager::class.java)
        // Each SSID gets its own index-based BSSID; every other field is the same for all of them.
        shadowOf(wifi).setScanResults(ssids.mapIndexed { i, ssid ->
            ShadowScanResult.newInstance(ssid, "02:00:00:00:10:0$i", "[WPA2-PSK-CCMP][ESS]", -40, 2437)
        })
        // Runs the app's receivers on the main looper now.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each joined network gets a new ID, starting from 100.
     */
    private var networkID = 100

    /** The phone joins the Wi-Fi [ssid]: every network callback the app registered hears of it. */
    fun joinWifi(ssid: String, internet: Boolean = false): Network {
        // Internet stays off unless asked for; the network is always validated.
        val network = ShadowNetwork.newInstance(networkID++)
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).setTransportInfo(info)
        }
        // Works on a copy, so callbacks that register or unregister during dispatch do not break
        // the loop; only onCapabilitiesChanged is called.
        connectivity().networkCallbacks.toList().forEach { it.onCapabilitiesChanged(network, capabilities) }
        shadowOf(Looper.getMainLooper()).idle()
        return network
    }

    /** Taps the found device [text]; once the app asks the system for its network, the phone joins [ssid]. */
    fun Activity.tapAndJoin(text: String, ssid: String): Network {
        // The screen may restart its scan (a new receiver) after the first results came: the phone
        // keeps reporting its last scan, as it rescans now and then, until the device is listed
        var tick = 0
        // tick counts failed polls; every 20th (tick 19, 39, …) sends the scan broadcast again,
        // roughly every 2 s since each poll takes at least 100 ms.
        await("\"$text\" among the found devices", 40) {
            find(window.decorView) { it is TextView && it.text.toString() == text }
                ?: null.also { if (tick++ % 20 == 19) app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) }
        }
        // A callback that was not here before the tap marks the app asking to join.
        val before = connectivity().networkCallbacks.toSet()
        tap(text)
        await("the app asking to join $ssid") { connectivity().networkCallbacks.firstOrNull { it !in before } }
        // Every callback, not only the new one, hears of the joined network.
        return joinWifi(ssid)
    }

    /** The phone leaves the Wi-Fi [network]. */
    fun leaveWifi(network: Network) {
        // The copy guards against callbacks unregistering during dispatch.
        connectivity().networkCallbacks.toList().forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The shadow records the app's network callbacks, which the Wi-Fi helpers read and notify.
     */
    private fun connectivity() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * Depth-first and checks the root first, so the first match in tree order is returned.
     */
    fun find(root: View, match: (View) -> Boolean): View? {
        // Hidden views and their whole subtrees are never matched.
        if (!root.isShown) return null
        if (match(root)) return root
        if (root is ViewGroup) (0 until root.childCount).forEach { i -> find(root.getChildAt(i), match)?.let { return it } }
        return null
    }
}
