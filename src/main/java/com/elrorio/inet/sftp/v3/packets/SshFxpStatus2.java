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

    public static SftpPacket readFrom(final InputStream inputStream, final String str) throws IOException {
        long packetId = SshUint32.readLongFrom(inputStream);
        int statusCode = SshUint32.readIntFrom(inputStream);
        String msg = SshString.readValue(inputStream, str);
        String lang = SshString.readValue(inputStream, str);
        SftpPacket pkt = new SshFxpStatus2(statusCode, msg, lang);
        pkt.setId(packetId);

        return pkt;
    }

    public SshFxpStatus2(final int _statusCode, final String _message, final String _languageTag) {
        super(_statusCode);
        Checks.checkNotNull((Object) _message);
        Checks.checkNotNull((Object) _languageTag);
        message = _message;
        languageTag = _languageTag;
    }

    public String getMessage() {
        return message;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public void writeTo(final OutputStream outputStream, final String str) throws IOException {
        super.writeTo(outputStream, str);
        SshString.writeValue(message, str, outputStream);
        SshString.writeValue(languageTag, str, outputStream);
    }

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
