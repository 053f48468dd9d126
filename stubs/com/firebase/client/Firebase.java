// Stand-in for the Firebase Realtime Database client: an in-memory database for this process.
// Every URL names the same tree, addressed by the URL's path whatever its host.
package com.firebase.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Firebase extends Query {

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    // The database. Stored maps are never modified: a write copies the maps along its path,
    // so any earlier tree (and every snapshot of it) stays as it was.
    private static final Object LOCK = new Object();
    private static Object root;
    private static Context application;
    private static final List<Registration> registrations = new ArrayList<Registration>();
    private static long pushCounter;
    // The server's security rules: reads and writes at or below these paths are refused.
    private static final List<List<String>> denied = new ArrayList<List<String>>();

    /** Whole-number keys first (numerically), then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            // Accepts up to 18 digits, while Firebase puts first only keys that parse as 32-bit
            // integers, so a key like 99999999999 sorts as a number here but as a string there.
            boolean na = a.matches("\\d{1,18}");
            boolean nb = b.matches("\\d{1,18}");
            if (na && nb) {
                int c = Long.compare(Long.parseLong(a), Long.parseLong(b));
                if (c != 0) {
                    return c;
                }
            } else if (na != nb) {
                return na ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    public Firebase(String url) {
        this(split(pathOf(url)));
    }

    Firebase(List<String> path) {
        super(path, null, null);
    }

    /** A different application than the remembered one (a new process) starts an empty database. */
    public static void setAndroidContext(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            if (app != application) {
                application = app;
                root = null;
                for (Registration r : registrations) {
                    r.active = false;
                }
                registrations.clear();
                denied.clear();
            }
        }
    }

    /** Security rules: refuses reads and writes at or below the path, as a server does. */
    public static void deny(String path) {
        synchronized (LOCK) {
            denied.add(split(path));
        }
    }

    /** How many listeners stay attached at the path. */
    public static int listeners(String path) {
        // Not on the real Firebase class; it counts registrations whose path matches, whatever
        // their ordering or filter.
        int n = 0;
        synchronized (LOCK) {
            for (Registration r : registrations) {
                n += r.query.path.equals(split(path)) ? 1 : 0;
            }
        }
        return n;
    }

    private static boolean isDenied(List<String> p) {
        for (List<String> d : denied) {
            if (p.size() >= d.size() && p.subList(0, d.size()).equals(d)) {
                return true;
            }
        }
        return false;
    }

    public Firebase child(String childPath) {
        List<String> p = new ArrayList<String>(path);
        p.addAll(split(childPath));
        return new Firebase(p);
    }

    /** A child with a new unique key; keys sort in the order they were made. */
    public Firebase push() {
        long n;
        synchronized (LOCK) {
            n = pushCounter++;
        }
        // The last 12 characters encode a process-wide counter, not the random characters Firebase
        // uses.
        return child(encode(System.currentTimeMillis(), 8) + encode(n, 12));
    }

    public String getKey() {
        return key();
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        write(Collections.singletonMap("", value), listener);
    }

    public void updateChildren(Map<String, Object> children) {
        updateChildren(children, null);
    }

    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        write(children, listener);
    }

    public void removeValue() {
        setValue(null, null);
    }

    // ---- internals ----

    private static String pathOf(String url) {
        int scheme = url.indexOf("://");
        String rest = scheme >= 0 ? url.substring(scheme + 3) : url;
        int slash = rest.indexOf('/');
        return slash >= 0 ? rest.substring(slash + 1) : "";
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        return segments;
    }

    private static String encode(long value, int length) {
        String digits = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        char[] out = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = digits.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(out);
    }

    private void write(Map<String, ?> updates, final CompletionListener listener) {
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            Object before = root;
            Object after = root;
            boolean refused = false;
            for (Map.Entry<String, ?> e : updates.entrySet()) {
                List<String> p = new ArrayList<String>(path);
                p.addAll(split(e.getKey()));
                refused |= isDenied(p);
                after = put(after, p, 0, normalize(e.getValue(), now));
            }
            // A refused write leaves the tree unchanged and raises no events, whereas the real
            // client shows the write to local listeners at once and reverts it when the server
            // refuses.
            root = refused ? before : after;
            for (Registration r : registrations) {
                r.changed(before, root);
            }
            final FirebaseError error = refused ? new FirebaseError(-3, "Permission denied") : null;
            if (listener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(error, Firebase.this);
                    }
                });
            }
        }
    }

    private static Object put(Object node, List<String> p, int i, Object value) {
        if (i == p.size()) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<String, Object>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = put(copy.get(p.get(i)), p, i + 1, value);
        if (child == null) {
            copy.remove(p.get(i));
        } else {
            copy.put(p.get(i), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (ServerValue.TIMESTAMP.equals(value)) {
            // The device's clock at the write, whereas the real database puts in the server's
            // time.
            return now;
        }
        Map<String, Object> node = new TreeMap<String, Object>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue(), now);
                if (child != null) {
                    node.put(String.valueOf(e.getKey()), child);
                }
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i), now);
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
        } else {
            // The real client converts other objects, such as plain Java beans, into maps of their
            // properties; this stub accepts only maps, lists, strings, booleans, numbers and
            // TIMESTAMP.
            throw new IllegalArgumentException("Cannot store " + value.getClass().getName());
        }
        return node.isEmpty() ? null : node;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void register(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        synchronized (LOCK) {
            final Registration r = new Registration(query, valueListener, childListener);
            if (isDenied(query.path)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        FirebaseError error = new FirebaseError(-3, "Permission denied");
                        if (r.valueListener != null) {
                            r.valueListener.onCancelled(error);
                        } else {
                            r.childListener.onCancelled(error);
                        }
                    }
                });
                return;
            }
            Object view = query.view(root);
            if (valueListener != null) {
                r.value(view);
            } else {
                r.children(null, view);
            }
            if (!once) {
                registrations.add(r);
            }
        }
    }

    static void unregister(Query query, Object listener) {
        synchronized (LOCK) {
            for (Registration r : new ArrayList<Registration>(registrations)) {
                if ((r.valueListener == listener || r.childListener == listener) && r.query.path.equals(query.path)) {
                    r.active = false;
                    registrations.remove(r);
                }
            }
        }
    }

    /** One listener at one query; posts its callbacks, which are dropped once it is removed. */
    private static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void changed(Object before, Object after) {
            Object old = query.view(before);
            Object now = query.view(after);
            if (Objects.equals(old, now)) {
                return;
            }
            if (valueListener != null) {
                value(now);
            } else {
                children(old, now);
            }
        }

        void value(Object view) {
            final DataSnapshot snapshot = new DataSnapshot(query.key(), view);
            post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        valueListener.onDataChange(snapshot);
                    }
                }
            });
        }

        void children(Object before, Object after) {
            Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Collections.<String, Object>emptyMap();
            Map<String, Object> now = after instanceof Map ? (Map<String, Object>) after : Collections.<String, Object>emptyMap();
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) {
                                childListener.onChildRemoved(snapshot);
                            }
                        }
                    });
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                final boolean added = !old.containsKey(e.getKey());
                if (added || !Objects.equals(old.get(e.getKey()), e.getValue())) {
                    final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                    final String previousKey = previous;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (active && added) {
                                childListener.onChildAdded(snapshot, previousKey);
                            } else if (active) {
                                childListener.onChildChanged(snapshot, previousKey);
                            }
                        }
                    });
                }
                previous = e.getKey();
            }
        }
    }
}
