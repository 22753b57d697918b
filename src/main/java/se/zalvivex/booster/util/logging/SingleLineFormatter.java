package se.zalvivex.booster.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A logging formatter producing single-line entries with
 * space delimited fields.
 */
public class SingleLineFormatter extends Formatter {
    /**
     * Reused for every record rather than allocated per call. Together with arguments and
     * messageFormat, this shared state is why format is synchronized.
     */
    private final Date date = new Date();
    private String lineSeparator = System.getProperty("line.separator");
    private MessageFormat messageFormat;

    private Object[] arguments = new Object[1];

    /**
     * Null or empty fields are dropped along with their delimiter, so a missing method name leaves
     * no double space.
     */
    private void appendWithDelimiter(StringBuffer buffer, String string, char delimiter) {
        if (string != null && string.length() != 0) {
            buffer.append(string);
            buffer.append(delimiter);
        }
    }

    @Override
    public synchronized String format(LogRecord record) {
        StringBuffer buffer = new StringBuffer();

        // date and time as localised string
        date.setTime(record.getMillis());
        arguments[0] = date;
        StringBuffer dateBuffer = new StringBuffer();
        // Created on first use, so the date and time styles follow the default locale at that
        // moment.
        if (messageFormat == null) {
            messageFormat = new MessageFormat("{0,date} {0,time}");
        }
        messageFormat.format(arguments, dateBuffer, null);
        buffer.append(dateBuffer);
        buffer.append(" ");

        appendSourceAndMessage(buffer, record);
        buffer.append(lineSeparator);

        // stack trace of the thrown exception, if any
        if (record.getThrown() != null) {
            try {
                StringWriter writer = new StringWriter();
                PrintWriter writer1 = new PrintWriter(writer);
                record.getThrown().printStackTrace(writer1);
                writer1.close();
                buffer.append(writer.toString());
            } catch (Exception ex) {
            }
        }

        return buffer.toString();
    }

    /**
     * The fields of format without the date and time, the line separator and the stack trace:
     * one line for a log that stamps its own entries.
     */
    public synchronized String formatWithoutTimestamp(LogRecord record) {
        StringBuffer buffer = new StringBuffer();
        appendSourceAndMessage(buffer, record);
        return buffer.toString();
    }

    private void appendSourceAndMessage(StringBuffer buffer, LogRecord record) {
        // class and method

        if (record.getSourceClassName() != null) {
            // source class, when known
            appendWithDelimiter(buffer, record.getSourceClassName(), ' ');
        } else {
            // name of logger
            appendWithDelimiter(buffer, record.getLoggerName(), ' ');
        }
        appendWithDelimiter(buffer, record.getSourceMethodName(), ' ');

        // message itself
        String message = formatMessage(record);
        buffer.append(record.getLevel().getLocalizedName());
        buffer.append(": ");
        buffer.append(message);
    }
}
