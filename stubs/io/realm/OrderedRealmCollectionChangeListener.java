// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
