/*
 * Converts between MLSEntry objects and one-line listing strings made of key=value facts, then a
 * space, then the pathname. storeEntry writes each non-null standard fact in a fixed order, then
 * any additional facts, then the pathname. restoreEntry splits the line at the first space and
 * breaks the fact section into fields. It matches each key case-insensitively against the known
 * keys and keeps unknown keys as additional facts. Dates are handled in UTC, and permissions map
 * to single-character flags; the key names, date patterns and messages come from the static
 * initializer through decode.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;
import com.elrorio.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The MLSEntryAssembler converts <code>MLSEntry</code> objects to MLS formatted strings and back.
 */
public final class MLSEntryAssembler {

   static {
      // Every constant is built the same way: a literal is run through decode and the result is
      // assigned to one blank static final. Each of those finals must be assigned exactly once
      // here, or the class does not compile.
      String default1 = "";
   	   default1 = decode(default1);
   	   SIZE_KEY = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   MODIFY_KEY = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   CREATE_KEY = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   TYPE_KEY = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   UNIQUE_ID_KEY = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   PERMISSIONS_KEY = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   LANGUAGE_KEY = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   MEDIA_TYPE_KEY = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   CHARSET_KEY = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   DATE_FORMAT = default1;
   		default1 = "";
   	   default1 = decode(default1);
   	   DATE_FORMAT_MILLIS = default1;
   		// ERROR_MESSAGES[0] is used for malformed fields, dates and types; ERROR_MESSAGES[1] is
   		// used when the line has no space separating facts from pathname.
   		String[] result = new String[2];
   		default1 = "";
   	   default1 = decode(default1);
   	   result[0] = default1;
   	   default1 = "";
   	   default1 = decode(default1);
   	   result[1] = default1;
   	   ERROR_MESSAGES = result;
   }

   /**
    * restoreEntry compares these keys ignoring case, while storeEntry writes them exactly as
    * decoded.
    */
   private static final String SIZE_KEY;
   private static final String MODIFY_KEY;
   private static final String CREATE_KEY;
   private static final String TYPE_KEY;
   private static final String UNIQUE_ID_KEY;
   private static final String PERMISSIONS_KEY;
   private static final String LANGUAGE_KEY;
   private static final String MEDIA_TYPE_KEY;
   private static final String CHARSET_KEY;

   /**
    * formatPermissions writes these flags in declaration order; parsePermissions accepts them in
    * any order.
    */
   private static final char APPEND_FLAG = 'a';
   private static final char CREATE_FLAG = 'c';
   private static final char DELETE_FLAG = 'd';
   private static final char ENTER_FLAG = 'e';
   private static final char RENAME_FLAG = 'f';
   private static final char LIST_FLAG = 'l';
   private static final char MKDIR_FLAG = 'm';
   private static final char PURGE_FLAG = 'p';
   private static final char READ_FLAG = 'r';
   private static final char WRITE_FLAG = 'w';

   private static final char SPACE_CHAR = ' ';
   private static final char EQUALS_CHAR = '=';

   private static final String EMPTY = "";

   /**
    * DATE_FORMAT is chosen for dates with whole seconds and DATE_FORMAT_MILLIS otherwise;
    * parseDate tries the millisecond pattern first.
    */
   private static final String DATE_FORMAT;
   private static final String DATE_FORMAT_MILLIS;

   private static final String[] ERROR_MESSAGES;

   // Reverses the XOR masking applied to the string constants.
   private static String decode(String value) {
      // Each character is XORed with a key chosen by its position modulo 5, so the key sequence
      // repeats every five characters; applying the same XOR twice restores the input.
      char[] chars = value.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 65;
               break;
            case 1:
               key = 77;
               break;
            case 2:
               key = 127;
               break;
            case 3:
               key = 112;
               break;
            default:
               key = 51;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      // Interning makes equal decoded constants share one String instance.
      return new String(chars).intern();
   }

   /**
    * Stores <code>MLSEntry</code> as an MLS formatted string.
    * @param entry <code>MLSEntry</code> to store.
    * @return <code>String</code> that represents entry(MLS format)
    */
   public String storeEntry(MLSEntry entry) {
      Checks.checkNotNull(entry);

      StringBuffer buffer = new StringBuffer();

      // A null getter drops that fact entirely rather than writing an empty value.
      if (entry.getSize() != null) {
         appendField(SIZE_KEY, entry.getSize().toString(), buffer);
      }

      if (entry.getLastModificationDate() != null) {
         appendField(MODIFY_KEY, formatDate(entry.getLastModificationDate()), buffer);
      }

      if (entry.getCreationDate() != null) {
         appendField(CREATE_KEY, formatDate(entry.getCreationDate()), buffer);
      }

      if (entry.getType() != null) {
         MLSEntry.Type type = entry.getType();
         // A type with a non-empty OS name is written as osName=name, for example "unix" and
         // "slink" give "unix=slink"; parseType splits such a value back at its first '='.
         appendField(TYPE_KEY, (type.getOsName().length() > 0 ? type.getOsName() + EQUALS_CHAR : EMPTY) + type.getName(), buffer);
      }

      if (entry.getUniqueId() != null) {
         appendField(UNIQUE_ID_KEY, entry.getUniqueId(), buffer);
      }

      if (entry.getPermissions() != null) {
         MLSEntry.Permissions permissions = entry.getPermissions();
         appendField(PERMISSIONS_KEY, formatPermissions(permissions), buffer);
      }

      if (entry.getLanguage() != null) {
         appendField(LANGUAGE_KEY, entry.getLanguage(), buffer);
      }

      if (entry.getMediaType() != null) {
         appendField(MEDIA_TYPE_KEY, entry.getMediaType(), buffer);
      }

      if (entry.getCharset() != null) {
         appendField(CHARSET_KEY, entry.getCharset(), buffer);
      }

      // getAdditionalFacts must return a non-null map, since keySet is called on it directly.
      appendAdditionalFacts(entry.getAdditionalFacts(), buffer);

      // restoreEntry splits at the first space, so the pathname may contain spaces but no fact
      // may.
      buffer.append(SPACE_CHAR);
      buffer.append(entry.getPathname());

      return buffer.toString();
   }

   private void appendField(String key, String value, StringBuffer buffer) {
      buffer.append(key).append(EQUALS_CHAR).append(value).append(EMPTY);
   }

   @SuppressWarnings({"unchecked"})
   private void appendAdditionalFacts(Map additionalFacts, StringBuffer buffer) {
      // Entries are written in the map's own iteration order. A key or value that is not a String
      // fails the cast with ClassCastException.
      Set keys = additionalFacts.keySet();
      for (Iterator i = keys.iterator(); i.hasNext();) {
         String key = (String) i.next();
         String value = (String) additionalFacts.get(key);
         if (value != null) {
            appendField(key, value, buffer);
         }
      }
   }

   /**
    * Restore <code>MLSEntry</code> from <code>String</code>, that was returned from server.
    * @param entry MLS formatted string.
    * @return <code>MLSEntry</code> object.
    */
   public MLSEntry restoreEntry(String entry) {
      Checks.checkNotNull(entry);

      // indexOf gives -1 when the line has no space; the bound check then fails with
      // ERROR_MESSAGES[1] before substring is reached.
      int separatorIndex = entry.indexOf(SPACE_CHAR);
      Checks.checkStrictLowerBound(separatorIndex, 0, ERROR_MESSAGES[1]);

      String facts = entry.substring(0, separatorIndex);
      // Everything after the first space is kept unchanged as the pathname, for example "a=1 my
      // file.txt" gives facts "a=1" and pathname "my file.txt".
      String pathname = entry.substring(separatorIndex + 1);

      MLSEntry result = new MLSEntry(pathname);

      String[] fields = Strings.split(facts, EMPTY, false);
      for (int i = 0; i < fields.length; i++) {
         String field = fields[i];
         // The key ends at the first '=' and the value takes the rest, so a value may itself
         // contain '='. For example, field "k=unix=slink" gives key "k" and value "unix=slink".
         int separatorPosition = field.indexOf(EQUALS_CHAR);
         Checks.checkLowerBound(separatorPosition, 0, ERROR_MESSAGES[0]);

         String key = field.substring(0, separatorPosition);
         String value = field.substring(separatorPosition + 1);

         if(SIZE_KEY.equalsIgnoreCase(key)) {
            // A size that is not a decimal long throws NumberFormatException.
            result.setSize(new Long(value));
         } else if(MODIFY_KEY.equalsIgnoreCase(key)) {
            result.setLastModificationDate(parseDate(value));
         } else if(CREATE_KEY.equalsIgnoreCase(key)) {
            result.setCreationDate(parseDate(value));
         } else if(TYPE_KEY.equalsIgnoreCase(key)) {
            result.setType(parseType(value));
         } else if(UNIQUE_ID_KEY.equalsIgnoreCase(key)) {
            result.setUniqueId(value);
         } else if(PERMISSIONS_KEY.equalsIgnoreCase(key)) {
            // Lowercasing lets uppercase flag letters match the lowercase flag constants.
            result.setPermissions(parsePermissions(value.toLowerCase()));
         } else if(LANGUAGE_KEY.equalsIgnoreCase(key)) {
            result.setLanguage(value);
         } else if(MEDIA_TYPE_KEY.equalsIgnoreCase(key)) {
            result.setMediaType(value);
         } else if(CHARSET_KEY.equalsIgnoreCase(key)) {
            result.setCharset(value);
         } else {
            // Keys matching no standard fact are stored with their original case as additional
            // facts.
            result.setAdditionalFact(key, value);
         }
      }
      return result;
   }

   private String formatDate(Date date) {
      // The pattern depends on the millisecond remainder: a time of 5000 ms has remainder 0 and
      // uses DATE_FORMAT, while 5250 ms uses DATE_FORMAT_MILLIS. A new formatter is built per
      // call, so no SimpleDateFormat instance is shared between threads.
      SimpleDateFormat format =
         new SimpleDateFormat((date.getTime() % 1000 == 0 ? DATE_FORMAT : DATE_FORMAT_MILLIS));
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.format(date);
   }

   private Date parseDate(String value) {
      try {
         // If the millisecond pattern fails, the plain pattern is tried. If both fail,
         // IllegalArgumentException with ERROR_MESSAGES[0] is thrown.
         SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_MILLIS);
         format.setTimeZone(TimeZone.getTimeZone("UTC"));
         return format.parse(value);
      } catch (ParseException e) {
         try{
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value);
         }catch(ParseException ex){
            throw new IllegalArgumentException(ERROR_MESSAGES[0]);
         }
      }
   }

   private MLSEntry.Type parseType(String value) {
      // The four standard types are matched by name ignoring case and return the shared constants.
      // Any other value must contain '=' and becomes an OS-specific type.
      if (MLSEntry.Type.FILE.getName().equalsIgnoreCase(value)) {
         return MLSEntry.Type.FILE;
      }
      if (MLSEntry.Type.CURRENT_DIRECTORY.getName().equalsIgnoreCase(value)) {
         return MLSEntry.Type.CURRENT_DIRECTORY;
      }
      if (MLSEntry.Type.PARENT_DIRECTORY.getName().equalsIgnoreCase(value)) {
         return MLSEntry.Type.PARENT_DIRECTORY;
      }
      if (MLSEntry.Type.DIRECTORY.getName().equalsIgnoreCase(value)) {
         return MLSEntry.Type.DIRECTORY;
      }
      int separatorPosition = value.indexOf(EQUALS_CHAR);
      // A value that matches no standard type and has no '=' fails here with ERROR_MESSAGES[0].
      Checks.checkLowerBound(separatorPosition, 0, ERROR_MESSAGES[0]);

      String osName = value.substring(0, separatorPosition);
      String typeName = value.substring(separatorPosition + 1);

      return new MLSEntry.Type(osName, typeName);
   }

   private String formatPermissions(MLSEntry.Permissions permissions) {
      // Flags appear in the fixed order a, c, d, e, f, l, m, p, r, w; for example, listing,
      // reading and writing allowed gives "lrw".
      StringBuffer sb = new StringBuffer();
      if (permissions.isFileAppendingAllowed()) {
         sb.append(APPEND_FLAG);
      }
      if (permissions.isFileCreationAllowed()) {
         sb.append(CREATE_FLAG);
      }
      if (permissions.isDeletionAllowed()) {
         sb.append(DELETE_FLAG);
      }
      if (permissions.isDirectoryEnteringAllowed()) {
         sb.append(ENTER_FLAG);
      }
      if (permissions.isRenamingAllowed()) {
         sb.append(RENAME_FLAG);
      }
      if (permissions.isListingAllowed()) {
         sb.append(LIST_FLAG);
      }
      if (permissions.isDirectoryCreationAllowed()) {
         sb.append(MKDIR_FLAG);
      }
      if (permissions.isDirectoryPurgingAllowed()) {
         sb.append(PURGE_FLAG);
      }
      if (permissions.isFileReadingAllowed()) {
         sb.append(READ_FLAG);
      }
      if (permissions.isFileWritingAllowed()) {
         sb.append(WRITE_FLAG);
      }
      return sb.toString();
   }

   private MLSEntry.Permissions parsePermissions(String value) {
      MLSEntry.Permissions result = new MLSEntry.Permissions();
      // Each character is tested against every flag. Unknown characters are ignored, repeated
      // flags have no further effect, and absent flags keep the defaults of a new Permissions.
      for (int i = 0, j = value.length(); i < j; i++) {
         char p = value.charAt(i);
         if (APPEND_FLAG == p) {
            result.setFileAppendingAllowed(true);
         }
         if (CREATE_FLAG == p) {
            result.setFileCreationAllowed(true);
         }
         if (DELETE_FLAG == p) {
            result.setDeletionAllowed(true);
         }
         if (ENTER_FLAG == p) {
            result.setDirectoryEnteringAllowed(true);
         }
         if (RENAME_FLAG == p) {
            result.setRenamingAllowed(true);
         }
         if (LIST_FLAG == p) {
            result.setListingAllowed(true);
         }
         if (MKDIR_FLAG == p) {
            result.setDirectoryCreationAllowed(true);
         }
         if (PURGE_FLAG == p) {
            result.setDirectoryPurgingAllowed(true);
         }
         if (READ_FLAG == p) {
            result.setFileReadingAllowed(true);
         }
         if (WRITE_FLAG == p) {
            result.setFileWritingAllowed(true);
         }
      }
      return result;
   }

}
