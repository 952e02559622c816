// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An instance over the store of its configuration. As in Realm, each thread has one instance per configuration,
 * counted by getInstance and close. Change listeners are called on the Looper of the instance's thread after a
 * commit that changed something; async queries and async transactions also run from that Looper.
 */
@SuppressWarnings("unchecked")
public class Realm implements Closeable {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> INSTANCES = ThreadLocal.withInitial(HashMap::new);

    final RealmStore store;
    private final RealmConfiguration configuration;
    private final Thread thread;
    private final Handler handler;
    private int references = 1;
    private volatile boolean closed;
    private boolean inTransaction;

    private final List<RealmChangeListener<Realm>> changeListeners = new CopyOnWriteArrayList<>();
    private final Set<RealmResults<?>> observedResults = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<RealmObject> observedObjects = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<RealmStore.Commit> pending = new ArrayList<>();
    private boolean deliveryPosted;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
        this.thread = Thread.currentThread();
        Looper looper = Looper.myLooper();
        this.handler = looper != null ? new Handler(looper) : null;
    }

    // ---------------------------------------------------------------- instances

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            if (applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            throw new IllegalStateException("Set default configuration by using `Realm.setDefaultConfiguration(RealmConfiguration)`.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        Map<String, Realm> own = INSTANCES.get();
        // An open instance is reused by path alone, so a configuration with another schema version
        // or migration gets the same instance; Realm throws IllegalArgumentException when a
        // differing configuration opens the same file.
        Realm realm = own.get(configuration.getPath());
        if (realm != null && !realm.closed) {
            realm.references++;
            return realm;
        }
        RealmStore store = RealmStore.open(configuration);
        realm = new Realm(store, configuration);
        own.put(configuration.getPath(), realm);
        store.openRealms.add(realm);
        return realm;
    }

    static Realm openInstanceOfThread(RealmStore store) {
        Realm realm = INSTANCES.get().get(store.path);
        return realm != null && !realm.closed && realm.store == store ? realm : null;
    }

    /** Nothing to compact in memory; false, as in Realm, while an instance of the configuration is open. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        RealmStore store = RealmStore.open(configuration);
        return store.openRealms.isEmpty();
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) return;   // Realm only logs a warning for a second close
        if (--references > 0) return;
        if (inTransaction) cancelTransaction();
        closed = true;
        synchronized (this) {
            for (RealmObject o : observedObjects) RealmStore.dropListeners(o, this);
            observedObjects.clear();
            for (RealmResults<?> r : observedResults) r.dropListeners();
            observedResults.clear();
            pending.clear();
        }
        changeListeners.clear();
        store.openRealms.remove(this);
        if (INSTANCES.get().get(store.path) == this) INSTANCES.get().remove(store.path);
    }

    void checkIfValid() {
        // Only closing is checked here; Realm also throws IllegalStateException when an instance
        // is used from a thread other than the one that opened it.
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    // ---------------------------------------------------------------- objects

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkIfValid();
        return store.createObject(this, clazz, false, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkIfValid();
        return store.createObject(this, clazz, true, primaryKeyValue);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkIfValid();
        store.checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return (E) store.copyToRealm(this, (RealmObject) object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkIfValid();
        store.checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (RealmStore.meta(object.getClass()).pk < 0) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return (E) store.copyToRealm(this, (RealmObject) object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(RealmModel object) {
        checkIfValid();
        store.checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null object cannot be inserted into Realm.");
        store.copyToRealm(this, (RealmObject) object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkIfValid();
        if (realmObject == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        return (E) RealmStore.copyFromRealm((RealmObject) realmObject, Integer.MAX_VALUE, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkIfValid();
        List<E> copies = new ArrayList<>();
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (E e : realmObjects) copies.add((E) RealmStore.copyFromRealm((RealmObject) e, Integer.MAX_VALUE, done));
        return copies;
    }

    // ---------------------------------------------------------------- transactions

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getRealmFileName());
        }
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValid();
        if (!inTransaction) throw new IllegalStateException("Changes cannot be committed without a write transaction.");
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        checkIfValid();
        if (!inTransaction) throw new IllegalStateException("Can't cancel a non-existing write transaction.");
        inTransaction = false;
        store.cancel();
    }

    public boolean isInTransaction() {
        return !closed && inTransaction;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
        if (isInTransaction()) commitTransaction();
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        if (onSuccess == null) throw new IllegalArgumentException("onSuccess callback can't be null");
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        if (onError == null) throw new IllegalArgumentException("onError callback can't be null");
        return executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Runs the transaction later, from this thread's Looper, in an instance of its own; then calls onSuccess or
     * onError. On a thread without a Looper (allowed only without callbacks, as in Realm) it runs at once.
     */
    public RealmAsyncTask executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                                  final Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        if (handler == null && (onSuccess != null || onError != null)) {
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper. Async transaction with callback is not possible.");
        }
        final AsyncTask task = new AsyncTask();
        Runnable run = () -> {
            if (task.cancelled) return;
            Throwable failure = null;
            // The transaction runs on the Looper of the calling thread, blocking that thread for
            // its length, whereas Realm runs it on a worker thread and delivers only the callbacks
            // to the Looper.
            Realm background = Realm.getInstance(configuration);
            try {
                background.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            } finally {
                background.close();
            }
            task.done = true;
            if (closed) return;
            if (failure == null) {
                if (onSuccess != null) onSuccess.onSuccess();
            } else if (onError != null) {
                onError.onError(failure);
            } else {
                throw new RealmException("Async transaction failed", failure);
            }
        };
        task.runnable = run;
        if (handler == null) run.run();
        else handler.post(run);
        return task;
    }

    private final class AsyncTask implements RealmAsyncTask {
        Runnable runnable;
        volatile boolean cancelled;
        volatile boolean done;

        @Override
        public void cancel() {
            if (cancelled || done) return;
            cancelled = true;
            if (handler != null) handler.removeCallbacks(runnable);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    // ---------------------------------------------------------------- change listeners

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        checkIfValid();
        checkListenable();
        changeListeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        changeListeners.remove(listener);
    }

    public void removeAllChangeListeners() {
        changeListeners.clear();
    }

    /** Delivers the pending change notifications now. */
    public void refresh() {
        checkIfValid();
        if (inTransaction) throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        deliver();
    }

    void checkListenable() {
        if (handler == null || Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
    }

    /** Posts a Runnable to this instance's Looper (async queries). */
    void post(Runnable runnable) {
        checkListenable();
        handler.post(runnable);
    }

    synchronized void observe(RealmObject o) {
        observedObjects.add(o);
    }

    synchronized void observe(RealmResults<?> results) {
        observedResults.add(results);
    }

    synchronized void unobserve(RealmResults<?> results) {
        observedResults.remove(results);
    }

    /** Called by the store after a commit that changed something (any thread). */
    void enqueue(RealmStore.Commit commit) {
        if (handler == null || closed) return;
        synchronized (this) {
            if (changeListeners.isEmpty() && observedResults.isEmpty() && observedObjects.isEmpty()) return;
            pending.add(commit);
            if (deliveryPosted) return;
            deliveryPosted = true;
        }
        handler.post(this::deliver);
    }

    private void deliver() {
        RealmStore.Commit changes = new RealmStore.Commit();
        List<RealmResults<?>> results;
        List<RealmObject> objects;
        synchronized (this) {
            deliveryPosted = false;
            if (closed || pending.isEmpty()) return;
            for (RealmStore.Commit c : pending) changes.addAll(c);
            pending.clear();
            results = new ArrayList<>(observedResults);
            objects = new ArrayList<>(observedObjects);
        }
        for (RealmChangeListener<Realm> l : changeListeners) l.onChange(this);
        for (RealmResults<?> r : results) {
            if (!closed) r.deliver(changes);
        }
        for (RealmObject o : objects) {
            if (closed) break;
            if (!RealmStore.hasListeners(o, this)) {
                synchronized (this) {
                    observedObjects.remove(o);
                }
                continue;
            }
            RealmObject row = o.handle ? o.target : o;
            if (row == null) continue;
            if (changes.deleted.contains(row)) {
                RealmStore.notifyObject(o, this, new RealmStore.FieldChanges(true, new LinkedHashSet<>()));
            } else if (!row.deleted) {
                Set<String> fields = changes.fieldsChanged(row);
                if (!fields.isEmpty()) RealmStore.notifyObject(o, this, new RealmStore.FieldChanges(false, fields));
            }
        }
    }
}
