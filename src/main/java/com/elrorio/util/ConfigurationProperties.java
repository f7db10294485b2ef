/*
 * Wraps a java.util.Properties object with typed getters and setters for configuration values.
 * Static helpers read or write the wrapped Properties through PropertiesIo, from a stream or a
 * file. Each getter comes in two forms. One takes a default, returned when the key is absent or,
 * for numbers and custom formats, when parsing fails. The other throws
 * ConfigurationProperties$UnsupportedValueException instead. Custom types go through a
 * ConfigurationProperties$Format, which both put and valueOf use so that stored strings parse
 * back.
 */
package com.elrorio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;

@Marker
public class ConfigurationProperties {

    /**
     * Kept as given rather than copied, so changes made through asProperties, or by whoever passed
     * it in, show up here and the reverse.
     */
    private final Properties base;

    /**
     * Error-message and toString format strings, filled once by the static block; each call site
     * uses a fixed index, e.g. index 5 for a missing string key.
     */
    private static final String[] messages;
    // Decodes the message table from its packed, XOR-masked form.
    static {
        String[] decoded = new String[9];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        // Each chunk is preceded by a char holding its length; this is the length of the first
        // chunk.
        char chunkLength = '1';
        int position = -1;
        outer:
        while (true) {
            // Every char in a chunk is XORed with key ^ mask, where mask cycles through seven
            // values by position in the chunk; the first packed string uses key 92 and the second
            // uses 46.
            int key = 92;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 64;
                            break;
                        case 1:
                            mask = 92;
                            break;
                        case 2:
                            mask = 90;
                            break;
                        case 3:
                            mask = 32;
                            break;
                        case 4:
                            mask = 73;
                            break;
                        case 5:
                            mask = 56;
                            break;
                        default:
                            mask = 91;
                            break;
                    }
                    chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                }

                // Interned so that equal decoded strings share one instance.
                String value = new String(chars).intern();
                // Stage -1 reads chunks from the first packed string; when it is used up the loop
                // moves to the second string with stage 0, and when that is used up the finished
                // table is published to messages.
                switch (stage) {
                    case 0:
                        decoded[index++] = value;
                        // Skips past the chunk just read; the char at the new position is the
                        // length of the next chunk.
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        messages = decoded;
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u001e';
                        position = -1;
                        break;
                }

                key = 46;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    /**
     * Reads the stream with PropertiesIo and wraps the resulting Properties in a new instance.
     */
    public static ConfigurationProperties readValue(InputStream inputStream) throws IOException {
        Properties properties = PropertiesIo.read(inputStream, (Properties) null);
        return new ConfigurationProperties(properties);
    }

    public static void writeValue(ConfigurationProperties properties, OutputStream stream) throws IOException {
        // Writes the backing Properties itself, not a snapshot, through PropertiesIo.
        PropertiesIo.write(properties.base, "", stream);
    }

    public static ConfigurationProperties forFile(Path path) throws IOException {
        Properties properties = PropertiesIo.read(path.toFile(), (Properties) null);
        return new ConfigurationProperties(properties);
    }

    /**
     * Converts to a Path and delegates, so both overloads share one read path.
     */
    public static ConfigurationProperties forFile(File file) throws IOException {
        return forFile(file.toPath());
    }

    public static void toFile(ConfigurationProperties properties, Path path) throws IOException {
        PropertiesIo.write(properties.base, "", path.toFile());
    }

    public static void toFile(ConfigurationProperties properties, File file) throws IOException {
        toFile(properties, file.toPath());
    }

    /**
     * NullCheck rejects a null base before it is stored.
     */
    public ConfigurationProperties(Properties base) {
        NullCheck.check(base);
        this.base = base;
    }

    public ConfigurationProperties() {
        this(new Properties());
    }

    /**
     * Returns the backing object itself, so edits made through it change this configuration.
     */
    public Properties asProperties() {
        return this.base;
    }

    /**
     * Stores value.toString(), so a null value fails at that call. Returns this for chaining, e.g.
     * put("a", 3).put("b", true) stores "3" and "true".
     */
    public ConfigurationProperties put(String key, Object value) {
        this.base.setProperty(key, value.toString());
        return this;
    }

    /**
     * The string comes from format, so valueOf with the same format can read it back; with an
     * EnumFormat, for example, the constant's name is stored.
     */
    public <T> ConfigurationProperties put(String key, T value, ConfigurationProperties$Format<T> format) {
        this.base.setProperty(key, format.format(value));
        return this;
    }

    /**
     * The default applies only when the key is absent; a present empty string is returned as it
     * is.
     */
    public String stringValueOf(String key, String defaultValue) {

            String mayBeValue = this.base.getProperty(key);
            return mayBeValue != null ? mayBeValue : defaultValue;
    }

    public String stringValueOf(String key) throws ConfigurationProperties$UnsupportedValueException {
        String mayBeValue = this.base.getProperty(key);
        if (mayBeValue != null) {
            return mayBeValue;
        } else {
            throw new ConfigurationProperties$UnsupportedValueException(String.format(messages[5], key));
        }
    }

    /**
     * Boolean.valueOf yields true only for "true" in any case, so a present value such as "yes" or
     * "1" becomes false, not the default.
     */
    public Boolean booleanValueOf(String key, Boolean defaultValue) {

            String mayBeValue = this.base.getProperty(key);
            return mayBeValue == null ? defaultValue : Boolean.valueOf(mayBeValue);
    }

    /**
     * Parses the same way as the defaulted form; only a missing key throws, with messages[8].
     */
    public Boolean booleanValueOf(String key) throws ConfigurationProperties$UnsupportedValueException {
        String mayBeValue = this.base.getProperty(key);
        if (mayBeValue != null) {
            return Boolean.valueOf(mayBeValue);
        } else {
            throw new ConfigurationProperties$UnsupportedValueException(String.format(messages[8], key));
        }
    }

    /**
     * getProperty gives null for an absent key, and Integer.valueOf(null) throws
     * NumberFormatException, so this one catch covers both cases: "12" gives 12, while " 12" or
     * "abc" give the default.
     */
    public Integer intValueOf(String key, Integer defaultValue) {
        String value = this.base.getProperty(key);

        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reports the two failures apart: a missing key uses messages[0] and a malformed value uses
     * messages[4], each formatted with the key.
     */
    public Integer intValueOf(String key) throws ConfigurationProperties$UnsupportedValueException {

            String value = this.base.getProperty(key);
            if (value != null) {
                try {
                    return Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    throw new ConfigurationProperties$UnsupportedValueException(String.format(messages[4], key));
                }
            } else {
                throw new ConfigurationProperties$UnsupportedValueException(String.format(messages[0], key));
            }
    }

    /**
     * Same pattern as intValueOf but with a long range, so "2147483648" parses here yet falls to
     * the default in intValueOf.
     */
    public Long longValueOf(String key, Long defaultValue) {
        String value = this.base.getProperty(key);

        try {
            return Long.valueOf(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Missing keys use messages[6] and malformed values use messages[1].
     */
    public Long longValueOf(String key) throws ConfigurationProperties$UnsupportedValueException {

            String value = this.base.getProperty(key);
            if (value != null) {
                try {
                    return Long.valueOf(value);
                } catch (NumberFormatException e) {
                    throw new ConfigurationProperties$UnsupportedValueException(String.format(messages[1], key));
                }
            } else {
                throw new ConfigurationProperties$UnsupportedValueException(String.format(messages[6], key));
            }
    }

    /**
     * Any exception from parse yields the default. That includes an absent key, where parse
     * receives null; for an EnumFormat, Enum.valueOf then throws.
     */
    public <T> T valueOf(String key, ConfigurationProperties$Format<T> format, T defaultValue) {
        String value = this.base.getProperty(key);

        try {
            return format.parse(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Only a present value reaches parse. A parse failure is reported with messages[3], formatted
     * with the key and the exception message, or an empty string when that message is null. A
     * missing key uses messages[2].
     */
    public <T> T valueOf(String key, ConfigurationProperties$Format<T> format)
            throws ConfigurationProperties$UnsupportedValueException {
        String value = this.base.getProperty(key);
        String message;
        if (value != null) {
            try {
                return format.parse(value);
            } catch (Exception e) {
                message = messages[3];
                Object[] args = new Object[]{key, e.getMessage() != null ? e.getMessage() : ""};
                throw new ConfigurationProperties$UnsupportedValueException(String.format(message, args));
            }
        } else {
            message = messages[2];
            throw new ConfigurationProperties$UnsupportedValueException(String.format(message, key));
        }
    }

    @Override
    public String toString() {
        // Puts messages[7] before the backing Properties' own toString and appends a closing
        // brace.
        return messages[7] + this.base + '}';
    }
}
