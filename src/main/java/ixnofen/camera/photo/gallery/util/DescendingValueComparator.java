/*
 * Orders map entries by value, largest first, and ignores keys, so two entries with equal values
 * compare as equal.
 */
package ixnofen.camera.photo.gallery.util;

import java.util.Comparator;
import java.util.Map;

class DescendingValueComparator<K, V extends Comparable<V>> implements Comparator {
    // Note: this comparator imposes orderings that are inconsistent with equals.
    @Override
    public int compare(Object o1, Object o2) {
        Map.Entry<K, V> e1 = (Map.Entry<K, V>)o1;
        Map.Entry<K, V> e2 = (Map.Entry<K, V>)o2;
        return this.compareEntries(e1, e2);
    }
    public int compareEntries(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
        // The operands are swapped to reverse natural order: for values 5 and 2 this returns
        // 2.compareTo(5) < 0, so 5 sorts first.
        return e2.getValue().compareTo(e1.getValue());
    }
}
