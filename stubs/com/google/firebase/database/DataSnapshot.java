/*
 * Stand-in for the Firebase Realtime Database client's snapshot: the data at one location of the
 * in-process tree store (see FirebaseDatabase) at one moment, read through the class mapper.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object node, String orderBy) {
        this.ref = ref;
        this.node = node;
        this.orderBy = orderBy;
    }

    Object node() {
        return node;
    }

    public boolean exists() {
        return node != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A Map (numbers as Long or Double), a List for array-like data, a leaf, or null. */
    public Object getValue() {
        return ClassMapper.toPlain(node);
    }

    /** String, Boolean, Integer, Long, Double, Map, List or a class with a no-arg constructor. */
    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.fromTree(node, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.valueAt(node, path), null);
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.valueAt(node, path) != null;
    }

    /** In key order, or by the value of the query's orderByChild key (missing first). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue(), null));
            }
        }
        if (orderBy != null) {
            // stable: equal values keep key order
            Collections.sort(children, (a, b) -> compareValues(
                    FirebaseDatabase.valueAt(a.node, orderBy), FirebaseDatabase.valueAt(b.node, orderBy)));
        }
        return children;
    }

    // Firebase value order: missing, false, true, numbers, strings, then objects
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        return v instanceof String ? 3 : 4;
    }
}
