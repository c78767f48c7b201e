/*
 * Creates one RxAndroidBle client from the given context and exposes it for shared use.
 */
package brivenia.io.bondble

import android.content.Context
import com.polidea.rxandroidble2.RxBleClient

class DeviceBleRepository(context: Context) {

    val rxBleClient: RxBleClient = RxBleClient.create(context)
}
