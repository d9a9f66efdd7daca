/*
 * Stand-in for the Firebase Realtime Database client: instead of a server, one in-process tree
 * store shared by every instance in the process (memory only, nothing persisted). A node is a
 * TreeMap of children in Firebase key order, or a leaf (String, Boolean, Long, Double); an empty
 * node is no node. Nodes are never changed after a write (a write copies the maps along its
 * path), so snapshots can share them. Listeners hear about changes on the main thread, as the
 * real client delivers them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String DEFAULT_URL = "inprocess://default-rtdb";

    // Firebase key order: keys that are 32-bit integers first (by value), then the rest as strings
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a);
        Integer y = asIndex(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static final Object LOCK = new Object();
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    private static final List<Registration> registrations = new ArrayList<>();
    private static Object root;

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(DEFAULT_URL);
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        FirebaseDatabase db = instances.get(key);
        if (db == null) {
            db = new FirebaseDatabase(key);
            instances.put(key, db);
        }
        return db;
    }

    /** The store lives in memory only, so there is nothing to turn on. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(url, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(url, join("", path));
    }

    /** Empties the tree and drops every listener: what a fresh, empty server gives (for tests). */
    public static void clearAll() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : registrations) r.active = false;
            registrations.clear();
        }
    }

    // ---- the store ----

    static String join(String base, String path) {
        StringBuilder sb = new StringBuilder(base);
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return sb.toString();
    }

    static Integer asIndex(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    @SuppressWarnings("unchecked")
    static Object valueAt(Object node, String path) {
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(seg);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> children = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = put(children.get(segs[i]), segs, i + 1, value);
        if (child == null) {
            children.remove(segs[i]);
        } else {
            children.put(segs[i], child);
        }
        return children.isEmpty() ? null : children;
    }

    /** Writes tree values at absolute paths (null deletes), then tells the listeners. */
    static void write(Map<String, Object> values) {
        synchronized (LOCK) {
            Object before = root;
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String path = e.getKey();
                root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, e.getValue());
            }
            for (Registration r : registrations) {
                Object was = valueAt(before, r.query.path);
                Object now = valueAt(root, r.query.path);
                if (!Objects.equals(was, now)) r.fire(was, now);
            }
        }
    }

    static void listen(Query query, Object listener, boolean once) {
        synchronized (LOCK) {
            Registration r = new Registration(query, listener);
            if (!once) registrations.add(r);
            r.fire(null, valueAt(root, query.path));
        }
    }

    static void unlisten(String path, Object listener) {
        synchronized (LOCK) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.query.path.equals(path)) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** One listener on one query; turns a change of the data under it into events. */
    private static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Posts the events for the data here going from before to after (null: none). */
        void fire(Object before, Object after) {
            DataSnapshot now = new DataSnapshot(query.ref(), after, query.orderBy);
            if (listener instanceof ValueEventListener) {
                ValueEventListener l = (ValueEventListener) listener;
                post(() -> { if (active) l.onDataChange(now); });
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new HashMap<>();
            for (Map.Entry<?, ?> e : old.entrySet()) {
                if (!now.hasChild((String) e.getKey())) {
                    DataSnapshot gone = new DataSnapshot(query.ref().child((String) e.getKey()), e.getValue(), null);
                    post(() -> { if (active) l.onChildRemoved(gone); });
                }
            }
            // added first, then changed, each with the key before it in the listened order
            for (int pass = 0; pass < 2; pass++) {
                String prev = null;
                for (DataSnapshot child : now.getChildren()) {
                    Object was = old.get(child.getKey());
                    String p = prev;
                    if (pass == 0 && was == null) {
                        post(() -> { if (active) l.onChildAdded(child, p); });
                    } else if (pass == 1 && was != null && !was.equals(child.node())) {
                        post(() -> { if (active) l.onChildChanged(child, p); });
                    }
                    prev = child.getKey();
                }
            }
        }
    }
}
