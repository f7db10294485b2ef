/*
 * Deletes a remote directory tree depth-first through a FileTransfer, connecting first if needed.
 * For each directory it enters, lists its entries, deletes files, recurses into subdirectories
 * except the skipped names, then moves back and removes the emptied directory. The transfer is
 * kept in a field shared by all recursive calls, and its current directory changes during the
 * walk.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Checks;

import java.util.Enumeration;

public class RecursiveDeleteOperation implements FileTransferOperation {

    private final String rootDir;
    private FileTransfer transfer;

    public RecursiveDeleteOperation(String rootDir) {
        Checks.notNull(rootDir);
        this.rootDir = rootDir;
    }

    @Override
    public RecursiveDeleteOperation applyTo(FileTransfer transfer) throws FileTransferException {
        Checks.notNull(transfer);
        // Stored before ensureConnected and deleteDirectory because both read the field.
        this.transfer = transfer;
        ensureConnected();
        deleteDirectory(this.rootDir);
        return this;
    }

    private void ensureConnected() throws FileTransferException {
        if (!transfer.isConnected()) {
            transfer.connect();
        }
    }

    private void deleteDirectory(String dir) throws FileTransferException {
        // Saved so the walk can move back before deleting dir. Nested calls pass a bare entry
        // name, so setDir receives a name relative to the directory the caller entered.
        String dirToReturn = transfer.getDir();
        transfer.setDir(dir);
        Enumeration listing = transfer.getDirListing();
        while (listing.hasMoreElements()) {
            FileTransferRemoteFile entry = (FileTransferRemoteFile) listing.nextElement();
            String filename = entry.getFilename();
            boolean entryIsDir = entry.isDirectory();
            if (entryIsDir) {
                // Skip special directory entries such as "."
                entryIsDir = skippedDirName.equals(filename) || ".".equals(filename);
                if (entryIsDir)
                    continue;
            }
            // Re-read because the skip test above overwrote entryIsDir.
            entryIsDir = entry.isDirectory();
            if (entryIsDir)
                deleteDirectory(filename);
            else
                transfer.deleteFile(filename);
        }
        // Moving back first means dir is not the current directory when deleteDir runs on it.
        transfer.setDir(dirToReturn);
        transfer.deleteDir(dir);
    }

    /**
     * Compared against directory entry names; built once in the static block from a per-character
     * XOR with key 113 and a seven-entry mask.
     */
    private static final String skippedDirName;

    static {
        int length, i;
        char c[];
        int[] mask = {104, 48, 38, 78, 87, 78, 60};
        length = (c = "".toCharArray()).length;
        for (i = 0; i < length; i++)
            c[i] ^= 113 ^ mask[i % 7];

        skippedDirName = new String(c).intern();
    }
}
