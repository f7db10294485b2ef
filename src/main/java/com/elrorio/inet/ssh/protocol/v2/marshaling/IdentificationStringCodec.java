package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.ByteArrays;
import com.elrorio.util.PropertiesIo;
import com.elrorio.util.StringFormat;
import com.elrorio.util.codec.Codec;
import com.elrorio.util.line.CommonLineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

public class IdentificationStringCodec implements Codec<Message> {
    private static final int maxLineLength = 255;
    private static final String bannerSuffix;
    private static final byte[] emptyBytes;
    private static final String reservedLabel;
    private static final String auxiliaryLabel;
    private static final char fieldSeparator = '-';
    private static final char spaceSeparator = ' ';
    private static final String[] messageLabels;

    // Decodes the label table and derives the constants taken from it
    static {
        String[] value = new String[7];
        int count = 0;
        String key = "";
        int length = "".length();
        char shift = ':';
        int index = -1;
        int seed = 69;
        boolean secondPart = false;
        while (true) {
            index++;
            char[] chars = key.substring(index, index + shift).toCharArray();
            for (int dex = 0; dex < chars.length; dex++) {
                int mask;
                switch (dex % 7) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    case 4:
                        mask = 35;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                chars[dex] = (char) (chars[dex] ^ (seed ^ mask));
            }
            value[count++] = new String(chars).intern();
            if ((index += shift) < length) {
                shift = key.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            key = "";
            length = "".length();
            shift = '\u0002';
            index = -1;
            seed = 52;
            secondPart = true;
        }
        messageLabels = value;
        reservedLabel = messageLabels[6];
        auxiliaryLabel = messageLabels[4];
        bannerSuffix = messageLabels[1];
        emptyBytes = new byte[]{};
    }

    @Override
    public Message read(InputStream in) throws IOException {
        byte[] rawData;
        CommonLineReader reader = new CommonLineReader(in, maxLineLength);
        StringBuilder sb = new StringBuilder();
        int lineNr = 0;

        // lines before the identification line form the banner
        while (!ByteArrays.startsWith(rawData = CommonLineReader.readLine(reader), emptyBytes)) {
            if (lineNr++ > 0) {
                sb.append(messageLabels[5]);
            }

            sb.append(new String(rawData, StandardCharsets.UTF_8));
        }

        reader.consumeLF();

        String lines = (sb.length() > 0)
            ? sb.toString()
            : null;

        StringReader bannerReader = new StringReader(new String(rawData, StandardCharsets.US_ASCII));

        String sshIdentification = readProtocolVersion(bannerReader);
        String versionString = readSoftwareVersion(bannerReader);
        String comments = readComments(bannerReader);

        try {
            IdentificationString instance =
                new IdentificationString(lines, sshIdentification, versionString, comments);

            instance.rawData = rawData;

            return instance;
        } catch (Exception e) {
            throw PropertiesIo.wrapException(e);
        }
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        IdentificationString identification = (IdentificationString) message;

        writeBanner(identification.banner, out);
        writeIdentification(identification, out);

        out.flush();
    }

    private void writeBanner(String banner, OutputStream out) throws IOException {
        // do nothing if there is no banner
        if (banner == null) {
            return;
        }

        if (banner.isEmpty()) {
            return;
        }

        if (!banner.endsWith(bannerSuffix))
            banner += bannerSuffix;

        out.write(banner.getBytes(StandardCharsets.UTF_8));
    }

    private void writeIdentification(IdentificationString message, OutputStream out) throws IOException {
        out.write(formatBanner(message));
        message.rawData = formatVersionLine(message);
    }

    private byte[] formatBanner(IdentificationString message) {
        return StringFormat.format(IdentificationStringCodec.messageLabels[3],
            message.protocolVersion,
            message.softwareVersion,
            (message.comments != null)
                ? (message.comments.length() > 0)
                    ? ' ' + message.comments
                    : ""
                : ""
        ).getBytes(StandardCharsets.US_ASCII);
    }

    private byte[] formatVersionLine(IdentificationString message) {
        return StringFormat.format(IdentificationStringCodec.messageLabels[2],
            message.protocolVersion,
            message.softwareVersion,
            (message.comments != null)
                ? (message.comments.length() > 0)
                    ? ' ' + message.comments
                    : ""
                : ""
        ).getBytes(StandardCharsets.US_ASCII);
    }

    private String readProtocolVersion(final StringReader reader) throws IOException {
        readUntil('-', reader);

        String protocolVersion = readUntil('-', reader);

        if (protocolVersion == null || protocolVersion.length() == 0) {
            throw new IOException(IdentificationStringCodec.messageLabels[0]);
        }

        return protocolVersion;
    }

    private String readSoftwareVersion(StringReader reader) throws IOException {
        String softwareVersion = readUntil(' ', reader);

        if (softwareVersion == null)
            softwareVersion = "";

        return softwareVersion;
    }

    private String readComments(StringReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();

        int i;
        while ((i = reader.read()) != -1) {
            sb.append((char) i);
        }

        return (sb.length() > 0)
            ? sb.toString()
            : null;
    }

    private String readUntil(char delimiter, StringReader reader) throws IOException {
        int s;
        StringBuilder sb = new StringBuilder();

        while ((s = reader.read()) != -1) { // EOF
            if (s == delimiter) {
                break;
            }

            sb.append((char) s);
        }

        // a found delimiter always yields the text read so far, even if empty
        if (s == delimiter) {
            return sb.toString();
        }

        return (sb.length() > 0)
            ? sb.toString()
            : null;
    }
}
