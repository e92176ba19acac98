/*
 * Holds option values keyed by OptionKey and feeds them into a MessageDigest so that they become
 * part of a disk-cache key. A key with no stored entry reads as its own default value. Setters
 * return this so calls can be chained, and equality and hashing both delegate to the stored
 * values, which keeps them consistent with each other.
 */
package image.options;

import java.security.MessageDigest;

import m2.b_2;
import q.a_2;

public final class Options implements CacheKey {
    private final a_2 values = new b_2();

    /**
     * Each key decides for itself how its value is written into the digest.
     */
    private static void updateOption(OptionKey key,
                                     Object value,
                                     MessageDigest md) {
        key.update(value, md);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest md) {
        // The digest gets one update per stored index, in index order, so two Options holding the
        // same entries feed the digest in the order their storage yields them.
        for (int i = 0; i < values.size(); i++) {
            OptionKey key = (OptionKey) values.i(i);
            Object value = values.m(i);
            updateOption(key, value, md);
        }
    }

    /**
     * The key's default is returned only when the key is absent, so a stored value always wins.
     */
    public Object getOption(OptionKey key) {
        return values.containsKey(key)
                ? values.get(key) : key.getDefaultValue();
    }

    /**
     * Entries from other are merged into this instance; other is left as it was.
     */
    public void putAll(Options other) {
        values.j(other.values);
    }

    public Options remove(OptionKey key) {
        values.remove(key);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    public Options set(OptionKey key, Object value) {
        values.put(key, value);
        return this;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }

}
