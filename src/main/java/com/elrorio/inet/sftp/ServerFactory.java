/*
 * Builds an SftpServer for each session handed to create, and every one of them shares the root
 * directory, file system and map given at construction. The one-argument constructor uses static
 * defaults: the JavaFileSystem instance and an empty HashMap. The subsystem name is computed once
 * in the static initializer.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.file.JavaFileSystem;
import com.elrorio.inet.ssh.connection.channels.SessionServer;
import com.elrorio.inet.ssh.connection.channels.SubSystem;
import com.elrorio.inet.ssh.connection.channels.SubSystemFactory;
import com.elrorio.util.Assert;
import com.elrorio.util.LogLevel;
import com.elrorio.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ServerFactory implements SubSystemFactory {
    private static String subSystemName;
    private static final JFileSystem defaultFileSystem;
    /**
     * Shared by every factory built with the one-argument constructor, and passed on to SftpServer
     * as its extensions map.
     */
    private static final Map defaultHandlers;
    private final String rootDir;
    private final JFileSystem fileSystem;
    private final Map handlers;

    public ServerFactory(String rootDir) {
        this(rootDir, defaultFileSystem, defaultHandlers);
    }

    public ServerFactory(String rootDir, JFileSystem fileSystem, Map handlers) {
        Assert.notNull(rootDir);
        Assert.notNull(fileSystem);
        Assert.notNull(handlers);
        this.rootDir = rootDir;
        this.fileSystem = fileSystem;
        this.handlers = handlers;
    }

    public String getSubSystemName() {
        return subSystemName;
    }

    /**
     * Each call makes a new server, whose constructor already starts its worker thread; its
     * transcript goes to System.out at the default level.
     */
    public SubSystem create(SessionServer session) {
        return new SftpServer(session, fileSystem, rootDir, handlers, new Logger(LogLevel.DEFAULT, System.out));
    }

    static {
        // Decodes the obfuscated subsystem name.
        char[] chars = "".toCharArray();
        // Each char is XORed in place with a key picked by i % 5, so index 6 uses the second key,
        // 47.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        subSystemName = new String(chars).intern();
        defaultFileSystem = JavaFileSystem.getInstance();
        defaultHandlers = new HashMap();
    }
}
