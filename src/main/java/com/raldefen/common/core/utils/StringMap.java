package com.raldefen.common.core.utils;

import java.util.LinkedHashMap;

/**
 * A map of values by name, names in the order first put.
 */
public class StringMap<V> extends LinkedHashMap<String, V> {
}
