/*
 * Holds the shared state and reply handling for one SSH user-authentication attempt run as a Task.
 * A request is configured with a user, a service name and a transport session, and isValid
 * requires all three. onStart clears the outcome and registers the failure, success and banner
 * message types (51, 52, 53) on the session. A subclass's execute then sends its request and reads
 * replies through receiveResponse, which collects banner text, and assertSuccess, which turns the
 * reply into a normal return or an exception. onError records a throwable, and onDone marks the
 * attempt successful only when none was recorded.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.AuthenticationRequest;
import com.elrorio.inet.ssh.authentication.RequestFailureException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthBanner;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthSuccess;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.util.Checks;
import com.elrorio.util.task.Task;

import java.io.IOException;

/**
 * Abstract class that every authentication request should extend.
 */
public abstract class AbstractAuthenticationRequest extends Task implements AuthenticationRequest {
    /**
     * user, serviceName and session are the configuration that isValid checks; successful, banner
     * and error hold the outcome of the latest run, and onStart resets them.
     */
    protected User user;
    protected String serviceName;
    protected TransportClient session;
    protected boolean successful;
    protected String banner;
    protected Throwable error;


    protected AbstractAuthenticationRequest() {
    }

    /**
     * Copies only the configuration fields, so the copy starts with successful false and banner
     * and error null until onStart resets them; subclasses' clone methods build their copies
     * through this constructor.
     */
    protected AbstractAuthenticationRequest(AbstractAuthenticationRequest authenticationRequest) {
        user = authenticationRequest.user;
        serviceName = authenticationRequest.serviceName;
        session = authenticationRequest.session;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        Checks.notNull(serviceName);
        this.serviceName = serviceName;
    }

    public TransportClient getTransportSession() {
        return null;
    }

    public void setTransportSession(TransportClient session) {
        Checks.notNull(session);
        this.session = session;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * All three configuration fields must be non-null; assertIsValid uses this result as its
     * precondition.
     */
    public boolean isValid() {
        return ((user != null) && (serviceName != null) && (session != null));
    }

    public String getBanner() {
        return banner;
    }

    public Throwable getError() {
        return error;
    }


    public abstract Object clone();

    /**
     * Passes the isValid result to Checks.isTrue with entry 0 of the static string table as the
     * message.
     */
    protected void assertIsValid() {
        Checks.isTrue(isValid(), strings[0]);
    }

    /**
     * Resets the outcome before each run, then registers reply numbers 51, 52 and 53 with their
     * classes so those replies can arrive as the types that receiveResponse and assertSuccess test
     * for.
     */
    protected void onStart() {
        super.onStart();
        successful = false;
        banner = "";
        // Each class is loaded by name from the string table on the first run and cached in a
        // static field, and later runs reuse the cached Class.
        session.registerMessage(51, AbstractAuthenticationRequest.failureMessageClass == null ? (AbstractAuthenticationRequest.failureMessageClass = loadClass(strings[3])) : AbstractAuthenticationRequest.failureMessageClass);
        session.registerMessage(52, AbstractAuthenticationRequest.successMessageClass == null ? (AbstractAuthenticationRequest.successMessageClass = loadClass(strings[4])) : AbstractAuthenticationRequest.successMessageClass);
        session.registerMessage(53, AbstractAuthenticationRequest.bannerMessageClass == null ? (AbstractAuthenticationRequest.bannerMessageClass = loadClass(strings[2])) : AbstractAuthenticationRequest.bannerMessageClass);
        // Clearing the error here stops an error left from an earlier run from making onDone
        // report failure.
        error = null;
    }

    protected void onDone() {
        super.onDone();
        // Success depends only on whether onError stored a throwable during this run; for example,
        // a RequestFailureException from assertSuccess that reaches onError leaves successful
        // false.
        successful = (error == null);
    }

    protected void onError(Throwable t) {
        error = t;
    }

    /**
     * Reads from the session until a message arrives that is neither null nor a banner. Each
     * banner seen on the way is appended to banner in arrival order, and a null result just causes
     * another read; for example, banner "A", null, banner "B" and then a failure leave banner as
     * "AB" and return the failure.
     */
    protected Message receiveResponse() throws IOException {
        Message message;
        for (;;) {
            message = session.receiveMessage();
            if (message instanceof SshMsgUserauthBanner)
                banner = new StringBuffer().append(banner).append(((SshMsgUserauthBanner)message).getMessage()).toString();
            if ((message != null) && !(message instanceof SshMsgUserauthBanner))
                break;
        }
        return message;
    }

    /**
     * Returns normally only for a success message. A failure message becomes a
     * RequestFailureException that carries it, and any other reply, including null, becomes an
     * AuthenticationException whose text is string-table entry 1 followed by the reply's string
     * form.
     */
    protected void assertSuccess(Message response) throws AuthenticationException {
        if (response instanceof SshMsgUserauthSuccess)
            return;
        if (response instanceof SshMsgUserauthFailure)
            throw new RequestFailureException((SshMsgUserauthFailure)response);
        throw new AuthenticationException(new StringBuffer().append(strings[1]).append(response).toString());
    }

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError with the original as its
     * cause, so onStart, which declares no checked exceptions, can call it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }

    /**
     * Per-class caches for the three reply classes, filled on first use by onStart.
     */
    static Class failureMessageClass = null;
    static Class successMessageClass = null;
    static Class bannerMessageClass = null;
    /**
     * Read by AbstractKBIRequest.execute: while it is 0, the keyboard-interactive loop returns as
     * soon as the task is no longer active.
     */
    public static int skipChecks = 0;

    /**
     * Index 0 is the assertIsValid message, 1 is the prefix for unexpected replies, and 2, 3 and 4
     * are the banner, failure and success class names.
     */
    private static final String[] strings;
    // Decodes the message strings.
    static {
        String[] decoded = new String[5];
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        // Each character is XORed in place with a key chosen by its index modulo 5, cycling
        // through 40, 25, 91, 105 and 22; the same loop fills each of the five table entries in
        // turn.
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch (index % 5) {
                case 0 -> key = 40;
                case 1 -> key = 25;
                case 2 -> key = 91;
                case 3 -> key = 105;
                default -> key = 22;
            }
            target[position] = (char)(c ^ key);
        }
        String s = (new String(buffer).intern());
        int decodedLength = length;
        decoded[0] = s;
        chars = "".toCharArray();
        length = chars.length;
        buffer = chars;
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch (index % 5) {
                case 0 -> key = 40;
                case 1 -> key = 25;
                case 2 -> key = 91;
                case 3 -> key = 105;
                default -> key = 22;
            }
            target[position] = (char)(c ^ key);
        }
        s = (new String(buffer).intern());
        decodedLength = length;
        decoded[1] = s;
        chars = "".toCharArray();
        length = chars.length;
        buffer = chars;
        for (int index = 0 ; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch (index % 5) {
                case 0 -> key = 40;
                case 1 -> key = 25;
                case 2 -> key = 91;
                case 3 -> key = 105;
                default -> key = 22;
            }
            target[position] = (char)(c ^ key);
        }
        s = (new String(buffer).intern());
        decodedLength = length;
        decoded[2] = s;
        chars = "".toCharArray();
        length = chars.length;
        buffer = chars;
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch (index % 5) {
                case 0 -> key = 40;
                case 1 -> key = 25;
                case 2 -> key = 91;
                case 3 -> key = 105;
                default -> key = 22;
            }
            target[position] = (char)(c ^ key);
        }
        s = (new String(buffer).intern());
        decodedLength = length;
        decoded[3] = s;
        chars = "".toCharArray();
        length = chars.length;
        buffer = chars;
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int key;
            switch (index % 5) {
                case 0 -> key = 40;
                case 1 -> key = 25;
                case 2 -> key = 91;
                case 3 -> key = 105;
                default -> key = 22;
            }
            target[position] = (char)(c ^ key);
        }
        s = (new String(buffer).intern());
        decodedLength = length;
        decoded[4] = s;
        strings = decoded;
    }
}
