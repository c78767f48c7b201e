// Stand-in for com.google.firebase.storage.ListResult (Cloud Storage for Firebase): the folders found
// by StorageReference.listAll.
package com.google.firebase.storage;

import java.util.List;

public final class ListResult {
    private final List<StorageReference> prefixes;

    ListResult(List<StorageReference> prefixes) {
        this.prefixes = prefixes;
    }

    public List<StorageReference> getPrefixes() {
        return prefixes;
    }
}
