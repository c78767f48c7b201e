/*
 * Checks backup and restore of a bridge through the backup list screen, and checks the
 * HttpFileServer on its own. With the phone's Wi-Fi address set to loopback, one test creates a
 * backup and waits for it to appear among the snapshots. It then renames the bridge and restores
 * the backup, expecting the old name back. Another test writes backup files straight into the
 * backup directory to check which ones are offered. The last test downloads from the file server
 * twice.
 */
package io.brivenia.bondapp.modules.snapshots

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.bridge.BondScreens
import io.brivenia.bondapp.modules.bridge.BondScreens.answer
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.device
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.tapRow
import io.brivenia.bondapp.modules.snapshots.listbackups.ListBackupFilesActivity
import io.brivenia.bondapp.screenTexts
import io.brivenia.bondapp.shared.extensions.readableDate
import io.brivenia.bondapp.shared.helpers.BondSnapshotHelper
import io.brivenia.bondserver.HttpFileServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress
import java.net.URL

/** The bridge backs up to the phone's upload server and restores from its file server, both on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {

    /**
     * The device is shared by all tests of the class, so each test signs in with its own address.
     */
    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aBackupOfTheBridgeIsRestoredOntoIt() {
        signInWithBridge("bea@example.com")
        // The phone's Wi-Fi address, which the servers give the bridge
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) }
        // The WifiManager shadow now reports the loopback address as the phone's connection info.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)

        val list = launch(ListBackupFilesActivity.buildIntent(app, device.bondID))
        // The fab starts a backup; await then polls the stored snapshots until one for this bridge
        // appears.
        list.findViewById<View>(R.id.fab).performClick()
        val snapshot = await("the backup") { BondSnapshotHelper.getExistingSnapshots(app).firstOrNull { it.bondID == device.bondID } }
        // Renaming after the backup makes the restore visible; blockingGet waits until the rename
        // is done.
        BondSDK.communication.changeBridgeInfo(device.bondID, "Renamed", null).blockingGet()

        // Backup rows are labelled with the snapshot's readable date.
        tapRow(list, snapshot.readableDate)
        // Presses the dialog's negative button without typing anything.
        answer(null, AlertDialog.BUTTON_NEGATIVE)
        // The bridge's name before the rename was "Bridge", so that name shows the restore was
        // applied.
        await("the bridge as it was backed up") { device.get("bridge")!!["name"].asString.takeIf { it == "Bridge" } }
        await("the end of the restore") { screenTexts(list).takeIf { "Restore done!" in it } }
    }

    @Test
    fun onlyBackupsOfCompatibleBridgesAreOffered() {
        signInWithBridge("bo@example.com")
        val folder = BondSnapshotHelper.getBackupDirectory(app)
        File(folder, "ZXAA00009_v3.1.0_1000_h1.bin").writeText("{}") // a Bond Bridge: restores onto a Bridge Pro
        File(folder, "TPAA00009_v3.1.0_1000_h2.bin").writeText("{}") // a transformer: does not

        val list = launch(ListBackupFilesActivity.buildIntent(app, device.bondID))
        tapRow(list, app.getString(R.string.other_backups))
        // Waiting until the first file is listed ensures the absence check below runs on a loaded
        // list, not on an empty one.
        val texts = await("the other bridges' backups") { screenTexts(list).takeIf { "ZXAA00009" in it } }
        assertTrue("ZXAA00009" in texts)
        assertFalse("TPAA00009" in texts)
    }

    @Test
    fun theFileServerGivesTheWholeFileToASecondDownload() {
        // The server gets a single stream with its length, 8, which is the byte count of "a
        // backup".
        val server = HttpFileServer(app).apply { startServer("a backup".byteInputStream(), 8, "backup.bin") }
        try {
            // The second pass must still get all 8 bytes even though the server was given the
            // stream only once.
            repeat(2) {
                // The 5000 ms read timeout makes a stalled download fail instead of hanging the
                // test.
                val body = URL("http://127.0.0.1:${server.port}/backup.bin").openConnection().apply { readTimeout = 5000 }.getInputStream().use { it.readBytes() }
                assertEquals("a backup", String(body))
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stopServer()
        }
    }
}
