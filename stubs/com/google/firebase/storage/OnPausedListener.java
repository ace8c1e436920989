// Stand-in for the Firebase Storage SDK (com.google.firebase:firebase-storage).
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public interface OnPausedListener<ProgressT> {
    void onPaused(@NonNull ProgressT snapshot);
}
