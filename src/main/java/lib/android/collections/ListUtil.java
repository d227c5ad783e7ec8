package lib.android.collections;

import java.util.List;

public final class ListUtil {
    private ListUtil() {
    }

    /** A test of one element: test() reads the element field, which the caller sets. */
    public abstract static class Predicate<T> {
        protected T element;

        protected abstract boolean test();

        final boolean test(T value) {
            element = value;
            return test();
        }
    }

    /** The index of the first element that passes, or -1. */
    public static <T> int indexOf(List<? extends T> list, Predicate<T> predicate) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The first element that passes, or null. */
    public static <T> T find(List<? extends T> list, Predicate<T> predicate) {
        int i = indexOf(list, predicate);
        return i == -1 ? null : list.get(i);
    }
}
