/*
 * Extends the base status reply with a message and a language tag, and the constructor requires
 * both to be non-null. readFrom decodes the id, status code, message and tag in that order, and
 * writeTo appends the two strings after whatever the superclass writes, so the two stay in step on
 * the wire. The public static enabled field is also read and written by SshFxpSymlink.toString.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatus2 extends SshFxpStatus {

    protected final String message;
    protected final String languageTag;

    public static boolean enabled;

    /**
     * The id is read into a long and the status code into an int, and the status code is passed to
     * the superclass constructor. Both strings use the same caller-supplied encoding, so a reader
     * and writer that use different encodings will not round-trip non-ASCII text.
     */
    public static SftpPacket readFrom(final InputStream inputStream, final String encoding) throws IOException {
        long packetId = SshUint32.readLongFrom(inputStream);
        int statusCode = SshUint32.readIntFrom(inputStream);
        String msg = SshString.readValue(inputStream, encoding);
        String lang = SshString.readValue(inputStream, encoding);
        SftpPacket pkt = new SshFxpStatus2(statusCode, msg, lang);
        pkt.setId(packetId);

        return pkt;
    }

    public SshFxpStatus2(final int statusCode, final String message, final String languageTag) {
        super(statusCode);
        Checks.checkNotNull(message);
        Checks.checkNotNull(languageTag);
        this.message = message;
        this.languageTag = languageTag;
    }

    public String getMessage() {
        return message;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    /**
     * The superclass output comes first, then the message, then the language tag; readFrom expects
     * exactly this order, so the two methods must change together.
     */
    public void writeTo(final OutputStream outputStream, final String encoding) throws IOException {
        super.writeTo(outputStream, encoding);
        SshString.writeValue(message, encoding, outputStream);
        SshString.writeValue(languageTag, encoding, outputStream);
    }

    /**
     * Joins the superclass text, the message and the tag with no separators, so a message "ab"
     * with tag "c" prints the same as message "a" with tag "bc".
     */
    public String toString() {
        boolean enabled = SshFxpStatus2.enabled;

        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append("" + message);
        buf.append("" + languageTag);
        buf.append("");
        String str = buf.toString();
        if (enabled) {
            Checks.flag = !Checks.flag;
        }
        return str;
    }


}
