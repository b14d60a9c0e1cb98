/*
 * Static helpers that start a log line in a StringBuilder, append one value in place and pass the
 * full text to InnerLog.
 */
package app.logging;

import com.zalvelio.sportwatch.ble.util.InnerLog;

public class StringLog {
    public static StringBuilder newLog(String text) {
        return new StringBuilder().append(text);
    }

    public static void appendInfo(StringBuilder log, Object data) {
        InnerLog.innerInfo(log.append(data).toString());
    }

    public static void appendBoolean(StringBuilder log, boolean data) {
        InnerLog.i(log.append(data).toString());
    }


}
