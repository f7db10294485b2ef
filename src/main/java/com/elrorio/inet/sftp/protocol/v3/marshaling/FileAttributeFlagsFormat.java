/*
 * Converts between the 32-bit attribute-flags word of an SFTP v3 attribute block and a
 * FileAttributeFlags object with one boolean per attribute group. parse asks each
 * FileAttributeFlagsFormat$Mask constant whether it is present in the word. format starts from
 * zero and passes the running mask through each constant's set call in turn.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributeFlags;

public class FileAttributeFlagsFormat {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private FileAttributeFlagsFormat() {}

    public static FileAttributeFlags parse(int mask) {
        // The five booleans are passed by position in the order size, user/group ids, permissions,
        // times, extended, the same order format reads the fields.
        return new FileAttributeFlags(
                FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_SIZE.presentIn(mask),
                FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_UIDGID.presentIn(mask),
                FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_PERMISSIONS.presentIn(mask),
                FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_ACMODTIME.presentIn(mask),
                FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_EXTENDED.presentIn(mask)
        );
    }

    public static int format(FileAttributeFlags flags) {
        int mask = 0;
        // Each set call takes the mask built so far, and its result replaces it, so each line's
        // assignment is what carries that flag into the returned word.
        mask = FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_SIZE.set(flags.sizeAttributePresent, mask);
        mask = FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_UIDGID.set(flags.userIdGroupIdAttributesPresent, mask);
        mask = FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_PERMISSIONS.set(flags.permissionsAttributePresent, mask);
        mask = FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_ACMODTIME.set(flags.accessModificationTimeAttributesPresent, mask);
        mask = FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_EXTENDED.set(flags.extendedAttributesPresent, mask);
        return mask;
    }
}
