/*
 * Represents a message with no fields. handlerClass names its handler interface, accept passes
 * this message and its context to that handler, and toString returns fixed text decoded once when
 * the class loads.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.message.context.MessageContext;

public class SshMsgRequestFailure extends Message<SshMsgRequestFailure$Handler> {

    /**
     * Names the handler interface that receives this message type.
     */
    @Override
    public Class handlerClass() {
        return SshMsgRequestFailure$Handler.class;
    }

    /**
     * Hands this message and the given context to the handler's handle method.
     */
    @Override
    public void accept(SshMsgRequestFailure$Handler handler, MessageContext<Message> messageContext) {
        handler.handle(this, messageContext);
    }

    /**
     * With no fields, the output is the same interned prefix on every call.
     */
    @Override
    public String toString() {
        return prefix;
    }

    /*__________________________STRING LITERALS__________________________*/

    private static final String prefix;

    static {
        // Runs once during class initialization and assigns prefix at the end, so prefix is set
        // before any instance exists.
        char[] chars = "".toCharArray();
        // XOR-decodes the literal
        for (int idx = 0; idx < chars.length; idx++) {
            int ord;
            // Picks the per-position value by idx mod 7, so chars seven positions apart share a
            // mask.
            switch (idx % 7) {
                case 0:
                    ord = 15;
                    break;
                case 1:
                    ord = 88;
                    break;
                case 2:
                    ord = 80;
                    break;
                case 3:
                    ord = 31;
                    break;
                case 4:
                    ord = 54;
                    break;
                case 5:
                    ord = 116;
                    break;
                default:
                    ord = 50;
                    break;
            }
            // Example: idx 9 gives idx mod 7 equal to 2, so that char is XORed with 12 ^ 80.
            chars[idx] = (char) (chars[idx] ^ (12 ^ ord));
        }
        // intern makes every toString call return the same pooled String object.
        prefix = new String(chars).intern();
    }
}
