// Stand-in for org.nanohttpd.protocols.http.sockets.SecureServerSocketFactory (NanoHTTPD 3 API, not
// on Maven Central): NanoHTTPD 2.3.1's TLS server sockets.
package org.nanohttpd.protocols.http.sockets;

import javax.net.ssl.SSLServerSocketFactory;

public class SecureServerSocketFactory {
    public final fi.iki.elonen.NanoHTTPD.SecureServerSocketFactory factory;

    public SecureServerSocketFactory(SSLServerSocketFactory sslServerSocketFactory, String[] sslProtocols) {
        factory = new fi.iki.elonen.NanoHTTPD.SecureServerSocketFactory(sslServerSocketFactory, sslProtocols);
    }
}
