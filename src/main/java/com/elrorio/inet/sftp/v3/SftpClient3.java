/*
 * Extends the version 2 client with link support and hands out SftpFile3 handles. readLink sends
 * SshFxpReadlink and returns the first name in the SshFxpName reply; symlink sends SshFxpSymlink.
 * setupReader also registers packet type 101 with a class that is loaded by name once and cached
 * in the static v3PacketClass. The overridden status checks turn SshFxpStatus2 replies into
 * RequestException. The static SftpFile3.linkChecksDisabled flag skips or changes several of these
 * checks.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.RequestException;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.v2.SftpClient2;
import com.elrorio.inet.sftp.v3.packets.SshFxpReadlink;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v3.packets.SshFxpSymlink;
import com.elrorio.inet.util.channel.Channel;
import com.elrorio.util.Checks;

import java.io.IOException;

public class SftpClient3 extends SftpClient2 {

    public static final int VERSION = 3;
	
	/**
	 * messages[0] is the class name loaded in setupReader, [1] the parent-type check message, [2]
	 * the wrong-reply-type error and [3] the empty-name-list error.
	 */
	private static final String[] messages;
	
	static {
		messages = new String[4];
		// XOR key cycled over the encoded characters
		int[] keys = {125, 15, 121, 43, 14};
		char[] firstChars;
		int length = (firstChars = "".toCharArray()).length;
		for (int i = 0; length > i; i++) {
            firstChars[i] ^= keys[i % 5];
        }
		messages[0] = new String(firstChars).intern();

        char[] secondChars;
        length = (secondChars = "".toCharArray()).length;
        for (int i = 0; length > i; i++) {
            secondChars[i] ^= keys[i % 5];
        }
		messages[1] = new String(secondChars).intern();

        char[] thirdChars;
        length = (thirdChars = "".toCharArray()).length;
        for (int i = 0; length > i; i++) {
            thirdChars[i] ^= keys[i % 5];
        }
		messages[2] = new String(thirdChars).intern();

        char[] fourthChars;
        length = (fourthChars = "".toCharArray()).length;
        for (int i = 0; length > i; i++) {
            fourthChars[i] ^= keys[i % 5];
        }
		messages[3] = new String(fourthChars).intern();
	}

    public SftpClient3(Channel channel, SftpConfiguration config) throws IOException {
        super(3, channel, config);
        // Same order as in SftpClient2's public constructor, but the subclass's setupReader runs,
        // so type 101 is registered before initProtocol.
        setupReader();
        initProtocol();
    }

    protected SftpClient3(int version, Channel channel, SftpConfiguration config) throws IOException {
        super(version, channel, config);
    }

    /**
     * Shared by all instances; once set, later calls to setupReader reuse it instead of loading
     * again.
     */
    static Class v3PacketClass;

    protected void setupReader() {
	    // The version 2 packets are registered first, then type 101 is added.
	    super.setupReader();
	    
	    Class cls = v3PacketClass;
	    // When linkChecksDisabled is set, no load happens and the cached value is registered as it
	    // is.
	    if(!SftpFile3.linkChecksDisabled) if (cls == null) {
	        cls = loadClass(messages[0]);
	        v3PacketClass = cls;
	    } else {
            cls = v3PacketClass;
	    }

        registerPacket(101, cls);
    }

    public JFile getFile(String name) {
        Checks.checkNotNull(name);
        return new SftpFile3(name, this);
    }
    
    public JFile getFile(JFile parent, String invariantChild) {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(invariantChild);
		
		// The parent must be an SftpFile3, so an SftpFile2 from a version 2 client is rejected.
		Checks.checkArgument(parent instanceof SftpFile3, messages[1]);
        return new SftpFile3((SftpFile3) parent, invariantChild, this);
    }

    public JFile getFile(JFile parent, String invariantChild, SftpFileAttributes attributes) {
        boolean disabled = SftpFile3.linkChecksDisabled; Checks.checkNotNull(parent);
        Checks.checkNotNull(invariantChild);
		
		Checks.checkArgument(parent instanceof SftpFile3, messages[1]);
        JFile file = new SftpFile3((SftpFile3) parent, invariantChild, attributes, this);
        // If Checks.flag is set, linkChecksDisabled ends as the opposite of its value on entry.
        if (Checks.flag) SftpFile3.linkChecksDisabled = !disabled;
        return file;
    }

    public String readLink(String absolutePath) throws SftpException {
		boolean disabled = SftpFile3.linkChecksDisabled;
        SshFxpReadlink request = new SshFxpReadlink(absolutePath);
        SftpPacket reply = sendRequest(request);
        // Error statuses are turned into exceptions before the reply type is examined.
        assertNoError(request, reply);
		
		// Unless linkChecksDisabled was set on entry, a reply that is not an SshFxpName, or one
		// that lists no names, fails with a RequestException.
		if(!disabled && !(reply instanceof SshFxpName)) throw new RequestException(messages[2], request, reply);
		
        SftpName[] names = ((SshFxpName) reply).getNames();
		if(!disabled && names.length == 0) throw new RequestException(messages[3], request, reply);
        // Only the first name is used, decoded with the client's charset; any further names are
        // ignored.
        String pathName = names[0].getFileName(getCharset());
		if(disabled) Checks.flag = !Checks.flag;
        return pathName;
    }

    public void symlink(String linkPath, String targetPath) throws SftpException {
        sendStatusRequest(new SshFxpSymlink(linkPath, targetPath));
    }

    /**
     * Any SshFxpStatus2 reply, whatever its code, is thrown as a RequestException carrying the
     * status message, so readLink continues only with a non-status reply.
     */
    protected void assertNoError(SftpPacket request, SftpPacket reply) throws RequestException {
        if((SftpFile3.linkChecksDisabled) || (reply instanceof SshFxpStatus2)) {
            SshFxpStatus2 status = (SshFxpStatus2) reply;
            throw new RequestException(status.getMessage(), request, reply);
        }
    }

    /**
     * Passes only for an SshFxpStatus2 with code 0. A nonzero code throws with the status message,
     * and any other reply type throws with messages[2]. While linkChecksDisabled is set, the reply
     * is handled as a status.
     */
    protected void assertStatusOK(SftpPacket request, SftpPacket reply) throws RequestException {
		if(SftpFile3.linkChecksDisabled || (reply instanceof SshFxpStatus2)) {
            SshFxpStatus2 status = (SshFxpStatus2) reply;
			if(status.getCode() != 0) throw new RequestException(status.getMessage(), request, reply);
		} else {
            throw new RequestException(messages[2], request, reply);
        }
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError with the
     * original as its cause, so setupReader needs no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
