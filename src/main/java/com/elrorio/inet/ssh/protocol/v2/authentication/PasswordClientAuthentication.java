/*
 * Authenticates an SSH client with a username and password. applyTo first runs init, which does
 * the base class setup and then lets the codec factory set its entries on the session's message
 * codec. It then writes a password request for the requested service, reads one reply and passes
 * it to assertSuccess. The credentials can be replaced between attempts through the update
 * methods, and every setter and the constructor reject null. toString reports the username and the
 * banner fields from the base class.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.NullCheck;

public class PasswordClientAuthentication extends AbstractClientAuthentication {

    private String username;
    private String password;
    /**
     * Three labels, built once at class load. toString uses them in the order 1, 0, 2.
     */
    private static final String[] toStringLabels = decodeStrings();

    // Splits the packed text into length-prefixed parts and unmasks each part with the key
    private static String[] decodeStrings() {
        String[] strings = new String[3];
        int count = 0;
        String packed = "";
        int length = "".length();
        char partLength = '\u001c';
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 16;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 94;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                // The XOR value depends on the position modulo 7, so the mask pattern repeats
                // every seven characters of a part.
                chars[j] = (char) (chars[j] ^ (19 ^ mask));
            }
            strings[count++] = new String(chars).intern();
            // Each part is followed by one character that holds the length of the next part; the
            // loop ends once the index reaches the end of the packed text.
            if ((index += partLength) < length) {
                partLength = packed.charAt(index);
            } else {
                return strings;
            }
        }
    }

    /**
     * Uses the combined common and password codec entries, so both the request and the
     * password-change reply can be encoded and decoded.
     */
    public static PasswordClientAuthentication defaultAuthentication(String username, String password) {
        return new PasswordClientAuthentication(PasswordAuthenticationMessages.defaultMessages(), username, password);
    }

    public PasswordClientAuthentication(MessageCodec.Factory factory, String username, String password) {
        super(factory);

        // Checking before assigning means a failed check leaves the previous credential in place.
        NullCheck.checkNotNull(username);
        this.username = username;

        NullCheck.checkNotNull(password);
        this.password = password;
    }

    public void updateUsername(String username) {
        NullCheck.checkNotNull(username);
        this.username = username;
    }

    public void updatePassword(String password) {
        NullCheck.checkNotNull(password);
        this.password = password;
    }

    @Override
    public void applyTo(TransportConnection connection, String service) throws Exception {
        // init has to run first, because the session codec must know the password request type
        // before write can encode it and before the reply can be decoded.
        init(connection);
        sendRequest(connection, service);
    }

    @Override
    public String toString() {
        // The output has the username, banner and banner language tag, each closed by a quote,
        // with a closing brace at the end; the password is not included.
        return new StringBuilder().append(toStringLabels[1]).append(username)
                                  .append('\'').append(toStringLabels[0])
                                  .append(banner)
                                  .append('\'').append(toStringLabels[2])
                                  .append(bannerLanguageTag)
                                  .append('\'').append('}').toString();
    }

    @Override
    protected void init(TransportConnection connection) {
        super.init(connection);
        // Sets this factory's entries on the connection session's codec after the base setup.
        codecFactory.update(connection.session().messageCodec);
    }

    private void sendRequest(TransportConnection connection, String service) throws Exception {
        // The request is written first, then the call blocks in receive for one message, which
        // assertSuccess checks.
        connection.write(new SshMsgUserAuthRequestPassword(username, service, password));
        assertSuccess(receive(connection));
    }

}
