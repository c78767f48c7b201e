/*
 * Holds an optional process-wide socket factory, null until assigned.
 */
package io.brivenia.bondhttp

import javax.net.SocketFactory

object NetworkHelper {
    var socketFactory: SocketFactory? = null
}
