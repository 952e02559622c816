// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The fields of one class, for migrations: names added and removed, their attributes, and transform over the
 * stored objects. Values of fields the model class does not declare are kept per object by the store.
 */
public class RealmObjectSchema {
    private final RealmStore store;
    private final String className;
    private final Class<?> modelClass;
    private final Set<String> fields = new LinkedHashSet<>();
    private final Set<String> indexed = new HashSet<>();
    private final Set<String> required = new HashSet<>();
    private String primaryKey;

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    RealmObjectSchema(RealmStore store, String className, Class<?> modelClass) {
        this.store = store;
        this.className = className;
        this.modelClass = modelClass;
        if (modelClass != null) {
            RealmStore.Meta m = RealmStore.meta(modelClass);
            Collections.addAll(fields, m.names);
            if (m.pk >= 0) primaryKey = m.names[m.pk];
        }
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fields.contains(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        // fieldType is ignored and only the name is recorded, whereas Realm creates a column of
        // that type and throws for a type it cannot store.
        fields.add(fieldName);
        for (FieldAttribute a : attributes) {
            if (a == FieldAttribute.INDEXED) indexed.add(fieldName);
            else if (a == FieldAttribute.REQUIRED) required.add(fieldName);
            else addPrimaryKey(fieldName);
        }
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        // The element schema or type is ignored; only the field name is recorded.
        return addField(fieldName, RealmList.class);
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return addField(fieldName, RealmList.class);
    }

    public RealmObjectSchema removeField(String fieldName) {
        checkField(fieldName);
        fields.remove(fieldName);
        indexed.remove(fieldName);
        required.remove(fieldName);
        if (fieldName.equals(primaryKey)) primaryKey = null;
        for (Map<String, Object> values : store.dynamicValues.values()) values.remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        checkField(currentFieldName);
        if (fields.contains(newFieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + newFieldName);
        }
        fields.remove(currentFieldName);
        fields.add(newFieldName);
        if (indexed.remove(currentFieldName)) indexed.add(newFieldName);
        if (required.remove(currentFieldName)) required.add(newFieldName);
        if (currentFieldName.equals(primaryKey)) primaryKey = newFieldName;
        for (Map<String, Object> values : store.dynamicValues.values()) {
            if (values.containsKey(currentFieldName)) values.put(newFieldName, values.remove(currentFieldName));
        }
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        checkField(fieldName);
        if (!indexed.add(fieldName)) throw new IllegalStateException(fieldName + " already has an index.");
        return this;
    }

    public RealmObjectSchema removeIndex(String fieldName) {
        checkField(fieldName);
        if (!indexed.remove(fieldName)) throw new IllegalStateException("Field is not indexed: " + fieldName);
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        checkField(fieldName);
        if (primaryKey != null) throw new IllegalStateException("A primary key is already defined");
        // Stored values are not checked; Realm fails when existing objects already repeat a value
        // of the field.
        primaryKey = fieldName;
        indexed.add(fieldName);
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        if (primaryKey == null) throw new IllegalStateException(className + " doesn't have a primary key.");
        indexed.remove(primaryKey);
        primaryKey = null;
        return this;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        checkField(fieldName);
        if (required) this.required.add(fieldName);
        else this.required.remove(fieldName);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        // Nothing runs for a class that has no model class, whereas Realm applies the function to
        // every object of the class.
        if (function != null && modelClass != null) {
            for (RealmObject o : new ArrayList<>(store.rows(modelClass))) function.apply(new DynamicRealmObject(store, o));
        }
        return this;
    }

    private void checkField(String fieldName) {
        if (!fields.contains(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
    }
}
