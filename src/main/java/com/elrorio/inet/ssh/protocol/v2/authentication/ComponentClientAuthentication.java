/*
 * Combines several client authentications into one that tries them in list order against the same
 * transport connection and service. applyTo stops at the first entry whose applyTo returns
 * normally. An entry that throws a partial-success exception, or any other exception, passes
 * control to the next entry. Ordinary failures are remembered so that one can be rethrown once the
 * list runs out.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.NullCheck;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ComponentClientAuthentication
implements ClientAuthentication {
    /**
     * Held as passed in, not copied; the varargs constructor wraps its array with Arrays.asList,
     * so the list is fixed-size and backed by that array.
     */
    private final List<ClientAuthentication> entries;
    private static final String prefix;

    public ComponentClientAuthentication(List<ClientAuthentication> entries) {
        // A null list is rejected here; an empty list is accepted, and then applyTo reaches its
        // final throw without trying anything.
        NullCheck.notNull(entries);
        this.entries = entries;
    }

    public ComponentClientAuthentication(ClientAuthentication ... authentications) {
        this(Arrays.asList(authentications));
    }

    @Override
    public void applyTo(TransportConnection connection, String connectService) throws Exception {
        Exception exception = null;
        // The loop's shape depends on this flag: when it is false, each pass takes the next entry
        // from the iterator until the entries run out.
        boolean bl = AbstractClientAuthentication.primaryFlowFlag();
        Iterator<ClientAuthentication> iterator = this.entries.iterator();
        while (bl || iterator.hasNext()) {
            Object next = bl ? iterator : iterator.next();
            ClientAuthentication authentication = (ClientAuthentication) next;
            try {
                authentication.applyTo(connection, connectService);
                return;
            }
            catch (ClientAuthentication$PartialSuccessException partialSuccessException) {
                // partial success: go on with the next authentication
            }
            catch (Exception e) {
                // Only ordinary failures overwrite this, so after several failures the one from
                // the latest entry is thrown; partial successes leave it untouched.
                exception = e;
            }
            if (bl) break;
        }
        // If no entry threw an ordinary exception (an empty list, or only partial successes),
        // exception is still null here and the throw raises a NullPointerException.
        throw exception;
    }

    public List<ClientAuthentication> authentications() {
        return this.entries;
    }

    @Override
    public String toString() {
        // Renders as the decoded prefix, the list's own toString, then a closing brace.
        return prefix + this.entries + '}';
    }

    static {
        // Decodes the obfuscated string constant.
        char[] chars = "".toCharArray();
        // Each char is XORed with 5 combined with one of seven masks picked by its position modulo
        // 7; for example, position 8 uses the case 1 mask.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 24;
                    break;
                case 4:
                    mask = 68;
                    break;
                case 5:
                    mask = 80;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (5 ^ mask));
        }
        prefix = new String(chars).intern();
    }
}
