package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A map whose keys each hold a list of values; put adds to the key's list.
 */
public final class MultiValueMap<K, V> {

    private final HashMap<K, List<V>> map = new HashMap<K, List<V>>();

    public synchronized void put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    /** The key's values, or null when the key is absent. */
    public synchronized List<V> getValues(K key) {
        return map.get(key);
    }

    public synchronized Set<K> keySet() {
        return map.keySet();
    }

    /** Drops the key with all its values. */
    public synchronized void remove(K key) {
        map.remove(key);
    }
}
