/*
 * Reads and writes an SFTP v3 file-attributes block: a flags word followed by only the fields
 * whose flags are set, in the fixed order size, user id, group id, mode, access time, modification
 * time, extended pairs. readValue parses the flags with FileAttributeFlagsFormat, reads each
 * present field, and leaves absent ones null. writeValue derives the flags from the attributes
 * with FileAttributeFlags.flagsFor and emits the same sequence. readMap and writeMap handle the
 * extended section as a count followed by UTF-8 key and value strings.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributeFlags;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;
import com.elrorio.util.files.PosixFilePermissions;
import com.elrorio.util.files.PermissionsCodec;
import com.elrorio.util.files.UnixFileType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileAttributesCodec {

    private FileAttributesCodec() {}

    public static FileAttributes readValue(InputStream iStream) throws IOException {
        // The flags word must be read first because it decides which of the following fields exist
        // in the stream.
        FileAttributeFlags flags = FileAttributeFlagsFormat.parse(Uint32Codec.readValue(iStream));

        Long size = null;
        if (flags.sizeAttributePresent) {
            size = Uint64Codec.readValue(iStream);
        }

        Integer userId = null;
        // One flag covers both ids, so both are read when it is set, user id before group id.
        if (flags.userIdGroupIdAttributesPresent) {
            userId = Uint32Codec.readValue(iStream);
        }

        Integer groupId = null;
        if (flags.userIdGroupIdAttributesPresent) {
            groupId = Uint32Codec.readValue(iStream);
        }


        // Without a mode word, the file type falls back to REGULAR and the permissions stay null.
        UnixFileType fileType = UnixFileType.REGULAR;
        PosixFilePermissions permissions = null;
        if (flags.permissionsAttributePresent) {
            // the mode word carries both the file type and the permission bits
            int mask = Uint32Codec.readValue(iStream);
            fileType = UnixFileType.parse(mask);
            permissions = PermissionsCodec.fromMode(mask);
        }


        Integer accessTime = null;
        // One flag covers both times, which are read access time first.
        if (flags.accessModificationTimeAttributesPresent) {
            accessTime = Uint32Codec.readValue(iStream);
        }

        Integer modificationTime = null;
        if (flags.accessModificationTimeAttributesPresent) {
            modificationTime = Uint32Codec.readValue(iStream);
        }

        // With no extended section, the result holds an empty HashMap, not null.
        Map<String, String> extended = new HashMap<>();
        if (flags.extendedAttributesPresent) {
            extended = readMap(iStream);
        }

        return new FileAttributes(size, userId, groupId, fileType, permissions, accessTime, modificationTime, extended);
    }

    public static void writeValue(FileAttributes attributes, OutputStream oStream) throws IOException {
        // The flags word and the fields written below both come from this one FileAttributeFlags
        // object, so the header and the body are decided together.
        FileAttributeFlags flags = FileAttributeFlags.flagsFor(attributes);

        Uint32Codec.writeValue(FileAttributeFlagsFormat.format(flags), oStream);

        if (flags.sizeAttributePresent) {
            Uint64Codec.writeValue(attributes.size, oStream);
        }

        if (flags.userIdGroupIdAttributesPresent) {
            // A null id is written as 0 so that both words of the pair are still emitted; for
            // example, a user id of 1000 with a null group id is sent as 1000 then 0.
            Uint32Codec.writeValue(attributes.userId == null ? 0 : attributes.userId, oStream);
            Uint32Codec.writeValue(attributes.groupId == null ? 0 : attributes.groupId, oStream);
        }

        if (flags.permissionsAttributePresent) {
            // The permission bits are turned into a mode word first, and a non-null file type is
            // then merged in by UnixFileType.format; with a null type, only the permission bits
            // are sent.
            int permissions = PermissionsCodec.toMode(attributes.permissions);
            if (attributes.fileType != null) {
                permissions = attributes.fileType.format(permissions);
            }
            Uint32Codec.writeValue(permissions, oStream);
        }

        if (flags.accessModificationTimeAttributesPresent) {
            // As with the ids, a null time is written as 0 so that both time words stay present.
            Uint32Codec.writeValue(attributes.accessTime == null ? 0 : attributes.accessTime, oStream);
            Uint32Codec.writeValue(attributes.modificationTime == null ? 0 : attributes.modificationTime, oStream);
        }

        if (flags.extendedAttributesPresent) {
            writeMap(attributes.extendedData, oStream);
        }
    }

    private static Map<String, String> readMap(InputStream iStream) throws IOException {
        // A count of zero yields an empty map. LinkedHashMap keeps the pairs in wire order, and a
        // repeated key keeps its first position but takes the last value read.
        int count = Uint32Codec.readValue(iStream);
        Map<String, String> map = new LinkedHashMap<>();
        while(count-- > 0) {
            String key = StringCodec.readUtf8Value(iStream);
            String value = StringCodec.readUtf8Value(iStream);
            map.put(key, value);
        }
        return map;
    }

    private static void writeMap(Map<String, String> map, OutputStream oStream) throws IOException {
        // The count is the map's size, and each entry is written key then value, the layout
        // readMap expects.
        Uint32Codec.writeValue(map.size(), oStream);
        for(Map.Entry<String, String> entry : map.entrySet()) {
            StringCodec.writeUtf8Value(entry.getKey(), oStream);
            StringCodec.writeUtf8Value(entry.getValue(), oStream);
        }
    }
}
