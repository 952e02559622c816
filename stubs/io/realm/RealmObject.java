// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the models. A managed object is the stored instance itself: its fields (read and written by
 * reflection, see RealmStore) are the row. An object from findFirstAsync is a handle: its own instance, kept in
 * step with the stored one it was bound to when the query loaded.
 */
public abstract class RealmObject implements RealmModel {
    // All state is transient and declared here, so RealmStore (which reads the fields of the subclasses) skips it.
    transient RealmStore store;          // null while unmanaged
    transient Realm origin;               // the instance it was obtained through
    transient long rowId;
    transient boolean deleted;
    // findFirstAsync handles
    transient boolean handle;
    transient boolean loaded = true;
    transient RealmObject target;        // the stored object the handle shows, null if none matched
    transient Object[] handleValues;     // field values last copied into the handle
    transient RealmQuery<?> pendingQuery;
    // change listeners, each delivered on the Looper of the thread that added it
    transient List<RealmStore.ObjectListener> listeners;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        RealmObject row = handle ? target : this;
        if (row == null || row.deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        store.checkInTransaction();
        store.delete(row);
    }

    public final boolean isValid() {
        if (store == null) return true;
        if (handle) return loaded && target != null && !target.deleted;
        return !deleted;
    }

    public final boolean isManaged() {
        return store != null;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /** Blocks until an async object has loaded; here the load runs at once. */
    public final boolean load() {
        if (!loaded && store != null) store.loadHandle(this);
        return true;
    }

    public final Realm getRealm() {
        if (store == null) return null;
        return store.realmFor(origin);
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        RealmStore.addObjectListener(this, listener);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        RealmStore.addObjectListener(this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmObjectChangeListener<E> listener) {
        RealmStore.removeObjectListener(this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        RealmStore.removeObjectListener(this, listener);
    }

    public final void removeAllChangeListeners() {
        RealmStore.removeObjectListener(this, null);
    }

    List<RealmStore.ObjectListener> listeners() {
        if (listeners == null) listeners = new ArrayList<>();
        return listeners;
    }
}
