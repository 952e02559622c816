// Stand-in for Realm Java (io.realm): its native library (librealm-jni) does not load on a desktop JVM, so under
// Robolectric the app runs on this in-memory object store, written from the calls the app makes.
package io.realm;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A query over a class (or over a RealmResults or RealmList). Conditions join with AND, or() starts an
 * alternative, beginGroup/endGroup bracket, not() negates the next condition or group. A field path may go
 * through links and lists ("category.id", "groups.id"); through a list, the condition holds if it holds for any
 * element. sort and limit apply in the order they were called.
 */
public class RealmQuery<E> {
    final Realm owner;
    final Class<E> clazz;
    private final RealmResults<E> baseResults;
    private final RealmList<E> baseList;
    private Group root = new Group();
    private final List<Group> open = new ArrayList<>();
    private boolean negateNext;
    private final List<Object[]> ordering = new ArrayList<>();

    RealmQuery(Realm owner, Class<E> clazz) {
        this(owner, clazz, null, null);
    }

    RealmQuery(Realm owner, Class<E> clazz, RealmResults<E> baseResults, RealmList<E> baseList) {
        RealmStore.meta(clazz);
        this.owner = owner;
        this.clazz = clazz;
        this.baseResults = baseResults;
        this.baseList = baseList;
        open.add(root);
    }

    /** A copy, so a RealmResults keeps the query as it was when it was made. */
    RealmQuery<E> copy() {
        RealmQuery<E> q = new RealmQuery<>(owner, clazz, baseResults, baseList);
        q.root = root.copy();
        q.open.clear();
        q.open.add(q.root);
        q.ordering.addAll(ordering);
        return q;
    }

    public Realm getRealm() {
        return owner;
    }

    // ---------------------------------------------------------------- conditions

    private static final int EQ = 0, NE = 1, LT = 2, LE = 3, GT = 4, GE = 5, BETWEEN = 6, CONTAINS = 7,
            ENDS = 9, IN = 10, IS_NULL = 11, NOT_NULL = 12, EMPTY = 13, NOT_EMPTY = 14, LINKS_TO = 15;

    private abstract static class Node {
        boolean negate;

        abstract boolean test(Object o);

        abstract Node copy();
    }

    private static final class Cond extends Node {
        final String[] path;
        final int op;
        final Object[] values;

        Cond(String path, int op, Object... values) {
            this.path = path.split("\\.");
            this.op = op;
            this.values = values;
        }

        @Override
        Node copy() {
            return this;
        }

        @Override
        boolean test(Object o) {
            List<Object> found = new ArrayList<>();
            boolean expand = op != EMPTY && op != NOT_EMPTY && op != LINKS_TO;
            collect(o, 0, expand, found);
            switch (op) {
                case EMPTY:
                    return anyEmpty(found);
                case NOT_EMPTY:
                    return !anyEmpty(found);
                case LINKS_TO:
                    for (Object v : found) {
                        if (v == values[0]) return true;
                        if (v instanceof RealmList && ((RealmList<?>) v).items.stream().anyMatch(e -> e == values[0])) return true;
                    }
                    return false;
                case IS_NULL:
                    return found.contains(null);
                case NOT_NULL:
                    for (Object v : found) if (v != null) return true;
                    return false;
                default:
                    for (Object v : found) if (holds(v)) return true;
                    return false;
            }
        }

        private static boolean anyEmpty(List<Object> found) {
            for (Object v : found) {
                if (v instanceof String && ((String) v).isEmpty()) return true;
                if (v instanceof RealmList && ((RealmList<?>) v).items.isEmpty()) return true;
                if (v instanceof byte[] && ((byte[]) v).length == 0) return true;
            }
            return false;
        }

        private boolean holds(Object v) {
            switch (op) {
                case EQ:
                    return equal(v, values[0]);
                case NE:
                    return !equal(v, values[0]);
                case IN:
                    for (Object x : values) if (equal(v, x)) return true;
                    return false;
                case CONTAINS:
                    return v instanceof String && ((String) v).contains((String) values[0]);
                case ENDS:
                    return v instanceof String && ((String) v).endsWith((String) values[0]);
                default:
                    if (v == null) return false;
                    int c = compare(v, values[0]);
                    switch (op) {
                        case LT: return c < 0;
                        case LE: return c <= 0;
                        case GT: return c > 0;
                        case GE: return c >= 0;
                        case BETWEEN: return c >= 0 && compare(v, values[1]) <= 0;
                        default: throw new IllegalStateException();
                    }
            }
        }

        /** The values at the end of the path; a null link gives null; lists give their elements. */
        private void collect(Object cur, int i, boolean expandLast, List<Object> out) {
            if (i == path.length) {
                if (cur instanceof RealmList && expandLast) out.addAll(((RealmList<?>) cur).items);
                else out.add(cur);
                return;
            }
            if (cur == null) {
                out.add(null);
                return;
            }
            if (cur instanceof RealmList) {
                for (Object e : ((RealmList<?>) cur).items) if (e != null) collect(e, i, expandLast, out);
                return;
            }
            RealmStore.Meta m = RealmStore.meta(cur.getClass());
            Integer index = m.index.get(path[i]);
            if (index == null) {
                throw new IllegalArgumentException("Invalid query: field '" + path[i] + "' not found in class '" + cur.getClass().getSimpleName() + "'.");
            }
            collect(m.get(cur, index), i + 1, expandLast, out);
        }
    }

    private static final class Group extends Node {
        final List<List<Node>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        @Override
        Group copy() {
            Group g = new Group();
            g.negate = negate;
            g.alternatives.clear();
            for (List<Node> all : alternatives) {
                List<Node> c = new ArrayList<>();
                for (Node n : all) c.add(n.copy());
                g.alternatives.add(c);
            }
            return g;
        }

        @Override
        boolean test(Object o) {
            for (List<Node> all : alternatives) {
                boolean ok = true;
                for (Node n : all) {
                    if (n.test(o) == n.negate) {
                        ok = false;
                        break;
                    }
                }
                if (ok) return true;
            }
            return false;
        }
    }

    private RealmQuery<E> add(Node node) {
        node.negate = negateNext;
        negateNext = false;
        Group g = open.get(open.size() - 1);
        g.alternatives.get(g.alternatives.size() - 1).add(node);
        return this;
    }

    /** Checks the field path against the model classes, as Realm does when the condition is added. */
    private RealmQuery<E> cond(String field, int op, Object... values) {
        if (field == null || field.isEmpty()) throw new IllegalArgumentException("Non-empty field name required.");
        Class<?> c = clazz;
        for (String part : field.split("\\.")) {
            if (c == null || !RealmObject.class.isAssignableFrom(c)) break;
            RealmStore.Meta m = RealmStore.meta(c);
            Integer i = m.index.get(part);
            if (i == null) {
                throw new IllegalArgumentException("Invalid query: field '" + part + "' not found in class '" + c.getSimpleName() + "'.");
            }
            c = m.kinds[i] == RealmStore.SCALAR ? null : m.targets[i];
        }
        return add(new Cond(field, op, values));
    }

    void linkingTo(String field, RealmObject target) {
        cond(field, LINKS_TO, target);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return cond(fieldName, EQ, value); }
    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return cond(fieldName, EQ, value); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return cond(fieldName, EQ, value); }
    public RealmQuery<E> equalTo(String fieldName, Long value) { return cond(fieldName, EQ, value); }
    public RealmQuery<E> equalTo(String fieldName, Short value) { return cond(fieldName, EQ, value); }
    public RealmQuery<E> equalTo(String fieldName, Byte value) { return cond(fieldName, EQ, value); }
    public RealmQuery<E> equalTo(String fieldName, Double value) { return cond(fieldName, EQ, value); }
    public RealmQuery<E> equalTo(String fieldName, Float value) { return cond(fieldName, EQ, value); }
    public RealmQuery<E> equalTo(String fieldName, Date value) { return cond(fieldName, EQ, value); }

    public RealmQuery<E> notEqualTo(String fieldName, String value) { return cond(fieldName, NE, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) { return cond(fieldName, NE, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Integer value) { return cond(fieldName, NE, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Long value) { return cond(fieldName, NE, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Double value) { return cond(fieldName, NE, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Float value) { return cond(fieldName, NE, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Date value) { return cond(fieldName, NE, value); }

    public RealmQuery<E> in(String fieldName, String[] values) { return in(fieldName, (Object[]) values); }
    public RealmQuery<E> in(String fieldName, Boolean[] values) { return in(fieldName, (Object[]) values); }
    public RealmQuery<E> in(String fieldName, Integer[] values) { return in(fieldName, (Object[]) values); }
    public RealmQuery<E> in(String fieldName, Long[] values) { return in(fieldName, (Object[]) values); }
    public RealmQuery<E> in(String fieldName, Double[] values) { return in(fieldName, (Object[]) values); }
    public RealmQuery<E> in(String fieldName, Date[] values) { return in(fieldName, (Object[]) values); }

    private RealmQuery<E> in(String fieldName, Object[] values) {
        if (values == null || values.length == 0) throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        return cond(fieldName, IN, values.clone());
    }

    public RealmQuery<E> lessThan(String fieldName, int value) { return cond(fieldName, LT, value); }
    public RealmQuery<E> lessThan(String fieldName, long value) { return cond(fieldName, LT, value); }
    public RealmQuery<E> lessThan(String fieldName, double value) { return cond(fieldName, LT, value); }
    public RealmQuery<E> lessThan(String fieldName, float value) { return cond(fieldName, LT, value); }
    public RealmQuery<E> lessThan(String fieldName, Date value) { return cond(fieldName, LT, value); }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) { return cond(fieldName, LE, value); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) { return cond(fieldName, LE, value); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) { return cond(fieldName, LE, value); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, float value) { return cond(fieldName, LE, value); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) { return cond(fieldName, LE, value); }

    public RealmQuery<E> greaterThan(String fieldName, int value) { return cond(fieldName, GT, value); }
    public RealmQuery<E> greaterThan(String fieldName, long value) { return cond(fieldName, GT, value); }
    public RealmQuery<E> greaterThan(String fieldName, double value) { return cond(fieldName, GT, value); }
    public RealmQuery<E> greaterThan(String fieldName, float value) { return cond(fieldName, GT, value); }
    public RealmQuery<E> greaterThan(String fieldName, Date value) { return cond(fieldName, GT, value); }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) { return cond(fieldName, GE, value); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) { return cond(fieldName, GE, value); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) { return cond(fieldName, GE, value); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, float value) { return cond(fieldName, GE, value); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) { return cond(fieldName, GE, value); }

    public RealmQuery<E> between(String fieldName, int from, int to) { return cond(fieldName, BETWEEN, from, to); }
    public RealmQuery<E> between(String fieldName, long from, long to) { return cond(fieldName, BETWEEN, from, to); }
    public RealmQuery<E> between(String fieldName, double from, double to) { return cond(fieldName, BETWEEN, from, to); }
    public RealmQuery<E> between(String fieldName, Date from, Date to) { return cond(fieldName, BETWEEN, from, to); }

    public RealmQuery<E> contains(String fieldName, String value) { return cond(fieldName, CONTAINS, nonNull(value)); }
    public RealmQuery<E> endsWith(String fieldName, String value) { return cond(fieldName, ENDS, nonNull(value)); }

    private static String nonNull(String value) {
        if (value == null) throw new IllegalArgumentException("Non-null 'value' required.");
        return value;
    }

    public RealmQuery<E> isNull(String fieldName) { return cond(fieldName, IS_NULL); }
    public RealmQuery<E> isNotNull(String fieldName) { return cond(fieldName, NOT_NULL); }
    public RealmQuery<E> isEmpty(String fieldName) { return cond(fieldName, EMPTY); }
    public RealmQuery<E> isNotEmpty(String fieldName) { return cond(fieldName, NOT_EMPTY); }

    public RealmQuery<E> beginGroup() {
        Group g = new Group();
        add(g);
        open.add(g);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (open.size() == 1) throw new IllegalStateException("endGroup() called without a matching beginGroup().");
        open.remove(open.size() - 1);
        return this;
    }

    public RealmQuery<E> or() {
        Group g = open.get(open.size() - 1);
        if (g.alternatives.get(g.alternatives.size() - 1).isEmpty()) {
            throw new IllegalStateException("Missing left-hand side of OR");
        }
        g.alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = !negateNext;
        return this;
    }

    // ---------------------------------------------------------------- ordering

    public RealmQuery<E> sort(String fieldName) {
        return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    /** A later sort takes precedence over an earlier one (which still orders its ties). */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames == null || sortOrders == null || fieldNames.length == 0 || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (String f : fieldNames) {
            Class<?> c = clazz;
            for (String part : f.split("\\.")) {
                RealmStore.Meta m = RealmStore.meta(c);
                Integer i = m.index.get(part);
                if (i == null) {
                    throw new IllegalArgumentException("Invalid query: field '" + part + "' not found in class '" + c.getSimpleName() + "'.");
                }
                if (m.kinds[i] == RealmStore.LIST) throw new IllegalArgumentException("Cannot sort on a list field: " + f);
                c = m.targets[i];
            }
        }
        ordering.add(new Object[]{fieldNames.clone(), sortOrders.clone()});
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only limits >= 1 are allowed. Yours was: " + limit);
        ordering.add(new Object[]{limit});
        return this;
    }

    // ---------------------------------------------------------------- running

    /** The matching objects, in order. */
    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        RealmStore store = owner.store;
        store.lock.lock();
        try {
            Collection<?> source;
            if (baseList != null) source = new ArrayList<>(baseList.items);
            else if (baseResults != null) source = baseResults.current();
            else source = store.rows(clazz);
            List<E> out = new ArrayList<>();
            for (Object o : source) {
                if (o instanceof RealmObject && ((RealmObject) o).deleted) continue;
                if (root.test(o)) out.add((E) o);
            }
            for (Object[] step : ordering) {
                if (step.length == 1) {
                    long limit = (Long) step[0];
                    if (out.size() > limit) out = new ArrayList<>(out.subList(0, (int) limit));
                } else {
                    out.sort(comparator((String[]) step[0], (Sort[]) step[1]));
                }
            }
            return out;
        } finally {
            store.lock.unlock();
        }
    }

    private static final Collator COLLATOR = Collator.getInstance(Locale.ROOT);

    static {
        COLLATOR.setStrength(Collator.TERTIARY);
    }

    private static Comparator<Object> comparator(String[] fields, Sort[] orders) {
        return (a, b) -> {
            for (int i = 0; i < fields.length; i++) {
                Object x = pathValue(a, fields[i]), y = pathValue(b, fields[i]);
                int c;
                if (x == null || y == null) c = x == null ? (y == null ? 0 : -1) : 1;   // nulls first when ascending
                else if (x instanceof String && y instanceof String) c = COLLATOR.compare(x, y);
                else c = compare(x, y);
                if (c != 0) return orders[i] == Sort.ASCENDING ? c : -c;
            }
            return 0;
        };
    }

    private static Object pathValue(Object o, String path) {
        for (String part : path.split("\\.")) {
            if (o == null) return null;
            RealmStore.Meta m = RealmStore.meta(o.getClass());
            o = m.get(o, m.index.get(part));
        }
        return o;
    }

    static boolean equal(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        if (a instanceof Date && b instanceof Date) return ((Date) a).getTime() == ((Date) b).getTime();
        if (a instanceof byte[] && b instanceof byte[]) return Arrays.equals((byte[]) a, (byte[]) b);
        return a.equals(b);
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (integral(a) && integral(b)) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        throw new IllegalArgumentException("Cannot compare " + a.getClass().getSimpleName() + " with " + b.getClass().getSimpleName());
    }

    private static boolean integral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    public long count() {
        owner.checkIfValid();
        return evaluate().size();
    }

    public E findFirst() {
        owner.checkIfValid();
        List<E> all = evaluate();
        return all.isEmpty() ? null : all.get(0);
    }

    /** An object that loads from this thread's Looper: until then isLoaded() is false; a listener hears of the load. */
    public E findFirstAsync() {
        owner.checkIfValid();
        final RealmQuery<E> query = copy();
        final E handle = owner.store.newHandle(query);
        owner.post(() -> {
            RealmObject h = (RealmObject) handle;
            if (owner.isClosed() || h.loaded) return;
            owner.store.loadHandle(h);
            RealmStore.notifyObject(h, owner, null);
        });
        return handle;
    }

    public RealmResults<E> findAll() {
        owner.checkIfValid();
        return new RealmResults<>(copy(), true);
    }

    /** Results that load from this thread's Looper; their listeners then get a change set in state INITIAL. */
    public RealmResults<E> findAllAsync() {
        owner.checkIfValid();
        final RealmResults<E> results = new RealmResults<>(copy(), false);
        owner.post(results::finishAsyncLoad);
        return results;
    }

    /**
     * Neither max, min nor sum checks whether the Realm is closed, though count and findFirst do.
     * Realm's own query aggregates throw IllegalStateException on a closed instance, but these
     * three skip that check.
     */
    public Number max(String fieldName) {
        return RealmResults.aggregate(evaluate(), clazz, fieldName, "max");
    }

    public Number min(String fieldName) {
        return RealmResults.aggregate(evaluate(), clazz, fieldName, "min");
    }

    public Number sum(String fieldName) {
        return RealmResults.aggregate(evaluate(), clazz, fieldName, "sum");
    }
}
