/*
 * Formats java.util.logging records into one string holding the current time, the localized level
 * name, the formatted message and, when needed, a stack trace. The pattern comes from a string
 * table that the static block builds once. Each call reads the shared LogState value before
 * formatting and may reset it afterwards, so the reset affects later calls rather than the current
 * one.
 */
package com.elrorio.util.logging;

import com.elrorio.util.Marker;
import com.elrorio.util.NullCheck;
import com.elrorio.util.ThrowableUtil;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

@Marker
public class SimpleFormatter extends Formatter {
    /**
     * Two entries: the first becomes TEMPLATE, and format uses the second as its pattern.
     */
    private static final String[] strings;
    private static final String TEMPLATE;
    static {
        // decodes the packed string table: each chunk is prefixed by its length
        int sStaticInd = 0;
        String sStaticClear = "";
        strings = new String[2];
        // The first chunk's length is given as a char code; later lengths are the char that
        // follows each chunk.
        int sStaticLen = '6';
        for (int sStaticInd1 = 0; ; ) {
            char[] c = sStaticClear.substring(sStaticInd1, sStaticInd1 + sStaticLen).toCharArray();
            for (int sStaticInd2 = 0; c.length > sStaticInd2; ++sStaticInd2) {
                int tmp;
                switch (sStaticInd2 % 7) {
                    case 0:
                        tmp = 2;
                        break;
                    case 1:
                        tmp = 14;
                        break;
                    case 2:
                        tmp = 106;
                        break;
                    case 3:
                        tmp = 111;
                        break;
                    case 4:
                        tmp = 42;
                        break;
                    case 5:
                        tmp = 73;
                        break;
                    default:
                        tmp = 108;
                        break;
                }
                c[sStaticInd2] = (char) (c[sStaticInd2] ^ (73 ^ tmp));
            }
            strings[sStaticInd++] = new String(c).intern();
            sStaticInd1 += sStaticLen;
            if (sStaticInd1 >= sStaticClear.length()) break;
            sStaticLen = sStaticClear.charAt(sStaticInd1++);
        }
        TEMPLATE = strings[0];
    }

    @Override
    public String format(LogRecord record) {
        String state = LogState.value();
        // A stack trace is built when the record carries a throwable or when LogState holds any
        // non-null value; otherwise the trace part is empty.
        String thrown = (state != null || record.getThrown() != null) ? ThrowableUtil.stackTraceOf(record.getThrown()) : "";

        // The arguments reach the pattern in this order: the current time as a Calendar, the level
        // name, the message after Formatter's parameter substitution, and the trace text.
        String outputMessage = String.format(strings[1], Calendar.getInstance(), record.getLevel().getLocalizedName(),
                formatMessage(record), thrown);
        // The empty string is non-null, so after this reset the check above takes the stack-trace
        // branch on every later call, even for records that have no throwable.
        if (NullCheck.getState() == null) LogState.setValue("");
        return outputMessage;
    }
}
