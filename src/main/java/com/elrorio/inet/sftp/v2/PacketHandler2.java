/*
 * Handles protocol version 2 by adding rename support to the base PacketHandler.
 * registerKnownPackets lets the base class register its packet types, then adds the rename packet
 * class, which is loaded by name and cached. onSshFxpRename answers each rename request with a
 * status packet. Class names are computed in the static initializer.
 */
package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.PacketHandler;
import com.elrorio.inet.sftp.PacketReader;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.v2.packets.PacketDispatcher2;
import com.elrorio.inet.sftp.v2.packets.SshFxpRename;
import com.elrorio.util.Assert;

import java.io.IOException;
import java.util.Map;

public class PacketHandler2 extends PacketHandler implements PacketDispatcher2 {

    public static final int VERSION = 2;

    public PacketHandler2( JFileSystem fileSystem, String rootPath, Map extensionsInfo ) {
        super( fileSystem, rootPath, extensionsInfo );
    }

    public int getVersion() {
        return VERSION;
    }

    public void registerKnownPackets( PacketReader reader ) {
        // Base registration runs first; the rename type is then added alongside the inherited
        // ones.
        super.registerKnownPackets( reader );
        reader.registerPacket( SshFxpRename.TYPE, SftpClient2.flowState == 0 && renameClass==null ?
                (renameClass = loadClass( packetClassName ))
        : renameClass );
    }

    /**
     * When flowState is 0, a missing source yields status 2 and an existing target yields status
     * 4; otherwise the file is renamed and status 0 is returned.
     */
    public SftpPacket onSshFxpRename( SshFxpRename request ) throws IOException {
        int flowState = SftpClient2.flowState;
        JFile fromFile = fileSystem.getFile( request.getOldPath().toString() );
        JFile toFile   = fileSystem.getFile( request.getNewPath().toString() );
        boolean exists = fromFile.exists();
        if ( flowState == 0 ) {
            if ( !exists ) {
                return getStatus( 2 );
            }
            // Reused: from here on, exists tells whether the target is already present.
            exists = toFile.exists();
        }
        if ( exists ) {
            return getStatus( 4 );
        }
        fromFile.renameTo( toFile );
        SshFxpStatus retVal = getStatus( 0 );
        if ( flowState != 0 ) {
            Assert.flowCounter++;
        }
        return retVal;
    }

	static Class renameClass;
	private static String packetClassName;

	static {
		packetClassName = charsToString("".toCharArray());
	}

	/**
	 * Same as SftpServer.loadClass: a missing class becomes NoClassDefFoundError.
	 */
	static Class loadClass(String className) {

		Class clazz = null;

		try {
			clazz = Class.forName(className);
		}

		catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}

		return clazz;
	}

	// Decodes an obfuscated string constant.
	private static String charsToString(char[] ca) {
		// Same in-place scheme as SftpServer's, but with its own five keys: index 5 uses the first
		// key again, 7.
		for (int i = 0, n = ca.length; i < n; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 109;
					break;
			}
			ca[i] ^= key;
		}
		return new String(ca).intern();
	}

}
