// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

/** The untyped view a migration gets. An in-memory store starts at the configured version, so it only migrates
 * when a configuration with a higher schema version opens a store made earlier in the same process. */
public class DynamicRealm {
    final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    /**
     * Only getSchema exists here, unlike Realm's DynamicRealm, which also offers queries and
     * object creation.
     */
    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
