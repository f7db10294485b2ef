/*
 * Turns java.util.logging records into text by filling a template, decoded once at class load,
 * with the formatting time, the level's localized name, the formatted message and any thrown
 * exception's text.
 */
package com.elrorio.util.i;

import com.elrorio.util.ExceptionUtil;
import com.elrorio.util.PublicApi;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

@PublicApi
public class SimpleFormatter extends Formatter {

    private static final String TEMPLATE;

    // XOR-decodes the stored template
    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with a key picked by its index modulo five, so the keys repeat
        // every five characters; index 7, for example, uses the remainder-2 key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TEMPLATE = new String(chars).intern();
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public String format(LogRecord record) {
        // Arguments are positional, so the template's specifiers consume them in this order; a
        // record without a throwable supplies an empty string rather than null.
        return String.format(TEMPLATE,
                             Calendar.getInstance(),
                             record.getLevel().getLocalizedName(),
                             formatMessage(record),
                             record.getThrown() == null ? "" : ExceptionUtil.format(record.getThrown()));
    }

}
