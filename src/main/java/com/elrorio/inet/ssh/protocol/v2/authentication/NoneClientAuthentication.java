/*
 * Performs the SSH none authentication method: it sends a user-auth request carrying only the
 * username and the service to start, then checks the server's reply. applyTo must run init before
 * authenticate, because init installs the factory's codecs into the session's message codec that
 * the write and receive rely on. toString reports the username together with the banner and banner
 * language tag held by the base class.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.NullCheck;

public class NoneClientAuthentication
extends AbstractClientAuthentication {
    private final String username;
    private static final String[] labels;

    /**
     * Uses PasswordAuthenticationMessages.defaultMessages as the codec factory.
     */
    public static NoneClientAuthentication defaultAuthentication(String username) {
        return new NoneClientAuthentication(PasswordAuthenticationMessages.defaultMessages(), username);
    }

    public NoneClientAuthentication(MessageCodec.Factory factory, String username) {
        super(factory);
        NullCheck.notNull(username);
        this.username = username;
    }

    @Override
    public void applyTo(TransportConnection connection, String connectService) throws Exception {
        // Must come first: without the codec update in init, the outgoing none request and its
        // reply could not be encoded or decoded.
        this.init(connection);
        this.authenticate(connection, connectService);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // The labels are used out of stored order: labels[1] before the username, labels[2] before
        // the banner and labels[0] before the language tag.
        return stringBuilder.append(labels[1]).append(this.username).append('\'').append(labels[2]).append(this.banner).append('\'').append(labels[0]).append(this.bannerLanguageTag).append('\'').append('}').toString();
    }

    @Override
    protected void init(TransportConnection connection) {
        super.init(connection);
        // Runs after super.init, so the base setup is in place before this factory's entries are
        // added to the session codec.
        this.codecFactory.update(connection.session().messageCodec);
    }

    private void authenticate(TransportConnection connection, String connectService) throws Exception {
        connection.write(new SshMsgUserAuthRequestNone(this.username, connectService));
        // The single reply read from the connection is handed to assertSuccess; no retry or second
        // request is made here.
        this.assertSuccess(this.receive(connection));
    }

    static {
        // Decodes the obfuscated string constants.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk is 21 chars; each later chunk length is read from the char after the
        // previous chunk, and three strings are produced.
        int chunkLength = 21;
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                // XORs each char with 11 combined with one of seven masks picked by its position
                // modulo 7.
                chars[i] = (char) (chars[i] ^ (11 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) >= packedLength) break;
            chunkLength = packed.charAt(index);
        }
        labels = decoded;
    }
}
