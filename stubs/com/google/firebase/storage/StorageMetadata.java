// Stand-in for the Firebase Storage SDK (com.google.firebase:firebase-storage).
package com.google.firebase.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class StorageMetadata {
    private String contentType;
    private String contentLanguage;
    private String contentEncoding;
    private String contentDisposition;
    private final Map<String, String> customMetadata = new HashMap<>();
    private String name;
    private String path;
    private long sizeBytes;
    private long creationTimeMillis;
    private long updatedTimeMillis;
    private StorageReference reference;

    public StorageMetadata() {
    }

    /** The metadata of a stored object: the given fields plus name, path, size and times. */
    StorageMetadata(@Nullable StorageMetadata given, StorageReference reference, long sizeBytes, long timeMillis) {
        if (given != null) {
            copyFrom(given);
        }
        this.reference = reference;
        this.path = reference.path;
        this.name = reference.path.substring(reference.path.lastIndexOf('/') + 1);
        this.sizeBytes = sizeBytes;
        this.creationTimeMillis = timeMillis;
        this.updatedTimeMillis = timeMillis;
    }

    @Nullable
    public String getContentType() {
        return contentType;
    }

    /**
     * This is always null in the stub, because the Builder has no setter for it, while Firebase's
     * Builder offers setContentLanguage.
     */
    @Nullable
    public String getContentLanguage() {
        return contentLanguage;
    }

    @Nullable
    public String getContentEncoding() {
        return contentEncoding;
    }

    @Nullable
    public String getContentDisposition() {
        return contentDisposition;
    }

    @Nullable
    public String getCustomMetadata(@NonNull String key) {
        return customMetadata.get(key);
    }

    @Nullable
    public String getName() {
        return name;
    }

    @NonNull
    public String getPath() {
        return path == null ? "" : path;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }

    @Nullable
    public StorageReference getReference() {
        return reference;
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder() {
        }

        @NonNull
        public Builder setContentType(@Nullable String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        @NonNull
        public Builder setContentEncoding(@Nullable String contentEncoding) {
            metadata.contentEncoding = contentEncoding;
            return this;
        }

        @NonNull
        public Builder setContentDisposition(@Nullable String contentDisposition) {
            metadata.contentDisposition = contentDisposition;
            return this;
        }

        @NonNull
        public Builder setCustomMetadata(@NonNull String key, @Nullable String value) {
            metadata.customMetadata.put(key, value);
            return this;
        }

        @NonNull
        public StorageMetadata build() {
            StorageMetadata built = new StorageMetadata();
            built.copyFrom(metadata);
            return built;
        }
    }

    private void copyFrom(StorageMetadata given) {
        contentType = given.contentType;
        contentLanguage = given.contentLanguage;
        contentEncoding = given.contentEncoding;
        contentDisposition = given.contentDisposition;
        customMetadata.putAll(given.customMetadata);
    }
}
