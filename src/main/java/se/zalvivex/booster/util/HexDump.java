package se.zalvivex.booster.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import se.zalvivex.cli.table.TextTable;

/**
 * Text tables for the console: rows sorted on a column and printed under their headers.
 */
public final class HexDump {

    private HexDump() {
    }

    /**
     * Sorts the rows on the given column; a column outside the rows (such as -1) leaves them as they are.
     */
    public static void sortRows(List<? extends Object[]> rows, int column) {
        if (column < 0 || rows.isEmpty() || column >= rows.get(0).length) {
            return;
        }
        TextTable.sortByColumn(rows, column);
    }

    /**
     * Prints the headers (a "right:" prefix aligns a column to the right) and the rows below them.
     */
    public static void printTable(String[] headers, List<? extends Object[]> rows, PrintWriter writer) {
        TextTable.printWithHeaders(headers, new ArrayList<Object[]>(rows), writer);
        writer.flush();
    }

    /**
     * The text of the value padded with spaces to the given length.
     */
    public static String pad(Object value, int length) {
        return TextTable.padRight(TextTable.stringOf(value), length);
    }
}
