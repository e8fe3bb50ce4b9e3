package kr.pelvara.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes the lists the app keeps; each one can grow.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static <T> List<T> newList() {
        return new ArrayList<>();
    }

    public static <T> List<T> newMutableList() {
        return new ArrayList<>();
    }

    public static <T> List<T> copyOf(Collection<? extends T> items) {
        // A copy: later changes to items do not show in it, and a null collection throws.
        return new ArrayList<>(items);
    }
}
