// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase): a path
// whose file, metadata and listing come from FirebaseStorage.FILES.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Joins the path as given; Firebase also drops leading, trailing and doubled slashes.
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A file held here counts as updated now, so it is always newer than a local copy. */
    public Task<StorageMetadata> getMetadata() {
        return FirebaseStorage.FILES.containsKey(path)
                ? Tasks.forResult(new StorageMetadata(System.currentTimeMillis()))
                : Tasks.forException(notFound());
    }

    public StreamDownloadTask getStream() {
        byte[] bytes = FirebaseStorage.FILES.get(path);
        return bytes == null ? new StreamDownloadTask(null, notFound())
                : new StreamDownloadTask(new StreamDownloadTask.TaskSnapshot(new ByteArrayInputStream(bytes)), null);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = FirebaseStorage.FILES.get(path);
        if (bytes == null) return Tasks.forException(notFound());
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(bytes);
    }

    /** Lists the folders directly below this path. */
    public Task<ListResult> listAll() {
        // Gives folders only; Firebase's result also lists the files directly under the path as
        // items.
        String prefix = path.isEmpty() ? "" : path + "/";
        Set<String> folders = new LinkedHashSet<>();
        for (String file : FirebaseStorage.FILES.keySet()) {
            int slash = file.indexOf('/', prefix.length());
            if (file.startsWith(prefix) && slash > 0) folders.add(file.substring(0, slash));
        }
        List<StorageReference> prefixes = new ArrayList<>();
        for (String folder : folders) prefixes.add(new StorageReference(folder));
        return Tasks.forResult(new ListResult(prefixes));
    }

    private Exception notFound() {
        return new FileNotFoundException("Object does not exist at location " + path);
    }
}
