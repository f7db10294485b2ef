/*
 * Provides the version 2 SFTP client. It builds SftpFile2 handles from paths or parent and child
 * names, and sends rename requests as SshFxpRename packets through the inherited
 * sendStatusRequest. The public constructor passes version 2 upward, then calls setupReader and
 * then initProtocol. The protected constructor calls neither, so a subclass constructor can run
 * both itself.
 */
package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpClient;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.packets.SshFxpRename;
import com.elrorio.inet.util.channel.Channel;
import com.elrorio.util.Checks;

import java.io.IOException;

public class SftpClient2 extends SftpClient {

    public static final int VERSION = 2;
    /**
     * Static and shared by every client. SftpFile2.renameTo reads it, and the three-argument
     * getFile flips it when Checks.flag is set.
     */
    public static boolean checksEnabled;

	/**
	 * Message given to Checks.checkArgument when a parent is not an SftpFile2; it is built once in
	 * the static block below.
	 */
	private static final String sftpFileCheckMessage;

    static {
        // XOR key cycled over the encoded characters
        int[] keys = {121, 100, 16, 42, 17};
        char[] chars;
        int i;
        int length = (chars = "".toCharArray()).length;
        // Each char is XORed with keys[i % 5], so the five-value key repeats every five
        // characters.
        for (i = 0; length > i; i++) {
            chars[i] ^= keys[i % 5];
        }

        sftpFileCheckMessage = new String(chars).intern();
    }

    public SftpClient2(Channel channel, SftpConfiguration config) throws IOException {
        super(2, channel, config);
        setupReader();
        initProtocol();
    }

    /**
     * Leaves setupReader and initProtocol to the subclass constructor, as SftpClient3 does, so the
     * subclass's overridden setupReader runs before initProtocol.
     */
    protected SftpClient2(int version, Channel channel, SftpConfiguration config) throws IOException {
        super(version, channel, config);
    }

    public JFile getFile(String name) {
        Checks.checkNotNull(name);
        return new SftpFile2(name, this);
    }

    public JFile getFile(JFile parent, String invariantChild) {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(invariantChild);
        // SftpFile2 parents, including subclasses such as SftpFile3, pass; the cast below depends
        // on this check.
        Checks.checkArgument(parent instanceof SftpFile2, sftpFileCheckMessage);
        return new SftpFile2((SftpFile2) parent, invariantChild, this);
    }

    public JFile getFile(JFile parent, String invariantChild, SftpFileAttributes attributes) {
        // checksEnabled is captured before the checks. After the file is built, if Checks.flag is
        // set, checksEnabled becomes the opposite of the captured value.
        boolean enabled = checksEnabled; Checks.checkNotNull(parent);
        Checks.checkNotNull(invariantChild);
        Checks.checkArgument(parent instanceof SftpFile2, sftpFileCheckMessage);
        JFile file = new SftpFile2((SftpFile2) parent, invariantChild, attributes, this);
        if (Checks.flag) SftpClient2.checksEnabled = !enabled;
        return file;
    }

    public void rename(String sourcePath, String destPath) throws SftpException {
        // Both paths go through Checks.checkNotNull in the SshFxpRename constructor; no other path
        // handling happens here.
        sendStatusRequest(new SshFxpRename(sourcePath, destPath));
    }
}
