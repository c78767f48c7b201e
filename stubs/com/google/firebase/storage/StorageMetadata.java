// Stand-in for com.google.firebase.storage.StorageMetadata (Cloud Storage for Firebase).
package com.google.firebase.storage;

public final class StorageMetadata {
    private final long updatedTimeMillis;

    StorageMetadata(long updatedTimeMillis) {
        this.updatedTimeMillis = updatedTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }
}
