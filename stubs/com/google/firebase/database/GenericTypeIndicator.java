// Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database).
package com.google.firebase.database;

/** Subclass it anonymously to name a generic type for DataSnapshot.getValue. */
public abstract class GenericTypeIndicator<T> {
}
