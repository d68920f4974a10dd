// Stand-in for Firebase Realtime Database: one in-memory tree in this process. Writes change the
// tree at once; listener callbacks are posted to the Android main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Holds the whole tree in memory for this process only, with nothing stored on a server or disk,
 * and never calls onCancelled on a listener. The real database calls onCancelled when a read is
 * denied.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** null, a leaf (String, Long, Double, Boolean) or a TreeMap of children. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Returns a private copy of the value at path. */
    synchronized Object read(List<String> path) {
        return Mapper.copy(at(root, path));
    }

    /** Replaces the value at path (null removes it) and tells every live listener whose value changed. */
    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, value);
        for (Registration r : registrations) {
            if (!related(r.query.path, path)) continue;
            Object now = r.query.read();
            if (!Objects.equals(now, r.last)) {
                r.last = now;
                deliver(r, now);
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener, query.read());
        registrations.add(r);
        deliver(r, r.last);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.query.sameAs(query)) registrations.remove(i);
        }
    }

    private synchronized boolean registered(Registration r) {
        return registrations.contains(r);
    }

    private void deliver(final Registration r, Object value) {
        final DataSnapshot snapshot = r.query.snapshot(value);
        post(() -> {
            if (registered(r)) r.listener.onDataChange(snapshot);
        });
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    @SuppressWarnings("unchecked")
    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>(Mapper.KEY_ORDER);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener, Object last) {
            this.query = query;
            this.listener = listener;
            this.last = last;
        }
    }
}
