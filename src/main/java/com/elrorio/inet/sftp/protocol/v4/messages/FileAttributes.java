package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.util.NullCheck;
import com.elrorio.util.Times;
import com.elrorio.util.filesystem.PosixFilePermissions;
import com.elrorio.util.filesystem.UnixFileType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FileAttributes {

    public static final long TIME_FACTOR = 1000L;
    public final int type;
    public final Long size;
    public final String owner;
    public final String group;
    public final PosixFilePermissions permissions;
    public final Long accessTime;
    public final Integer accessTimeNanos;
    public final Long createTime;
    public final Integer createTimeNanos;
    public final Long modificationTime;
    public final Integer modificationTimeNanos;
    public final Acl[] acls;
    public final Map<String, String> extendedData;
    private static final String[] STRINGS;

    // Decodes the string table used by toString().
    static {
        String[] decoded = new String[13];
        int count = 0;
        String encoded = "";
        int length = ""
                .length();
        char partLength = '\u0007';
        int offset = -1;
        outer: while (true) {
            int key = 58;
            offset++;
            String part = encoded.substring(offset, offset + partLength);
            int pass = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 20;
                            break;
                        case 1:
                            mask = 85;
                            break;
                        case 2:
                            mask = 18;
                            break;
                        case 3:
                            mask = 123;
                            break;
                        case 4:
                            mask = 22;
                            break;
                        case 5:
                            mask = 25;
                            break;
                        default:
                            mask = 20;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += partLength) < length) {
                            partLength = encoded.charAt(offset);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += partLength) < length) {
                            partLength = encoded.charAt(offset);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        partLength = '\t';
                        offset = -1;
                        break;
                }
                key = 13;
                offset++;
                part = encoded.substring(offset, offset + partLength);
                pass = 0;
            }
        }
    }

    public FileAttributes(final int type, final Long size, final String owner, final String group,
            final PosixFilePermissions permissions, final Long accessTime, final Integer accessTimeNanos, final Long createTime,
            final Integer createTimeNanos, final Long modificationTime, final Integer modificationTimeNanos, final Acl[] acls,
            final Map<String, String> extendedData) {
        NullCheck.checkNotNull(type);
        this.type = type;
        this.size = size;
        this.owner = owner;
        this.group = group;
        this.permissions = permissions;
        this.accessTime = accessTime;
        this.accessTimeNanos = accessTimeNanos;
        this.createTime = createTime;
        this.createTimeNanos = createTimeNanos;
        this.modificationTime = modificationTime;
        this.modificationTimeNanos = modificationTimeNanos;
        this.acls = acls;
        NullCheck.checkNotNull(extendedData);
        this.extendedData = extendedData;
    }

    public FileAttributes(final FileType fileType, final Long size, final String owner, final String group,
            final PosixFilePermissions permissions, final Long accessTime, final Long createTime, final Long modificationTime,
            final Acl[] acls, final Map<String, String> extendedData) {
        this(fileType.code, size, owner, group, permissions, accessTime, null, createTime, null, modificationTime, null, acls, extendedData);
    }

    public static FileAttributes empty() {
        return new FileAttributes(FileType.SSH_FILEXFER_TYPE_UNKNOWN, null, null, null, null, null, null, null, null, new HashMap<>());
    }

    public static FileAttributes attributesFor(final long l) {
        return new FileAttributes(FileType.SSH_FILEXFER_TYPE_UNKNOWN, null, null, null, null, null, null, l / FileAttributes.TIME_FACTOR, null,
                new HashMap<>());
    }

    public static FileAttributes attributesFor(final FileType fileType, final PosixFilePermissions permissions) {
        return new FileAttributes(fileType, null, null, null, permissions, null, null, null, null, new HashMap<>());
    }

    public static FileAttributes attributesFor(final PosixFilePermissions permissions) {
        return attributesFor(FileType.SSH_FILEXFER_TYPE_UNKNOWN, permissions);
    }

    public UnixFileType type() {
        return FileType.unixFileTypeFor(this.type);
    }

    public long size() {
        if (SshFxpExtended.mode() == 0) {
            if (this.size == null) {
                return 0L;
            }
        }
        return this.size;
    }

    public boolean readable() {
        if (SshFxpExtended.mode() == 0) {
            if (this.permissions == null) {
                return false;
            }
        }
        return this.permissions.ownerCanRead;
    }

    public boolean writable() {
        if (SshFxpExtended.mode() == 0) {
            if (this.permissions == null) {
                return false;
            }
        }
        return this.permissions.ownerCanWrite;
    }

    public long accessTime() {
        if (SshFxpExtended.altMode() == 0) {
            if (this.accessTime == null) {
                return Times.defaultTime();
            }
        }
        return this.accessTime * FileAttributes.TIME_FACTOR;
    }

    public long createTime() {
        if (SshFxpExtended.altMode() == 0) {
            if (this.createTime == null) {
                return Times.defaultTime();
            }
        }
        return this.createTime * FileAttributes.TIME_FACTOR;
    }

    public long modificationTime() {
        int n = SshFxpExtended.mode();
        if (n == 0) {
            if (this.modificationTime == null) {
                return Times.defaultTime();
            }
        }
        return this.modificationTime * FileAttributes.TIME_FACTOR;
    }

    @Override
    public String toString() {
        final int d = SshFxpExtended.mode();
        final StringBuilder sb = new StringBuilder();
        final String text = sb.append(FileAttributes.STRINGS[7]).append(this.type).append(FileAttributes.STRINGS[0]).append(this.size)
                .append(FileAttributes.STRINGS[11]).append(this.owner).append('\'').append(FileAttributes.STRINGS[9]).append(this.group)
                .append('\'').append(FileAttributes.STRINGS[12]).append(this.permissions).append(FileAttributes.STRINGS[6])
                .append(this.accessTime).append(FileAttributes.STRINGS[3]).append(this.accessTimeNanos).append(FileAttributes.STRINGS[2])
                .append(this.createTime).append(FileAttributes.STRINGS[1]).append(this.createTimeNanos).append(FileAttributes.STRINGS[5])
                .append(this.modificationTime).append(FileAttributes.STRINGS[10]).append(this.modificationTimeNanos)
                .append(FileAttributes.STRINGS[8]).append(Arrays.toString(this.acls)).append(FileAttributes.STRINGS[4])
                .append(this.extendedData).append('}').toString();
        if (NullCheck.currentMarker() != null) {
            SshFxpExtended.setMode(d + 1);
        }
        return text;
    }
}
