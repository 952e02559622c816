// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One in-memory store per configuration name, shared by every Realm instance of the process. The stored objects are
 * the model instances themselves; their persisted fields (declared fields of the model class, minus static,
 * transient and @Ignore ones) are read and written by reflection. A write transaction holds the store's lock; the
 * field values as of the last commit are kept per object, so a commit finds what changed (for the change
 * listeners) and a cancel puts the values back.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
final class RealmStore {
    // Stores live only in process memory, keyed by path, so data never reaches a file and is gone
    // when the JVM exits, unlike Realm, which writes its file.
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final String path;
    long schemaVersion;
    final ReentrantLock lock = new ReentrantLock();
    volatile Thread writer;
    volatile long version;
    private long nextRowId = 1;
    // Rows are the model instances themselves, so any thread can read them directly; Realm
    // confines managed objects to the thread of their instance and throws on access from another
    // thread.
    private final Map<Class<?>, LinkedHashMap<Long, RealmObject>> tables = new HashMap<>();
    private final Map<Class<?>, Map<Object, RealmObject>> primaryKeys = new HashMap<>();
    private final Map<Long, Object[]> committed = new HashMap<>();
    private final List<RealmObject> txCreated = new ArrayList<>();
    private final List<RealmObject> txDeleted = new ArrayList<>();
    private final List<WeakReference<RealmObject>> handles = new ArrayList<>();
    final List<Realm> openRealms = new CopyOnWriteArrayList<>();
    /** Values of fields that only exist in the dynamic schema (added by a migration), per row. */
    final Map<Long, Map<String, Object>> dynamicValues = new HashMap<>();
    final Map<String, RealmObjectSchema> dynamicSchemas = new HashMap<>();

    private RealmStore(String path, long schemaVersion) {
        this.path = path;
        this.schemaVersion = schemaVersion;
    }

    /** The store of this configuration; an existing store at an older schema version is migrated first. */
    static RealmStore open(RealmConfiguration config) {
        synchronized (STORES) {
            RealmStore store = STORES.get(config.getPath());
            if (store == null) {
                store = new RealmStore(config.getPath(), config.getSchemaVersion());
                STORES.put(store.path, store);
            } else if (store.schemaVersion > config.getSchemaVersion()) {
                throw new IllegalArgumentException("Provided schema version " + config.getSchemaVersion()
                        + " is less than last set version " + store.schemaVersion + ".");
            } else if (store.schemaVersion < config.getSchemaVersion()) {
                if (config.getMigration() != null) {
                    store.lock.lock();
                    try {
                        // Realm runs the migration inside a write transaction; here only the lock
                        // is held and writer stays unset while the migration runs.
                        config.getMigration().migrate(new DynamicRealm(store), store.schemaVersion, config.getSchemaVersion());
                    } finally {
                        store.lock.unlock();
                    }
                } else {
                    // Realm throws RealmMigrationNeededException in this case; this stub throws
                    // IllegalStateException instead.
                    throw new IllegalStateException("Migration is required, but no migration was provided (" + store.path + ").");
                }
                store.schemaVersion = config.getSchemaVersion();
            }
            return store;
        }
    }

    // ---------------------------------------------------------------- model classes

    static final int SCALAR = 0, LINK = 1, LIST = 2;

    static final class Meta {
        final Class<?> cls;
        final Field[] fields;
        final String[] names;
        final int[] kinds;
        final Class<?>[] targets;       // linked class of LINK and LIST fields (null if unknown or a value list)
        final Map<String, Integer> index = new HashMap<>();
        final int pk;                   // index of the @PrimaryKey field, -1 if none
        final List<Field> backlinks = new ArrayList<>();
        final List<Class<?>> backlinkSources = new ArrayList<>();
        final Constructor<?> constructor;

        Meta(Class<?> cls) {
            this.cls = cls;
            List<Field> list = new ArrayList<>();
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = cls; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            int pkIndex = -1;
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) continue;
                    f.setAccessible(true);
                    if (f.isAnnotationPresent(LinkingObjects.class)) {
                        backlinks.add(f);
                        backlinkSources.add(elementClass(f));
                        continue;
                    }
                    if (f.isAnnotationPresent(PrimaryKey.class)) pkIndex = list.size();
                    list.add(f);
                }
            }
            fields = list.toArray(new Field[0]);
            names = new String[fields.length];
            kinds = new int[fields.length];
            targets = new Class<?>[fields.length];
            for (int i = 0; i < fields.length; i++) {
                names[i] = fields[i].getName();
                index.put(names[i], i);
                Class<?> type = fields[i].getType();
                if (RealmList.class.isAssignableFrom(type)) {
                    kinds[i] = LIST;
                    Class<?> element = elementClass(fields[i]);
                    targets[i] = element != null && RealmModel.class.isAssignableFrom(element) ? element : null;
                } else if (RealmModel.class.isAssignableFrom(type)) {
                    kinds[i] = LINK;
                    targets[i] = type;
                }
            }
            pk = pkIndex;
            try {
                constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new RealmException("Class '" + cls.getName() + "' must have a public constructor with no parameters.");
            }
        }

        private static Class<?> elementClass(Field f) {
            Type t = f.getGenericType();
            if (t instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (arg instanceof Class) return (Class<?>) arg;
                if (arg instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) arg).getRawType();
            }
            return null;
        }

        Field field(String name) {
            Integer i = index.get(name);
            return i == null ? null : fields[i];
        }

        Object get(Object o, int i) {
            try {
                return fields[i].get(o);
            } catch (IllegalAccessException e) {
                throw new RealmException(e.toString(), e);
            }
        }

        void set(Object o, int i, Object value) {
            try {
                fields[i].set(o, value);
            } catch (IllegalAccessException e) {
                throw new RealmException(e.toString(), e);
            }
        }

        RealmObject newInstance() {
            try {
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not create an instance of " + cls.getName(), e);
            }
        }
    }

    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();

    static Meta meta(Class<?> cls) {
        if (!RealmObject.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException(cls.getName() + " is not part of the schema for this Realm.");
        }
        return METAS.computeIfAbsent(cls, Meta::new);
    }

    /** Converts a value to a field's type (numbers of another width, e.g. a Long key for an Int field). */
    static Object convert(Field f, Object value) {
        if (!(value instanceof Number)) return value;
        Class<?> t = f.getType();
        Number n = (Number) value;
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == short.class || t == Short.class) return n.shortValue();
        if (t == byte.class || t == Byte.class) return n.byteValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        return value;
    }

    // ---------------------------------------------------------------- tables

    private LinkedHashMap<Long, RealmObject> table(Class<?> cls) {
        return tables.computeIfAbsent(cls, c -> new LinkedHashMap<>());
    }

    Collection<RealmObject> rows(Class<?> cls) {
        LinkedHashMap<Long, RealmObject> t = tables.get(cls);
        return t == null ? Collections.emptyList() : t.values();
    }

    Set<Class<?>> classes() {
        return tables.keySet();
    }

    void checkInTransaction() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** The open instance of the calling thread, else the given one. */
    Realm realmFor(Realm realm) {
        Realm own = Realm.openInstanceOfThread(this);
        return own != null ? own : realm;
    }

    /** Makes an instance stored: a row, its lists managed and its back-link fields filled. */
    private void manage(RealmObject o, Realm realm) {
        Meta m = meta(o.getClass());
        if (m.pk >= 0) {
            Map<Object, RealmObject> keys = primaryKeys.computeIfAbsent(o.getClass(), c -> new HashMap<>());
            Object key = m.get(o, m.pk);
            if (keys.containsKey(key)) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " .");
            }
            keys.put(key, o);
        }
        o.store = this;
        o.origin = realm;
        o.rowId = nextRowId++;
        o.deleted = false;
        table(o.getClass()).put(o.rowId, o);
        txCreated.add(o);
        for (int i = 0; i < m.fields.length; i++) {
            if (m.kinds[i] == LIST) {
                RealmList<?> list = (RealmList<?>) m.get(o, i);
                if (list == null) {
                    list = new RealmList<>();
                    m.set(o, i, list);
                }
                list.store = this;
                list.origin = realm;
                list.clazz = m.targets[i];
            }
        }
        for (int i = 0; i < m.backlinks.size(); i++) {
            Field f = m.backlinks.get(i);
            Class<?> source = m.backlinkSources.get(i);
            if (source == null) continue;
            RealmQuery<?> q = new RealmQuery<>(realm, source);
            q.linkingTo(f.getAnnotation(LinkingObjects.class).value(), o);
            try {
                f.set(o, new RealmResults<>(q, true));
            } catch (IllegalAccessException e) {
                throw new RealmException(e.toString(), e);
            }
        }
        version++;
    }

    RealmObject findByPrimaryKey(Class<?> cls, Object key) {
        Map<Object, RealmObject> keys = primaryKeys.get(cls);
        return keys == null ? null : keys.get(key);
    }

    <E extends RealmModel> E createObject(Realm realm, Class<E> cls, boolean withKey, Object key) {
        checkInTransaction();
        Meta m = meta(cls);
        if (m.pk >= 0 && !withKey) {
            throw new RealmException("'" + cls.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        if (m.pk < 0 && withKey) {
            throw new RealmException("'" + cls.getSimpleName() + "' does not have a primary key defined, use 'createObject(Class<E>)' instead.");
        }
        RealmObject o = m.newInstance();
        if (withKey) m.set(o, m.pk, convert(m.fields[m.pk], key));
        manage(o, realm);
        return cls.cast(o);
    }

    /** copyToRealm (update false) and copyToRealmOrUpdate / insertOrUpdate (update true), deep. */
    RealmObject copyToRealm(Realm realm, RealmObject source, boolean update, Map<RealmObject, RealmObject> done) {
        if (source.store == this) {
            if (source.handle) source = source.target;
            if (source == null || source.deleted) throw new IllegalArgumentException("Only valid managed objects can be copied.");
            return source;
        }
        RealmObject copy = done.get(source);
        if (copy != null) return copy;
        Meta m = meta(source.getClass());
        RealmObject existing = null;
        if (m.pk >= 0) {
            existing = findByPrimaryKey(source.getClass(), m.get(source, m.pk));
            if (existing != null && !update) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + m.get(source, m.pk) + " .");
            }
        }
        RealmObject target = existing != null ? existing : m.newInstance();
        done.put(source, target);
        for (int i = 0; i < m.fields.length; i++) {
            Object v = m.get(source, i);
            if (m.kinds[i] == LINK) {
                m.set(target, i, v == null ? null : copyToRealm(realm, (RealmObject) v, update, done));
            } else if (m.kinds[i] == LIST) {
                RealmList<Object> list = new RealmList<>();
                if (v != null) {
                    for (Object e : ((RealmList<?>) v).items) {
                        list.items.add(e instanceof RealmObject ? copyToRealm(realm, (RealmObject) e, update, done) : e);
                    }
                }
                RealmList<Object> current = existing != null ? (RealmList<Object>) m.get(target, i) : null;
                if (current != null) {
                    current.items.clear();
                    current.items.addAll(list.items);
                    version++;
                } else {
                    m.set(target, i, list);
                }
            } else {
                m.set(target, i, v);
            }
        }
        if (existing == null) manage(target, realm);
        return target;
    }

    /** An unmanaged deep copy (links and lists copied; back links left null). */
    static RealmObject copyFromRealm(RealmObject source, int depth, Map<RealmObject, RealmObject> done) {
        if (source.handle) source = source.target;
        if (source == null || source.store == null || source.deleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        RealmObject copy = done.get(source);
        if (copy != null) return copy;
        Meta m = meta(source.getClass());
        copy = m.newInstance();
        done.put(source, copy);
        for (int i = 0; i < m.fields.length; i++) {
            Object v = m.get(source, i);
            if (m.kinds[i] == LINK) {
                m.set(copy, i, v == null || depth <= 0 ? null : copyFromRealm((RealmObject) v, depth - 1, done));
            } else if (m.kinds[i] == LIST) {
                RealmList<Object> list = new RealmList<>();
                if (v != null && depth > 0) {
                    for (Object e : ((RealmList<?>) v).items) {
                        list.items.add(e instanceof RealmObject ? copyFromRealm((RealmObject) e, depth - 1, done) : e);
                    }
                }
                m.set(copy, i, list);
            } else {
                m.set(copy, i, v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return copy;
    }

    void delete(RealmObject o) {
        deleteAll(Collections.singletonList(o));
    }

    /** Deletes the objects; lists lose them and links to them become null, as in Realm. */
    void deleteAll(Collection<? extends RealmObject> objects) {
        checkInTransaction();
        Set<RealmObject> dead = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Class<?>> deadClasses = new LinkedHashSet<>();
        for (RealmObject o : objects) {
            if (o.handle) o = o.target;
            if (o == null || o.store != this || o.deleted) continue;
            dead.add(o);
            deadClasses.add(o.getClass());
        }
        if (dead.isEmpty()) return;
        for (RealmObject o : dead) {
            Meta m = meta(o.getClass());
            table(o.getClass()).remove(o.rowId);
            if (m.pk >= 0) {
                Map<Object, RealmObject> keys = primaryKeys.get(o.getClass());
                if (keys != null && keys.get(m.get(o, m.pk)) == o) keys.remove(m.get(o, m.pk));
            }
            o.deleted = true;
            if (committed.containsKey(o.rowId)) txDeleted.add(o);
            else txCreated.remove(o);
        }
        for (Map.Entry<Class<?>, LinkedHashMap<Long, RealmObject>> e : tables.entrySet()) {
            Meta m = meta(e.getKey());
            for (int i = 0; i < m.fields.length; i++) {
                if (m.kinds[i] == SCALAR || (m.targets[i] != null && !deadClasses.contains(m.targets[i]))) continue;
                for (RealmObject o : e.getValue().values()) {
                    Object v = m.get(o, i);
                    if (v == null) continue;
                    if (m.kinds[i] == LINK) {
                        if (dead.contains(v)) m.set(o, i, null);
                    } else {
                        ((RealmList<?>) v).items.removeIf(dead::contains);
                    }
                }
            }
        }
        version++;
    }

    // ---------------------------------------------------------------- transactions

    void begin() {
        lock.lock();
        writer = Thread.currentThread();
    }

    /** Commits: adopts unmanaged objects put in links and lists, finds what changed and tells the listeners. */
    void commit() {
        try {
            flushHandles();
            adoptUnmanaged();
            Commit info = new Commit();
            List<String> names = new ArrayList<>();
            for (LinkedHashMap<Long, RealmObject> t : tables.values()) {
                for (RealmObject o : t.values()) {
                    Meta m = meta(o.getClass());
                    Object[] old = committed.get(o.rowId);
                    if (old == null) {
                        info.changed.put(o, new LinkedHashSet<>(Arrays.asList(m.names)));
                        committed.put(o.rowId, snapshot(m, o));
                        continue;
                    }
                    names.clear();
                    for (int i = 0; i < m.fields.length; i++) {
                        if (!same(m.kinds[i], old[i], m.get(o, i))) names.add(m.names[i]);
                    }
                    if (!names.isEmpty()) {
                        info.changed.put(o, new LinkedHashSet<>(names));
                        committed.put(o.rowId, snapshot(m, o));
                    }
                }
            }
            for (RealmObject o : txDeleted) {
                committed.remove(o.rowId);
                dynamicValues.remove(o.rowId);
                info.deleted.add(o);
            }
            txCreated.clear();
            txDeleted.clear();
            version++;
            refreshHandles();
            if (!info.changed.isEmpty() || !info.deleted.isEmpty()) {
                for (Realm r : openRealms) r.enqueue(info);
            }
        } finally {
            writer = null;
            lock.unlock();
        }
    }

    /** Cancels: objects created in the transaction go, deleted ones come back, fields get their committed values. */
    void cancel() {
        try {
            for (RealmObject o : txCreated) {
                table(o.getClass()).remove(o.rowId);
                Meta m = meta(o.getClass());
                if (m.pk >= 0) {
                    Map<Object, RealmObject> keys = primaryKeys.get(o.getClass());
                    if (keys != null && keys.get(m.get(o, m.pk)) == o) keys.remove(m.get(o, m.pk));
                }
                o.deleted = true;
            }
            for (RealmObject o : txDeleted) {
                o.deleted = false;
                table(o.getClass()).put(o.rowId, o);
            }
            for (LinkedHashMap<Long, RealmObject> t : tables.values()) {
                for (RealmObject o : t.values()) {
                    Meta m = meta(o.getClass());
                    Object[] old = committed.get(o.rowId);
                    if (old == null) continue;
                    for (int i = 0; i < m.fields.length; i++) {
                        Object now = m.get(o, i);
                        if (same(m.kinds[i], old[i], now)) continue;
                        if (m.kinds[i] == LIST) {
                            ListValue lv = (ListValue) old[i];
                            lv.list.items.clear();
                            lv.list.items.addAll(Arrays.asList(lv.elements));
                            m.set(o, i, lv.list);
                        } else {
                            m.set(o, i, old[i] instanceof Date ? new Date(((Date) old[i]).getTime()) : old[i]);
                        }
                    }
                    if (m.pk >= 0) primaryKeys.computeIfAbsent(o.getClass(), c -> new HashMap<>()).put(m.get(o, m.pk), o);
                }
            }
            txCreated.clear();
            txDeleted.clear();
            version++;
            refreshHandles();
        } finally {
            writer = null;
            lock.unlock();
        }
    }

    private static final class ListValue {
        final RealmList<Object> list;
        final Object[] elements;

        ListValue(RealmList<Object> list) {
            this.list = list;
            this.elements = list.items.toArray();
        }
    }

    @SuppressWarnings("unchecked")
    private static Object[] snapshot(Meta m, RealmObject o) {
        Object[] values = new Object[m.fields.length];
        for (int i = 0; i < values.length; i++) {
            Object v = m.get(o, i);
            if (m.kinds[i] == LIST) values[i] = v == null ? null : new ListValue((RealmList<Object>) v);
            else if (v instanceof Date) values[i] = new Date(((Date) v).getTime());
            else if (v instanceof byte[]) values[i] = ((byte[]) v).clone();
            else values[i] = v;
        }
        return values;
    }

    private static boolean same(int kind, Object old, Object now) {
        if (kind == LINK) return old == now;
        if (kind == LIST) {
            if (old == null || now == null) return old == now;
            ListValue lv = (ListValue) old;
            if (lv.list != now) return false;
            List<Object> items = lv.list.items;
            if (items.size() != lv.elements.length) return false;
            for (int i = 0; i < lv.elements.length; i++) {
                Object a = lv.elements[i], b = items.get(i);
                if (a instanceof RealmObject ? a != b : !Objects.equals(a, b)) return false;
            }
            return true;
        }
        if (old instanceof byte[] && now instanceof byte[]) return Arrays.equals((byte[]) old, (byte[]) now);
        return Objects.equals(old, now);
    }

    /**
     * Objects put unmanaged into a link or list of a stored object become stored too (an object with the key of a
     * stored one updates that one, which takes its place).
     */
    private void adoptUnmanaged() {
        // Realm copies an unmanaged object the moment it is set into a managed link or list and
        // leaves the original unmanaged; this stub waits for the commit and then stores the
        // assigned instance itself, unless its primary key is already stored.
        List<RealmObject> work = new ArrayList<>();
        for (LinkedHashMap<Long, RealmObject> t : tables.values()) work.addAll(t.values());
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (int w = 0; w < work.size(); w++) {
            RealmObject o = work.get(w);
            Meta m = meta(o.getClass());
            for (int i = 0; i < m.fields.length; i++) {
                if (m.kinds[i] == SCALAR) continue;
                Object v = m.get(o, i);
                if (v == null) continue;
                if (m.kinds[i] == LINK) {
                    RealmObject adopted = adopt((RealmObject) v, o.origin, done, work);
                    if (adopted != v) m.set(o, i, adopted);
                } else {
                    RealmList<Object> list = (RealmList<Object>) v;
                    if (list.store != this) {
                        list.store = this;
                        list.origin = o.origin;
                        list.clazz = m.targets[i];
                    }
                    for (int k = 0; k < list.items.size(); k++) {
                        Object e = list.items.get(k);
                        if (e instanceof RealmObject) {
                            RealmObject adopted = adopt((RealmObject) e, o.origin, done, work);
                            if (adopted != e) list.items.set(k, adopted);
                        }
                    }
                }
            }
        }
    }

    private RealmObject adopt(RealmObject v, Realm realm, Map<RealmObject, RealmObject> done, List<RealmObject> work) {
        if (v.store == this) return v.handle && v.target != null ? v.target : v;
        RealmObject d = done.get(v);
        if (d != null) return d;
        Meta m = meta(v.getClass());
        if (m.pk >= 0 && findByPrimaryKey(v.getClass(), m.get(v, m.pk)) != null) {
            RealmObject updated = copyToRealm(realm, v, true, new IdentityHashMap<>());
            done.put(v, updated);
            return updated;
        }
        manage(v, realm);
        done.put(v, v);
        work.add(v);
        return v;
    }

    /** What a commit changed: the changed field names of each changed (or created) object, and the deleted ones. */
    static final class Commit {
        final Map<RealmObject, Set<String>> changed = new IdentityHashMap<>();
        final Set<RealmObject> deleted = Collections.newSetFromMap(new IdentityHashMap<>());

        void addAll(Commit other) {
            for (Map.Entry<RealmObject, Set<String>> e : other.changed.entrySet()) {
                changed.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
            }
            deleted.addAll(other.deleted);
        }

        /** An object counts as modified when it or an object it links to (directly) changed. */
        boolean modified(Object o) {
            if (!(o instanceof RealmObject)) return false;
            return !fieldsChanged((RealmObject) o).isEmpty();
        }

        Set<String> fieldsChanged(RealmObject o) {
            Set<String> names = new LinkedHashSet<>();
            Set<String> own = changed.get(o);
            if (own != null) names.addAll(own);
            Meta m = meta(o.getClass());
            for (int i = 0; i < m.fields.length; i++) {
                if (m.kinds[i] == SCALAR || names.contains(m.names[i])) continue;
                Object v = m.get(o, i);
                if (v instanceof RealmObject && changed.containsKey(v)) names.add(m.names[i]);
                else if (v instanceof RealmList) {
                    for (Object e : ((RealmList<?>) v).items) {
                        if (e instanceof RealmObject && changed.containsKey(e)) {
                            names.add(m.names[i]);
                            break;
                        }
                    }
                }
            }
            return names;
        }
    }

    // ---------------------------------------------------------------- findFirstAsync handles

    /** A handle for findFirstAsync: an instance of the class, bound to the stored object when the query loads. */
    <E> E newHandle(RealmQuery<E> query) {
        RealmObject h = meta(query.clazz).newInstance();
        h.store = this;
        h.origin = query.owner;
        h.handle = true;
        h.loaded = false;
        h.pendingQuery = query;
        return query.clazz.cast(h);
    }

    void loadHandle(RealmObject h) {
        if (h.loaded) return;
        lock.lock();
        try {
            RealmObject found = (RealmObject) h.pendingQuery.findFirst();
            h.pendingQuery = null;
            h.target = found;
            h.loaded = true;
            if (found != null) {
                copyInto(h);
                synchronized (handles) {
                    handles.add(new WeakReference<>(h));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    // A handle holds copies of the stored object's field values, refreshed at each commit or
    // cancel, and values written to it reach the stored object only at the next commit; Realm's
    // async object reads and writes its row directly.
    private static void copyInto(RealmObject h) {
        Meta m = meta(h.getClass());
        Object[] values = new Object[m.fields.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = m.get(h.target, i);
            m.set(h, i, values[i]);
        }
        for (Field f : m.backlinks) {
            try {
                f.set(h, f.get(h.target));
            } catch (IllegalAccessException e) {
                throw new RealmException(e.toString(), e);
            }
        }
        h.handleValues = values;
    }

    /** Field values written through a handle go to the stored object. */
    private void flushHandles() {
        synchronized (handles) {
            for (WeakReference<RealmObject> ref : handles) {
                RealmObject h = ref.get();
                if (h == null || h.target == null || h.target.deleted || h.handleValues == null) continue;
                Meta m = meta(h.getClass());
                for (int i = 0; i < m.fields.length; i++) {
                    Object v = m.get(h, i);
                    if (v != h.handleValues[i] && !Objects.equals(v, h.handleValues[i])) m.set(h.target, i, v);
                }
            }
        }
    }

    private void refreshHandles() {
        synchronized (handles) {
            for (Iterator<WeakReference<RealmObject>> it = handles.iterator(); it.hasNext(); ) {
                RealmObject h = it.next().get();
                if (h == null) {
                    it.remove();
                } else if (h.target != null && !h.target.deleted) {
                    copyInto(h);
                }
            }
        }
    }

    // ---------------------------------------------------------------- listeners

    static final class ObjectListener {
        final Object listener;
        final Realm owner;

        ObjectListener(Object listener, Realm owner) {
            this.listener = listener;
            this.owner = owner;
        }
    }

    static final class FieldChanges implements ObjectChangeSet {
        final boolean deleted;
        final String[] fields;

        FieldChanges(boolean deleted, Set<String> fields) {
            this.deleted = deleted;
            this.fields = fields.toArray(new String[0]);
        }

        @Override
        public boolean isDeleted() {
            return deleted;
        }

        @Override
        public String[] getChangedFields() {
            return fields.clone();
        }

        @Override
        public boolean isFieldChanged(String fieldName) {
            return Arrays.asList(fields).contains(fieldName);
        }
    }

    static void addObjectListener(RealmObject o, Object listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (o.store == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        Realm owner = o.store.realmFor(o.origin);
        owner.checkListenable();
        synchronized (o) {
            o.listeners().add(new ObjectListener(listener, owner));
        }
        owner.observe(o);
    }

    /** Removes one listener, or all of them when listener is null. */
    static void removeObjectListener(RealmObject o, Object listener) {
        if (o.store == null) {
            throw new IllegalArgumentException("Cannot remove listener from this unmanaged RealmObject (created outside of Realm)");
        }
        synchronized (o) {
            if (o.listeners == null) return;
            o.listeners.removeIf(l -> listener == null || l.listener == listener);
        }
    }

    /** Calls the object's listeners that belong to owner; changes is null for the load of an async object. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void notifyObject(RealmObject o, Realm owner, ObjectChangeSet changes) {
        List<ObjectListener> copy;
        synchronized (o) {
            if (o.listeners == null) return;
            copy = new ArrayList<>(o.listeners);
        }
        for (ObjectListener l : copy) {
            if (l.owner != owner) continue;
            if (l.listener instanceof RealmObjectChangeListener) {
                ((RealmObjectChangeListener) l.listener).onChange(o, changes);
            } else {
                ((RealmChangeListener) l.listener).onChange(o);
            }
        }
    }

    static boolean hasListeners(RealmObject o, Realm owner) {
        synchronized (o) {
            if (o.listeners == null) return false;
            for (ObjectListener l : o.listeners) if (l.owner == owner) return true;
            return false;
        }
    }

    static void dropListeners(RealmObject o, Realm owner) {
        synchronized (o) {
            if (o.listeners != null) o.listeners.removeIf(l -> l.owner == owner);
        }
    }
}
