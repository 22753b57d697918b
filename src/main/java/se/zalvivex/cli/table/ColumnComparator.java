/*
 * Orders table rows, given as string arrays, by the natural string order of one column chosen
 * through forColumn. Every compared row must have that index and a non-null cell there.
 */
package se.zalvivex.cli.table;

import java.util.Comparator;

public class ColumnComparator implements Comparator<String[]> {

    private final int column;

    private ColumnComparator(int column) {
        this.column = column;
    }

    public static ColumnComparator forColumn(int column) {
        return new ColumnComparator(column);
    }

    public int compareColumn(String[] obj1, String[] obj2) {
        return obj1[column].compareTo(obj2[column]);
    }

    @Override
    public int compare(String[] obj1, String[] obj2) {
        return compareColumn(obj1, obj2);
    }
}
