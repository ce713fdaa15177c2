/*
 * Map helpers for listing tabs and groups in a stable order.
 */
package com.lanvorio.decocraft.utils;

import java.util.Map;
import java.util.TreeMap;

public final class MapUtil {
    private MapUtil() {}

    /** A new map holding the same pairs in ascending key order. */
    public static <K extends Comparable<? super K>, V> Map<K, V> sortByKey(Map<K, V> map) {
        return new TreeMap<>(map);
    }
}
