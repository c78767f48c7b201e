// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase): serves
// only the files put in FILES (by path, e.g. "command_icons_active.json.gz", by a backend stand-in
// or a test); every other path is reported as not found. No bucket is reached.
package com.google.firebase.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseStorage {
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance(String url) {
        // Ignores url and makes a new instance on each call; Firebase keeps one per bucket.
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
