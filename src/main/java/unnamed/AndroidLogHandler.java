/*
 * Forwards java.util.logging records to the Android log. publish maps the record's level to an
 * Android priority and takes the tag from AndroidLogRegistry.loggerTags, or else from the logger
 * name cut to the allowed length. It appends any stack trace, then prints the message line by line
 * in chunks of at most 4000 characters. One shared INSTANCE is exposed. close and flush do nothing
 * because nothing is buffered.
 */
package unnamed;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class AndroidLogHandler extends Handler {
    public static final AndroidLogHandler INSTANCE = new AndroidLogHandler();

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord record) {
        // These getClass calls act as null checks: a null record, logger name or message throws
        // NullPointerException here.
        record.getClass();
        String loggerName = record.getLoggerName();
        loggerName.getClass();
        int level;
        // Levels above INFO, such as WARNING and SEVERE, become WARN. INFO stays INFO. FINE and
        // lower become DEBUG.
        if (record.getLevel().intValue() > Level.INFO.intValue()) {
            level = Log.WARN;
        } else if (record.getLevel().intValue() == Level.INFO.intValue()) {
            level = Log.INFO;
        } else {
            level = Log.DEBUG;
        }
        String message = record.getMessage();
        message.getClass();
        Throwable thrown = record.getThrown();
        String tag = (String) AndroidLogRegistry.loggerTags.get(loggerName);
        if (tag == null) {
            // Android log tags are limited to 23 characters
            int length = loggerName.length();
            if (23 <= length) {
                length = 23;
            }
            // Example: a 30-character logger name with no registered tag is logged under its first
            // 23 characters.
            tag = loggerName.substring(0, length);
        }
        if (Log.isLoggable(tag, level)) {
            if (thrown != null) {
                message = message + "\n" + Log.getStackTraceString(thrown);
            }
            int messageLength = message.length();
            int start = 0;
            // Example: a 9000-character line with no newline prints 0..4000, then 4000..8000, then
            // 8000..9000. start then becomes 9001, which is past the end, so the loop stops. end +
            // 1 also steps over each newline so that it is not printed.
            while (start < messageLength) {
                int lineEnd = StringSearchUtils.indexOfChar(message, '\n', start, 4);
                if (lineEnd == -1) {
                    lineEnd = messageLength;
                }
                while (true) {
                    int end = Math.min(lineEnd, start + 4000);
                    Log.println(level, tag, message.substring(start, end));
                    if (end < lineEnd) {
                        start = end;
                    } else {
                        start = end + 1;
                        break;
                    }
                }
            }
        }
    }
}
