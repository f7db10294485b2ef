/*
 * Models a status reply packet holding a request id, a numeric status code, a message and a
 * language tag, and converts it between fields and bytes. The value constructor stores the code as
 * its number taken from an SftpErrorCode. getCode maps that number back through
 * SftpErrorCode.getErrorCode. Parsing, encoding and length all use the same four-field order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketStatus extends SftpPacket {

    public static final  int TYPE = 101;

    public static final String DESCRIPTION;

    private final SftpUInt   id;
    private final SftpUInt   code;
    private final SftpString message;
    private final SftpString languageTag;

    // Decodes the packet description.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        DESCRIPTION = new String(chars).intern();
    }

    public SftpPacketStatus(long anId, SftpErrorCode aCode, String aMessage, String aLanguageTag) {
        super(TYPE);
        id          = new SftpUInt(anId);
        // Only the numeric code is stored, so getCode returns whatever SftpErrorCode.getErrorCode
        // yields for that number rather than the original object.
        code        = new SftpUInt(aCode.getCode());
        message     = new SftpString(aMessage);
        languageTag = new SftpString(aLanguageTag);
    }

    public SftpPacketStatus(byte[] buf) {
        super(buf);
        // Offsets chain from the end of the base class's type field. Each field's encoded length
        // gives the start of the next one.
        int pos = type.length();
        id          = new SftpUInt(buf, pos);
        pos         += id.length();
        code        = new SftpUInt(buf, pos);
        pos         += code.length();
        message     = new SftpString(buf, pos);
        pos         += message.length();
        // The language tag is the last field, so pos is not advanced past it.
        languageTag = new SftpString(buf, pos);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public long getId() {
        return id.getValue();
    }

    public SftpErrorCode getCode() {
        // The stored number is looked up each call, so a code received from a buffer is mapped the
        // same way as one set locally.
        return SftpErrorCode.getErrorCode(code.getValue());
    }

    public String getMessage() {
        return message.toString();
    }

    public String getLanguageTag() {
        return languageTag.toString();
    }

    protected byte[] getPayload() {
        Vector v = new Vector(4);
        v.add(id);
        v.add(code);
        v.add(message);
        v.add(languageTag);
        // Must follow the same id, code, message, language tag order as the buffer constructor.
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        // Sums the same four fields that getPayload encodes, so the reported size matches its
        // output.
        return id.length() + code.length() + message.length() + languageTag.length();
    }

}
