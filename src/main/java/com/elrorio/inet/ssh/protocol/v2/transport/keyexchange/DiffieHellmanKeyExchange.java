/*
 * Runs the arithmetic behind a Diffie-Hellman key exchange over a fixed group (modulus p,
 * generator g) for subclasses that drive the exchange messages. It generates a local key pair,
 * checks public values, derives the shared secret K from the peer's public value, and hashes the
 * exchange transcript into the exchange hash. It also builds the host-key blob, and it picks the
 * key generator, digest and public-key codec from the stored provider. generateKeyPair, createHash
 * and hostKeyBlobFor all read the same flag from ComponentClientKeyExchangeFactory.Entry, so that
 * flag must be set before they run. Algorithm names and messages come from a string table filled
 * once in the static initializer.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.crypto.DigestHash;
import com.elrorio.crypto.Hash;
import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.NullCheck;
import com.elrorio.util.io.ByteOutput;
import com.elrorio.util.io.Encoder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public abstract class DiffieHellmanKeyExchange {

    /**
     * Upper bound on how many key pairs are generated while looking for one whose public value
     * passes publicKeyValid, so a generator that keeps producing rejected values cannot loop
     * forever.
     */
    protected static final int MAX_KEY_GENERATION_ATTEMPTS = 100;
    private static final String[] strings;

    /**
     * May be a provider name (String), a Provider instance or null. The constructor does not check
     * it, unlike the other fields.
     */
    protected final Object provider;
    protected final BigInteger p;
    protected final BigInteger g;
    protected final String hashAlgorithm;
    protected final MessageCodec.Factory codecFactory;


    public DiffieHellmanKeyExchange(MessageCodec.Factory codecFactory,
                                    BigInteger p,
                                    BigInteger g,
                                    String hashAlgorithm,
                                    Object provider) {

        NullCheck.checkNotNull(codecFactory);
        this.codecFactory = codecFactory;

        NullCheck.checkNotNull(p);
        this.p = p;

        NullCheck.checkNotNull(g);
        this.g = g;

        NullCheck.checkNotNull(hashAlgorithm);
        this.hashAlgorithm = hashAlgorithm;
        this.provider = provider;
    }

    /**
     * When the flag is set, a String provider selects the generator by provider name, a Provider
     * instance is used directly, and anything else falls back to the platform's default lookup.
     * The generator is initialized with this exchange's p and g.
     */
    protected KeyPair generateKeyPair() throws Exception {
        String flag = ComponentClientKeyExchangeFactory.Entry.flag();

        KeyPairGenerator kpg;
        boolean match = provider instanceof String;
        if (flag != null && match) {
            kpg = KeyPairGenerator.getInstance(strings[7], (String) provider);
        } else {
            if (flag != null) {
                match = provider instanceof Provider;
            }
            if (match) {
                kpg = KeyPairGenerator.getInstance(strings[0], (Provider) provider);
            } else {
                kpg = KeyPairGenerator.getInstance(strings[0]);
            }
        }

        kpg.initialize(new DHParameterSpec(p, g));

        // Regenerates until the public value y passes publicKeyValid, returning the first pair
        // that does.
        for (int i = 0; i < MAX_KEY_GENERATION_ATTEMPTS; ++i) {

            KeyPair kp = kpg.genKeyPair();
            BigInteger pubKey = ((DHPublicKey) kp.getPublic()).getY();
            if (flag == null) {
                break;
            }
            if (publicKeyValid(pubKey)) {
                return kp;
            }
        }

        throw new Exception(strings[4]);
    }

    /**
     * Accepts only 1 < y < p-1, so the degenerate values 0, 1 and p-1 are refused. For example,
     * with p = 23 the values 2 through 21 pass, while 1 and 22 fail.
     */
    protected boolean publicKeyValid(BigInteger pubKey) {

        if ( pubKey.compareTo(BigInteger.ONE) > 0
        && pubKey.compareTo(p.subtract(BigInteger.ONE)) < 0) {
            return true;
        }
        else {
            return false;
        }
    }
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		String[] strings = DiffieHellmanKeyExchange.strings;

		builder.append(strings[6]).append(this.codecFactory).append(strings[1]).append(this.p)
				.append(strings[3]).append(this.g).append(strings[5]).append(this.hashAlgorithm).append('\'')
				.append(strings[2]).append(this.provider).append('}');

		return builder.toString();
	}

    /**
     * Provider selection follows generateKeyPair: a name, then a Provider instance, then no
     * provider.
     */
    protected DigestHash createHash() throws Exception {
        String flag = ComponentClientKeyExchangeFactory.Entry.flag();

        boolean match = provider instanceof String;
        if (flag != null && match) {
            return DigestHash.create(this.hashAlgorithm, (String) this.provider);
        }
        if (flag != null) {
            match = provider instanceof Provider;
        }
        if (match) {
            return DigestHash.create(this.hashAlgorithm, (Provider) this.provider);
        }
        return DigestHash.create(this.hashAlgorithm, (String) null);
    }

    /**
     * Computes K = f^x mod p and returns it already mpint-encoded, which is the form
     * exchangeHashFor appends. For example, with p = 23, x = 6 and f = 19, 19^6 mod 23 = 2.
     */
    protected byte[] computeSharedSecret(BigInteger privateKey, BigInteger receivedPubKey) throws Exception {

        BigInteger k = receivedPubKey.modPow(privateKey, p);
        ByteOutput buf = new ByteOutput();
        MpintCodec.writeValue(k, buf);
        return buf.toBytes();
    }

    /**
     * Serializes the transcript in a fixed order: both identification strings, both KEXINIT
     * payloads, the host key blob, e, f, and then K. The peer hashes the same order, so reordering
     * any field yields a different hash and the exchange fails.
     */
    protected byte[] exchangeHashFor(Hash hash,
                                     IdentificationString localIdentification,
                                     IdentificationString remoteIdentification,
                                     SshMsgKexInit localKexInit,
                                     SshMsgKexInit remoteKexInit,
                                     byte[] hostKey,
                                     BigInteger e,
                                     BigInteger f,
                                     byte[] k) throws Exception {

        ByteOutput buf = new ByteOutput();

        StringCodec.writeValue(localIdentification.rawData, buf);
        StringCodec.writeValue(remoteIdentification.rawData, buf);
        StringCodec.writeValue(localKexInit.rawData, buf);
        StringCodec.writeValue(remoteKexInit.rawData, buf);
        StringCodec.writeValue(hostKey, buf);
        MpintCodec.writeValue(e, buf);
        MpintCodec.writeValue(f, buf);
        // k is written raw because computeSharedSecret already mpint-encoded it; wrapping it again
        // would change the hash.
        buf.write(k);

        // Resets first so data left in a reused Hash instance does not leak into this digest.
        return hash.reset().update(buf.buffer(), 0, buf.length()).digest();
    }

    /**
     * Encodes the public key into its wire-format blob with a PublicKeyCodec bound to the same
     * provider choice used elsewhere in this class.
     */
    protected byte[] hostKeyBlobFor(PublicKey pubKey) throws Exception {
        String flag = ComponentClientKeyExchangeFactory.Entry.flag();
        ByteOutput buf = new ByteOutput();

        Encoder codec;
        boolean match = provider instanceof String;
        if (flag != null && match) {
            codec = PublicKeys.init(new PublicKeyCodec(), (String) this.provider);
        } else {
            if (flag != null) {
                match = provider instanceof Provider;
            }
            if (match) {
                codec = PublicKeys.init(new PublicKeyCodec(), (Provider) this.provider);
            } else {
                codec = PublicKeys.init(new PublicKeyCodec(), (String) null);
            }
        }

		codec.write(pubKey, buf);

        return buf.toBytes();
    }

	// decodes the string table; each chunk is preceded by its length
	static {
		String[] result = new String[8];
		int resultIndex = 0;

		String data = "";
		int chunkLength = 2;
		int key = 42;
		boolean lastBlock = false;
		int pos = -1;

		while (true) {
			pos++;
			char[] value = data.substring(pos, pos + chunkLength).toCharArray();

			for (int m = 0; m < value.length; m++) {
				int k;
				switch (m % 7) {
				case 0:
					k = 10;
					break;
				case 1:
					k = 7;
					break;
				case 2:
					k = 42;
					break;
				case 3:
					k = 11;
					break;
				case 4:
					k = 96;
					break;
				case 5:
					k = 85;
					break;
				default:
					k = 117;
					break;
				}
				// Each character is XORed with the block's key combined with a per-position key
				// that repeats every 7 characters.
				value[m] = (char) (value[m] ^ (key ^ k));
			}

			result[resultIndex++] = new String(value).intern();

			pos += chunkLength;
			if (pos < data.length()) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}

			// the remaining strings are packed in a second block with their own key
			data = "";
			chunkLength = '\'';
			key = 92;
			lastBlock = true;
			pos = -1;
		}

		strings = result;
		// KEY_ALGORITHM is the first table entry, the same name generateKeyPair passes when it
		// does not look up by provider name.
		KEY_ALGORITHM = strings[0];
	}

    protected static final String KEY_ALGORITHM;

   
}
