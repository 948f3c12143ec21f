package j2;

import collect.EmptyList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** List and iterable helpers (Kotlin CollectionsKt). */
public final class j_2 {
    private j_2() {
    }

    /** lastOrNull: the last element, or null for an empty list. */
    public static <T> T b0(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** minOrNull: the smallest element, or null when there is none. */
    public static <T extends Comparable<? super T>> T e0(Iterable<T> iterable) {
        Iterator<T> iterator = iterable.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        T min = iterator.next();
        while (iterator.hasNext()) {
            T next = iterator.next();
            if (min.compareTo(next) > 0) {
                min = next;
            }
        }
        return min;
    }

    /** sortedWith: a new list in comparator order; equal elements keep their order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> f0(Iterable<T> iterable, Comparator<? super T> comparator) {
        if (iterable instanceof Collection) {
            Collection<T> collection = (Collection<T>) iterable;
            if (collection.size() <= 1) {
                return i0(collection);
            }
            Object[] array = collection.toArray();
            // Arrays.sort on objects is a stable merge sort.
            Arrays.sort(array, (Comparator<Object>) comparator);
            return (List<T>) Arrays.asList(array);
        }
        List<T> list = toMutableList(iterable);
        list.sort(comparator);
        return list;
    }

    /** take: the first n elements. */
    public static <T> List<T> g0(int n, Iterable<T> iterable) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        if (n == 0) {
            return emptyList();
        }
        if (iterable instanceof Collection) {
            int size = ((Collection<T>) iterable).size();
            if (n >= size) {
                return i0(iterable);
            }
            if (n == 1) {
                return Collections.singletonList(iterable.iterator().next());
            }
        }
        ArrayList<T> list = new ArrayList<>(n);
        for (T item : iterable) {
            list.add(item);
            if (list.size() == n) {
                break;
            }
        }
        return optimize(list);
    }

    /** toList: a snapshot copy, independent of later changes to the source. */
    public static <T> List<T> i0(Iterable<T> iterable) {
        return optimize(iterable instanceof Collection ? new ArrayList<>((Collection<T>) iterable) : toMutableList(iterable));
    }

    private static <T> List<T> toMutableList(Iterable<T> iterable) {
        ArrayList<T> list = new ArrayList<>();
        for (T item : iterable) {
            list.add(item);
        }
        return list;
    }

    private static <T> List<T> optimize(List<T> list) {
        switch (list.size()) {
            case 0:
                return emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return list;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> emptyList() {
        return (List<T>) EmptyList.INSTANCE;
    }
}
