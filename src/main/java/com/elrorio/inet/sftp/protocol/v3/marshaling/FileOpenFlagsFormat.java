/*
 * Converts between the SFTP open-flags word and a FileOpenFlags object holding read, write,
 * append, create, truncate and exclusive booleans. parse tests each FileOpenFlagsFormat$Mask
 * constant against the word. format folds the booleans back into a mask that starts from zero.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.v3.messages.FileOpenFlags;

public class FileOpenFlagsFormat {

    private FileOpenFlagsFormat() {}

    public static FileOpenFlags parse(int mask) {
        // The six values are passed by position in the order read, write, append, create,
        // truncate, exclusive, matching the fields that format reads.
        return new FileOpenFlags(
                FileOpenFlagsFormat$Mask.SSH_FXF_READ.presentIn(mask),
                FileOpenFlagsFormat$Mask.SSH_FXF_WRITE.presentIn(mask),
                FileOpenFlagsFormat$Mask.SSH_FXF_APPEND.presentIn(mask),
                FileOpenFlagsFormat$Mask.SSH_FXF_CREAT.presentIn(mask),
                FileOpenFlagsFormat$Mask.SSH_FXF_TRUNC.presentIn(mask),
                FileOpenFlagsFormat$Mask.SSH_FXF_EXCL.presentIn(mask)
        );
    }

    public static int format(FileOpenFlags flags) {
        // Each set call takes and returns the running mask, so a flag reaches the result only
        // through this chain of assignments.
        int mask = 0;
        mask = FileOpenFlagsFormat$Mask.SSH_FXF_READ.set(flags.read, mask);
        mask = FileOpenFlagsFormat$Mask.SSH_FXF_WRITE.set(flags.write, mask);
        mask = FileOpenFlagsFormat$Mask.SSH_FXF_APPEND.set(flags.append, mask);
        mask = FileOpenFlagsFormat$Mask.SSH_FXF_CREAT.set(flags.create, mask);
        mask = FileOpenFlagsFormat$Mask.SSH_FXF_TRUNC.set(flags.truncate, mask);
        mask = FileOpenFlagsFormat$Mask.SSH_FXF_EXCL.set(flags.exclusively, mask);
        return mask;
    }
}
