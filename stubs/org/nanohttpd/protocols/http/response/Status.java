// Stand-in for org.nanohttpd.protocols.http.response.Status (NanoHTTPD 3 API, not on Maven Central):
// the statuses the app answers with.
package org.nanohttpd.protocols.http.response;

public enum Status {
    OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK),
    ACCEPTED(fi.iki.elonen.NanoHTTPD.Response.Status.ACCEPTED),
    METHOD_NOT_ALLOWED(fi.iki.elonen.NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED),
    INTERNAL_ERROR(fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR);

    final fi.iki.elonen.NanoHTTPD.Response.Status status;

    Status(fi.iki.elonen.NanoHTTPD.Response.Status status) {
        this.status = status;
    }
}
