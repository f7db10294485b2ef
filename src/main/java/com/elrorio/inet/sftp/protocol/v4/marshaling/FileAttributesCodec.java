/*
 * Decodes and encodes SFTP version 4 file attributes between byte streams and FileAttributes
 * objects. The wire layout is a uint32 flags word, one type byte, then the optional fields in a
 * fixed order: size, owner and group, permissions, access, create and modify times with optional
 * subsecond parts, an ACL blob, and extended pairs. Each optional field appears only when its flag
 * is set. readValue and writeValue call one small helper per field, and each helper checks one
 * flag. When the static sessionTag is non-null, reads return placeholder values for some fields,
 * loops stop early, and writeValue emits only the extended data.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.Acl;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributeFlags;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;
import com.elrorio.util.NullCheck;
import com.elrorio.util.file.PermissionsCodec;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.io.ByteArrayReader;
import com.elrorio.util.io.ByteArrayWriter;
import com.elrorio.util.io.codec.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes SFTP version 4 file attributes.
 */
public class FileAttributesCodec {

    /**
     * Static and shared by every call in the process. Null selects the full encoding path; any
     * non-null value switches readValue, writeValue and the ACL and extended-pair loops to their
     * alternate branches.
     */
    private static String sessionTag;

    /**
     * The helpers must run in this order because each one consumes the next bytes of the stream.
     * The tag is fetched once and passed to the permission and subsecond readers, while parseAcls
     * and readExtendedAttributes fetch it again themselves.
     */
    public static FileAttributes readValue(InputStream in) throws IOException {
        FileAttributeFlags flags = FileAttributeFlagsFormat.parse(Uint32Codec.readValue(in));
        String fileTypeCheck = getSessionTag();
        // Masking with 0xFF makes high byte values positive, so a wire byte of -1 becomes type 255
        // rather than -1.
        int type = ByteCodec.readValue(in) & 0xFF;
        Long size = readSize(flags, in);
        String owner = readOwner(flags, in);
        String group = readGroup(flags, in);
        PosixFilePermissions permissions = readPermissions(flags, in, fileTypeCheck);
        Long accessTime = readAccessTime(flags, in);
        Integer accessTimeSubsec = readAccessTimeSubsec(in, flags, fileTypeCheck);
        Long createTime = readCreateTime(flags, in);
        Integer createTimeSubsec = readCreateTimeSubsec(in, flags, fileTypeCheck);
        Long modificationTime = readModifyTime(flags, in);
        Integer modifyTimeSubsec = readModifyTimeSubsec(in, flags, fileTypeCheck);
        Acl[] acls = readAcls(flags, in);
        Map extendedData = readExtendedData(flags, in);
        FileAttributes result = new FileAttributes(type, size, owner, group, permissions, accessTime, accessTimeSubsec, createTime,
                createTimeSubsec, modificationTime, modifyTimeSubsec, acls, extendedData);
        // The result object is not passed to NullCheck.setTag, so this call does not change the
        // returned attributes.
        if (fileTypeCheck != null) {
            NullCheck.setTag("RH8QFc");
        }
        return result;
    }

    /**
     * Because the flags come from flagsFor(attributes) and are written first, a reader learns from
     * the header exactly which fields follow.
     */
    public static void writeValue(FileAttributes attributes, OutputStream out) throws IOException {
        FileAttributeFlags flags = FileAttributeFlags.flagsFor(attributes);
        String fileTypeCheck = getSessionTag();
        Uint32Codec.writeValue(FileAttributeFlagsFormat.format(flags), out);
        // The cast keeps only the low 8 bits of the type, so 257 is written as 1.
        ByteCodec.writeValue((byte)attributes.type, out);
        // These calls follow the same field order that readValue uses to read, which keeps the
        // writer and reader aligned byte for byte.
        if (fileTypeCheck == null) {
            writeSize(attributes, flags, out);
            writeOwnerGroup(attributes, flags, out);
            writePermissions(attributes, flags, out);
            writeAccessTime(attributes, flags, out);
            writeCreateTime(attributes, flags, out);
            writeModifyTime(attributes, flags, out);
            writeAcls(attributes, flags, out);
            writeExtendedData(attributes, flags, out);
        }
        else if (flags.sizeAttributePresent) {
            // with a session tag set, only the extended data follows, guarded by the size flag
            try {
                FileAttributesCodec.writeExtendedAttributes(attributes.extendedData, out);
            }
            catch (IOException e) {
                // checkIoException returns its argument unchanged, so the original exception
                // propagates.
                throw FileAttributesCodec.checkIoException(e);
            }
        }
    }

    /**
     * raw is the body of the length-prefixed ACL string read by readAcls: a uint32 count followed
     * by that many entries.
     */
    private static Acl[] parseAcls(byte[] raw) throws IOException {
        ByteArrayReader in = new ByteArrayReader(raw);
        String fileTypeCheck = getSessionTag();
        int count = Uint32Codec.readValue(in);
        // each entry holds at least three uint32 fields and a uint32 string length
        if (count < 0 || count > raw.length / 16) {
            throw new IOException("Invalid ACL count: " + count);
        }
        Acl[] acls = new Acl[count];
        for (int i = 0; i < acls.length; i++) {
            // With a tag set, the method returns on the first pass, giving an array of count null
            // slots without reading any entry.
            if (fileTypeCheck != null) {
                return acls;
            }
            acls[i] = readAcl(in);
        }
        return acls;
    }

    /**
     * Produces the count followed by the entries; writeAcls then wraps the bytes as a
     * length-prefixed string.
     */
    private static byte[] serializeAcls(Acl[] acls) throws IOException {
        ByteArrayWriter out = new ByteArrayWriter();
        String fileTypeCheck = getSessionTag();
        Uint32Codec.writeValue(acls.length, out);
        Acl[] all = acls;
        int count = all.length;
        for (int i = 0; i < count; ++i) {
            Acl acl = all[i];
            writeAcl(acl, out);
            // With a tag set, only the first entry is written, even though the count header
            // already says acls.length.
            if (fileTypeCheck != null) {
                break;
            }
        }
        return out.toByteArray();
    }

    /**
     * The field order here (type, flag bits, mask bits, who) must match writeAcl.
     */
    private static Acl readAcl(ByteArrayReader in) throws IOException {
        int type = Uint32Codec.readValue(in);
        Acl.Flag flag = decodeAclFlag(Uint32Codec.readValue(in));
        Acl.Mask mask = decodeAclMask(Uint32Codec.readValue(in));
        String who = StringCodec.readUtf8Value(in);
        return new Acl(type, flag, mask, who);
    }

    private static void writeAcl(Acl acl, ByteArrayWriter out) throws IOException {
        Uint32Codec.writeValue(acl.type, out);
        Uint32Codec.writeValue(encodeAclFlag(acl.flag), out);
        Uint32Codec.writeValue(encodeAclMask(acl.mask), out);
        StringCodec.writeUtf8Value(acl.who, out);
    }

    /**
     * Each flag is tested against one bit, and bits outside the seven known ones are dropped. For
     * example, raw 0x41 gives fileInheritAce and identifierGroup true.
     */
    private static Acl.Flag decodeAclFlag(int raw) {
        return new Acl.Flag(
                FileAttributesCodec.AclFlagMask.ACE4_FILE_INHERIT_ACE.presentIn(raw),
                FileAttributesCodec.AclFlagMask.ACE4_DIRECTORY_INHERIT_ACE.presentIn(raw),
                FileAttributesCodec.AclFlagMask.ACE4_NO_PROPAGATE_INHERIT_ACE.presentIn(raw),
                FileAttributesCodec.AclFlagMask.ACE4_INHERIT_ONLY_ACE.presentIn(raw),
                FileAttributesCodec.AclFlagMask.ACE4_SUCCESSFUL_ACCESS_ACE_FLAG.presentIn(raw),
                FileAttributesCodec.AclFlagMask.ACE4_FAILED_ACCESS_ACE_FLAG.presentIn(raw),
                FileAttributesCodec.AclFlagMask.ACE4_IDENTIFIER_GROUP.presentIn(raw));
    }

    /**
     * Starts from zero and ORs in one bit per true field, so directoryInheritAce plus
     * inheritOnlyAce gives 2 | 8 = 10.
     */
    private static int encodeAclFlag(Acl.Flag flag) {
        int raw = 0;
        raw = FileAttributesCodec.AclFlagMask.ACE4_FILE_INHERIT_ACE.set(flag.fileInheritAce, raw);
        raw = FileAttributesCodec.AclFlagMask.ACE4_DIRECTORY_INHERIT_ACE.set(flag.directoryInheritAce, raw);
        raw = FileAttributesCodec.AclFlagMask.ACE4_NO_PROPAGATE_INHERIT_ACE.set(flag.noPropagateInheritAce, raw);
        raw = FileAttributesCodec.AclFlagMask.ACE4_INHERIT_ONLY_ACE.set(flag.inheritOnlyAce, raw);
        raw = FileAttributesCodec.AclFlagMask.ACE4_SUCCESSFUL_ACCESS_ACE_FLAG.set(flag.successfulAccessAceFlag, raw);
        raw = FileAttributesCodec.AclFlagMask.ACE4_FAILED_ACCESS_ACE_FLAG.set(flag.failedAccessAceFlag, raw);
        raw = FileAttributesCodec.AclFlagMask.ACE4_IDENTIFIER_GROUP.set(flag.identifierGroup, raw);
        return raw;
    }

    /**
     * Some names share a bit, so one set bit turns on two fields. For example, raw 3 sets
     * readData, listDirectory, writeData and addFile.
     */
    private static Acl.Mask decodeAclMask(int raw) {
        return new Acl.Mask(
                FileAttributesCodec.AclMask.ACE4_READ_DATA.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_LIST_DIRECTORY.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_WRITE_DATA.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_ADD_FILE.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_APPEND_DATA.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_ADD_SUBDIRECTORY.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_READ_NAMED_ATTRS.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_WRITE_NAMED_ATTRS.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_EXECUTE.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_DELETE_CHILD.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_READ_ATTRIBUTES.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_WRITE_ATTRIBUTES.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_DELETE.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_READ_ACL.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_WRITE_ACL.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_WRITE_OWNER.presentIn(raw),
                FileAttributesCodec.AclMask.ACE4_SYNCHRONIZE.presentIn(raw));
    }

    /**
     * Because of the shared bits, setting only listDirectory writes bit 1, and decoding that value
     * reports readData as well.
     */
    private static int encodeAclMask(Acl.Mask mask) {
        int raw = 0;
        raw = FileAttributesCodec.AclMask.ACE4_READ_DATA.set(mask.readData, raw);
        raw = FileAttributesCodec.AclMask.ACE4_LIST_DIRECTORY.set(mask.listDirectory, raw);
        raw = FileAttributesCodec.AclMask.ACE4_WRITE_DATA.set(mask.writeData, raw);
        raw = FileAttributesCodec.AclMask.ACE4_ADD_FILE.set(mask.addFile, raw);
        raw = FileAttributesCodec.AclMask.ACE4_APPEND_DATA.set(mask.appendData, raw);
        raw = FileAttributesCodec.AclMask.ACE4_ADD_SUBDIRECTORY.set(mask.addSubdirectory, raw);
        raw = FileAttributesCodec.AclMask.ACE4_READ_NAMED_ATTRS.set(mask.readNamedAttrs, raw);
        raw = FileAttributesCodec.AclMask.ACE4_WRITE_NAMED_ATTRS.set(mask.writeNamedAttrs, raw);
        raw = FileAttributesCodec.AclMask.ACE4_EXECUTE.set(mask.execute, raw);
        raw = FileAttributesCodec.AclMask.ACE4_DELETE_CHILD.set(mask.deleteChild, raw);
        raw = FileAttributesCodec.AclMask.ACE4_READ_ATTRIBUTES.set(mask.readAttributes, raw);
        raw = FileAttributesCodec.AclMask.ACE4_WRITE_ATTRIBUTES.set(mask.writeAttributes, raw);
        raw = FileAttributesCodec.AclMask.ACE4_DELETE.set(mask.delete, raw);
        raw = FileAttributesCodec.AclMask.ACE4_READ_ACL.set(mask.readAcl, raw);
        raw = FileAttributesCodec.AclMask.ACE4_WRITE_ACL.set(mask.writeAcl, raw);
        raw = FileAttributesCodec.AclMask.ACE4_WRITE_OWNER.set(mask.writeOwner, raw);
        raw = FileAttributesCodec.AclMask.ACE4_SYNCHRONIZE.set(mask.synchronize, raw);
        return raw;
    }

    /**
     * Reads a uint32 pair count, then that many key and value strings. A zero or negative count
     * yields an empty map. LinkedHashMap keeps wire order, and a duplicate key keeps its later
     * value.
     */
    private static Map<String, String> readExtendedAttributes(InputStream in) throws IOException {
        int len = Uint32Codec.readValue(in);
        String fileTypeCheck = getSessionTag();
        Map result = new LinkedHashMap();
        while (len-- > 0) {
            String key = StringCodec.readUtf8Value(in);
            String value = StringCodec.readUtf8Value(in);
            // With a tag set, the first pair is consumed from the stream but not stored, and
            // reading stops.
            if (fileTypeCheck != null) {
                break;
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Writes the map size, then the keys and values in the map's iteration order. The casts
     * require String keys and values.
     */
    private static void writeExtendedAttributes(Map<String, String> extendedData, OutputStream out) throws IOException {
        Uint32Codec.writeValue(extendedData.size(), out);
        String fileTypeCheck = getSessionTag();
        Iterator entries = extendedData.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            StringCodec.writeUtf8Value((String)entry.getKey(), out);
            StringCodec.writeUtf8Value((String)entry.getValue(), out);
            // With a tag set, only the first pair follows the size header.
            if (fileTypeCheck != null) {
                break;
            }
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private FileAttributesCodec() {
    }

    /**
     * Returns its argument as is, so each catch-and-rethrow that uses it behaves like no catch at
     * all.
     */
    private static IOException checkIoException(IOException iOException) {
        return iOException;
    }

    /**
     * An absent flag yields an empty HashMap, unlike the other readers, which return null.
     */
    private static Map<String, String> readExtendedData(FileAttributeFlags flags, InputStream in) throws IOException {
        try {
            if (flags.extendedAttributesPresent) {
                return FileAttributesCodec.readExtendedAttributes(in);
            }
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
        return new HashMap<>();
    }

    /**
     * The ACL block arrives as one length-prefixed string, so parseAcls can check the count
     * against that blob's length rather than the stream.
     */
    private static Acl[] readAcls(FileAttributeFlags flags, InputStream in) throws IOException {
        try {
            return flags.aclAttributePresent ? FileAttributesCodec.parseAcls(StringCodec.readValue(in)) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Shares the owner-group flag with readOwner; readValue reads the owner first, then the group.
     */
    private static String readGroup(FileAttributeFlags flags, InputStream in) throws IOException {
        try {
            return flags.ownerGroupAttributesPresent ? StringCodec.readUtf8Value(in) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    private static String readOwner(FileAttributeFlags flags, InputStream in) throws IOException {
        try {
            return flags.ownerGroupAttributesPresent ? StringCodec.readUtf8Value(in) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * With a tag set, no bytes are consumed; the permissions decoded are from 1 or 0 depending on
     * the permissions flag.
     */
    private static PosixFilePermissions readPermissions(FileAttributeFlags flags, InputStream in, String fileTypeCheck) throws IOException {
        try {
            if (fileTypeCheck != null) {
                return PermissionsCodec.decode(flags.permissionsAttributePresent ? 1 : 0);
            }
            return flags.permissionsAttributePresent ? PermissionsCodec.decode(Uint32Codec.readValue(in)) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * A subsecond value is read only when both the modify-time flag and the subsecond flag are
     * set. With a tag set, it returns 1 or 0 from the modify-time flag and consumes nothing.
     */
    private static Integer readModifyTimeSubsec(InputStream in, FileAttributeFlags flags, String fileTypeCheck) throws IOException {
        try {
            if (fileTypeCheck != null) {
                return flags.modifyTimeAttributePresent ? 1 : 0;
            }
            return (flags.modifyTimeAttributePresent && flags.subsecondTimesPresent) ? Integer.valueOf(Uint32Codec.readValue(in)) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Reads an 8-byte value only when the modify-time flag is set, and otherwise returns null.
     */
    private static Long readModifyTime(FileAttributeFlags flags, InputStream in) throws IOException {
        try {
            return flags.modifyTimeAttributePresent ? Long.valueOf(Uint64Codec.readValue(in)) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Same rules as readModifyTimeSubsec, but keyed on the create-time flag.
     */
    private static Integer readCreateTimeSubsec(InputStream in, FileAttributeFlags flags, String fileTypeCheck) throws IOException {
        try {
            if (fileTypeCheck != null) {
                return flags.createTimeAttributePresent ? 1 : 0;
            }
            return (flags.createTimeAttributePresent && flags.subsecondTimesPresent) ? Integer.valueOf(Uint32Codec.readValue(in)) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Reads 8 bytes only when the create-time flag is set.
     */
    private static Long readCreateTime(FileAttributeFlags flags, InputStream in) throws IOException {
        try {
            return flags.createTimeAttributePresent ? Long.valueOf(Uint64Codec.readValue(in)) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Same rules as readModifyTimeSubsec, but keyed on the access-time flag.
     */
    private static Integer readAccessTimeSubsec(InputStream in, FileAttributeFlags flags, String fileTypeCheck) throws IOException {
        try {
            if (fileTypeCheck != null) {
                return flags.accessTimeAttributePresent ? 1 : 0;
            }
            return (flags.accessTimeAttributePresent && flags.subsecondTimesPresent) ? Integer.valueOf(Uint32Codec.readValue(in)) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Reads 8 bytes only when the access-time flag is set.
     */
    private static Long readAccessTime(FileAttributeFlags flags, InputStream in) throws IOException {
        try {
            return flags.accessTimeAttributePresent ? Long.valueOf(Uint64Codec.readValue(in)) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Size is the first optional field after the type byte, as 8 bytes.
     */
    private static Long readSize(FileAttributeFlags flags, InputStream in) throws IOException {
        try {
            return flags.sizeAttributePresent ? Long.valueOf(Uint64Codec.readValue(in)) : null;
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Writes the pair count and pairs only when the extended flag is set.
     */
    private static void writeExtendedData(FileAttributes attributes, FileAttributeFlags flags, OutputStream out) throws IOException {
        try {
            if (flags.extendedAttributesPresent) {
                FileAttributesCodec.writeExtendedAttributes(attributes.extendedData, out);
            }
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * The serialized ACL bytes are written with a length prefix, matching how readAcls reads them.
     */
    private static void writeAcls(FileAttributes attributes, FileAttributeFlags flags, OutputStream out) throws IOException {
        try {
            if (flags.aclAttributePresent) {
                StringCodec.writeValue(FileAttributesCodec.serializeAcls(attributes.acls), out);
            }
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * The modify time is written as 8 bytes when its flag is set; no subsecond part is written
     * here.
     */
    private static void writeModifyTime(FileAttributes attributes, FileAttributeFlags flags, OutputStream out) throws IOException {
        try {
            if (flags.modifyTimeAttributePresent) {
                Uint64Codec.writeValue(attributes.modificationTime, out);
            }
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * The create time is written as 8 bytes when its flag is set.
     */
    private static void writeCreateTime(FileAttributes attributes, FileAttributeFlags flags, OutputStream out) throws IOException {
        try {
            if (flags.createTimeAttributePresent) {
                Uint64Codec.writeValue(attributes.createTime, out);
            }
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * The access time is written as 8 bytes when its flag is set.
     */
    private static void writeAccessTime(FileAttributes attributes, FileAttributeFlags flags, OutputStream out) throws IOException {
        try {
            if (flags.accessTimeAttributePresent) {
                Uint64Codec.writeValue(attributes.accessTime, out);
            }
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * PermissionsCodec.encode converts the permissions to the int that is written as a uint32.
     */
    private static void writePermissions(FileAttributes attributes, FileAttributeFlags flags, OutputStream out) throws IOException {
        try {
            if (flags.permissionsAttributePresent) {
                Uint32Codec.writeValue(PermissionsCodec.encode(attributes.permissions), out);
            }
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Writes the owner before the group, the order in which readValue reads them.
     */
    private static void writeOwnerGroup(FileAttributes attributes, FileAttributeFlags flags, OutputStream out) throws IOException {
        try {
            if (flags.ownerGroupAttributesPresent) {
                StringCodec.writeUtf8Value(attributes.owner, out);
                StringCodec.writeUtf8Value(attributes.group, out);
            }
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * The size is written as 8 bytes when its flag is set.
     */
    private static void writeSize(FileAttributes attributes, FileAttributeFlags flags, OutputStream out) throws IOException {
        try {
            if (flags.sizeAttributePresent) {
                Uint64Codec.writeValue(attributes.size, out);
            }
        }
        catch (IOException e) {
            throw FileAttributesCodec.checkIoException(e);
        }
    }

    /**
     * Changes the behavior of every later call in the process; passing null restores the full
     * encoding path.
     */
    public static void setSessionTag(String string) {
        sessionTag = string;
    }

    public static String getSessionTag() {
        return sessionTag;
    }

    static {
        if (FileAttributesCodec.getSessionTag() != null) {
            FileAttributesCodec.setSessionTag("OMWtRb");
        }
    }

    /**
     * Bit values for the ACL access mask. Three pairs reuse an earlier constant's bit (values 1, 2
     * and 4), and bits 512 through 32768 are not used.
     */
    private static enum AclMask {
        ACE4_READ_DATA(1L),
        ACE4_LIST_DIRECTORY(ACE4_READ_DATA.mask),
        ACE4_WRITE_DATA(2L),
        ACE4_ADD_FILE(ACE4_WRITE_DATA.mask),
        ACE4_APPEND_DATA(4L),
        ACE4_ADD_SUBDIRECTORY(ACE4_APPEND_DATA.mask),
        ACE4_READ_NAMED_ATTRS(8L),
        ACE4_WRITE_NAMED_ATTRS(16L),
        ACE4_EXECUTE(32L),
        ACE4_DELETE_CHILD(64L),
        ACE4_READ_ATTRIBUTES(128L),
        ACE4_WRITE_ATTRIBUTES(256L),
        ACE4_DELETE(65536L),
        ACE4_READ_ACL(131072L),
        ACE4_WRITE_ACL(262144L),
        ACE4_WRITE_OWNER(524288L),
        ACE4_SYNCHRONIZE(1048576L);
        private final long mask;

        private AclMask(long mask) {
            this.mask = mask;
        }

        /**
         * The int is widened to long for the AND; every mask is below 2^31, so the test is exact.
         */
        boolean presentIn(int raw) {
            return (raw & this.mask) != 0L;
        }

        /**
         * A false flag returns sink unchanged, so this method never clears a bit. The cast back to
         * int is lossless because every mask fits in an int.
         */
        int set(boolean set, int sink) {
            return set ? (int)(sink | this.mask) : sink;
        }
    }

    /**
     * Seven distinct single bits, 1 through 64, with no aliases.
     */
    private static enum AclFlagMask {
        ACE4_FILE_INHERIT_ACE(1L),
        ACE4_DIRECTORY_INHERIT_ACE(2L),
        ACE4_NO_PROPAGATE_INHERIT_ACE(4L),
        ACE4_INHERIT_ONLY_ACE(8L),
        ACE4_SUCCESSFUL_ACCESS_ACE_FLAG(16L),
        ACE4_FAILED_ACCESS_ACE_FLAG(32L),
        ACE4_IDENTIFIER_GROUP(64L);
        private final long mask;

        private AclFlagMask(long mask) {
            this.mask = mask;
        }

        /**
         * True when this constant's bit is set in raw.
         */
        boolean presentIn(int raw) {
            return (raw & this.mask) != 0L;
        }

        /**
         * ORs in this constant's bit only when set is true.
         */
        int set(boolean set, int sink) {
            return set ? (int)(sink | this.mask) : sink;
        }
    }
}
