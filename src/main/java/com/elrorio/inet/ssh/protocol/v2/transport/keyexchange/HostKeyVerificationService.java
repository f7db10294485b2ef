/*
 * Declares the check a client runs on a server's host key, plus the exceptions it uses.
 * assertKeyValid either returns normally to accept the key or throws an OperationException.
 * InvalidHostKeyException records the rejected host and key. NULL accepts every key without
 * checking.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.util.NullCheck;

import java.net.InetAddress;
import java.security.PublicKey;

public interface HostKeyVerificationService {
    /**
     * Accepts any host and key; it never throws.
     */
    public HostKeyVerificationService NULL = new HostKeyVerificationService() {
        @Override
        public void assertKeyValid(InetAddress host, PublicKey hostKey) {
            //do nothing
        }
    };

    public void assertKeyValid(InetAddress host, PublicKey hostKey) throws OperationException;

    public class InvalidHostKeyException extends OperationException {

        private static final long serialVersionUID = 1361814658990574111L;
        /**
         * Filled in the static initializer below by XORing each character with 25 combined with a
         * per-position key repeating every 7 characters.
         */
        private static final String MESSAGE;
        public final InetAddress host;
        public final PublicKey key;

        static {

            char[] value = "".toCharArray();
            for(int i =0; i < value.length; i++) {
				int k;
				switch (i % 7) {
				case 0:
					k = 74;
					break;
				case 1:
					k = 32;
					break;
				case 2:
					k = 29;
					break;
				case 3:
					k = 99;
					break;
				case 4:
					k = 29;
					break;
				case 5:
					k = 7;
					break;
				default:
					k = 17;
					break;
				}
				value[i]=(char)(value[i]^(25^k));
			}
			MESSAGE = new String(value).intern();
        }

        public InvalidHostKeyException(InetAddress host, PublicKey key) {

            // The message is passed to super before the null checks, so a null host or key fails
            // only after the superclass constructor has run.
            super(MESSAGE);

            NullCheck.checkNotNull(host);
            this.host = host;

            NullCheck.checkNotNull(key);
            this.key = key;
        }
    }

    public class OperationException extends Exception {

        private static final long serialVersionUID = -8196168395850634791L;

        /**
         * When the flag is set, a Throwable that is not already an OperationException is wrapped
         * as a cause, and an existing OperationException is returned unchanged.
         */
        public static OperationException wrap(Throwable e) {
			String flag = ComponentClientKeyExchangeFactory.Entry.flag();
            if (flag != null && !(e instanceof OperationException)) {
                return new OperationException(e);
            }
            return (OperationException) e;
        }

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        public OperationException(Throwable cause) {
            // Falls back to cause.toString() when the cause has no message, so the wrapper still
            // carries readable text.
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }
}
