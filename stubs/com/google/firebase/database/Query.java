// Stand-in for Firebase Realtime Database's query: a place in the in-memory tree, optionally
// narrowed to the children whose value at a child path equals a given value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final List<String> path;
    private final String orderBy;
    private final Object equalTo;

    Query(List<String> path, String orderBy, Object equalTo) {
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String childPath) {
        return new Query(path, childPath, null);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    /** Delivers the value as it is now, once. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot(read());
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    /** Delivers the value now and again after every write that changes it, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener);
        return listener;
    }

    /** Removes the listener where it was added on this same query. */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(this, listener);
    }

    @SuppressWarnings("unchecked")
    Object read() {
        Object node = FirebaseDatabase.getInstance().read(path);
        if (equalTo == null) return node;
        if (!(node instanceof Map)) return null;
        List<String> childPath = split(orderBy);
        Iterator<Object> children = ((Map<String, Object>) node).values().iterator();
        while (children.hasNext()) {
            if (!equalTo.equals(FirebaseDatabase.at(children.next(), childPath))) children.remove();
        }
        return ((Map<String, Object>) node).isEmpty() ? null : node;
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    DataSnapshot snapshot(Object node) {
        return new DataSnapshot(key(), node);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy) && Objects.equals(equalTo, other.equalTo);
    }

    static List<String> split(String pathString) {
        List<String> parts = new ArrayList<>();
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }
}
