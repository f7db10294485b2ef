/*
 * Server side of the method named by NAME, which never lets a user in. authenticate sends the
 * banner through the inherited sendBanner and then always throws AuthenticationException. The two
 * constructors differ only in whether banner text is given.
 */
package com.elrorio.inet.ssh.authentication.methods;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.AuthenticationServer;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.util.Checks;

import java.io.IOException;

public class NoneMethodServer extends MethodServer {

    // Reverses the XOR obfuscation of a string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 4 ? 10 : mod == 3 ? 121 : mod == 2 ? 37 : mod == 1 ? 50 : 40));
        }
        return new String(chars).intern();
    }

    public static final String NAME = decode("");

    public NoneMethodServer(AuthenticationServer authenticationServer) {
        super(NAME, authenticationServer);
    }

    public NoneMethodServer(AuthenticationServer authenticationServer, String banner) {
        super(NAME, authenticationServer, banner);
    }

    public void authenticate(SshMsgUserauthRequest request) throws IOException, AuthenticationException {
        Checks.notNull(request);
        sendBanner();
        // Thrown on every request, after the banner has been sent.
        throw new AuthenticationException();
    }
}
