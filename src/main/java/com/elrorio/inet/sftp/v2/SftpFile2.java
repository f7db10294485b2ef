/*
 * Represents a remote file owned by a version 2 client; its constructors pass straight through to
 * SftpFile. Its own behavior is renameTo, which asks the owning SftpClient2 to rename the current
 * path to another file's path, then points this handle at that path.
 */
package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.util.Checks;

public class SftpFile2 extends SftpFile {

	private static final String sftpFileCheckMessage;

	static {
		// XOR key cycled over the encoded characters
		int[] keys = {19, 121, 21, 26, 105};
		char[] chars;
		int length = (chars = "".toCharArray()).length;

        for (int i = 0; length > i; i++) {
            chars[i] ^= keys[i % 5];
        }
		sftpFileCheckMessage = new String(chars).intern();
	}


    public SftpFile2(String absolutePath, SftpClient2 client) {
        super(absolutePath, client);
    }

    public SftpFile2(SftpFile2 parent, String invariantChild, SftpClient2 client) {
        super(parent, invariantChild, client);
    }

    protected SftpFile2(SftpFile2 parent, String invariantChild, SftpFileAttributes attributes, SftpClient2 client) {
        super(parent, invariantChild, attributes, client);
    }

    public void renameTo(JFile file) throws SftpException {
        boolean enabled = SftpClient2.checksEnabled;
        Checks.checkNotNull(file);
        // Any SftpFile is accepted as the destination, not only an SftpFile2, and only its path is
        // used.
        Checks.checkArgument(file instanceof SftpFile, sftpFileCheckMessage);

        String destination = file.getPath();
        ((SftpClient2) client).rename(path, destination);
        // path changes only after rename returns, so if the server call throws, this handle keeps
        // its old path.
        path = destination;
        // Checks.flag is flipped when SftpClient2.checksEnabled was set on entry.
        if(enabled) Checks.flag = !Checks.flag;
    }
}
