/*
 * Carries one service name, given either as a string or as a ServiceType. handlerClass and accept
 * route the message to its handler, and toString prints a fixed prefix, the name, a single quote
 * and a closing brace.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.NullCheck;
import com.elrorio.util.message.context.MessageContext;

public class SshMsgServiceAccept extends Message<SshMsgServiceAccept$Handler> {

    /**
     * Stored as given after the null check; nothing checks that it names a known service.
     */
    public final String serviceName;

    /**
     * Every name is stored through this constructor, so the ServiceType constructor gets the same
     * null check.
     */
    public SshMsgServiceAccept(String serviceName) {
        NullCheck.notNull(serviceName);
        this.serviceName = serviceName;
    }

    /**
     * Reads serviceType.name directly, so a null serviceType throws NullPointerException here
     * before any null check runs.
     */
    public SshMsgServiceAccept(ServiceType serviceType) {
        this(serviceType.name);
    }

    @Override
    public Class handlerClass() {
        return SshMsgServiceAccept$Handler.class;
    }

    /**
     * Takes a raw MessageContext to match its handler interface's signature, and passes this
     * message and that context to handle.
     */
    @Override
    public void accept(SshMsgServiceAccept$Handler handler, MessageContext messageContext) {
        handler.handle(this, messageContext);
    }

    /**
     * Example: for the service name abc, the result is prefix followed by abc'}.
     */
    @Override
    public String toString() {
        return prefix + serviceName + '\'' +
                '}';
    }

    /*__________________________STRING LITERALS__________________________*/

    private static final String prefix;

    static {
        // Runs once at class load and sets prefix at the end, so it is ready before any instance
        // can call toString.
        char[] chars = "".toCharArray();
        // XOR-decodes the literal
        for (int idx = 0; idx < chars.length; idx++) {
            int ord;
            // The value repeats with idx mod 7, so idx 0 and idx 7 get the same mask.
            switch (idx % 7) {
                case 0:
                    ord = 78;
                    break;
                case 1:
                    ord = 127;
                    break;
                case 2:
                    ord = 91;
                    break;
                case 3:
                    ord = 67;
                    break;
                case 4:
                    ord = 22;
                    break;
                case 5:
                    ord = 93;
                    break;
                default:
                    ord = 96;
                    break;
            }
            // Example: idx 10 gives idx mod 7 equal to 3, so that char is XORed with 21 ^ 67.
            chars[idx] = (char) (chars[idx] ^ (21 ^ ord));
        }
        // intern makes every instance share one pooled prefix String.
        prefix = new String(chars).intern();
    }
}
