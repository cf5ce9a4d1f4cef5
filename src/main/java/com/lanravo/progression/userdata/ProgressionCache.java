/*
 * Keeps progression values in static maps shared by the process, by namespace then key, with every
 * method synchronized on the class. put stamps each entry with the elapsed-realtime clock, get
 * drops an entry once it is cacheTimeMinutes old, and invalidate and clear remove entries early.
 * cacheTimeMinutes starts at 0, and while it is 0 every get misses.
 */
package com.lanravo.progression.userdata;

import android.os.SystemClock;

import com.lanravo.progression.ProgressionValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Progression values by namespace and key. An entry stays valid for {@link #cacheTimeMinutes}
 * after it was put.
 */
public final class ProgressionCache
{
    public static int cacheTimeMinutes;

    private static final Map<String, Map<String, Entry>> entries = new HashMap<>();

    private static final class Entry
    {
        final ProgressionValue value;
        /**
         * The elapsed-realtime clock counts from boot and does not jump when the wall clock is
         * changed.
         */
        final long putMillis = SystemClock.elapsedRealtime();

        Entry(ProgressionValue value)
        {
            this.value = value;
        }
    }

    private ProgressionCache()
    {
    }

    /**
     * @return the cached value, or null when there is none or it has expired
     */
    public static synchronized ProgressionValue get(String namespace, String key)
    {
        final Map<String, Entry> namespaceEntries = entries.get(namespace);
        final Entry entry = namespaceEntries == null ? null : namespaceEntries.get(key);
        if (entry == null)
            return null;
        // With 5 minutes the limit is 300000 ms, so an entry put at 1000 is served up to 300999
        // and missed from 301000. The long literal keeps the product from overflowing int.
        if (SystemClock.elapsedRealtime() - entry.putMillis >= cacheTimeMinutes * 60_000L)
        {
            namespaceEntries.remove(key);
            return null;
        }
        return entry.value;
    }

    public static synchronized void put(String namespace, Map<String, ProgressionValue> values)
    {
        // A put replaces an existing key's entry and restarts its time; keys not in values are
        // kept.
        final Map<String, Entry> namespaceEntries = entries.computeIfAbsent(namespace, n -> new HashMap<>());
        for (Map.Entry<String, ProgressionValue> value : values.entrySet())
            namespaceEntries.put(value.getKey(), new Entry(value.getValue()));
    }

    public static synchronized void invalidate(String namespace, Collection<String> keys)
    {
        final Map<String, Entry> namespaceEntries = entries.get(namespace);
        if (namespaceEntries != null)
            namespaceEntries.keySet().removeAll(keys);
    }

    public static synchronized void clear()
    {
        entries.clear();
    }
}
