// Stand-in for org.nanohttpd.protocols.http.IHTTPSession (NanoHTTPD 3 API, not on Maven Central): a
// request, read through NanoHTTPD 2.3.1's session.
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.request.Method;

import java.io.IOException;
import java.util.Map;

/**
 * A class here, where NanoHTTPD 3 declares an interface; only this package can build one.
 */
public class IHTTPSession {
    private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

    IHTTPSession(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

    public Method getMethod() {
        return Method.valueOf(session.getMethod().name());
    }

    public String getUri() {
        return session.getUri();
    }

    public Map<String, String> getHeaders() {
        return session.getHeaders();
    }

    /** For a PUT, the body goes to a temporary file whose path is put under "content". */
    public void parseBody(Map<String, String> files) throws IOException, fi.iki.elonen.NanoHTTPD.ResponseException {
        session.parseBody(files);
    }
}
