/*
 * Authenticates with a single request that carries the password. authenticate registers a message
 * class for number 60, sends the request built by createPasswordRequest, and passes the reply to
 * an assertSuccess override. That override turns a password-change request into
 * PasswordExpiredException and otherwise requires success. The registered class is loaded once and
 * cached in a static field shared by all instances.
 */
package com.elrorio.inet.ssh.authentication.methods;

import com.elrorio.inet.common.Credentials;
import com.elrorio.inet.ssh.authentication.AuthenticationClient;
import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthPasswdChangeReq;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PasswordMethodClient extends MethodClient {

    // Reverses the XOR obfuscation of a string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 4 ? 93 : mod == 3 ? 14 : mod == 2 ? 38 : mod == 1 ? 116 : 80));
        }
        return new String(chars).intern();
    }

    public static final String NAME = decode("");

    /**
     * Cached after the first load and shared by every instance, so the class lookup runs once.
     */
    static Class messageClass;
    private static String[] decodedStrings = {decode(""), decode("")};

    public PasswordMethodClient(AuthenticationClient authenticationClient) {
        super(NAME, authenticationClient);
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
                cls = loadClass(decodedStrings[0]);
                messageClass = cls;
            }
        }
        // Registered before the request is sent, so it is in place when the reply is read.
        authenticationClient.registerMessage(60, cls);
        assertSuccess(sendAuthenticationRequest(createPasswordRequest(credentials, service)));
    }

    /**
     * The payload is a boolean followed by the password as a length-prefixed SSH string. The
     * password is encoded with the charset named by decodedStrings[1]. Any IOException, such as an
     * unknown charset, is rethrown wrapped in an AuthenticationException.
     */
    protected Message createPasswordRequest(Credentials credentials, String service) throws AuthenticationException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // The leading FALSE flag marks a plain login rather than a password change, as the SSH
            // password method defines.
            SshBoolean.FALSE.writeTo(stream);
            SshString.writeByteArrayTo(credentials.getPassword().getBytes(decodedStrings[1]), stream);
            return new SshMsgUserauthRequest(credentials.getUsername(), service, getName(), stream.toByteArray());
        } catch (IOException e) {
            throw new AuthenticationException(e);
        }
    }

    /**
     * A password-change request is reported as PasswordExpiredException with the server's prompt;
     * every other reply goes to the base check, which accepts only success.
     */
    protected void assertSuccess(Message message) throws AuthenticationException {
        if (MethodClient.mode == 0) {
            if (!(message instanceof SshMsgUserauthPasswdChangeReq)) {
                super.assertSuccess(message);
                return;
            }
        }
        throw new PasswordExpiredException(((SshMsgUserauthPasswdChangeReq) message).getPromt());
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
