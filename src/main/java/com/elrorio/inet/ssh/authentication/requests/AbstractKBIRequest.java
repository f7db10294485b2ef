/*
 * Runs keyboard-interactive authentication on top of the base request. execute sends an initial
 * user-authentication request, then loops while the server answers with info requests, passing
 * each to the subclass's processServerRequest and sending back its reply. The first reply of any
 * other kind goes to assertSuccess. The loop also returns early when skipChecks is 0 and the task
 * is no longer active. onStart adds the info request type (60) to the base registrations, loading
 * and caching its class once, in the same way as the base message types.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Abstract class for the Keyboard Interactive user authentication method request.
 */
public abstract class AbstractKBIRequest extends AbstractAuthenticationRequest {
    /**
     * NAME is the method name placed in the initial request; CHARSET_NAME is protected for use by
     * subclasses.
     */
    public static final String NAME;
    protected static final String CHARSET_NAME;

    /**
     * Cache for the info request class, filled on the first onStart.
     */
    static Class infoRequestClass;
    /**
     * Index 0 is the prefix for assertIsInfoRequest's error, and index 1 is the info request class
     * name.
     */
    private static final String[] strings;

    // Decodes the method name, the charset name and the message strings.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        // Uses the same in-place XOR as the base class with keys 67, 104, 73, 66 and 96, filling
        // NAME, CHARSET_NAME and then the two table entries, in that order.
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch(index % 5) {
                case 0 -> { key = 67; }
                case 1 -> { key = 104; }
                case 2 -> { key = 73; }
                case 3 -> { key = 66; }
                default -> key = 96;
            }
            target[position] = (char)(c ^ key);
        }
        String s = (new String(buffer).intern());
        int decodedLength = length;
        NAME = s;
        chars = "".toCharArray();
        length = chars.length;
        buffer = chars;
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch(index % 5) {
                case 0 -> { key = 67; }
                case 1 -> { key = 104; }
                case 2 -> { key = 73; }
                case 3 -> { key = 66; }
                default -> key = 96;
            }
            target[position] = (char)(c ^ key);
        }
        s = (new String(buffer).intern());
        decodedLength = length;
        CHARSET_NAME = s;
        chars = "".toCharArray();
        length = chars.length;
        buffer = chars;
        for (int index = 0 ; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch(index % 5) {
                case 0 -> { key = 67; }
                case 1 -> { key = 104; }
                case 2 -> { key = 73; }
                case 3 -> { key = 66; }
                default -> key = 96;
            }
            target[position] = (char)(c ^ key);
        }
        s = (new String(buffer).intern());
        decodedLength = length;
        String[] decoded = new String[2];
        decoded[0] = s;
        chars = "".toCharArray();
        length = chars.length;
        buffer = chars;
        for (int index = 0 ; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch(index % 5) {
                case 0 -> { key = 67; }
                case 1 -> { key = 104; }
                case 2 -> { key = 73; }
                case 3 -> { key = 66; }
                default -> key = 96;
            }
            target[position] = (char)(c ^ key);
        }
        s = (new String(buffer).intern());
        decodedLength = length;
        decoded[1] = s;
        strings = decoded;
    }

    protected AbstractKBIRequest() {
    }

    protected AbstractKBIRequest(AbstractKBIRequest request) {
        super(request);
    }

    /**
     * The base onStart runs first, so the outcome is reset and types 51 to 53 are registered
     * before type 60 is added.
     */
    protected void onStart() {
        super.onStart();
        session.registerMessage(60, AbstractKBIRequest.infoRequestClass == null ? (AbstractKBIRequest.infoRequestClass = loadInfoClass(strings[1])) : AbstractKBIRequest.infoRequestClass);
    }

    /**
     * The user must be set because the initial request reads its name, and onStart must have run
     * so the session can decode info requests.
     */
    protected void execute() throws Exception {
        Message initialRequest = getInitialRequestMessage();

        session.sendMessage(initialRequest);

        Message response;
        for (;;) {
            // receiveResponse already skips banners and nulls, so only an info request keeps the
            // loop going.
            response = receiveResponse();
            if (!(response instanceof SshMsgUserauthInfoRequest))
                break;
            Message reply = processServerRequest ((SshMsgUserauthInfoRequest)response);
            session.sendMessage(reply);
            // If skipChecks is 0 and the task has stopped being active, execute returns after
            // sending the reply without calling assertSuccess, so that run throws nothing.
            if (AbstractAuthenticationRequest.skipChecks == 0 && !state.isActive())
                return;
        }
        // Reached with the first reply that is not an info request: a success returns, a failure
        // throws RequestFailureException, and anything else throws AuthenticationException.
        assertSuccess(response);
    }

    protected abstract Message processServerRequest(SshMsgUserauthInfoRequest msg) throws IOException;

    /**
     * The method payload is two empty values written one after another through
     * SshString.writeValue.
     */
    protected Message getInitialRequestMessage() throws IOException{
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        SshString.writeValue(new byte[0], buff);
        SshString.writeValue(new byte[0], buff);
        return new SshMsgUserauthRequest(user.getName(), serviceName, NAME, buff.toByteArray());
    }

    /**
     * Helper for subclasses that returns only for an info request and otherwise throws with
     * string-table entry 0 followed by the message's string form.
     */
    protected void assertIsInfoRequest(Message message) throws AuthenticationException {
        if (message instanceof SshMsgUserauthInfoRequest)
            return;
        throw new AuthenticationException(new StringBuffer().append(strings[0]).append(message).toString());
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError with the cause attached, so
     * onStart can call it without declaring exceptions.
     */
    static Class loadInfoClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
