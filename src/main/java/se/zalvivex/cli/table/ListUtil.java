package se.zalvivex.cli.table;

import com.google.common.collect.ImmutableList;

public class ListUtil {

    private ListUtil() {
    }

    /**
     * @return a list of the items followed by the item
     */
    public static <T> ImmutableList<T> append(ImmutableList<T> items, T item) {
        return ImmutableList.<T>builder().addAll(items).add(item).build();
    }
}
