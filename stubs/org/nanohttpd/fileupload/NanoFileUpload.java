// Stand-in for org.nanohttpd.fileupload.NanoFileUpload (NanoHTTPD 3 API, not on Maven Central): the
// served nanohttpd-apache-fileupload 2.3.1 upload parser.
package org.nanohttpd.fileupload;

import org.apache.commons.fileupload.FileItemFactory;

public class NanoFileUpload extends fi.iki.elonen.NanoFileUpload {
    public NanoFileUpload(FileItemFactory fileItemFactory) {
        super(fileItemFactory);
    }
}
