package be.zalbera.ilabt.jfed.util.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to support custom Jackson serialization for classes by omitting values from the object which are equal to given defaults.
 *
 * Example input:
 * - target
 * {@code
 * {
 *  "hello": "world",
 *  "out": {
 *      "there": "outworld",
 *      "other": "other"
 *  },
 *  "anotherList" : [
 *      "first",
 *      "second"
 *  ],
 *  "myList" : [
 *      {"name" : 1},
 *      {"name" : 2, "other" : "also"}
 *  ],
 *  "deeper" : {
 *      "listOfEmpty" : [
 *          {},{}
 *      ],
 *      "listNonDef" : [
 *          {"a" : "b"},
 *          {"c" : "d"}
 *      ],
 *      "emptyForSure" : {
 *      }
 *   }
 * }
 * }
 *
 * - defaults
 * {@code
 * {
 *  "hello": "world",
 *  "out": {
 *      "there": "world",
 *      "another": true
 *  },
 *  "anotherList" : [
 *      "first",
 *      "second"
 *  ],
 *  "myList" : [
 *      {"name" : 1},
 *      {"name" : 2}
 *  ],
 *  "deeper" : {
 *      "listOfEmpty" : [
 *          {},{}
 *      ],
 *      "listNonDef" : [
 *          {"a" : "b"},
 *          {"c" : "d"}
 *      ],
 *      "emptyForSure" : null
 *   }
 * }
 * }
 */
public class DefaultOmittingSerializationUtil {
    private final static Logger LOG = LoggerFactory.getLogger(DefaultOmittingSerializationUtil.class);

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DefaultOmittingSerializationUtil() {
    }

    /**
     * Run given action on each key/value pair (first local in map) for when the value is a sub-Map
     */
    private static void iterateSubMaps(Map<String, ?> source, BiConsumer<String, Map<String, ?>> action) {
        // The cast is unchecked. Nested maps are assumed to have String keys, which matches the
        // String casts made when key paths are followed.
        source.entrySet().stream()
                .filter(e -> e.getValue() instanceof Map)
                .forEach(e -> action.accept(e.getKey(), (Map<String, ?>) e.getValue()));
    }

    private static void iterateSubList(Map<String, ?> source, BiConsumer<String, List<?>> action) {
        source.entrySet().stream()
                .filter(e -> e.getValue() instanceof List)
                .forEach(e -> action.accept(e.getKey(), (List<?>) e.getValue()));
    }

    /**
     * Everything that is neither a Map nor a List, null included, counts as a leaf value.
     */
    private static void iterateNonCollections(Map<String, ?> source, BiConsumer<String, Object> action) {
        source.entrySet().stream()
                .filter(e -> !(e.getValue() instanceof Map))
                .filter(e -> !(e.getValue() instanceof List))
                .forEach(e -> action.accept(e.getKey(), e.getValue()));
    }

    /**
     * The list variants pass the element index, which becomes an Integer step in a key path.
     */
    private static void iterateSubMaps(List<?> source, BiConsumer<Integer, Map<String, ?>> action) {
        for (int i = 0; i < source.size(); i++) {
            Object item = source.get(i);
            if (item instanceof Map) {
                action.accept(i, (Map<String, ?>) item);
            }
        }
    }

    private static void iterateSubList(List<?> source, BiConsumer<Integer, List<?>> action) {
        for (int i = 0; i < source.size(); i++) {
            Object item = source.get(i);
            if (item instanceof List) {
                action.accept(i, (List<?>) item);
            }
        }
    }

    private static void iterateNonCollections(List<?> source, BiConsumer<Integer, Object> action) {
        for (int i = 0; i < source.size(); i++) {
            Object item = source.get(i);
            if (!(item instanceof Map) && !(item instanceof List)) {
                action.accept(i, item);
            }
        }
    }

    private interface CopyJob {
        // add jobs to given stack
        void run(Deque<CopyJob> jobs);
    }

    /**
     * Copies one map level. Leaf values are shared, while nested maps and lists get fresh copies
     * whose contents are filled in by jobs pushed for later.
     */
    private static class CopyMapJob implements CopyJob {
        private final Map<String, ?> source;
        private final Map<String, Object> target;

        public CopyMapJob(Map<String, ?> source, Map<String, Object> target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public void run(Deque<CopyJob> jobs) {
            // non-collections directly in map
            iterateNonCollections(source, (k, v) -> {
                target.put(k, v);
            });
            // sub-maps
            iterateSubMaps(source, (k, v) -> {
                // The copy starts as a shallow copy of the source map. The pushed job then
                // replaces its nested containers with their own copies.
                Map<String, Object> copy = new HashMap<>(v);
                target.put(k, copy);
                jobs.push(new CopyMapJob(v, copy));
            });
            // sub-lists
            iterateSubList(source, (k, v) -> {
                // Pre-filling the copy to the source size is required, because the list job writes
                // with set(index), which throws on an index past the current size.
                List<Object> copy = new ArrayList<>(v);
                target.put(k, copy);
                jobs.push(new CopyListJob(v, copy));
            });
        }
    }

    private static class CopyListJob implements CopyJob {
        private final List<?> source;
        private final List<Object> target;

        public CopyListJob(List<?> source, List<Object> target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public void run(Deque<CopyJob> jobs) {
            // non-collections directly in list
            iterateNonCollections(source, (k, v) -> {
                target.set(k, v);
            });
            // sub-maps
            iterateSubMaps(source, (k, v) -> {
                Map<String, Object> copy = new HashMap<>(v);
                target.set(k, copy);
                jobs.push(new CopyMapJob(v, copy));
            });
            // sub-lists
            iterateSubList(source, (k, v) -> {
                List<Object> copy = new ArrayList<>(v);
                target.set(k, copy);
                jobs.push(new CopyListJob(v, copy));
            });
        }
    }

    /**
     * Iterative deep copy of nested maps and lists, without recursion.
     */
    private static Map<String, Object> deepCopy(Map<String, ?> source) {
        // Used as a stack. The order of the jobs does not matter, because each job writes only
        // into its own target. A structure that contains itself would keep producing jobs and
        // never finish.
        Deque<CopyJob> jobs = new LinkedList<>();

        Map<String, Object> res = new HashMap<>();
        jobs.push(new CopyMapJob(source, res));

        while (!jobs.isEmpty()) {
            jobs.pop().run(jobs);
        }

        return res;
    }

    /**
     * A path from the root made of String map keys and Integer list indices. The empty path
     * denotes the root itself.
     */
    private static class Keys {
        List<Object> keys;

        public Keys(List<Object> keys) {
            this.keys = new ArrayList<>(keys);
        }

        /**
         * Copies the base path so that sibling paths never share one list.
         */
        public Keys(Keys base, Object sub) {
            keys = new ArrayList<>(base.keys);
            keys.add(sub);
        }

        @Override
        public String toString() {
            return "Keys{" + keys.stream().map(Object::toString).collect(Collectors.joining(", ")) + "}";
        }
    }

    private static class KeyIterateJob implements Runnable {
        private final Object collection;
        private final Keys curKeys;
        private final List<Keys> resultKeys;
        private final Collection<KeyIterateJob> jobs;

        public KeyIterateJob(Object collection, Keys curKeys, List<Keys> resultKeys, Collection<KeyIterateJob> jobs) {
            this.collection = collection;
            this.curKeys = curKeys;
            this.resultKeys = resultKeys;
            this.jobs = jobs;
        }

        @Override
        public void run() {
            if (collection instanceof Map) {
                Map<String, ?> m = (Map<String, ?>) collection;
                if (m.isEmpty() && !curKeys.keys.isEmpty()) {
                    // empty map is itself a key, except the root, which is never removed
                    resultKeys.add(curKeys);
                } else {
                    // keys without going in
                    iterateNonCollections(m, (k, v) -> {
                        resultKeys.add(new Keys(curKeys, k));
                    });
                    // sub-keys of sub values
                    iterateSubMaps(m, (k, v) -> {
                        // add appends to the tail of the deque while getNestedKeys pops from the
                        // head, so paths are visited level by level.
                        jobs.add(new KeyIterateJob(v, new Keys(curKeys, k), resultKeys, jobs));
                    });
                    iterateSubList(m, (k, v) -> {
                        jobs.add(new KeyIterateJob(v, new Keys(curKeys, k), resultKeys, jobs));
                    });
                }
            }
            if (collection instanceof List) {
                List<?> l = (List<?>) collection;
                if (l.isEmpty()) {
                    resultKeys.add(curKeys);
                } else {
                    // keys without going in
                    iterateNonCollections(l, (k, v) -> {
                        resultKeys.add(new Keys(curKeys, k));
                    });
                    // sub-keys of sub values
                    iterateSubMaps(l, (k, v) -> {
                        jobs.add(new KeyIterateJob(v, new Keys(curKeys, k), resultKeys, jobs));
                    });
                    iterateSubList(l, (k, v) -> {
                        jobs.add(new KeyIterateJob(v, new Keys(curKeys, k), resultKeys, jobs));
                    });
                }
            }
        }
    }

    /**
     * Iteratively collects the key paths of all nested values, without recursion.
     */
    private static List<Keys> getNestedKeys(Map<String, ?> source) {
        // null values are OK, empty maps/lists are kept (important, all others are removed after null/dflt removal)
        List<Keys> res = new ArrayList<>();

        Deque<KeyIterateJob> jobs = new LinkedList<>();
        jobs.push(new KeyIterateJob(source, new Keys(Collections.emptyList()), res, jobs));

        while (!jobs.isEmpty()) {
            jobs.pop().run();
        }

        return res;
    }

    /**
     * Returns null both when the path does not exist (missing key, index past the end, or a step
     * into a leaf) and when the stored value is null. Callers cannot tell these cases apart.
     */
    @Nullable
    private static Object getByNestedKey(Map<String, ?> source, Keys keys) {
        LOG.debug("getByNestedKey(?, " + keys + ")");
        Object curPos = source;
        for (Object k : keys.keys) {
            if (curPos instanceof Map) {
                // A missing key yields null, so any further step takes the "can not go deeper"
                // branch.
                curPos = ((Map) curPos).get((String) k);
            } else if (curPos instanceof List) {
                int index = (Integer) k;
                List l = (List) curPos;
                if (index >= l.size()) {
                    return null;
                }
                curPos = l.get(index);
            } else {
                return null; // can not go deeper
            }
        }
        return curPos;
    }

    /**
     * Does nothing when the path no longer leads to a container. A missing map key is simply
     * ignored by remove.
     */
    private static void removeByKey(Map<String, ?> target, Keys keys) {
        LOG.debug("removeByKey(?, " + keys + ")");
        Object curPos = target;
        assert (keys.keys.size() > 0);
        // All steps but the last locate the parent container, and the last step names the entry to
        // drop. This requires a non-empty path.
        LinkedList<Object> firstKeys = new LinkedList<>(keys.keys);
        Object lastKey = firstKeys.removeLast();

        for (Object k : firstKeys) {
            if (curPos instanceof Map) {
                curPos = ((Map) curPos).get((String) k);
            } else if (curPos instanceof List) {
                int index = (Integer) k;
                List l = (List) curPos;
                if (index >= l.size()) {
                    return;
                }
                curPos = l.get(index);
            } else {
                return; // can not go deeper => invalid
            }
        }
        // now curPos contains map or list containing item to remove:
        if (curPos instanceof Map) {
            ((Map) curPos).remove((String) lastKey);
        } else if (curPos instanceof List) {
            int index = (Integer) lastKey;
            List l = (List) curPos;
            if (index < l.size()) { // fail silently if out of bounds
                // index is an int, so this removes by position, not by value.
                l.remove(index);
            }
        }
    }

    /**
     * @return true if empty collection object has been removed (and then mutated/changed the structure while iterating!)
     */
    private static boolean removeByKeyIfEmpty(Map<String, ?> target, Keys keys) {
        LOG.debug("removeByKeyIfEmpty(?, " + keys + ")");
        Object curPos = target;
        assert (keys.keys.size() > 0);

        // Every container along the path is checked, not only the last one, and at most one is
        // removed per call. That removal can leave its parent empty, which is why omitDefault
        // repeats until nothing changes. The root map is never removed, because the checks start
        // at its entries.
        for (Object k : keys.keys) {
            if (curPos instanceof Map) {
                Map m = ((Map) curPos);
                Object newCurPos = m.get((String) k);
                if (newCurPos instanceof Map && ((Map<?, ?>) newCurPos).isEmpty()) {
                    // empty sub-map: remove!
                    m.remove(k);
                    LOG.debug("removeByKeyIfEmpty removes " + k);
                    return true;
                } else if (newCurPos instanceof List && ((List<?>) newCurPos).isEmpty()) {
                    // empty sub-list: remove!
                    m.remove(k);
                    LOG.debug("removeByKeyIfEmpty removes " + k);
                    return true;
                } else {
                    curPos = newCurPos;
                }
            } else if (curPos instanceof List) {
                int index = (Integer) k;
                List l = (List) curPos;
                if (index >= l.size()) {
                    return false;
                }
                Object newCurPos = l.get(index);
                if (newCurPos instanceof Map && ((Map<?, ?>) newCurPos).isEmpty()) {
                    // empty sub-map: remove!
                    l.remove(index);
                    LOG.debug("removeByKeyIfEmpty removes " + index);
                    return true;
                } else if (newCurPos instanceof List && ((List<?>) newCurPos).isEmpty()) {
                    // empty sub-list: remove!
                    l.remove(index);
                    LOG.debug("removeByKeyIfEmpty removes " + index);
                    return true;
                } else {
                    curPos = newCurPos;
                }
            } else {
                return false; // can not go deeper => invalid
            }
        }
        return false;
    }

    /**
     * Orders paths so that, within the same list, a path through a later index comes first.
     * Paths that share a prefix lead to the same container, so their first differing steps are
     * both indices or both keys.
     */
    private static int compareLaterIndexFirst(Keys a, Keys b) {
        for (int i = 0; i < Math.min(a.keys.size(), b.keys.size()); i++) {
            Object ka = a.keys.get(i);
            Object kb = b.keys.get(i);
            if (!ka.equals(kb)) {
                return (ka instanceof Integer) ? Integer.compare((Integer) kb, (Integer) ka) : ((String) ka).compareTo((String) kb);
            }
        }
        return Integer.compare(b.keys.size(), a.keys.size());
    }

    public static Map<String, ?> omitDefault(Map<String, ?> target, Map<String, ?> defaults) {
        // All work happens on a deep copy, so neither target nor defaults is modified. Leaf values
        // are still shared with target.
        final Map<String, ?> res = deepCopy(target);
        LOG.debug("target=" + debugPrint(target));
        LOG.debug("defaults=" + debugPrint(defaults));
        // Both sides are printed with sorted map keys, so a different HashMap iteration order
        // alone does not count as a difference.
        if (!debugPrint(target).equals(debugPrint(res))) {
            LOG.error("deepCopy differs!");
            LOG.debug("target=" + debugPrint(target));
            LOG.debug("deepCopy=" + debugPrint(res));
        }

        // Paths come from target rather than res, because res changes during the removals below.
        List<Keys> keysList = Collections.unmodifiableList(getNestedKeys(target));
        LOG.debug("keysList=" + keysList);
        List<Keys> keysToRemove = new ArrayList<>();
        for (final Keys keys : keysList) {
            Object targetVal = getByNestedKey(target, keys);
            Object defaultVal = getByNestedKey(defaults, keys);

            if (Objects.equals(defaultVal, targetVal)) {
                keysToRemove.add(keys);
            }
        }
        // Removing a list item shifts the items after it, so later indices are removed first.
        keysToRemove.sort(DefaultOmittingSerializationUtil::compareLaterIndexFirst);
        keysToRemove = Collections.unmodifiableList(keysToRemove);

        LOG.debug("keysToRemove=" + keysToRemove);
        // Removal is deferred until all comparisons are done, so the lookups above read target and
        // not the shrinking copy.
        for (Keys keys : keysToRemove) {
            removeByKey(res, keys);
        }


        // remove empty lists and objects:
        boolean hasChanged = true;
        // Terminates, because each pass either removes at least one entry or leaves hasChanged
        // false.
        while (hasChanged) { // continue until no more changes to be made
            hasChanged = false;

            // Paths are taken from res as it is now, later list indices first, since each removal
            // shifts the list items after it.
            List<Keys> resKeysList = getNestedKeys(res);
            resKeysList.sort(DefaultOmittingSerializationUtil::compareLaterIndexFirst);
            for (Keys keys : resKeysList) {
                hasChanged |= removeByKeyIfEmpty(res, keys);
            }
            LOG.debug("removeByKeyIfEmpty hasChanged=" + hasChanged);
        }

        LOG.debug("res=" + debugPrint(res));
        return res;
    }

    private static String debugPrint(Object o) {
        try {
            // A new mapper is created per call. A serialization failure is rethrown unchecked.
            return new ObjectMapper()
                    .writerWithDefaultPrettyPrinter()
                    .withFeatures(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                    .writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
