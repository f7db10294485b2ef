/*
 * Runs the client side of SSH public-key user authentication for one key pair. authenticate first
 * sends a request carrying only the key's algorithm name and encoded public key, and requires the
 * server to answer with a key-acceptable message. Only then does it send a second request that
 * adds a signature over the session identifier and the request fields. All three builders look up
 * the key format from the same key pair, so the algorithm name and key blob agree between the
 * query, the signed data and the final request.
 */
package com.elrorio.inet.ssh.authentication.methods;

import com.elrorio.inet.core.KeyCredentials;
import com.elrorio.inet.ssh.authentication.AuthenticationClient;
import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthPkOk;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.transport.AlgorithmFactory;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;

public class PublicKeyMethodClient extends MethodClient {
	public static final String NAME;
	/**
	 * Class registered for message number 60; it is loaded by name on the first authenticate call
	 * and reused from this field afterwards.
	 */
	static Class messageClass;
	private static String[] strings;
    static {
		// NAME is the method name placed in both requests and in the signed data.
		NAME = decode("".toCharArray());
		strings = new String[] {
			decode("".toCharArray())
			, decode("".toCharArray())
			, decode("".toCharArray())
		};
    }

	// XOR-decodes a masked string literal with a repeating five-value key
	private static String decode(char[] c) {
		int len = c.length;
		for (int i = 0; len > i; i++) {
			char ch = c[i];
			char ch2 = 0;
			switch (i % 5)
			{
				default:
					ch2 = 70;
					break;
				case 0:
					ch2 = 99;
					break;
				case 1:
					ch2 = 97;
					break;
				case 2:
					ch2 = 102;
					break;
				case 3:
					ch2 = 97;
					break;
			}
			// XOR with the same key value restores the character; the key value is chosen by i %
			// 5, so index 7 uses 102 and indices 4, 9 and so on use the default 70.
			c[i] = (char) (ch ^ ch2);
		}
		return new String(c).intern();
	}

    public PublicKeyMethodClient(AuthenticationClient client) {
        super(NAME,client);
    }

    /**
     * The credentials, the destination and the key pair must be non-null, and the call order is
     * fixed, because the signed request is only sent after the server has accepted the unsigned
     * one.
     */
    public void authenticate(KeyCredentials credentials, String destination) throws IOException, AuthenticationException {
        Checks.notNull(credentials);
        Checks.notNull(destination);
        Checks.notNull(credentials.getKeyPair());
        // Registering number 60 before the first request lets the transport turn the server's
        // reply into a typed message that assertPkOk can test.
        client.registerMessage(60,
		messageClass != null ? messageClass : (messageClass = loadClass(strings[2])));
        Message request = createInitialRequest(credentials,destination);
        Message response = sendAuthenticationRequest(request);
        // Any other reply stops authentication here with an AuthenticationException, before any
        // signature is computed.
        assertPkOk(response);
        request = createPublicKeyRequest(credentials,destination);
        assertSuccess(sendAuthenticationRequest(request));
    }

    protected void assertPkOk(Message message) throws AuthenticationException {
        boolean okay =  (message instanceof SshMsgUserauthPkOk);
        if (!okay){
            throw new AuthenticationException(strings[0] + message);
        }
    }

    protected Message createInitialRequest(KeyCredentials credentials, String destination) throws AuthenticationException {
        KeyPair keys = credentials.getKeyPair();
        SshMsgUserauthRequest msg = null;
        try {
            KeyFormat keyFormat = createKeyFormat(keys);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // FALSE marks a query without a signature; SshString length-prefixes the algorithm
            // name and then the public key blob.
            SshBoolean.FALSE.writeTo(bout);
            SshString.writeByteArrayTo(keyFormat.getAlgorithm().getBytes(strings[1]), bout);
            SshString.writeByteArrayTo(keyFormat.format(keys.getPublic()),bout);
            msg = new SshMsgUserauthRequest(credentials.getUsername(),destination,NAME,bout.toByteArray());
        } catch (Exception constructor) {
            throw new AuthenticationException(constructor);
        }
        return msg;
    }

    /**
     * Maps the public key's JCA algorithm name to an SSH key format, building a new
     * AlgorithmFactory on each call, and turns lookup errors into AuthenticationException.
     */
    private KeyFormat createKeyFormat(KeyPair keys) throws AuthenticationException {
        AlgorithmFactory factory = new AlgorithmFactory();
        String algorithm = keys.getPublic().getAlgorithm();
        try {
            return factory.getSshKeyFormat(algorithm);
        } catch (Exception constructor) {
            throw new AuthenticationException(constructor);
        }
    }

    protected Message createPublicKeyRequest(KeyCredentials u, String destination) throws AuthenticationException {
        KeyPair keys = u.getKeyPair();
        KeyFormat keyFormat = createKeyFormat(keys);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        SshMsgUserauthRequest msg = null;
        try {
            // TRUE marks a signed request; the fields follow the same order as the query, with the
            // signature blob appended last.
            SshBoolean.TRUE.writeTo(bout);
            SshString.writeByteArrayTo(keyFormat.getAlgorithm().getBytes(strings[1]), bout);
            SshString.writeByteArrayTo(keyFormat.format(keys.getPublic()), bout);
            byte[] sig = createSignature(u, destination);
            SshString.writeByteArrayTo(sig, bout);
            msg = new SshMsgUserauthRequest(u.getUsername(),destination,NAME,bout.toByteArray());
        } catch (Exception constructor) {
            throw new AuthenticationException(constructor);
        }
        return msg;
    }

    /**
     * Builds the data the server verifies: the session identifier, the byte 50, the user name, the
     * destination, the method name, a true flag, the algorithm and the public key, with each
     * string length-prefixed, then signs it with the private key. If this order differs from the
     * one the server rebuilds, the signature check fails.
     */
    private byte[] createSignature(KeyCredentials u, String destination) throws AuthenticationException {
        KeyFormat keyFormat = createKeyFormat(u.getKeyPair());
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            SshString.writeByteArrayTo(client.getSessionId(), bout);
            SshByte.writeIntTo(50,bout);
            SshString.writeByteArrayTo(u.getUsername().getBytes(strings[1]),bout);
            SshString.writeByteArrayTo(destination.getBytes(strings[1]),bout);
            SshString.writeByteArrayTo(NAME.getBytes(strings[1]),bout);
            SshBoolean.writeBooleanTo(true,bout);
            SshString.writeByteArrayTo(keyFormat.getAlgorithm().getBytes(strings[1]),bout);
            SshString.writeByteArrayTo(keyFormat.format(u.getKeyPair().getPublic()),bout);
            byte[] data = bout.toByteArray();
            return keyFormat.sign(data,u.getKeyPair().getPrivate());
        } catch (Exception constructor) {
            throw new AuthenticationException(constructor);
        }
    }

	/**
	 * Turns a missing class into the unchecked NoClassDefFoundError, so the conditional expression
	 * in authenticate needs no try block.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
