// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

public interface OrderedCollectionChangeSet {
    enum State {
        /** The first call after an async query has loaded. */
        INITIAL,
        /** Called after a commit that changed the collection. */
        UPDATE,
        ERROR
    }

    /**
     * Realm's interface also has getDeletionRanges, getInsertionRanges and getChangeRanges, which
     * this stub lacks.
     */
    State getState();

    /** Indices in the previous version of the collection. */
    int[] getDeletions();

    /** Indices in the new version of the collection. */
    int[] getInsertions();

    /** Indices in the new version of the collection of objects (or objects they link to) that were modified. */
    int[] getChanges();

    Throwable getError();
}
