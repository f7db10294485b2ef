/*
 * Answers keyboard-interactive prompts by matching each prompt text against an ordered list of
 * regex rules and sending the response of the first rule that matches. responsesFor walks the
 * prompts and calls responseFor on each. responseFor scans the rules and throws when none fits,
 * which aborts the whole round. The factory methods use
 * KeyboardInteractiveMessages.defaultMessages as the codec factory.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec$Factory;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.NullCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class KeyboardInteractiveRegexClientAuthentication
extends AbstractKeyboardInteractiveClientAuthentication {
    /**
     * Order matters: when several regexes match the same prompt, the earliest entry wins.
     */
    private final List<KeyboardInteractiveRegexClientAuthentication$Entry> entries;
    private static final String noMatchPrefix;

    public static KeyboardInteractiveRegexClientAuthentication defaultAuthentication(String username, List<KeyboardInteractiveRegexClientAuthentication$Entry> entries) {
        return new KeyboardInteractiveRegexClientAuthentication(KeyboardInteractiveMessages.defaultMessages(), username, entries);
    }

    public static KeyboardInteractiveRegexClientAuthentication defaultAuthentication(String username, KeyboardInteractiveRegexClientAuthentication$Entry ... entries) {
        return new KeyboardInteractiveRegexClientAuthentication(KeyboardInteractiveMessages.defaultMessages(), username, entries);
    }

    public KeyboardInteractiveRegexClientAuthentication(MessageCodec$Factory factory, String username, List<KeyboardInteractiveRegexClientAuthentication$Entry> entries) {
        super(factory, username);
        NullCheck.notNull(entries);
        this.entries = entries;
    }

    public KeyboardInteractiveRegexClientAuthentication(MessageCodec$Factory factory, String username, KeyboardInteractiveRegexClientAuthentication$Entry ... entries) {
        this(factory, username, Arrays.asList(entries));
    }

    @Override
    protected List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) throws Exception {
        List<String> responses = new ArrayList<>(prompts.size());
        // When this flag is clear, each prompt's response is appended in order; when it is set,
        // the method returns the still-empty list after the first prompt has been resolved.
        boolean bl = AbstractClientAuthentication.primaryFlowFlag();
        Iterator<UserAuthInfoRequestPrompt> iterator = prompts.iterator();
        while (iterator.hasNext()) {
            UserAuthInfoRequestPrompt prompt = iterator.next();
            // Resolved before the flag check, so a prompt that matches no rule throws even on the
            // path that returns early.
            String response = this.responseFor(prompt.prompt);
            try {
                if (bl) return responses;
                responses.add(response);
                if (!bl) continue;
            }
            catch (Exception exception) {
                throw KeyboardInteractiveRegexClientAuthentication.rethrow(exception);
            }
            break;
        }
        return responses;
    }

    private String responseFor(String prompt) throws Exception {
        // With this flag clear, the first pass through the loop returns the prompt text itself;
        // with it set, the entries are tested in order.
        boolean bl = AbstractClientAuthentication.secondaryFlowFlag();
        for (KeyboardInteractiveRegexClientAuthentication$Entry entry : this.entries) {
            try {
                if (!bl) {
                    return prompt;
                }
                // String.matches anchors the regex at both ends: a rule with regex
                // (?i).*password.* and response secret turns the prompt "Password: " into secret,
                // while the plain regex password would not match that prompt.
                if (prompt.matches(entry.regex)) {
                    return entry.response;
                }
            }
            catch (Exception exception) {
                // A PatternSyntaxException from a malformed regex lands here and is rethrown
                // unchanged, since rethrow returns its argument.
                throw KeyboardInteractiveRegexClientAuthentication.rethrow(exception);
            }
            if (!bl) break;
        }
        // Reached when no rule matches or the list is empty; the message is the decoded prefix
        // followed by the prompt text.
        throw new Exception(noMatchPrefix + prompt);
    }

    private static Exception rethrow(Exception exception) {
        return exception;
    }

    static {
        // Decodes the obfuscated string constant.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 116;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 2;
                    break;
                case 4:
                    mask = 119;
                    break;
                case 5:
                    mask = 3;
                    break;
                default:
                    mask = 33;
                    break;
            }
            // XORs each char with 77 combined with one of seven masks picked by its position
            // modulo 7.
            chars[i] = (char) (chars[i] ^ (77 ^ mask));
        }
        noMatchPrefix = new String(chars).intern();
    }
}
