package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to the list of values put under it, keys in the order first put.
 */
public class MultiMap<K, V> {
  private final Map<K, List<V>> map = new LinkedHashMap<>();

  public MultiMap<K, V> put(K key, V value) {
    map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    return this;
  }

  public List<V> get(K key) {
    return map.get(key);
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  public Map<K, List<V>> getMap() {
    return map;
  }
}
