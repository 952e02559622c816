// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live result of a query: each read sees the store as it is (the query runs again after the store changed).
 * Iterators go over a snapshot, so deleting while iterating works as in Realm. Async results stay empty until
 * they load from the Looper.
 */
public class RealmResults<E> extends AbstractList<E> {
    final RealmQuery<E> query;
    private volatile boolean loaded;
    private boolean initialDelivered;
    private List<E> cache = Collections.emptyList();
    private long cacheVersion = -1;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private List<E> delivered;       // what the listeners last saw

    RealmResults(RealmQuery<E> query, boolean loaded) {
        this.query = query;
        this.loaded = loaded;
        this.initialDelivered = loaded;
    }

    List<E> current() {
        if (!loaded) return Collections.emptyList();
        RealmStore store = query.owner.store;
        long v = store.version;
        if (v != cacheVersion) {
            cache = query.evaluate();
            cacheVersion = v;
        }
        return cache;
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(current()).iterator();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Loads async results now. */
    public boolean load() {
        loaded = true;
        return true;
    }

    public boolean isValid() {
        return !query.owner.isClosed();
    }

    public boolean isManaged() {
        return true;
    }

    public Realm getRealm() {
        return query.owner;
    }

    public RealmQuery<E> where() {
        query.owner.checkIfValid();
        return new RealmQuery<>(query.owner, query.clazz, this, null);
    }

    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<>(query.copy().sort(fieldName), true);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query.copy().sort(fieldName, sortOrder), true);
    }

    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        return new RealmResults<>(query.copy().sort(fieldNames, sortOrders), true);
    }

    public E first() {
        List<E> all = current();
        if (all.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return all.get(0);
    }

    public E first(E defaultValue) {
        List<E> all = current();
        return all.isEmpty() ? defaultValue : all.get(0);
    }

    public E last() {
        List<E> all = current();
        if (all.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return all.get(all.size() - 1);
    }

    public E last(E defaultValue) {
        List<E> all = current();
        return all.isEmpty() ? defaultValue : all.get(all.size() - 1);
    }

    public boolean deleteAllFromRealm() {
        query.owner.checkIfValid();
        List<E> all = new ArrayList<>(current());
        if (all.isEmpty()) return false;
        query.owner.store.checkInTransaction();
        List<RealmObject> objects = new ArrayList<>();
        for (E e : all) objects.add((RealmObject) e);
        query.owner.store.deleteAll(objects);
        return true;
    }

    public void deleteFromRealm(int location) {
        query.owner.checkIfValid();
        E e = current().get(location);
        query.owner.store.checkInTransaction();
        query.owner.store.delete((RealmObject) e);
    }

    /**
     * The max, min and sum calls on results make no closed-Realm check before reading current().
     * Realm checks validity first and throws IllegalStateException from these aggregates once the
     * instance is closed.
     */
    public Number max(String fieldName) {
        return aggregate(current(), query.clazz, fieldName, "max");
    }

    public Number min(String fieldName) {
        return aggregate(current(), query.clazz, fieldName, "min");
    }

    public Number sum(String fieldName) {
        return aggregate(current(), query.clazz, fieldName, "sum");
    }

    /** max/min give the field's kind of number (Long for integers, Float, Double), null when there is none. */
    static Number aggregate(List<?> objects, Class<?> clazz, String fieldName, String kind) {
        RealmStore.Meta m = RealmStore.meta(clazz);
        Integer index = m.index.get(fieldName);
        if (index == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in class '" + clazz.getSimpleName() + "'.");
        }
        Class<?> t = m.fields[index].getType();
        boolean integer = t == long.class || t == Long.class || t == int.class || t == Integer.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class;
        boolean floating = t == float.class || t == Float.class;
        boolean dbl = t == double.class || t == Double.class;
        if (!integer && !floating && !dbl) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch - " + t.getSimpleName() + " is not a number.");
        }
        Number best = null;
        double total = 0;
        long integerTotal = 0;
        for (Object o : objects) {
            Number v = (Number) m.get(o, index);
            if (v == null) continue;
            total += v.doubleValue();
            integerTotal += v.longValue();
            if (best == null || ("max".equals(kind) ? RealmQuery.compare(v, best) > 0 : RealmQuery.compare(v, best) < 0)) best = v;
        }
        switch (kind) {
            case "sum":
                return integer ? (Number) integerTotal : (Number) total;
            default:
                if (best == null) return null;
                return integer ? (Number) best.longValue() : floating ? (Number) best.floatValue() : (Number) best.doubleValue();
        }
    }

    // ---------------------------------------------------------------- change listeners

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    private void addListener(Object listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        query.owner.checkIfValid();
        query.owner.checkListenable();
        if (delivered == null && loaded) delivered = new ArrayList<>(current());
        listeners.add(listener);
        query.owner.observe(this);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        removeListener(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        removeListener(listener);
    }

    private void removeListener(Object listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        listeners.remove(listener);
        if (listeners.isEmpty()) query.owner.unobserve(this);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        query.owner.unobserve(this);
    }

    void dropListeners() {
        listeners.clear();
    }

    /** From the Looper: an async query has loaded; the listeners hear of it with state INITIAL. */
    void finishAsyncLoad() {
        if (query.owner.isClosed()) return;
        loaded = true;
        if (initialDelivered) return;
        initialDelivered = true;
        delivered = new ArrayList<>(current());
        call(new Changes(OrderedCollectionChangeSet.State.INITIAL, new int[0], new int[0], new int[0]));
    }

    /** From the Looper after commits: tells the listeners how the results changed, if they did. */
    void deliver(RealmStore.Commit commit) {
        if (!loaded || listeners.isEmpty()) return;
        List<E> now = new ArrayList<>(current());
        List<E> old = delivered != null ? delivered : now;
        Changes changes = diff(old, now, commit);
        delivered = now;
        if (changes.deletions.length == 0 && changes.insertions.length == 0 && changes.changes.length == 0) return;
        call(changes);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void call(Changes changes) {
        for (Object l : listeners) {
            if (l instanceof OrderedRealmCollectionChangeListener) {
                ((OrderedRealmCollectionChangeListener) l).onChange(this, changes);
            } else {
                ((RealmChangeListener) l).onChange(this);
            }
        }
    }

    /** Deletions (old indices) and insertions (new indices) outside the longest common run; changes among the rest. */
    private static <E> Changes diff(List<E> old, List<E> now, RealmStore.Commit commit) {
        int n = old.size(), m = now.size();
        boolean[] keptOld = new boolean[n], keptNew = new boolean[m];
        if ((long) n * m <= 4_000_000L) {
            int[][] lcs = new int[n + 1][m + 1];
            for (int i = n - 1; i >= 0; i--) {
                for (int j = m - 1; j >= 0; j--) {
                    lcs[i][j] = old.get(i) == now.get(j) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
                }
            }
            for (int i = 0, j = 0; i < n && j < m; ) {
                if (old.get(i) == now.get(j)) {
                    keptOld[i++] = true;
                    keptNew[j++] = true;
                } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                    i++;
                } else {
                    j++;
                }
            }
        } else {
            Map<Object, Integer> position = new IdentityHashMap<>();
            for (int j = 0; j < m; j++) position.put(now.get(j), j);
            for (int i = 0; i < n; i++) {
                Integer j = position.get(old.get(i));
                if (j != null && j == i) keptOld[i] = keptNew[j] = true;
            }
        }
        List<Integer> deletions = new ArrayList<>(), insertions = new ArrayList<>(), changed = new ArrayList<>();
        for (int i = 0; i < n; i++) if (!keptOld[i]) deletions.add(i);
        for (int j = 0; j < m; j++) {
            if (!keptNew[j]) insertions.add(j);
            else if (commit.modified(now.get(j))) changed.add(j);
        }
        return new Changes(OrderedCollectionChangeSet.State.UPDATE, toArray(deletions), toArray(insertions), toArray(changed));
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    private static final class Changes implements OrderedCollectionChangeSet {
        final State state;
        final int[] deletions, insertions, changes;

        Changes(State state, int[] deletions, int[] insertions, int[] changes) {
            this.state = state;
            this.deletions = deletions;
            this.insertions = insertions;
            this.changes = changes;
        }

        @Override
        public State getState() {
            return state;
        }

        @Override
        public int[] getDeletions() {
            return deletions.clone();
        }

        @Override
        public int[] getInsertions() {
            return insertions.clone();
        }

        @Override
        public int[] getChanges() {
            return changes.clone();
        }

        @Override
        public Throwable getError() {
            return null;
        }
    }
}
