/*
 * Builds the opening request of a session, whose whole payload is the single version number the
 * client proposes.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpUInt;

public class SftpPacketInit extends SftpPacket {

    public static final int TYPE = 1;

    public static final String DESCRIPTION = "SSH_FXP_INIT";

    private final SftpUInt version;

    public SftpPacketInit(int version) {
        super(TYPE);
        this.version = new SftpUInt(version);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getVersion() {
        // Narrows the stored long back to the int that was given to the constructor.
        return (int)version.getValue();
    }

    protected byte[] getPayload() {
        return version.toByteArray();
    }

    protected int getPayloadLength() {
        return version.length();
    }

}
