// Stand-in for the Firebase Realtime Database client: a location, optionally ordered by a child and filtered.
package com.firebase.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    final String orderBy;
    final Double start;

    Query(List<String> path, String orderBy, Double start) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, start);
    }

    /** With orderByChild(c): keeps the children whose child c is a number >= value. */
    public Query startAt(double value) {
        return new Query(path, orderBy, value);
    }

    /** Returns the listener it was given. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Firebase.register(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Firebase.register(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Firebase.register(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Firebase.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Firebase.unregister(this, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** What this query sees in the given tree: the node at its path, ordered and filtered. */
    Object view(Object root) {
        Object node = root;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        if (orderBy == null || !(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Double v = orderValue(e.getValue());
            // Only numeric children pass startAt or get a place by number here; the real client
            // also orders booleans before numbers and keeps strings and objects after them.
            if (start == null || (v != null && v >= start)) {
                entries.add(e);
            }
        }
        // Children without a number first (by key), then by the number; ties keep key order.
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                Double x = orderValue(a.getValue());
                Double y = orderValue(b.getValue());
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return Double.compare(x, y);
            }
        });
        if (entries.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : entries) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    private Double orderValue(Object child) {
        Object v = new DataSnapshot(null, child).child(orderBy).getValue();
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }
}
