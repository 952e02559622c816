// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

/** The classes of a store by name (a model class's simple name), for migrations. */
public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** The schema of a class, or null if the store has no such class. */
    public RealmObjectSchema get(String className) {
        RealmObjectSchema schema = store.dynamicSchemas.get(className);
        if (schema != null) return schema;
        // Only classes that have held an object here are found; Realm's schema lists every model
        // class, even empty ones.
        for (Class<?> c : store.classes()) {
            if (c.getSimpleName().equals(className)) {
                schema = new RealmObjectSchema(store, className, c);
                store.dynamicSchemas.put(className, schema);
                return schema;
            }
        }
        return null;
    }

    public RealmObjectSchema create(String className) {
        if (get(className) != null) throw new IllegalArgumentException("Class already exists: " + className);
        RealmObjectSchema schema = new RealmObjectSchema(store, className, null);
        store.dynamicSchemas.put(className, schema);
        return schema;
    }
}
