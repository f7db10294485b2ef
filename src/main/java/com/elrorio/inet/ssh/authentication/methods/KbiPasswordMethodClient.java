/*
 * Authenticates with the keyboard-interactive exchange, answering the server's prompts with the
 * password from the credentials. With MethodClient.mode at zero, authenticate registers a message
 * class for number 60 on the shared AuthenticationClient and sends the initial request built by
 * the inherited createInitialRequest. It then requires an info request, answers each one through
 * createInfoResponse and sendAuthenticationRequest until a reply of another type arrives, and
 * requires that reply to be a success. Prompt checks and error texts use strings built once by
 * decode when the class loads.
 */
package com.elrorio.inet.ssh.authentication.methods;

import com.elrorio.inet.common.Credentials;
import com.elrorio.inet.ssh.authentication.AuthenticationClient;
import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoRequest.Promt;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoResponse;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Checks;

import java.io.IOException;

public class KbiPasswordMethodClient extends KbiMethodClient {

    // Reverses the XOR obfuscation of a string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 4 ? 50 : mod == 3 ? 104 : mod == 2 ? 21 : mod == 1 ? 8 : 24));
        }
        return new String(chars).intern();
    }

    /**
     * Filled on the first authenticate call and shared by all instances, so the class lookup runs
     * only once.
     */
    static Class messageClass;
    private static String[] decodedStrings = {decode(""), decode(""), decode(""), decode("")};

    public KbiPasswordMethodClient(AuthenticationClient authenticationClient) {
        super(authenticationClient);
    }

    public void authenticate(Credentials credentials, String service) throws IOException, AuthenticationException {
        Checks.notNull(credentials);
        Checks.notNull(credentials.getPassword());
        Checks.notNull(service);
        AuthenticationClient authenticationClient = this.client;
        int i = MethodClient.mode;
        Class cls = messageClass;
        if (i == 0) {
            if (cls != null) {
                cls = messageClass;
            } else {
                // loadClass turns a ClassNotFoundException into a NoClassDefFoundError, so a
                // missing class ends the call with an Error rather than an
                // AuthenticationException.
                cls = loadClass(decodedStrings[2]);
                messageClass = cls;
            }
        }
        // Registration happens before any request goes out, so it is in place when the replies are
        // read.
        authenticationClient.registerMessage(60, cls);
        Message response = sendAuthenticationRequest(createInitialRequest(credentials, service));
        // The first reply must be an info request; anything else stops here before a password is
        // sent.
        assertIsInfoRequest(response);
        // Each pass sends one answer and reads one reply; the loop runs until the server sends
        // something other than an info request.
        while (response instanceof SshMsgUserauthInfoRequest) {
            response = sendAuthenticationRequest(createInfoResponse(credentials, (SshMsgUserauthInfoRequest) response));
            if (i != 0) {
                return;
            }
            if (i != 0) {
                break;
            }
        }
        assertSuccess(response);
    }

    /**
     * Zero prompts give an empty answer, more than one prompt is rejected, and one matching prompt
     * gives a one-element answer holding the password.
     */
    private Message createInfoResponse(Credentials credentials, SshMsgUserauthInfoRequest request) throws AuthenticationException {
        Promt[] prompts = request.getPromts();
        if (MethodClient.mode == 0) {
            if (prompts.length == 0) {
                return new SshMsgUserauthInfoResponse(new String[0]);
            }
            assertSinglePrompt(prompts);
        }
        assertExpectedPrompt(prompts[0].getPromt().toString());
        return new SshMsgUserauthInfoResponse(new String[]{credentials.getPassword()});
    }

    private void assertSinglePrompt(Promt[] prompts) throws AuthenticationException {
        if (prompts.length > 1) {
            throw new AuthenticationException(decodedStrings[3]);
        }
    }

    private void assertExpectedPrompt(String prompt) throws AuthenticationException {
        // Only the prompt is lowercased; the text searched for is used as it stands and may appear
        // anywhere in the prompt.
        int index = prompt.toLowerCase().indexOf(decodedStrings[1]);
        if (index < 0) {
            // The error text is decodedStrings[0] followed by the prompt that was rejected.
            throw new AuthenticationException(new StringBuffer().append(decodedStrings[0]).append(prompt).toString());
        }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
