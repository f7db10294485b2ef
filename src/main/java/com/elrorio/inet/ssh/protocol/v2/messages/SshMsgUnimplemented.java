/*
 * Carries one packet sequence number. handlerClass names the handler interface, accept passes this
 * message and its context to that handler, and toString prints a fixed prefix, the number and a
 * closing brace.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.message.context.MessageContext;

public class SshMsgUnimplemented extends Message<SshMsgUnimplemented$Handler> {

    /**
     * Held as a signed int with no range check, so any value, including a negative one, is kept
     * and printed as is.
     */
    public final int packetSequenceNumber;

    public SshMsgUnimplemented(int packetSequenceNumber) {
        this.packetSequenceNumber = packetSequenceNumber;
    }

    /**
     * Names the handler interface that receives this message type.
     */
    @Override
    public Class handlerClass() {
        return SshMsgUnimplemented$Handler.class;
    }

    /**
     * Hands this message and the given context to the handler's handle method.
     */
    @Override
    public void accept(SshMsgUnimplemented$Handler handler, MessageContext<Message> messageContext) {
        handler.handle(this, messageContext);
    }

    @Override
    public String toString() {
        // Example: for sequence number 42, the result is prefix followed by 42}.
        return prefix + packetSequenceNumber + '}';
    }

    /*__________________________STRING LITERALS__________________________*/

    private static final String prefix;

    static {
        // Runs once at class load and sets prefix at the end, before any instance exists.
        char[] chars = "".toCharArray();
        // XOR-decodes the literal
        for (int idx = 0; idx < chars.length; idx++) {
            int ord;
            // Selects the per-position value by idx mod 7, so the mask pattern repeats every seven
            // chars.
            switch (idx % 7) {
                case 0:
                    ord = 17;
                    break;
                case 1:
                    ord = 68;
                    break;
                case 2:
                    ord = 90;
                    break;
                case 3:
                    ord = 96;
                    break;
                case 4:
                    ord = 79;
                    break;
                case 5:
                    ord = 123;
                    break;
                default:
                    ord = 120;
                    break;
            }
            // Example: idx 4 gives idx mod 7 equal to 4, so that char is XORed with 110 ^ 79.
            chars[idx] = (char) (chars[idx] ^ (110 ^ ord));
        }
        // intern makes every instance share one pooled prefix String.
        prefix = new String(chars).intern();
    }
}
