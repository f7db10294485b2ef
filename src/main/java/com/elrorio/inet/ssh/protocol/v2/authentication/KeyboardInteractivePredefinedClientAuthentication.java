/*
 * Answers every keyboard-interactive round with the same fixed list of responses, ignoring the
 * name, instruction and prompts. The list is not checked against the number of prompts here.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec$Factory;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.NullCheck;

import java.util.Arrays;
import java.util.List;

public class KeyboardInteractivePredefinedClientAuthentication
extends AbstractKeyboardInteractiveClientAuthentication {
    /**
     * Kept as given; the varargs constructor wraps its array with Arrays.asList, so edits to that
     * array show through.
     */
    private final List<String> responses;

    public static KeyboardInteractivePredefinedClientAuthentication defaultAuthentication(String username, List<String> responses) {
        return new KeyboardInteractivePredefinedClientAuthentication(KeyboardInteractiveMessages.defaultMessages(), username, responses);
    }

    public KeyboardInteractivePredefinedClientAuthentication(MessageCodec$Factory factory, String username, List<String> responses) {
        super(factory, username);
        NullCheck.notNull(responses);
        this.responses = responses;
    }

    public KeyboardInteractivePredefinedClientAuthentication(MessageCodec$Factory factory, String username, String ... responses) {
        this(factory, username, Arrays.asList(responses));
    }

    @Override
    protected List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) {
        // Returned unchanged on every call, so a server that sends several rounds gets identical
        // answers each time.
        return this.responses;
    }
}
