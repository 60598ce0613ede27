/*
 * Finds the elements only in the new list and the elements only in the old list. HashSets collapse
 * duplicates, so each distinct element is reported once, in hash order.
 */
package jp.evvetro.android.obfuscated.util;

import java.util.HashSet;
import java.util.List;

public final class ListDifference {
    /**
     * 新旧リストの差分を求め、新規の要素をaddedListに、消えた要素をremovedListに追加する。
     */
    public static <E> void computeDifference(
            List<E> oldList,
            List<E> newList,
            List<E> addedList,
            List<E> removedList) {
        // A null old or new list counts as empty. The output lists are appended to and are never
        // cleared.
        HashSet<E> oldSet = null;
        if (oldList != null) {
            oldSet = new HashSet<>(oldList);
        } else {
            oldSet = new HashSet<>();
        }
        HashSet<E> newSet = newList != null ? new HashSet<>(newList) : new HashSet<E>();
        // For old [a, b, b] and new [b, c], the result is added [c] and removed [a].
        for (E e : newSet) {
            if (oldSet.contains(e)) {
                oldSet.remove(e);
            } else {
                addedList.add(e);
            }
        }
        removedList.addAll(oldSet);
    }
}
