/*
 * Represents a message with no fields. handlerClass names its handler interface, accept passes
 * this message to that handler with its context, and toString returns fixed text built once when
 * the class loads.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.message.context.MessageContext;

public class SshMsgNewKeys extends Message<SshMsgNewKeys$Handler> {

    /**
     * Names the handler interface that receives this message type.
     */
    @Override
    public Class handlerClass() {
        return SshMsgNewKeys$Handler.class;
    }

    /**
     * Delivers this message and the given context to the handler's single handle method.
     */
    @Override
    public void accept(SshMsgNewKeys$Handler handler, MessageContext<Message> messageContext) {
        handler.handle(this, messageContext);
    }

    /**
     * With no fields to show, every call returns the same interned prefix.
     */
    @Override
    public String toString() {
        return prefix;
    }

    /*__________________________STRING LITERALS__________________________*/

    private static final String prefix;

    static {
        // Runs once at class load and assigns prefix at the end, so prefix is set before any
        // instance can call toString.
        char[] chars = "".toCharArray();
        // XOR-decodes the literal
        for (int idx = 0; idx < chars.length; idx++) {
            int ord;
            // The value depends only on idx mod 7, so idx 0, 7 and 14 all take the first case.
            switch (idx % 7) {
                case 0:
                    ord = 87;
                    break;
                case 1:
                    ord = 46;
                    break;
                case 2:
                    ord = 89;
                    break;
                case 3:
                    ord = 57;
                    break;
                case 4:
                    ord = 4;
                    break;
                case 5:
                    ord = 127;
                    break;
                default:
                    ord = 5;
                    break;
            }
            // Example: idx 9 gives idx mod 7 equal to 2, so that char is XORed with 117 ^ 89.
            chars[idx] = (char) (chars[idx] ^ (117 ^ ord));
        }
        // intern returns the pooled instance, so every toString call returns the same String
        // object.
        prefix = new String(chars).intern();
    }
}
