// Stand-in for com.google.firebase.storage.StreamDownloadTask (Cloud Storage for Firebase): a
// finished download whose snapshot gives the file's stream.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.InputStream;

public final class StreamDownloadTask extends Task<StreamDownloadTask.TaskSnapshot> {

    StreamDownloadTask(TaskSnapshot snapshot, Exception exception) {
        // Finished when made; Firebase's download runs in the background and can be canceled.
        super(snapshot, exception, false);
    }

    public static final class TaskSnapshot {
        private final InputStream stream;

        TaskSnapshot(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
