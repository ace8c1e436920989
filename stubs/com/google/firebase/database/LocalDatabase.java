// Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** The one JSON tree of the process, its writes, queries and listeners; listeners are called on the main thread. */
final class LocalDatabase {
    /**
     * The tree lives only in this process's memory, so it is lost when the process ends and no
     * other client sees it, unlike Firebase, which syncs it with the server.
     */
    static final LocalDatabase INSTANCE = new LocalDatabase();

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    private static final Pattern INVALID_KEY = Pattern.compile("[/.#$\\[\\]]");
    private static final Pattern ARRAY_INDEX = Pattern.compile("0|[1-9][0-9]{0,8}");
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Firebase key order: keys that read as 32-bit integers first, by value, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                int c = ia.compareTo(ib);
                return c != 0 ? c : Integer.compare(a.length(), b.length());
            }
            if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    // null, a leaf (String, Long, Double, Boolean) or a non-empty TreeMap in KEY_ORDER. Nodes are
    // never changed once in the tree; a write copies the maps along its path.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private long lastPushTime;
    private final int[] lastRandomChars = new int[12];

    private LocalDatabase() {
    }

    // ---- writes

    /** Writes every absolute path -> value of the map together, then notifies listeners. */
    synchronized void write(Map<String, Object> values) {
        long now = System.currentTimeMillis();
        Map<String, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            nodes.put(entry.getKey(), toNode(entry.getValue(), now));
        }
        Object newRoot = root;
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            newRoot = setAt(newRoot, segments(entry.getKey()), 0, entry.getValue());
        }
        root = newRoot;
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.update();
        }
    }

    void complete(final DatabaseReference.CompletionListener listener, final DatabaseReference ref) {
        // The error passed is always null because a local write is never rejected, unlike
        // Firebase, which reports failed or denied writes here.
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, ref);
                }
            });
        }
    }

    private static Object setAt(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) {
            return value;
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            children.putAll(map(node));
        }
        Object child = setAt(children.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            children.remove(segments[index]);
        } else {
            children.put(segments[index], child);
        }
        return children.isEmpty() ? null : children;
    }

    /** Turns a value the app writes into a tree node: beans via Jackson, ServerValue.TIMESTAMP to now. */
    private static Object toNode(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                return d == Math.rint(d) && Math.abs(d) <= 9007199254740992.0 ? (Object) (long) d : (Object) d;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof List) {
            Map<String, Object> indexed = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                indexed.put(String.valueOf(i), list.get(i));
            }
            return toNode(indexed, now);
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The device clock at the time of the write is stored, unlike Firebase, where the
            // server's clock decides the final value.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return now;
            }
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                // Keys such as .priority or .value are rejected here, while Firebase accepts them
                // in a written map as the node's priority and value.
                if (key.isEmpty() || INVALID_KEY.matcher(key).find()) {
                    throw new DatabaseException("Invalid key: " + key
                            + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
                }
                Object child = toNode(entry.getValue(), now);
                if (child != null) {
                    node.put(key, child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        try {
            // Beans go through Jackson, which reads Jackson annotations but not Firebase's
            // @PropertyName, @Exclude or @IgnoreExtraProperties, unlike Firebase's own class
            // mapper, which honours them.
            return toNode(MAPPER.convertValue(value, Map.class), now);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to serialize " + value.getClass().getName(), e);
        }
    }

    /** A push id: 8 characters of time and 12 random ones, raised by one within the same millisecond. */
    synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = random.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandomChars[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return new String(id);
    }

    // ---- listeners

    void addListener(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        // No read is ever denied, so onCancelled is never called, unlike Firebase, which calls it
        // when security rules refuse the read.
        synchronized (this) {
            Registration registration = new Registration(query, value, child, once);
            registrations.add(registration);
            registration.update();
        }
    }

    synchronized void removeListener(String path, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.query.path.equals(path)
                    && (registration.valueListener == listener || registration.childListener == listener)) {
                registration.removed = true;
                registrations.remove(i);
            }
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** One listener on one query; it remembers what it last reported and reports the difference. */
    private final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean removed;
        boolean started;
        Object lastNode;
        Object lastView;
        List<String> lastKeys = Collections.emptyList();

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        void update() {
            Object node = nodeAt(root, query.path);
            if (started && node == lastNode) {
                return;
            }
            lastNode = node;
            List<String> keys = orderedKeys(query, node);
            Object view = node;
            if ((query.hasEqualTo || query.limitToLast > 0) && node != null) {
                TreeMap<String, Object> selected = new TreeMap<>(KEY_ORDER);
                for (String key : keys) {
                    selected.put(key, map(node).get(key));
                }
                view = selected.isEmpty() ? null : selected;
            }
            if (valueListener != null) {
                if (!started || !Objects.equals(view, lastView)) {
                    final DataSnapshot snapshot = new DataSnapshot(query.getRef(), view, keys);
                    if (once) {
                        registrations.remove(this);
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!removed) {
                                valueListener.onDataChange(snapshot);
                            }
                        }
                    });
                }
            } else {
                reportChildren(view, keys);
            }
            started = true;
            lastView = view;
            lastKeys = keys;
        }

        // Removed first; then, in the new order, added and moved (a child whose order value
        // changed), each after its previous sibling; then changed.
        private void reportChildren(Object view, List<String> keys) {
            Map<String, Object> before = lastView instanceof Map ? map(lastView) : Collections.<String, Object>emptyMap();
            Map<String, Object> after = view instanceof Map ? map(view) : Collections.<String, Object>emptyMap();
            DatabaseReference ref = query.getRef();
            for (String key : lastKeys) {
                if (!after.containsKey(key)) {
                    postChild(3, new DataSnapshot(ref.child(key), before.get(key), null), null);
                }
            }
            String previous = null;
            for (String key : keys) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), after.get(key), null);
                if (!before.containsKey(key)) {
                    postChild(0, snapshot, previous);
                } else if (query.orderByChild != null && !Objects.equals(nodeAt(before.get(key), query.orderByChild),
                        nodeAt(after.get(key), query.orderByChild))) {
                    postChild(2, snapshot, previous);
                }
                previous = key;
            }
            previous = null;
            for (String key : keys) {
                if (before.containsKey(key) && !before.get(key).equals(after.get(key))) {
                    postChild(1, new DataSnapshot(ref.child(key), after.get(key), null), previous);
                }
                previous = key;
            }
        }

        private void postChild(final int event, final DataSnapshot snapshot, final String previous) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (removed) {
                        return;
                    }
                    if (event == 0) {
                        childListener.onChildAdded(snapshot, previous);
                    } else if (event == 1) {
                        childListener.onChildChanged(snapshot, previous);
                    } else if (event == 2) {
                        childListener.onChildMoved(snapshot, previous);
                    } else {
                        childListener.onChildRemoved(snapshot);
                    }
                }
            });
        }
    }

    // ---- queries

    /** The keys of the children the query selects, in the query's order. */
    private static List<String> orderedKeys(final Query query, Object node) {
        if (!(node instanceof Map)) {
            return Collections.emptyList();
        }
        final Map<String, Object> children = map(node);
        List<String> keys = new ArrayList<>(children.keySet());
        if (query.orderByChild != null) {
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int c = compareValues(nodeAt(children.get(a), query.orderByChild),
                            nodeAt(children.get(b), query.orderByChild));
                    return c != 0 ? c : KEY_ORDER.compare(a, b);
                }
            });
        }
        if (query.hasEqualTo) {
            List<String> equal = new ArrayList<>();
            for (String key : keys) {
                Object value = query.orderByChild == null ? key : nodeAt(children.get(key), query.orderByChild);
                if (compareValues(value, toNode(query.equalTo, 0)) == 0) {
                    equal.add(key);
                }
            }
            keys = equal;
        }
        if (query.limitToLast > 0 && keys.size() > query.limitToLast) {
            keys = new ArrayList<>(keys.subList(keys.size() - query.limitToLast, keys.size()));
        }
        return keys;
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }

    // ---- paths and values

    /** base + "/" + path with empty segments dropped; rejects '.', '#', '$', '[' and ']'. */
    static String join(String base, String path) {
        StringBuilder joined = new StringBuilder(base);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (INVALID_KEY.matcher(segment).find()) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            if (joined.length() > 0) {
                joined.append('/');
            }
            joined.append(segment);
        }
        return joined.toString();
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object nodeAt(Object node, String path) {
        for (String segment : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = map(node).get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object node) {
        return (Map<String, Object>) node;
    }

    private static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11 || !key.matches("-?[0-9]+") || key.equals("-")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Integer) (int) value : null;
    }

    static List<String> keys(Object node, List<String> order) {
        return order != null ? order : new ArrayList<>(map(node).keySet());
    }

    /** A node as Firebase hands it out: maps whose keys are mostly 0..n become lists. */
    static Object toJava(Object node, List<String> order) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = map(node);
        int maxIndex = -1;
        for (String key : children.keySet()) {
            if (!ARRAY_INDEX.matcher(key).matches()) {
                maxIndex = Integer.MAX_VALUE;
                break;
            }
            maxIndex = Math.max(maxIndex, Integer.parseInt(key));
        }
        if (maxIndex < 2 * children.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(maxIndex + 1, null));
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                list.set(Integer.parseInt(entry.getKey()), toJava(entry.getValue(), null));
            }
            return list;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys(node, order)) {
            result.put(key, toJava(children.get(key), null));
        }
        return result;
    }

    /** Reads a value given by toJava into the class or generic type, as Jackson maps it. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class) {
            return (T) value;
        }
        try {
            // Fields with no matching property on the target class are dropped silently, because
            // FAIL_ON_UNKNOWN_PROPERTIES is off; Firebase logs a warning for each.
            return MAPPER.convertValue(value, MAPPER.getTypeFactory().constructType(type));
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Can't convert object of type " + value.getClass().getName()
                    + " to type " + type.getTypeName(), e);
        }
    }
}
