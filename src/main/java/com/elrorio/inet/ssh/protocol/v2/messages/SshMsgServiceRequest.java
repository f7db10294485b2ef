/*
 * Carries one service name, given either as a string or as a ServiceType's name. handlerClass
 * names the handler interface, accept passes this message and its context to that handler, and
 * toString prints a fixed prefix, the name, a single quote and a closing brace.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.NullCheck;
import com.elrorio.util.message.context.MessageContext;

public class SshMsgServiceRequest extends Message<SshMsgServiceRequest$Handler> {

    /**
     * Stored as given once the null check has run; nothing limits which names are accepted.
     */
    public final String serviceName;

    /**
     * Every name is stored through this constructor, so the ServiceType constructor shares its
     * null check.
     */
    public SshMsgServiceRequest(String serviceName) {
        NullCheck.notNull(serviceName);
        this.serviceName = serviceName;
    }

    /**
     * Reads serviceType.name before delegating, so a null serviceType throws NullPointerException
     * here rather than reaching NullCheck.
     */
    public SshMsgServiceRequest(ServiceType serviceType) {
        this(serviceType.name);
    }

    @Override
    public Class handlerClass() {
        return SshMsgServiceRequest$Handler.class;
    }

    /**
     * Passes this message and the caller's context to the handler's handle method, so the handler
     * gets the concrete type without a cast.
     */
    @Override
    public void accept(SshMsgServiceRequest$Handler handler, MessageContext<Message> messageContext) {
        handler.handle(this, messageContext);
    }

    /**
     * Example: for the service name abc, the output is prefix followed by abc'}.
     */
    @Override
    public String toString() {
        return prefix +
                serviceName + '\'' +
                '}';
    }

    /*__________________________STRING LITERALS__________________________*/

    private static final String prefix;

    static {
        // Runs once during class initialization and assigns prefix last, so toString always finds
        // it set.
        char[] chars = "".toCharArray();
        // XOR-decodes the literal
        for (int idx = 0; idx < chars.length; idx++) {
            int ord;
            // Picks the mask part by idx mod 7, so every seventh char repeats the same case.
            switch (idx % 7) {
                case 0:
                    ord = 23;
                    break;
                case 1:
                    ord = 16;
                    break;
                case 2:
                    ord = 13;
                    break;
                case 3:
                    ord = 32;
                    break;
                case 4:
                    ord = 29;
                    break;
                case 5:
                    ord = 61;
                    break;
                default:
                    ord = 122;
                    break;
            }
            // Example: idx 12 gives idx mod 7 equal to 5, so that char is XORed with 57 ^ 61.
            chars[idx] = (char) (chars[idx] ^ (57 ^ ord));
        }
        // intern returns one pooled instance that every toString call shares.
        prefix = new String(chars).intern();
    }
}
