/*
 * Records which optional file attributes are present, as nine immutable booleans. flagsFor derives
 * them from a FileAttributes by null checks, and the small factories give fixed all-false or
 * single-flag sets. toString renders every flag between labels taken from a string table that the
 * static initializer builds once.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

public class FileAttributeFlags {

    public final boolean sizeAttributePresent;
    public final boolean permissionsAttributePresent;
    public final boolean accessTimeAttributePresent;
    public final boolean createTimeAttributePresent;
    public final boolean modifyTimeAttributePresent;
    public final boolean aclAttributePresent;
    /**
     * One flag covers both owner and group, so flagsFor sets it when either is non-null.
     */
    public final boolean ownerGroupAttributesPresent;
    /**
     * flagsFor always leaves this false, even when FileAttributes holds nanosecond fields; only
     * the public constructor can set it.
     */
    public final boolean subsecondTimesPresent;
    public final boolean extendedAttributesPresent;

    /**
     * Holds the nine labels that toString interleaves with the field values; toString picks the
     * indices in a fixed non-sequential order, e.g. index 5 precedes the size flag and index 0
     * precedes the subsecond flag.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by toString().
    static {
        // Exactly nine slots, one per label used by toString; each decoded part fills the next
        // slot through count++.
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int length = ""
                .length();
        char partLength = '\u0018';
        int offset = -1;
        outer: while (true) {
            int key = 73;
            offset++;
            String part = encoded.substring(offset, offset + partLength);
            int pass = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 56;
                            break;
                        case 1:
                            mask = 73;
                            break;
                        case 2:
                            mask = 17;
                            break;
                        case 3:
                            mask = 52;
                            break;
                        case 4:
                            mask = 102;
                            break;
                        case 5:
                            mask = 70;
                            break;
                        default:
                            mask = 64;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                // pass is -1 for the first part of each outer round and 0 afterward; both branches
                // store the part, advance offset by its length and read the next length from the
                // char that follows.
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += partLength) < length) {
                            partLength = encoded.charAt(offset);
                            break;
                        }
                        // STRINGS is assigned only here, once the last part has been consumed.
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += partLength) < length) {
                            partLength = encoded.charAt(offset);
                            continue outer;
                        }
                        encoded = "";
                        length = ""
                                .length();
                        partLength = '\u001c';
                        offset = -1;
                        break;
                }
                key = 71;
                offset++;
                part = encoded.substring(offset, offset + partLength);
                pass = 0;
            }
        }
    }

    /**
     * Each flag is true exactly when the matching attribute is non-null; e.g. attributes with size
     * 10 and only a group set yield true for size and for owner/group, and false for the rest.
     * extendedData must be non-null, which the FileAttributes constructor checks.
     */
    public static FileAttributeFlags flagsFor(final FileAttributes attrs) {
        return new FileAttributeFlags(attrs.size != null, attrs.permissions != null, attrs.accessTime != null, attrs.createTime != null,
                attrs.modificationTime != null, attrs.acls != null, attrs.owner != null || attrs.group != null, false,
                !attrs.extendedData.isEmpty());
    }

    /**
     * All nine flags are false, matching attributes whose optional fields are all absent.
     */
    public static FileAttributeFlags empty() {
        return new FileAttributeFlags(false, false, false, false, false, false, false, false, false);
    }

    /**
     * Only the size flag is set; permissions() and modificationTime() follow the same single-flag
     * pattern.
     */
    public static FileAttributeFlags size() {
        return new FileAttributeFlags(true, false, false, false, false, false, false, false, false);
    }

    public static FileAttributeFlags permissions() {
        return new FileAttributeFlags(false, true, false, false, false, false, false, false, false);
    }

    public static FileAttributeFlags modificationTime() {
        return new FileAttributeFlags(false, false, false, false, true, false, false, false, false);
    }

    /**
     * The arguments are positional booleans in field order; swapping two still compiles, so
     * callers must match this order exactly.
     */
    public FileAttributeFlags(final boolean sizeAttributePresent, final boolean permissionsAttributePresent,
            final boolean accessTimeAttributePresent, final boolean createTimeAttributePresent, final boolean modifyTimeAttributePresent,
            final boolean aclAttributePresent, final boolean ownerGroupAttributesPresent, final boolean subsecondTimesPresent,
            final boolean extendedAttributesPresent) {
        this.sizeAttributePresent = sizeAttributePresent;
        this.permissionsAttributePresent = permissionsAttributePresent;
        this.accessTimeAttributePresent = accessTimeAttributePresent;
        this.createTimeAttributePresent = createTimeAttributePresent;
        this.modifyTimeAttributePresent = modifyTimeAttributePresent;
        this.aclAttributePresent = aclAttributePresent;
        this.ownerGroupAttributesPresent = ownerGroupAttributesPresent;
        this.subsecondTimesPresent = subsecondTimesPresent;
        this.extendedAttributesPresent = extendedAttributesPresent;
    }

    @Override
    public String toString() {
        // The output starts with label 5 and ends with '}', alternating a label and each flag's
        // true/false in field declaration order.
        final StringBuilder sb = new StringBuilder();
        sb.append(FileAttributeFlags.STRINGS[5]).append(this.sizeAttributePresent).append(FileAttributeFlags.STRINGS[1])
                .append(this.permissionsAttributePresent).append(FileAttributeFlags.STRINGS[3]).append(this.accessTimeAttributePresent)
                .append(FileAttributeFlags.STRINGS[2]).append(this.createTimeAttributePresent).append(FileAttributeFlags.STRINGS[6])
                .append(this.modifyTimeAttributePresent).append(FileAttributeFlags.STRINGS[8]).append(this.aclAttributePresent)
                .append(FileAttributeFlags.STRINGS[4]).append(this.ownerGroupAttributesPresent).append(FileAttributeFlags.STRINGS[0])
                .append(this.subsecondTimesPresent).append(FileAttributeFlags.STRINGS[7]).append(this.extendedAttributesPresent).append('}');
        return sb.toString();
    }
}
