package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.crypto.Digest;
import com.elrorio.crypto.JcaDigest;
import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.NullCheck;
import com.elrorio.util.io.ByteArrayOutput;
import com.elrorio.util.io.Codec;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public abstract class DiffieHellmanGroupKeyExchange {

  protected static final String KEY_ALGORITHM;

  protected static final int MAX_KEY_GENERATION_ATTEMPTS = 100;

  protected final MessageCodec.Factory codecFactory;
  protected final String hashAlgorithm;
  protected final Object provider;

  private static final String[] STRINGS;

  // Strings are stored masked and decoded once when the class is loaded.
  static {
    String[] strings = new String[5];
    int count = 0;
    count = decodeStrings(strings, count, "", '#', 83);
    decodeStrings(strings, count, "", '\u0002', 124);
    STRINGS = strings;
    KEY_ALGORITHM = STRINGS[2];
  }

  private static int decodeStrings(String[] out, int count, String data, int firstLength, int key) {
    int index = 0;
    int length = firstLength;
    while (true) {
      out[count++] = unmask(data.substring(index, index + length), key);
      index += length;
      if (index >= data.length()) {
        return count;
      }
      // each further segment is preceded by its length
      length = data.charAt(index);
      index++;
    }
  }

  private static String unmask(String segment, int key) {
    char[] chars = segment.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 43;
          break;
        case 1:
          mask = 22;
          break;
        case 2:
          mask = 44;
          break;
        case 3:
          mask = 34;
          break;
        case 4:
          mask = 85;
          break;
        case 5:
          mask = 35;
          break;
        default:
          mask = 51;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

  public DiffieHellmanGroupKeyExchange(MessageCodec.Factory codecFactory, String hashAlgorithm, Object provider) {
    NullCheck.checkNotNull(codecFactory);
    this.codecFactory = codecFactory;
    NullCheck.checkNotNull(hashAlgorithm);
    this.hashAlgorithm = hashAlgorithm;
    this.provider = provider;
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append(STRINGS[1])
      .append(hashAlgorithm)
      .append('\'')
      .append(STRINGS[4])
      .append(provider)
      .append('\'')
      .append('}')
      .toString();
  }

  /**
   * Generates a new key pair whose public value y satisfies 1 < y < p - 1.
   *
   * @param p prime modulus of the group
   * @param g generator for subgroup of GF(p)
   */
  protected KeyPair generateKeyPair(BigInteger p, BigInteger g) throws Exception {
    DHParameterSpec keyGenSpec = new DHParameterSpec(p, g);
    KeyPairGenerator keyGen;
    if (provider instanceof String) {
      keyGen = KeyPairGenerator.getInstance(STRINGS[3], (String) provider);
    } else if (provider instanceof Provider) {
      keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM, (Provider) provider);
    } else {
      keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
    }
    keyGen.initialize(keyGenSpec);

    for (int i = 0; i < MAX_KEY_GENERATION_ATTEMPTS; ++i) {
      KeyPair keyPair = keyGen.genKeyPair();
      DHPublicKey publicKey = (DHPublicKey) keyPair.getPublic();
      BigInteger publicKeyInt = publicKey.getY();
      if (publicKeyValid(publicKeyInt, p)) {
        return keyPair;
      }
    }

    throw new Exception(STRINGS[0]);
  }

  protected boolean publicKeyValid(BigInteger publicKeyInt, BigInteger p) {
    return publicKeyInt.compareTo(BigInteger.ONE) > 0 &&
      publicKeyInt.compareTo(p.subtract(BigInteger.ONE)) < 0;
  }

  protected JcaDigest createHash() throws Exception {
    JcaDigest sha;
    if (provider instanceof String) {
      sha = JcaDigest.getInstance(hashAlgorithm, (String) provider);
    } else if (provider instanceof Provider) {
      sha = JcaDigest.getInstance(hashAlgorithm, (Provider) provider);
    } else {
      sha = JcaDigest.getInstance(hashAlgorithm, (String) null);
    }
    return sha;
  }

  /**
   * @param x local private key
   * @param f other side's public value
   * @param p prime modulus of the group
   * @return shared secret 'k' (f ^ x mod p)
   */
  protected byte[] computeSharedSecret(BigInteger x, BigInteger f, BigInteger p) throws Exception {
    BigInteger modPow = f.modPow(x, p);
    ByteArrayOutput writer = new ByteArrayOutput();
    MpintCodec.writeValue(modPow, writer);
    return writer.toByteArray();
  }

  /**
   * H = hash ( V_C || V_S || I_C || I_S || K_S ||
   * min || n || max || p || g || e || f || K ),
   * where min and max are written only when given.
   * <p/>
   * V_C   Identification string from client to server
   * V_S   Identification string from server to client
   * I_C   Payload of SSH_MSG_KEXINIT flow from client to server
   * I_S   Payload of SSH_MSG_KEXINIT flow from server to client
   * K_S   Server public host key blob
   * e     client public exponential
   * f     server public exponential
   * K     shared secret value
   *
   * @return exchange hash value
   */
  protected byte[] exchangeHashFor(
    Digest sha,
    IdentificationString identificationStringOfClient,
    IdentificationString identificationStringOfServer,
    SshMsgKexInit payloadOfClient,
    SshMsgKexInit payloadOfServer,
    byte[] serverHostKeyBlob,
    Integer optionalClientMinModulusSize, Integer optionalClientModulusSize, Integer optionalClientMaxModulusSize,
    BigInteger p, BigInteger g, BigInteger clientSharedKey, BigInteger serverSharedKey,
    byte[] sharedSecretKey
  ) throws Exception {
    ByteArrayOutput writer = new ByteArrayOutput();
    StringCodec.writeValue(identificationStringOfClient.rawData, writer);
    StringCodec.writeValue(identificationStringOfServer.rawData, writer);
    StringCodec.writeValue(payloadOfClient.rawData, writer);
    StringCodec.writeValue(payloadOfServer.rawData, writer);
    StringCodec.writeValue(serverHostKeyBlob, writer);
    if (optionalClientMinModulusSize != null) {
      Uint32Codec.writeValue(optionalClientMinModulusSize.intValue(), writer);
    }
    Uint32Codec.writeValue(optionalClientModulusSize.intValue(), writer);
    if (optionalClientMaxModulusSize != null) {
      Uint32Codec.writeValue(optionalClientMaxModulusSize.intValue(), writer);
    }
    MpintCodec.writeValue(p, writer);
    MpintCodec.writeValue(g, writer);
    MpintCodec.writeValue(clientSharedKey, writer);
    MpintCodec.writeValue(serverSharedKey, writer);
    writer.write(sharedSecretKey);
    return sha.reset().update(writer.buffer(), 0, writer.size()).digest();
  }

  protected byte[] hostKeyBlobFor(PublicKey publicKey) throws Exception {
    ByteArrayOutput writer = new ByteArrayOutput();
    Codec keyCodec;
    if (provider instanceof String) {
      keyCodec = PublicKeys.init(new PublicKeyCodec(), (String) provider);
    } else if (provider instanceof Provider) {
      keyCodec = PublicKeys.init(new PublicKeyCodec(), (Provider) provider);
    } else {
      keyCodec = PublicKeys.init(new PublicKeyCodec(), (String) null);
    }
    keyCodec.write(publicKey, writer);
    return writer.toByteArray();
  }

}
