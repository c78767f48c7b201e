// Stand-in for org.nanohttpd.protocols.http.request.Method (NanoHTTPD 3 API, not on Maven Central):
// the methods NanoHTTPD 2.3.1 reads.
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
