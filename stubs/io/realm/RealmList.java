// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A list field of a model. Unmanaged it is a plain list; once its object is stored, changing it needs a write
 * transaction, and an unmanaged object added to it is copied into the store (as Realm does).
 */
public class RealmList<E> extends AbstractList<E> {
    final List<E> items = new ArrayList<>();
    transient RealmStore store;
    transient Realm origin;
    transient Class<?> clazz;       // element class, set when the list is stored

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) throw new IllegalArgumentException("The objects argument cannot be null");
        items.addAll(Arrays.asList(objects));
    }

    public boolean isManaged() {
        return store != null;
    }

    private void checkWrite() {
        if (store != null) store.checkInTransaction();
    }

    @SuppressWarnings("unchecked")
    private E managedElement(E element) {
        if (store == null || !(element instanceof RealmObject)) return element;
        RealmObject o = (RealmObject) element;
        if (o.store == store) return (E) (o.handle ? o.target : o);
        boolean update = RealmStore.meta(o.getClass()).pk >= 0;
        return (E) store.copyToRealm(store.realmFor(origin), o, update, new IdentityHashMap<>());
    }

    private void changed() {
        if (store != null) store.version++;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E element) {
        checkWrite();
        // A null is stored even when the list is managed and holds model objects, where Realm
        // throws IllegalArgumentException.
        items.add(location, managedElement(element));
        modCount++;
        changed();
    }

    @Override
    public E set(int location, E element) {
        checkWrite();
        E old = items.set(location, managedElement(element));
        changed();
        return old;
    }

    @Override
    public E remove(int location) {
        checkWrite();
        E old = items.remove(location);
        modCount++;
        changed();
        return old;
    }

    @Override
    public void clear() {
        checkWrite();
        items.clear();
        modCount++;
        changed();
    }

    public E first() {
        if (items.isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return items.get(0);
    }

    public E last() {
        if (items.isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return items.get(items.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        Realm r = store.realmFor(origin);
        Class<E> type = (Class<E>) clazz;
        for (E e : items) {
            if (type == null && e != null) type = (Class<E>) e.getClass();
        }
        if (type == null || !RealmModel.class.isAssignableFrom(type)) {
            throw new UnsupportedOperationException("Only lists of RealmObjects can be queried.");
        }
        return new RealmQuery<>(r, type, null, this);
    }

    /** Deletes the list's objects from the store (a list of values is just emptied). */
    public boolean deleteAllFromRealm() {
        // An unmanaged list is just emptied here, returning true, or false when it was already
        // empty; Realm throws UnsupportedOperationException for an unmanaged list.
        if (items.isEmpty()) return false;
        List<RealmObject> objects = new ArrayList<>();
        for (E e : items) {
            if (e instanceof RealmObject && ((RealmObject) e).store != null) objects.add((RealmObject) e);
        }
        if (objects.isEmpty()) {
            clear();
            return true;
        }
        objects.get(0).store.deleteAll(objects);
        items.removeIf(e -> objects.stream().anyMatch(o -> o == e));
        modCount++;
        return true;
    }

    public void deleteFromRealm(int location) {
        E e = items.get(location);
        // An element of an unmanaged list is simply removed, where Realm throws
        // UnsupportedOperationException.
        if (e instanceof RealmObject && ((RealmObject) e).store != null) ((RealmObject) e).deleteFromRealm();
        else remove(location);
    }
}
