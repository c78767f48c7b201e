// Stand-in for org.nanohttpd.protocols.http.NanoHTTPD (NanoHTTPD 3 API, not on Maven Central): the
// members the app calls, run by the served NanoHTTPD 2.3.1 (fi.iki.elonen), which does the serving.
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.sockets.SecureServerSocketFactory;

import java.io.IOException;

import javax.net.ssl.SSLServerSocketFactory;

public abstract class NanoHTTPD {
    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return NanoHTTPD.this.serve(new org.nanohttpd.protocols.http.IHTTPSession(session)).response;
            }
        };
    }

    public static SSLServerSocketFactory makeSSLSocketFactory(String keyAndTrustStoreClasspathPath, char[] passphrase)
            throws IOException {
        return fi.iki.elonen.NanoHTTPD.makeSSLSocketFactory(keyAndTrustStoreClasspathPath, passphrase);
    }

    public abstract Response serve(IHTTPSession session);

    public void setServerSocketFactory(SecureServerSocketFactory serverSocketFactory) {
        server.setServerSocketFactory(serverSocketFactory.factory);
    }

    public final int getListeningPort() {
        return server.getListeningPort();
    }

    public void start() throws IOException {
        server.start();
    }

    public void start(int timeout) throws IOException {
        server.start(timeout);
    }

    public void stop() {
        server.stop();
    }
}
