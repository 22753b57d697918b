/*
 * Prints rows of objects as aligned text columns to a PrintWriter. The public print and
 * printWithHeaders calls all end in printRows, which works in two passes. The first pass measures
 * the widest cell in each column. The second pads each cell to that width, separates columns with
 * two spaces and trims trailing blanks. printWithHeaders adds a header row, whose prefixes set
 * each column's format, and underlines it with dashes. Numbers are right-aligned by default, and a
 * wrap column starts a new line indented by three spaces.
 */
package se.zalvivex.cli.table;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TextTable {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static void print(Object[][] rows, PrintWriter writer) {
        printRows(rows, false, null, writer);
    }

    public static void print(List<? extends Object[]> rows, PrintWriter writer) {
        printRows(rows, false, null, writer);
    }

    private static void printRows(Object[][] rows, boolean hasHeader, String[] forcedFormat, PrintWriter writer) {
        printRows(Arrays.asList(rows), hasHeader, forcedFormat, writer);
    }

    private static void printRows(List<? extends Object[]> rows, boolean hasHeader, String[] forcedFormat, PrintWriter writer) {
        if (rows.isEmpty()) {
            return;
        }
        // The column count comes from the first row, so every later row needs at least that many
        // cells. With headers, that first row is the header row.
        final int rowLength = rows.get(0).length;
        // A null format array means default formatting everywhere; stringOf turns its null entries
        // into "".
        if (forcedFormat == null) {
            forcedFormat = new String[rowLength];
        }

        final int[] columns = new int[rowLength];

        for (int row = 0; row < rows.size(); ++row) {
            final Object[] obj = rows.get(row);
            for (int col = 0; col < rowLength; ++col) {
                // Measuring stops at the first wrap column, so that column and the ones after it
                // keep width 0 and never widen the table.
                if (stringOf(forcedFormat[col]).equals("wrap")) {
                    break;
                }
                String str = stringOf(obj[col]);
                columns[col] = Math.max(columns[col], str.toString().length());
            }
        }

        for (int currentRow = 0; currentRow < rows.size(); currentRow++) {
            final StringBuilder line = new StringBuilder(80);
            final Object[] objects = rows.get(currentRow);
            for (int col = 0; col < rowLength; ++col) {
                String format = stringOf(forcedFormat[col]);
                Object value = orEmpty(objects[col]);
                int maxColumnLength = columns[col];
                // Example: an Integer 42 in a column of width 5 with no format gets padLeft,
                // giving "   42".
                if (format.equals("") && value instanceof Number) {
                    format = "right";
                }
                if (format.equals("wrap")) {
                    line.append(LINE_SEPARATOR);
                    line.append("   " + value.toString());
                } else {
                    // align pads on the left only for "right"; every other format pads on the
                    // right.
                    line.append(align(value.toString(), maxColumnLength, format));
                    line.append("  ");
                }
            }
            // Trimming drops the padding and the two-space gap left after the last column.
            writer.println(trimTrailing(line.toString()));
            if (hasHeader && currentRow == 0) {
                final StringBuilder headerUnderLine = new StringBuilder(80);
                for (int col = 0; col < rowLength; ++col) {
                    if (stringOf(forcedFormat[col]).equals("wrap")) {
                        break;
                    }
                    // Each underline segment is the column width plus two, e.g. width 4 gives
                    // "------".
                    headerUnderLine.append(repeat(columns[col], "-"));
                    headerUnderLine.append("--");
                }
                writer.println(headerUnderLine);
            }
        }
    }

    private static String trimTrailing(String s) {
        return s.replaceAll("\\s+$", "");
    }

    private static String align(String s, int maxColumnLength, String format) {
        if (format.equals("right")) {
            return padLeft(s, maxColumnLength);
        } else {
            return padRight(s, maxColumnLength);
        }
    }

    public static void printWithHeaders(String[] headers, Object[][] rows, PrintWriter writer) {
        printWithHeaders(headers, Arrays.asList(rows), writer);
    }

    public static void printWithHeaders(String[] headers, List<Object[]> rows, PrintWriter writer) {
        List<Object[]> supportedRows = new ArrayList<Object[]>(rows.size() + 1);

        final int maxRowLength;
        if (rows.size() > 0) {
            // The longer of the header array and the first data row sets the column count; missing
            // headers become empty titles.
            maxRowLength = Math.max(headers.length, rows.get(0).length);
        } else {
            maxRowLength = headers.length;
        }

        String[] formatters = new String[maxRowLength];
        // Prepare headers and formatters:
        String[] headerValues = new String[maxRowLength];
        for (int i = 0; i < maxRowLength; i++) {
            String title = i < headers.length ? headers[i] : "";
            int skip = 0;
            if (title.startsWith("left:")) {
                // align treats anything but "right" as left-aligned, so this value pads on the
                // right.
                formatters[i] = "Left";
                skip = 5;
            } else if (title.startsWith("right:")) {
                formatters[i] = "right";
                skip = 6;
            } else if (title.startsWith("wrap:")) {
                formatters[i] = "wrap";
                skip = 5;
            } else {
                formatters[i] = "";
            }

            // Strips the prefix, e.g. "right:Size" becomes the title "Size" with format "right".
            headerValues[i] = title.substring(skip);
        }

        supportedRows.add(headerValues);
        supportedRows.addAll(rows);

        printRows(supportedRows, true, formatters, writer);
    }

    /**
     * Sorts the list in place by one column, and -1 leaves the order unchanged. Comparable cells
     * use compareTo; other cells compare by toString. Cells must be non-null.
     */
    public static void sortByColumn(List<? extends Object[]> objects, final int column) {
        if (column == -1) {
            return;
        }
        Collections.sort(objects, new Comparator<Object[]>() {
            @SuppressWarnings("unchecked")
            public int compareCells(Object[] obj1, Object[] obj2) {
                if (obj1[column] instanceof Comparable) {
                    return ((Comparable) obj1[column]).compareTo((Comparable) obj2[column]);
                } else {
                    return obj1[column].toString().compareTo(obj2[column].toString());
                }
            }

            @Override
            public int compare(Object[] obj1, Object[] obj2) {
                return compareCells(obj1, obj2);
            }
        });
    }

    public static String padRight(String s, int length) {
        final StringBuilder result = new StringBuilder(length);
        result.append(s);
        // A string longer than length comes back whole, never cut; Math.max keeps the pad count
        // from going negative.
        result.append(repeat(Math.max(length - s.length(), 0), " "));
        return result.toString();
    }

    public static String padLeft(String s, int length) {
        final StringBuilder result = new StringBuilder(length);
        appendPadLeft(result, s, length);
        return result.toString();
    }

    private static void appendPadLeft(StringBuilder buffer, String s, int length) {
        buffer.append(repeat(Math.max(length - s.length(), 0), " "));
        buffer.append(s);
    }

    public static String stringOf(Object obj) {
        return obj != null ? obj.toString() : "";
    }

    public static Object orEmpty(Object obj) {
        return obj != null ? obj : "";
    }

    public static String repeat(int count, String str) {
        // A count of 0 or less returns "".
        final StringBuilder buffer = new StringBuilder(str.length() * count);
        for (int i = 0; i < count; ++i) {
            buffer.append(str);
        }
        return buffer.toString();
    }
}
