package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.crypto.JcaDigest;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.ComponentSigner;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signer;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signers;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexGroup;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexReply;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequest;
import com.elrorio.util.NullCheck;
import com.elrorio.util.net.transport.Transport;
import com.elrorio.util.security.SecurityProviders;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class DiffieHellmanGroupClientKeyExchange extends DiffieHellmanGroupKeyExchange implements ClientKeyExchange {

  public static final int DEFAULT_MIN = DiffieHellmanGroup.GROUP_1.p.bitLength();
  public static final int DEFAULT_N   = DiffieHellmanGroup.GROUP_14.p.bitLength();
  public static final int DEFAULT_MAX = DiffieHellmanGroup.GROUP_18.p.bitLength();

  private static final int MIN_MODULUS_BITS = 1024;
  private static final int MAX_MODULUS_BITS = 8192;

  private final int minBits;
  private final int preferredBits;
  private final int maxBits;
  private final boolean verifySignatures;

  private static final String[] CLIENT_STRINGS;

  // Strings are stored masked and decoded once when the class is loaded.
  static {
    String[] strings = new String[6];
    int count = 0;
    count = decodeClientStrings(strings, count, "", '\u0016', 43);
    decodeClientStrings(strings, count, "", '\u0004', 1);
    CLIENT_STRINGS = strings;
  }

  private static int decodeClientStrings(String[] out, int count, String data, int firstLength, int key) {
    int index = 0;
    int length = firstLength;
    while (true) {
      out[count++] = unmaskClient(data.substring(index, index + length), key);
      index += length;
      if (index >= data.length()) {
        return count;
      }
      // each further segment is preceded by its length
      length = data.charAt(index);
      index++;
    }
  }

  private static String unmaskClient(String segment, int key) {
    char[] chars = segment.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 33;
          break;
        case 1:
          mask = 78;
          break;
        case 2:
          mask = 55;
          break;
        case 3:
          mask = 56;
          break;
        case 4:
          mask = 102;
          break;
        case 5:
          mask = 8;
          break;
        default:
          mask = 9;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(
    MessageCodec.Factory codecFactory,
    String hashAlgorithm,
    boolean verifySignatures,
    String provider
  ) {
    return new DiffieHellmanGroupClientKeyExchange(
      codecFactory,
      hashAlgorithm,
      provider,
      DEFAULT_MIN,
      DEFAULT_N,
      DEFAULT_MAX,
      verifySignatures
    );
  }

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(
    MessageCodec.Factory codecFactory,
    String hashAlgorithm,
    boolean verifySignatures,
    Provider provider
  ) {
    return new DiffieHellmanGroupClientKeyExchange(
      codecFactory,
      hashAlgorithm,
      provider,
      DEFAULT_MIN,
      DEFAULT_N,
      DEFAULT_MAX,
      verifySignatures
    );
  }

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(
    String hashAlgorithm,
    boolean verifySignatures,
    String provider
  ) {
    return defaultExchange(
      DiffieHellmanKeyGroupExchangeMessages.defaultMessages(provider),
      hashAlgorithm,
      verifySignatures,
      provider
    );
  }

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(
    String hashAlgorithm,
    boolean verifySignatures,
    Provider provider
  ) {
    return defaultExchange(
      DiffieHellmanKeyGroupExchangeMessages.defaultMessages(provider),
      hashAlgorithm,
      verifySignatures,
      provider
    );
  }

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(
    String hashAlgorithm,
    boolean verifySignatures
  ) {
    return defaultExchange(
      hashAlgorithm,
      verifySignatures,
      SecurityProviders.defaultProvider()
    );
  }

  /**
   * @param minBits       Minimal guaranteed size of modulus (p)
   * @param preferredBits Preferred size of modulus (p)
   * @param maxBits       Maximum size of modulus (p)
   */
  public DiffieHellmanGroupClientKeyExchange(
    MessageCodec.Factory codecFactory,
    String hashAlgorithm,
    Object provider,
    int minBits, int preferredBits, int maxBits,
    boolean verifySignatures
  ) {
    super(codecFactory, hashAlgorithm, provider);

    NullCheck.checkArgument(
      MIN_MODULUS_BITS <= minBits && minBits <= preferredBits && preferredBits <= maxBits && maxBits <= MAX_MODULUS_BITS,
      CLIENT_STRINGS[0]
    );

    this.minBits = minBits;
    this.preferredBits = preferredBits;
    this.maxBits = maxBits;
    this.verifySignatures = verifySignatures;
  }

  /**
   * Runs the client side of the Diffie-Hellman group exchange.
   */
  @Override
  public KeyExchangeResult exchangeKeys(
    Transport<Message> transport,
    ClientSession session,
    HostKeyVerificationService hostKeyVerificationService
  ) throws Exception {
    codecFactory.update(session.messageCodec);

    transport.write(
      new SshMsgKexDhGexRequest(minBits, preferredBits, maxBits)
    );

    // SSH_MSG_KEX_DH_GEX_GROUP: mpint p (prime modulus),
    // mpint g (generator for subgroup of GF(p))
    SshMsgKexDhGexGroup group = (SshMsgKexDhGexGroup) transport.read();
    int modulusBits = group.p.bitLength();
    if (modulusBits < minBits || modulusBits > maxBits) {
      throw new Exception("DH group modulus size " + modulusBits + " is outside of requested range");
    }
    if (!publicKeyValid(group.g, group.p)) {
      throw new Exception("Invalid DH group generator");
    }

    // generate local key pair
    KeyPair localKeyPair = generateKeyPair(group.p, group.g);
    DHPrivateKey localPrivateKey = (DHPrivateKey) localKeyPair.getPrivate();
    BigInteger localX = localPrivateKey.getX();
    DHPublicKey localPublicKey = (DHPublicKey) localKeyPair.getPublic();
    BigInteger localE = localPublicKey.getY();

    // SSH_MSG_KEX_DH_GEX_INIT: mpint e
    transport.write(new SshMsgKexDhGexInit(localE));

    // SSH_MSG_KEX_DH_GEX_REPLY: string server public key,
    // mpint f, signature of H
    SshMsgKexDhGexReply reply = (SshMsgKexDhGexReply) transport.read();
    hostKeyVerificationService.assertKeyValid(transport.remoteAddress().inetAddress(), reply.hostKey);
    if (!publicKeyValid(reply.f, group.p)) {
      throw new Exception("Invalid DH server public value");
    }

    byte[] k = computeSharedSecret(localX, reply.f, group.p);

    JcaDigest sha = createHash();

    // H = hash(V_C || V_S || I_C || I_S || K_S || min || n || max || p || g || e || f || K)
    byte[] h = exchangeHashFor(
      sha,
      session.clientIdentificationString,
      session.serverIdentificationString,
      session.clientKexInitMessage,
      session.serverKexInitMessage,
      reply.hostKeyBlob,
      minBits, preferredBits, maxBits,
      group.p, group.g, localE, reply.f,
      k
    );

    if (verifySignatures) {
      verifySignature(h, reply.hostKey, reply.signature);
    }

    return new KeyExchangeResult(sha, k, h, reply.hostKey);
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append(CLIENT_STRINGS[1])
      .append(hashAlgorithm)
      .append('\'')
      .append(CLIENT_STRINGS[3])
      .append(provider)
      .append('\'')
      .append(CLIENT_STRINGS[2])
      .append(minBits)
      .append(CLIENT_STRINGS[4])
      .append(preferredBits)
      .append(CLIENT_STRINGS[5])
      .append(maxBits)
      .append('}')
      .toString();
  }

  protected void verifySignature(byte[] h, PublicKey hostKey, Signature signature) throws Exception {
    Signer signer;
    if (provider instanceof String) {
      signer = Signers.initSha1(new ComponentSigner(), (String) provider);
    } else if (provider instanceof Provider) {
      signer = Signers.initSha1(new ComponentSigner(), (Provider) provider);
    } else {
      signer = Signers.initSha1(new ComponentSigner(), (String) null);
    }
    signer.assertSignatureValid(h, hostKey, signature);
  }

}
