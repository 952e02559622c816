// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/** A stored object seen by field name: a field the model declares is read and written on the object itself. */
public class DynamicRealmObject {
    private final RealmStore store;
    private final RealmObject object;

    DynamicRealmObject(RealmStore store, RealmObject object) {
        this.store = store;
        this.object = object;
    }

    public void set(String fieldName, Object value) {
        RealmStore.Meta m = RealmStore.meta(object.getClass());
        Integer i = m.index.get(fieldName);
        if (i != null) {
            m.set(object, i, RealmStore.convert(m.fields[i], value));
        } else {
            // A name the model class lacks is kept in a side map here and reads back as null when
            // never set, where Realm throws an IllegalArgumentException for a field not in the
            // schema.
            store.dynamicValues.computeIfAbsent(object.rowId, k -> new HashMap<>()).put(fieldName, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        RealmStore.Meta m = RealmStore.meta(object.getClass());
        Integer i = m.index.get(fieldName);
        if (i != null) return (E) m.get(object, i);
        Map<String, Object> values = store.dynamicValues.get(object.rowId);
        return values == null ? null : (E) values.get(fieldName);
    }
}
