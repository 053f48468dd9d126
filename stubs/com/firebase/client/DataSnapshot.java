// Stand-in for the Firebase Realtime Database client: an immutable copy of the data at a location.
package com.firebase.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    // A stored tree (never modified once stored): String/Long/Double/Boolean, a Map of children, or null.
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        String k = key;
        Object v = value;
        for (String segment : Firebase.split(path)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(segment) : null;
            k = segment;
        }
        return new DataSnapshot(k, v);
    }

    /** String, Long, Double, Boolean, a Map for a node, a List when its keys are 0..n-1, or null. */
    public Object getValue() {
        return export(value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return key;
    }

    private static Object export(Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<?, ?> node = (Map<?, ?>) v;
        boolean isList = true;
        int i = 0;
        for (Object k : node.keySet()) {
            if (!k.equals(String.valueOf(i++))) {
                isList = false;
                break;
            }
        }
        // Only keys exactly 0..n-1 give a List here; the real client also makes one when over half
        // the indices up to the largest key are present.
        if (isList) {
            List<Object> list = new ArrayList<Object>();
            for (Object child : node.values()) {
                list.add(export(child));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> e : node.entrySet()) {
            map.put((String) e.getKey(), export(e.getValue()));
        }
        return map;
    }
}
