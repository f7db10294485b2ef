/*
 * Answers keyboard-interactive prompts from a text console: it prints the server's name and
 * instruction, then reads one line for each prompt, showing the prompt text. The factory methods
 * bind it to the system console, one with a caller-supplied codec factory and one with
 * KeyboardInteractiveMessages.defaultMessages.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec$Factory;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.NullCheck;
import com.elrorio.util.console.TextConsole;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeyboardInteractiveConsoleClientAuthentication
extends AbstractKeyboardInteractiveClientAuthentication {
    private final TextConsole console;

    public static KeyboardInteractiveConsoleClientAuthentication systemConsoleAuthentication(MessageCodec$Factory factory, String username) {
        return new KeyboardInteractiveConsoleClientAuthentication(factory, username, TextConsole.system());
    }

    public static KeyboardInteractiveConsoleClientAuthentication systemConsoleAuthentication(String username) {
        return new KeyboardInteractiveConsoleClientAuthentication(KeyboardInteractiveMessages.defaultMessages(), username, TextConsole.system());
    }

    public KeyboardInteractiveConsoleClientAuthentication(MessageCodec$Factory factory, String username, TextConsole console) {
        super(factory, username);
        // A null console is rejected at construction, so responsesFor never has to check it.
        NullCheck.notNull(console);
        this.console = console;
    }

    @Override
    protected List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) throws Exception {
        this.console.print(name);
        // When this flag is set, every answer is appended in prompt order; when it is clear, the
        // method returns the still-empty list right after the first line is read.
        boolean bl = AbstractClientAuthentication.secondaryFlowFlag();
        this.console.print(instruction);
        List<String> responses = new ArrayList<>(prompts.size());
        Iterator<UserAuthInfoRequestPrompt> iterator = prompts.iterator();
        while (iterator.hasNext()) {
            UserAuthInfoRequestPrompt prompt = iterator.next();
            // A failure from readLine happens outside the try and propagates as is; rethrow also
            // returns its argument unchanged.
            String response = this.console.readLine(prompt.prompt);
            try {
                if (!bl) return responses;
                responses.add(response);
                if (bl) continue;
            }
            catch (Exception exception) {
                throw KeyboardInteractiveConsoleClientAuthentication.rethrow(exception);
            }
            break;
        }
        return responses;
    }

    private static Exception rethrow(Exception exception) {
        return exception;
    }
}
