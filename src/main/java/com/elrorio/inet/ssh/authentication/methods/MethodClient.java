/*
 * Base for client-side SSH authentication methods, holding the method name and the
 * AuthenticationClient shared with subclasses. Subclasses build a request and pass it to
 * sendAuthenticationRequest, which sends it, reads the reply, stores any banner and rejects
 * failure replies. The final reply is then checked with assertSuccess. The static mode field is
 * read by every subclass: these checks run only while it is zero.
 */
package com.elrorio.inet.ssh.authentication.methods;

import com.elrorio.inet.common.Credentials;
import com.elrorio.inet.ssh.authentication.AuthenticationClient;
import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.RequestFailureException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthBanner;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthSuccess;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Checks;

import java.io.IOException;

public abstract class MethodClient {

    // Reverses the XOR obfuscation of a string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 4 ? 69 : mod == 3 ? 94 : mod == 2 ? 31 : mod == 1 ? 47 : 6));
        }
        return new String(chars).intern();
    }

    private static String unexpectedMessagePrefix = decode("");
    protected final AuthenticationClient client;
    /**
     * Static, so its value applies to every method client at once; zero turns on the banner and
     * failure checks.
     */
    public static int mode;
    /**
     * Starts empty and keeps only the most recent banner received.
     */
    private String banner = "";
    private final String name;

    protected MethodClient(String name, AuthenticationClient authenticationClient) {
        this.name = name;
        this.client = authenticationClient;
    }

    public abstract void authenticate(Credentials credentials, String service) throws IOException, AuthenticationException;

    public String getName() {
        return this.name;
    }

    public String getBanner() {
        return this.banner;
    }

    /**
     * One send followed by one or two reads: a single banner that arrives first is stored and
     * skipped, so a second banner in a row would be returned as the reply.
     */
    protected Message sendAuthenticationRequest(Message message) throws IOException, AuthenticationException {
        Checks.notNull(message);
        this.client.sendMessage(message);
        Message response = this.client.receiveMessage();
        int i = mode;
        if (i == 0) {
            if (response instanceof SshMsgUserauthBanner) {
                this.banner = ((SshMsgUserauthBanner) response).getMessage();
                response = this.client.receiveMessage();
            }
            assertNotFailure(response);
        }
        return response;
    }

    protected void assertNotFailure(Message message) throws AuthenticationException {
        if (message instanceof SshMsgUserauthFailure) {
            // The exception carries the failure message, so the caller can read it.
            throw new RequestFailureException((SshMsgUserauthFailure) message);
        }
    }

    protected void assertSuccess(Message message) throws AuthenticationException {
        if (!(message instanceof SshMsgUserauthSuccess)) {
            // The message is appended through StringBuffer, so a null reply still yields text
            // ending in "null".
            throw new AuthenticationException(new StringBuffer().append(unexpectedMessagePrefix).append(message).toString());
        }
    }
}
