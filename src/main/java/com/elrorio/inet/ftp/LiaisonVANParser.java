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
import java.util.TimeZone;
import java.util.Vector;

/**
 * A file parser for Liaison VAN servers
 * 
 */
public class LiaisonVANParser implements FtpFileParser {
    private Locale locale = Locale.US;

    /**
     * Parses a directory listing. Creates and returns a list of files pulled
     * from the <code>reader</code>.
     *
     * @param reader a stream filled with directory listing output
     *
     * @return a <code>java.util.Enumeration</code> containing
     * <code>com.elrorio.inet.ftp.FtpFile</code> objects
     *
     * @exception java.io.IOException if there is a problem reading from the stream
     */
    public Enumeration parse (BufferedReader reader) throws IOException {
        Vector result = new Vector();
        String line;

        while ((line = reader.readLine()) != null)
        {
            FtpFile file = parseLine(line);
            if (file != null)
            {
                result.addElement(file);
            }
        }

        return result.elements();
    }

    private static final String monthNames[];
    private static final String formats[];

    /**
     * Returns the date and time of a file, parsed from its date and time data.
     *
     * @param file the <code>com.elrorio.inet.ftp.FtpFile</code> to get the date/time
     * of
     *
     * @return a <code>java.util.Date</code> gotten from the file's date and time data
     *
     * @exception java.text.ParseException if there is a problem parsing the LAST MODIFIED
     * data
     *
     * @see com.elrorio.inet.ftp.FtpFile
     * @see java.util.Date
     */
    public Date getDateTime (FtpFile file, TimeZone tz, Locale locale) throws ParseException {
        Date date = null;
        SimpleDateFormat format = null;

        try {
            if (locale != null) {
                format = new SimpleDateFormat(formats[5], locale);
            }
            else {
                format = new SimpleDateFormat(formats[14], Locale.US);
            }
            if (tz != null) {
                format.setTimeZone (tz);
            }

            date = format.parse(file.getDate()+" "+file.getTime());

            Calendar now = new GregorianCalendar();
            int currentYear = now.get(Calendar.YEAR);
            now.setTime(date);
            now.set(Calendar.YEAR, currentYear);
            date = now.getTime();

            date = adjustDateIfFuture(date, now, currentYear);
        } catch (ParseException pe) {
            if (locale != null) {
                format = new SimpleDateFormat(formats[8], locale);
            }
            else {
                format = new SimpleDateFormat(formats[3], Locale.US);
            }

            date = format.parse(file.getDate()+" "+file.getTime());
        }

        return date;
    }

    /**
     * Returns the date and time of a file, parsed from its date and time data.
     *
     * @param file the <code>com.elrorio.inet.ftp.FtpFile</code> to get the date/time
     * of
     *
     * @return a <code>java.util.Date</code> gotten from the last modified data
     *
     * @exception java.text.ParseException if there is a problem parsing the LAST MODIFIED
     * data
     *
     * @see com.elrorio.inet.ftp.FtpFile
     * @see java.util.Date
     */
    public Date getDateTime (FtpFile file) throws ParseException {
        return getDateTime (file, null, locale);
    }

    private Date adjustToPastYear(Date date, int year) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if (calendar.get(Calendar.MONTH) > now.get(Calendar.MONTH)) {
            calendar.set(Calendar.YEAR, year-1);
            date = calendar.getTime();
        }

        return date;
    }

    private Date adjustDateIfFuture(Date date, Calendar calendar, int year) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        if (date.after(new Date())) {
            calendar.set(Calendar.YEAR, year-1);
            date = calendar.getTime();
        }

        return date;
    }

    /**
     * Parses a line of the directory listing for a file.
     *
     * @param line a line of file information from the listing.
     *
     * @return a <code>com.elrorio.inet.ftp.FtpFile</code> object created from parsing
     * the file information in <code>line</code>.
     *
     * @see com.elrorio.inet.ftp.FtpFile
     */
    public FtpFile parseLine (String line) {
        String filename = "";
        String permissions = "";
        String month = "";
        long   size = 0;
        boolean subdir = false;
        boolean symloop = false;
        String link = "";
        int target = 0;

        try {
            StringReader reader = new StringReader (line);

            String dashes = readToken(reader);
            String group = readToken(reader);
            readToken(reader);
            String owner = readToken(reader);
            size = readLong(reader);
            month = readToken(reader);
            String[] monthAndDay = month.split("");
            filename = readToken(reader)+""+dashes;

            return new FtpFile (filename, size, owner, group, permissions,
                    expandMonthName(monthAndDay[0]),
                    normalizeDate(monthAndDay[1]), subdir, symloop, link, target, line, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private char readNonWhitespaceChar(StringReader reader) throws Exception {
        int c = reader.read();
        while (c != -1 && Character.isWhitespace((char)c)) {
            c = reader.read();
        }

        return (char) c;
    }

    private String readToken(StringReader reader) throws Exception {
        StringBuffer token = new StringBuffer();
        char ch = readNonWhitespaceChar(reader);
        token.append(ch);
        int i;
        while ((i = reader.read()) != -1 && !Character.isWhitespace((char)i)) {
            token.append((char)i);
        }

        return token.toString();
    }

    private long readLong(StringReader reader) throws Exception {
        StringBuffer token = new StringBuffer();
        char c = readNonWhitespaceChar(reader);
        token.append(c);

        int i;
        while ((i = reader.read()) != -1 && !Character.isWhitespace((char)i)) {
            token.append((char)i);
        }

        if (i == -1) throw new Exception(formats[17]);

        return Long.parseLong(token.toString());
    }

    private String expandMonthName(String monthDay) {
        int idx = Integer.valueOf(monthDay.substring(0, 2)).intValue();
        return monthNames[idx-1]+" "+monthDay.substring(2);
    }

    private String normalizeDate(String monthDay) {
        return monthDay.substring(0, 2)+""+monthDay.substring(2);
    }

    /**
     * Parses the last modified date string returned by the LIST command to create
     * a <code>java.util.Date</code>
     *
     * @param text the last modified date string
     *
     * @return a <code>java.util.Date</code> with the last modified date
     *
     * @see java.util.Date
     */
    public Date getFileDate(String text) throws ParseException {
        Date date = null;

        SimpleDateFormat format = null;

        try {
            format = new SimpleDateFormat(formats[16], Locale.US);
            date = format.parse(text);

            Calendar now = Calendar.getInstance();
            now.setTime(date);
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            now.set(Calendar.YEAR, currentYear);
            date = now.getTime();

            date = adjustDateIfFuture(date, now, currentYear);
        } catch (ParseException pe) {
            format = new SimpleDateFormat(formats[12], Locale.US);
            date = format.parse(text);

            Calendar now = Calendar.getInstance();
            now.setTime(date);
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            now.set(Calendar.YEAR, currentYear);
            date = now.getTime();
            date = adjustDateIfFuture(date, now, currentYear);
        }             

        return date; 
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    // Decodes the packed string tables: the first entry has a given length, each
    // following entry is prefixed by its length, and every entry is XOR-masked.
    static
    {
        String[] decoded = new String[19];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char segmentLength = '\003';
        int key = 113;
        int pos = -1;
        boolean lastTable = false;

        while (true)
        {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                char mask;
                switch (k % 7)
                {
                case 0:
                    mask = 'n';
                    break;
                case 1:
                    mask = '\004';
                    break;
                case 2:
                    mask = '0';
                    break;
                case 3:
                    mask = '\003';
                    break;
                case 4:
                    mask = '\n';
                    break;
                case 5:
                    mask = '\005';
                    break;
                default:
                    mask = '\023';
                    break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            pos += segmentLength;
            if (pos < length)
            {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (lastTable)
            {
                break;
            }

            lastTable = true;
            packed = "";
            length = packed.length();
            segmentLength = '\017';
            key = 115;
            pos = -1;
        }

        formats = decoded;
        monthNames = (new String[] {
            formats[13], formats[6], formats[9], formats[10], formats[4], formats[7],
            formats[15], formats[0], formats[18], formats[2], formats[11], formats[1]
        });
    }
}
