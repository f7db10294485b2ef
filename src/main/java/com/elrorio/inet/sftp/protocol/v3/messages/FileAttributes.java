package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.util.Clock;
import com.elrorio.util.NullCheck;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.UnixFileType;

import java.util.HashMap;
import java.util.Map;

public class FileAttributes {

    public static final long TIME_FACTOR = 1000;

    public static FileAttributes empty() {
        return new FileAttributes(null, null, null, null);
    }

    public static FileAttributes attributesFor(long time) {
        return new FileAttributes(null, null, null, (int) (time / TIME_FACTOR));
    }

    public static FileAttributes attributesFor(PosixFilePermissions permissions) {
        return new FileAttributes(null, null, null, null, permissions, null, null, new HashMap<String, String>());
    }

    public final Long size;
    public final Integer userId;
    public final Integer groupId;
    public final UnixFileType fileType;
    public final PosixFilePermissions permissions;
    public final Integer accessTime;
    public final Integer modificationTime;
    public final Map<String, String> extendedData;

    private static final String[] STRINGS;

    // Decodes the string table from two length-prefixed encoded sources.
    static {
        String[] strings = new String[8];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = '\u000b';
        int key = 83;
        boolean second = false;
        int position = 0;
        while (true) {
            strings[count++] = decode(encoded.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < length) {
                chunkLength = encoded.charAt(position);
                position++;
                continue;
            }
            if (second) {
                break;
            }
            second = true;
            encoded = "";
            length = encoded.length();
            chunkLength = '\t';
            key = 72;
            position = 0;
        }
        STRINGS = strings;
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 68;
                    break;
                case 4:
                    mask = 47;
                    break;
                case 5:
                    mask = 90;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public FileAttributes(Long size, Integer userId, Integer groupId, UnixFileType fileType, PosixFilePermissions permissions, Integer accessTime, Integer modificationTime, Map<String, String> extendedData) {
        this.size = size;
        this.userId = userId;
        this.groupId = groupId;
        this.fileType = fileType;
        this.permissions = permissions;
        this.accessTime = accessTime;
        this.modificationTime = modificationTime;
        NullCheck.notNull(extendedData);
        this.extendedData = extendedData;
    }

    public FileAttributes(Long size, UnixFileType fileType, PosixFilePermissions permissions, Integer time) {
        this(size, null, null, fileType, permissions, time, time, new HashMap<String, String>());
    }

    public UnixFileType type() {
        int[] sentinel = SshFxpExtendedReply.getSentinel();
        UnixFileType result = fileType;
        if (sentinel == null) {
            result = result != null ? fileType : UnixFileType.REGULAR;
        }
        return result;
    }

    public long size() {
        int[] sentinel = SshFxpExtendedReply.getSentinel();
        Long result = size;
        if (sentinel == null) {
            result = size == null ? 0L : size;
        }
        return result;
    }


    public boolean readable() {
        int[] sentinel = SshFxpExtendedReply.getSentinel();
        PosixFilePermissions result = permissions;
        if (sentinel == null) {
            if (result == null) {
                return false;
            }
        }
        boolean canRead = result.ownerCanRead;
        if (sentinel == null && canRead) {
            canRead = true;
        }
        return canRead;
    }


    public boolean writable() {
        int[] sentinel = SshFxpExtendedReply.getSentinel();
        PosixFilePermissions result = permissions;
        if (sentinel == null) {
            if (result == null) {
                return false;
            }
        }
        boolean canWrite = result.ownerCanWrite;
        if (sentinel == null && canWrite) {
            canWrite = true;
        }
        return canWrite;
    }

    public long accessTime() {
        int[] sentinel = SshFxpExtendedReply.getSentinel();
        Integer result = accessTime;
        if (sentinel == null) {
            if (result == null) {
                return Clock.now();
            }
        }
        return result * TIME_FACTOR;
    }

    public long modificationTime() {
        int[] sentinel = SshFxpExtendedReply.getSentinel();
        Integer result = modificationTime;
        if (sentinel == null) {
            if (result == null) {
                return Clock.now();
            }
        }
        return result * TIME_FACTOR;
    }

    @Override
    public String toString() {
        int[] sentinel = SshFxpExtendedReply.getSentinel();
        String result = "" +
            STRINGS[7] + size +
            STRINGS[6] + userId +
            STRINGS[3] + groupId +
            STRINGS[0] + fileType +
            STRINGS[1] + permissions +
            STRINGS[5] + accessTime +
            STRINGS[2] + modificationTime +
            STRINGS[4] + extendedData +
            '}';
        if (sentinel != null) {
            NullCheck.mark("");
        }
        return result;
    }

}
