// Stand-in for org.nanohttpd.protocols.http.response.Response (NanoHTTPD 3 API, not on Maven
// Central): a NanoHTTPD 2.3.1 response.
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

public class Response {
    public final fi.iki.elonen.NanoHTTPD.Response response;

    private Response(fi.iki.elonen.NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.status, mimeType, data, totalBytes));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String text) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.status, mimeType, text));
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }
}
