/*
 * Builds a directory creation request made of the request id, the path string, and then an
 * attribute block.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Hashtable;
import java.util.Vector;

public class SftpPacketMkdir extends SftpPacket {

    public static final int TYPE = 14;

    public static final String DESCRIPTION = "SSH_FXP_MKDIR";

    private final SftpUInt   id;
    private final SftpString path;
    private final SftpATTRS  attrs;

    public SftpPacketMkdir(long id, String path) {
        super(TYPE);
        this.id    = new SftpUInt(id);
        this.path  = new SftpString(path);
        // Every value is -1 and the map is empty, so the block encodes only a flags word of 0 and
        // no attribute values.
        this.attrs = new SftpATTRS(-1L, -1, -1, -1, -1, -1, new Hashtable());
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Order matters here: id, path, then attributes. getPayloadLength() must sum the same three
     * fields.
     */
    protected byte[] getPayload() {
        Vector v = new Vector(3);
        v.add(id);
        v.add(path);
        v.add(attrs);
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        return id.length() + path.length() + attrs.length();
    }

}
