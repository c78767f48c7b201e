/*
 * Owns the single shared UDP socket used both to send broadcasts and to receive datagrams. It
 * republishes every received packet on listenerSubject. Listening starts when the object is first
 * accessed and runs as a blocking read loop on the io scheduler until the socket closes. Any
 * IOException during a send or a receive closes the socket. makeSocketReady replaces a closed
 * socket with a new broadcast-enabled one and restarts the listener, so the next send also revives
 * receiving.
 */
package io.brivenia.bondhttp.bpup

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.retryAfter

object UdpHelper {

    private var udpSocket = DatagramSocket()
    private const val LISTENER_BUFFER_SIZE = 2048
    private var listenerDisposable: Disposable? = null
    /**
     * The Cancellable closes the socket instance passed in, not whatever udpSocket holds later.
     */
    private fun getCancellable(udpSocket: DatagramSocket) =
        Cancellable {
            if (!udpSocket.isClosed)
                udpSocket.close()
        }

    /**
     * Errors are logged in the subscriber instead of being forwarded, so this subject never
     * terminates and survives socket replacements.
     */
    val listenerSubject: PublishSubject<DatagramPacket> = PublishSubject.create()

    init {
        startListening()
    }

    /**
     * When startListening runs here, its own makeSocketReady call finds the new socket open and
     * does not recurse.
     */
    private fun makeSocketReady() {
        if (udpSocket.isClosed) {
            udpSocket = DatagramSocket()
            udpSocket.broadcast = true
            startListening()
        }
    }

    fun sendBroadcast(port: Int, data: String): Completable {
        return Completable.create {
            val buf = data.toByteArray()
            // The target address comes from the BROADCAST_ADDRESS property and defaults to the
            // limited broadcast address.
            val address = Inet4Address.getByName(System.getProperty("BROADCAST_ADDRESS", "255.255.255.255"))
            val udpPacket = DatagramPacket(buf, buf.size, address, port)
            // A socket closed by an earlier failure is replaced here before sending.
            makeSocketReady()

            try {
                udpSocket.send(udpPacket)
                it.onComplete()
            } catch (e: IOException) {
                BondLogger.logWarning("Error sending broadcast: ${e.message}")
                udpSocket.close()
                it.onError(e)
            }
        }
            .retryWhen { errors ->
                errors.flatMap {
                    if (it is IOException) {
                        BondLogger.logDebug("Retrying send broadcast... Error: ${it.message}")
                        udpSocket.close()
                        Flowable.timer(10, TimeUnit.SECONDS)
                    } else {
                        Flowable.error(it)
                    }
                }
            }
            .doOnError { BondLogger.logError(it) }
    }

    private fun startListening() {
        listenerDisposable?.dispose()
        val emitter = Observable.create<DatagramPacket> {
            makeSocketReady()
            // The cancellable captures this subscription's socket, so disposing the listener
            // closes exactly that socket.
            it.setCancellable(getCancellable(udpSocket))
            while (!udpSocket.isClosed) {
                try {
                    // A new buffer is made for each packet because the emitted packet keeps its
                    // array. Reusing one buffer would overwrite packets that subscribers on other
                    // threads have not yet read.
                    val cmdBuffer = ByteArray(LISTENER_BUFFER_SIZE)
                    val packet = DatagramPacket(cmdBuffer, cmdBuffer.size)

                    try {
                        // receive blocks until a datagram arrives. Anything beyond
                        // LISTENER_BUFFER_SIZE bytes is discarded.
                        udpSocket.receive(packet)
                        // Source location passed along with the warning
                        val element = Throwable().stackTrace[0]
                        val location = "${element.fileName}:${element.lineNumber}"
                        if (!it.isDisposed) {
                            it.onNext(packet)
                        } else {
                            BondLogger.logWarning(
                                "ObservableEmitter is disposed, not emitting value: $packet",
                                location
                            )
                        }
                    } catch (ex: IOException) {
                        BondLogger.logWarning("Error receiving broadcast: ${ex.message}")
                        // Closing the socket ends the while loop once the error has been sent.
                        udpSocket.close()
                        val element = Throwable().stackTrace[0]
                        val location = "${element.fileName}:${element.lineNumber}"
                        if (!it.isDisposed) {
                            it.onError(ex)
                        } else {
                            BondLogger.logWarning(
                                "ObservableEmitter is disposed, not emitting error: $ex",
                                location
                            )
                        }
                    }
                } catch (ex: Exception) {
                    // These failures do not close the socket, so the loop keeps reading. After
                    // onError the emitter reports itself disposed, and later packets go to the
                    // warning branch.
                    BondLogger.logError(ex)
                    val element = Throwable().stackTrace[0]
                    val location = "${element.fileName}:${element.lineNumber}"
                    if (!it.isDisposed) {
                        it.onError(ex)
                    } else {
                        BondLogger.logWarning(
                            "ObservableEmitter is disposed, not emitting error: $ex",
                            location
                        )
                    }
                }
            }
            // Reached only once the socket is closed.
            BondLogger.logWarning(
                "Socket is closed on listening!!"
            )
        }.subscribeOn(Schedulers.io())

        listenerDisposable = emitter
            .retryAfter(10, TimeUnit.SECONDS)
            .subscribe(
                {
                    // Each packet is forwarded unchanged, and errors end in the log rather than in
                    // the subject.
                    listenerSubject.onNext(it)
                },
                {
                    BondLogger.logError(it)
                })
    }
}
