/*
 * Parses lines of a Unix long-format directory listing into FtpFile objects, and turns their
 * stored date and time text back into Date values. parse reads a listing line by line and hands
 * each line to parseLine. parseLine rejects lines with fewer than eight space-separated tokens,
 * then consumes the rest left to right through one shared StringReader: permissions, a skipped
 * field, owner, group, size, a three-token date, and finally the name and an optional link target.
 * getDateTime and getFileDate parse date text back, replace the year with the current one, and use
 * clampToPast to move any result later than now into the previous year.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class UnixParser
    implements FtpFileParser
{

    /**
     * Month names are checked in US English until setLocale changes the locale.
     */
    public UnixParser()
    {
        locale = Locale.US;
    }

    /**
     * Reads until readLine returns null, so the reader is consumed to its end but not closed here.
     * Lines for which parseLine returns null, such as short lines or lines whose parsing threw,
     * are skipped rather than ending the read. The result is an Enumeration over a Vector of
     * FtpFile.
     */
    public Enumeration parse(BufferedReader reader)
        throws IOException
    {
        Vector files = new Vector();
        String line = "";
        boolean flag = FtpEvent.a;
        while((line = reader.readLine()) != null) 
        {
            FtpFile file = parseLine(line);
            if(file != null)
                files.addElement(file);
            if(flag)
                break;
        }
        return files.elements();
    }

    /**
     * Joins file.getDate() and file.getTime() with a space and parses them with the pattern
     * encoded[3]. The given locale is used, or US when it is null, and the given zone, or the
     * formatter's default when it is null. The parsed year is replaced by the current year, and
     * clampToPast then moves any future result back one year. For example, December text read in
     * March becomes December of last year.
     */
    public Date getDateTime(FtpFile file, TimeZone timezone, Locale locale)
        throws ParseException
    {
        boolean flag = FtpEvent.a;
        SimpleDateFormat format = null;
        try
        {
            GregorianCalendar calendar;
            Date result;
            if(locale != null)
                format = new SimpleDateFormat(encoded[3], locale);
            else
                format = new SimpleDateFormat(encoded[3], Locale.US);
            if(timezone != null)
                format.setTimeZone(timezone);
            Date parsed = format.parse((new StringBuffer()).append(file.getDate()).append(" ").append(file.getTime()).toString());
            calendar = new GregorianCalendar();
            // The current year must be read before setTime overwrites the calendar with the parsed
            // date.
            int year = calendar.get(Calendar.YEAR);
            calendar.setTime(parsed);
            calendar.set(Calendar.YEAR, year);
            result = calendar.getTime();
            result = clampToPast(result, calendar, year);
            return result;
        }
        catch(ParseException e)
        {
            // The fallback parses with encoded[4], first in the given locale and otherwise in US.
            // This path returns the parsed date as is, without the year replacement, the clamping
            // or the timezone argument.
            if(!flag)
            {
                if(locale != null)
                {
                    Date localized = (new SimpleDateFormat(encoded[4], locale)).parse((new StringBuffer()).append(file.getDate()).append(" ").append(file.getTime()).toString());
                    if(!flag)
                        return localized;
                }
                format = new SimpleDateFormat(encoded[4], Locale.US);
            }
            // A ParseException from this last attempt propagates to the caller.
            return format.parse((new StringBuffer()).append(file.getDate()).append(" ").append(file.getTime()).toString());
        }
    }

    public Date getDateTime(FtpFile file)
        throws ParseException
    {
        // Both nulls select the US locale and the formatter's default time zone.
        return getDateTime(file, null, null);
    }

    /**
     * Returns true when the sixth whitespace-separated token is three characters long and
     * isMonthName accepts it. Any exception, such as NoSuchElementException on a line with fewer
     * than six tokens, gives false.
     */
    private boolean hasMonthField(String line)
    {
        boolean flag = FtpEvent.a;
        try
        {
            StringTokenizer tokens = new StringTokenizer(line);
            int i = 0;
            String token;
            do
            {
                if(i >= 5)
                {
                    token = tokens.nextToken().toLowerCase();
                    break;
                }
                token = tokens.nextToken();
                if(flag)
                    break;
                i++;
            } while(true);
            int j = token.length();
            if(!flag)
            {
                if(j != 3)
                    return false;
                j = isMonthName(token) ? 1 : 0;
            }
            if(flag)
                return (j & 1) != 0;
            if(j != 0)
                return true;
        }
        catch(Exception exception) { }
        return false;
    }

    /**
     * Formats the first day of each of the twelve months with pattern encoded[2] in the instance
     * locale and compares case-insensitively, so the accepted names follow setLocale.
     */
    private boolean isMonthName(String name)
    {
        boolean flag = FtpEvent.a;
        Calendar calendar = Calendar.getInstance();
        String pattern = encoded[2];
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // The day is pinned to 1 so that setting the month cannot roll over. Without it, a
        // calendar on the 31st set to a shorter month would land in the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for(int i = 0; i < MONTH_COUNT; i++)
        {
            calendar.set(Calendar.MONTH, i);
            String monthName = format.format(calendar.getTime());
            if(flag)
                break;
            if(name.equalsIgnoreCase(monthName))
                return true;
            if(flag)
                break;
        }

        return false;
    }

    private boolean isListingLine(String line)
    {
        // Splits on single spaces only, so tabs do not separate tokens. A line with fewer than
        // eight tokens, such as a summary header, is rejected.
        int count = (new StringTokenizer(line, " ", false)).countTokens();
        if(!FtpEvent.a)
            if(count < 8)
                return false;
            else
                return count != 0;
        else
            return (count & 1) != 0;
    }

    /**
     * The stack trace of any exception is printed and the exception is swallowed, and the method
     * returns null. The reads must stay in this order because every helper advances the same
     * reader.
     */
    public FtpFile parseLine(String line)
    {
        try
        {
            if(!isListingLine(line))
                return null;
            StringReader reader = new StringReader(line);
            String permissions = readWord(reader);
            readWord(reader);
            String owner = readWord(reader);
            String group = readWord(reader);
            // readSize throws if the line ends right after the size, so a valid line must continue
            // past it.
            long size = readSize(reader);
            Date date = readDate(reader);
            Locale formatLocale = Locale.ENGLISH;
            // The date text uses encoded[8] in English and the time text uses encoded[9] in the
            // default locale. These strings are what getDateTime later parses back.
            SimpleDateFormat format = new SimpleDateFormat(encoded[8], formatLocale);
            String dateText = format.format(date);
            format = new SimpleDateFormat(encoded[9]);
            String timeText = format.format(date);
            // For a link, the name stops at the separator and the second readName takes the rest
            // as the target. Otherwise the first call takes the whole remainder and linkTarget is
            // empty. No leading whitespace is skipped here, so extra spaces before the name stay
            // in it.
            String name = readName(reader, isLink(permissions));
            String linkTarget = readName(reader, false);
            return new FtpFile(name, size, owner, group, permissions, dateText, timeText, isDirectory(permissions), isLink(permissions), linkTarget, 0, line);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    private char readNonWhitespace(StringReader reader)
        throws Exception
    {
        boolean flag = FtpEvent.a;
        int i;
        do
        {
            if((i = reader.read()) == -1)
                break;
            int j = Character.isWhitespace((char)i) ? 1 : 0;
            if(flag)
                return (char)j;
            if(j == 0)
                break;
        } while(true);
        return (char)i;
    }

    /**
     * Reads the first non-whitespace character, then characters up to the next whitespace, which
     * is consumed and dropped. For example, on "  rw x" it returns "rw" and leaves the reader at
     * "x".
     */
    private String readWord(StringReader reader)
        throws Exception
    {
        boolean flag = FtpEvent.a;
        StringBuffer buffer = new StringBuffer();
        buffer.append(readNonWhitespace(reader));
        int i;
        do
        {
            if((i = reader.read()) == -1)
                break;
            if(Character.isWhitespace((char)i))
                break;
            buffer.append((char)i);
            if(flag)
                break;
        } while(true);
        return buffer.toString();
    }

    /**
     * The token is parsed as a long, so non-digit text throws NumberFormatException. Reaching end
     * of input right after the digits throws with message encoded[1].
     */
    private long readSize(StringReader reader)
        throws Exception
    {
        boolean flag = FtpEvent.a;
        StringBuffer buffer = new StringBuffer();
        buffer.append(readNonWhitespace(reader));
        int i;
        do
        {
            if((i = reader.read()) == -1)
                break;
            int j = Character.isWhitespace((char)i) ? 1 : 0;
            if(flag)
                break;
            if(j != 0)
                break;
            buffer.append((char)i);
            if(flag)
                break;
        } while(true);
        if(i == -1)
            throw new Exception(encoded[1]);
        else
            return Long.parseLong(buffer.toString());
    }

    /**
     * Reads to end of input unless linkName is set. In that case, reading stops once the buffer's
     * last match of encoded[5] starts exactly four characters before its end.
     */
    private String readName(StringReader reader, boolean linkName)
        throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        boolean flag = FtpEvent.a;
        int i;
        do
        {
            // Marking before each read lets reset un-read the current character once the separator
            // has been found.
            reader.mark(1);
            if((i = reader.read()) == -1)
                break;
            int k = linkName ? 1 : 0;
            if(flag)
            {
                if(k == buffer.length() - 4)
                    break;
            } else
            if(k != 0)
            {
                // a link name ends where the buffer ends with the separator, which is dropped;
                // the character just read is the target's first and is read again
                k = buffer.lastIndexOf(encoded[5]);
                if(k != -1 && k == buffer.length() - 4)
                {
                    buffer.setLength(k);
                    reader.reset();
                    break;
                }
            }
            buffer.append((char)i);
        } while(!flag);
        return buffer.toString();
    }

    /**
     * Reads month, day and a third token. A token with a colon sets hour and minute in the current
     * year; otherwise the token is the year and the time of day stays at now. Seconds always come
     * from now. For example, "Jan 5 14:30" gives January 5 at 14:30 this year.
     */
    private Date readDate(StringReader reader)
        throws Exception
    {
        boolean flag = FtpEvent.a;
        String month = readWord(reader);
        String day = readWord(reader);
        String yearOrTime = readWord(reader);
        Calendar calendar = Calendar.getInstance();
        // monthIndex throws for an unknown name, which parseLine turns into null.
        calendar.set(Calendar.MONTH, monthIndex(month));
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        int i = yearOrTime.indexOf(':');
        if(!flag)
            if(i != -1)
            {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(yearOrTime.substring(0, i)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(yearOrTime.substring(i + 1)));
            } else
            {
                calendar.set(Calendar.YEAR, Integer.parseInt(yearOrTime));
                if(!flag)
                    return calendar.getTime();
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(yearOrTime.substring(0, i)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(yearOrTime.substring(i + 1)));
            }
        else
            calendar.set(Calendar.MINUTE, Integer.parseInt(yearOrTime.substring(i + 1)));
        return calendar.getTime();
    }

    /**
     * The returned index is passed straight to Calendar.MONTH, which counts from zero, so the
     * order of MONTHS matters. An unknown name throws with message encoded[0] followed by the
     * uppercased name.
     */
    private int monthIndex(String name)
        throws Exception
    {
        boolean flag = FtpEvent.a;
        String upper = name.toUpperCase();
        for(int i = 0; i < MONTHS.length; i++)
        {
            int j = (MONTHS[i].equals(upper) ? 1 : 0);
            if(flag)
                return j;
            if(j != 0)
                return i;
            if(flag)
                break;
        }

        throw new Exception((new StringBuffer()).append(encoded[0]).append(upper).toString());
    }

    private boolean isDirectory(String permissions)
    {
        return permissions.startsWith("");
    }

    /**
     * parseLine uses this result both for the FtpFile flag and to decide whether the name carries
     * a link target.
     */
    private boolean isLink(String permissions)
    {
        return permissions.startsWith("");
    }

    /**
     * Parses with encoded[7] in US and falls back to encoded[6]. Unlike getDateTime, both paths
     * apply the current year and the clamping. A failure on the fallback propagates.
     */
    public Date getFileDate(String text)
        throws ParseException
    {
        SimpleDateFormat format = null;
        try
        {
            format = new SimpleDateFormat(encoded[7], Locale.US);
            Date parsed = format.parse(text);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            // A fresh instance supplies the current year because calendar already holds the parsed
            // date.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            calendar.set(Calendar.YEAR, year);
            Date result = calendar.getTime();
            result = clampToPast(result, calendar, year);
            return result;
        }
        catch(ParseException e)
        {
            format = new SimpleDateFormat(encoded[6], Locale.US);
            Date parsed = format.parse(text);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            calendar.set(Calendar.YEAR, year);
            Date result = calendar.getTime();
            result = clampToPast(result, calendar, year);
            return result;
        }
    }

    public void setLocale(Locale locale)
    {
        // Affects later isMonthName checks on this instance.
        this.locale = locale;
    }

    // A date later than now is taken to be from the previous year
    private Date clampToPast(Date date, Calendar calendar, int year)
    {
        boolean flag = FtpEvent.a;
        if(!flag)
            if(date.after(new Date()))
            {
                // The same calendar the date came from is used, so only the year changes. For
                // example, on 10 March a parsed 2 November is in the future and becomes 2 November
                // of the previous year.
                calendar.set(Calendar.YEAR, year - 1);
                date = calendar.getTime();
            }
        return date;
    }

    private static char[] toXorChars(String s)
    {
        char chars[] = s.toCharArray();
        // Only a single-character array is altered, by XOR with 42; longer arrays are returned
        // unchanged.
        if(chars.length < 2)
            chars[0] ^= 42;
        return chars;
    }

    /**
     * Works in place on the passed array, XOR-ing each character with one of five keys chosen by
     * its position modulo 5. The result is interned.
     */
    private static String decode(char input[])
    {
        char chars[] = input;
        int j = chars.length;
        for(int i = 0; i < j; i++)
        {
            char target[] = chars;
            int index = i;
            char c = target[index];
            int key;
            switch(i % 5)
            {
            case 0: // '\0'
                key = 106;
                break;

            case 1: // '\001'
                key = 110;
                break;

            case 2: // '\002'
                key = 24;
                break;

            case 3: // '\003'
                key = 15;
                break;

            default:
                key = 42;
                break;
            }
            target[index] = (char)(c ^ key);
        }

        return (new String(chars)).intern();
    }

    /**
     * monthIndex uppercases its input before the equals test, so only uppercase entries can ever
     * match.
     */
    private static final String MONTHS[];
    private Locale locale;
    private static final int MONTH_COUNT = 12;
    private static final int DAYS_IN_WEEK = 7;
    /**
     * Patterns and messages are looked up by position, with indices 0 to 9 each referenced above,
     * so reordering the entries changes behaviour.
     */
    private static final String encoded[] = {
        decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars(""))
    };

    static 
    {
        // Runs after the encoded initializer, in textual order.
        MONTHS = (new String[] {
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), 
            decode(toXorChars("")), decode(toXorChars(""))
        });
    }
}
