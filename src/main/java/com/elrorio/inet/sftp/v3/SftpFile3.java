/*
 * Adds symbolic-link operations to the version 2 file handle and forwards them to the owning
 * SftpClient3. getLinkTarget resolves this path with readLink and wraps the result in a new handle
 * from the client. createNewLink asks the client to create a symlink, then calls initAbsolutePath.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.SftpFile2;
import com.elrorio.util.Checks;

public class SftpFile3 extends SftpFile2 {

    /**
     * Static and global across all clients and files. When set, createNewLink skips its existence
     * check and SftpClient3 skips or changes several reply checks.
     */
    public static boolean linkChecksDisabled;

    public SftpFile3(String absolutePath, SftpClient3 client) {
        super(absolutePath, client);
    }
    
    public SftpFile3(SftpFile3 parent, String invariantChild, SftpClient3 client) {
        super(parent, invariantChild, client);
    }
    
    protected SftpFile3(SftpFile3 parent, String invariantChild, SftpFileAttributes attributes, SftpClient3 client) {
        super(parent, invariantChild, attributes, client);
    }
	
    public JFile getLinkTarget() throws SftpException {
        String targetPath = ((SftpClient3) client).readLink(path);
        // The path returned is used as given; since client is an SftpClient3, getFile builds an
        // SftpFile3.
        return client.getFile(targetPath);
    }

    public void createNewLink(String link) throws SftpException {
        Checks.checkNotNull(link);
        if(!linkChecksDisabled) {
            // an existing file is left untouched
            if(exists()) return;
        }
        ((SftpClient3) client).symlink(path, link);
        // Runs only after symlink returns, so it is skipped when the request throws.
        initAbsolutePath();
    }
}
