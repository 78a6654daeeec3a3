package com.raldefen.common.core.utils;

import java.util.LinkedHashMap;

/**
 * A map of named strings, names in the order first put.
 */
public class StringMap extends LinkedHashMap<String, String> {
}
