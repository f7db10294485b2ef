/*
 * Performs the authentication method that sends no credentials. execute sends one
 * user-authentication request with an empty method payload, waits for the first reply that is not
 * a banner, and lets assertSuccess decide the outcome. The method name is built once in the static
 * block and shared by all instances.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.transport.Message;

/**
 * Authentication request that sends no credentials.
 */
public class NoneRequest extends AbstractAuthenticationRequest {
    public static final String NAME;
    // Decodes the method name.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        // Each character is XORed in place with a key picked by its index modulo 5, cycling
        // through 30, 21, 96, 96 and 1.
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch (index % 5) {
                case 0 -> {
                    key = 30;
                }
                case 1 -> {
                    key = 21;
                }
                case 2 -> {
                    key = 96;
                }
                case 3 -> {
                    key = 96;
                }
                default -> {
                    key = 1;
                }
            }
            target[position] = (char)(c ^ key);
        }
        String s = (new String(buffer).intern());
        int decodedLength = length;
        NAME = s;
    }

    public NoneRequest() { }

    /**
     * Copies the user, service name and session through the base constructor, which is all clone
     * needs to make a request that can run again.
     */
    public NoneRequest(NoneRequest request) {
        super(request);
    }

    public Object clone() {
        return new NoneRequest(this);
    }

    /**
     * A failure reply throws RequestFailureException and any other non-success reply throws
     * AuthenticationException, so a normal return means the server accepted the request.
     */
    protected void execute() throws Exception {
        Message request = createInitialRequest();

        session.sendMessage(request);

        Message response = receiveResponse();
        assertSuccess(response);
    }
    
    private Message createInitialRequest() {
        // The user must be non-null here, as isValid requires, because its name goes into the
        // request.
        return new SshMsgUserauthRequest(user.getName(), serviceName, NAME, new byte[0]);
    }
}
