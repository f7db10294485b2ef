/*
 * Sends one authentication request carrying the user name, service and this method's NAME with an
 * empty method-specific payload, and accepts only a success reply. No password is needed, so only
 * the credentials and service are checked for null.
 */
package com.elrorio.inet.ssh.authentication.methods;

import com.elrorio.inet.common.Credentials;
import com.elrorio.inet.ssh.authentication.AuthenticationClient;
import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.util.Checks;

import java.io.IOException;

public class NoneMethodClient extends MethodClient {

    // Reverses the XOR obfuscation of a string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 4 ? 25 : mod == 3 ? 57 : mod == 2 ? 7 : mod == 1 ? 49 : 40));
        }
        return new String(chars).intern();
    }

    /**
     * Passed to the base constructor and returned by getName, so it becomes the method name in the
     * request.
     */
    public static final String NAME = decode("");

    public NoneMethodClient(AuthenticationClient authenticationClient) {
        super(NAME, authenticationClient);
    }

    public void authenticate(Credentials credentials, String service) throws IOException, AuthenticationException {
        Checks.notNull(credentials);
        Checks.notNull(service);
        // A failure reply raises RequestFailureException inside sendAuthenticationRequest; any
        // other reply that is not a success raises AuthenticationException.
        assertSuccess(sendAuthenticationRequest(new SshMsgUserauthRequest(credentials.getUsername(), service, getName(), new byte[0])));
    }
}
