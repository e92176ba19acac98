/*
 * Keeps search queries as a list of strings in Hawk under KEY. Each change reads the whole list,
 * builds a new list with the static helpers, and writes it back. withQuery tidies whitespace,
 * drops blank input, removes any entry with the same TextNormalizer key, appends the query and
 * trims from the front. getAll and getReversed return copies, so changing them does not touch the
 * stored list.
 */
package com.zenledor.android.data.local;

import app.util.TextNormalizer;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Persisted search queries stored in Hawk: oldest first, capped at
 * [SEARCH_HISTORY_MAX] entries, without duplicates and without blank queries.
 */
public class SearchHistory {

    static final String KEY = "last_search_list";
    static final int SEARCH_HISTORY_MAX = 20;

    static List withQuery(List current, String query) {
        // Internal whitespace runs collapse to one space and the ends are trimmed, so "  star
        // wars " becomes "star wars".
        String added = query == null ? "" : normalize(query);
        if (added.isEmpty())
            return new ArrayList<>(current);
        // Duplicates are matched by the TextNormalizer key, so an older entry that normalizes the
        // same way is removed and the new form moves to the end.
        List next = without(current, added);
        next.add(added);
        // Index 0 is the oldest entry; adding a new query to 20 entries gives 21, and the first
        // one is dropped.
        while (next.size() > SEARCH_HISTORY_MAX)
            next.remove(0);
        return next;
    }

    private static String normalize(String query) {
        return query.trim().replaceAll("\\s+", " ");
    }

    static String key(String query) {
        return TextNormalizer.normalize(query);
    }

    static List without(List current, String query) {
        String normalizedKey = key(query);
        List next = new ArrayList(current.size());
        for (Object entry : current)
            if (!key((String) entry).equals(normalizedKey))
                next.add(entry);
        return next;
    }

    public void add(String query) {
        Hawk.put(KEY, withQuery(getAll(), query));
    }

    public List getAll() {
        List<String> saved = Hawk.get(KEY);
        // Returning a copy lets getReversed reverse the list in place without changing the object
        // Hawk returned.
        return saved == null ? new ArrayList<>() : new ArrayList<>(saved);
    }

    public void clear() {
        Hawk.delete(KEY);
    }

    public List getReversed() {
        List<String> all = getAll();
        Collections.reverse(all);
        return all;
    }

    public void remove(String query) {
        Hawk.put(KEY, without(getAll(), query));
    }
}
