package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.crypto.Hash;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.ComponentSigner;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signer;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signers;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhReply;
import com.elrorio.util.security.SecurityProviders;
import com.elrorio.util.network.transport.Transport;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class DiffieHellmanClientKeyExchange extends DiffieHellmanKeyExchange implements ClientKeyExchange {
    protected final boolean hostKeySignatureVerificationRequired;
    private static final String[] algorithmNames;
    public static DiffieHellmanClientKeyExchange group1Sha1(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, String provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_1.p, DiffieHellmanGroup.GROUP_1.g, algorithmNames[3], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group1Sha1(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, Provider provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_1.p, DiffieHellmanGroup.GROUP_1.g, algorithmNames[0], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group1Sha1(boolean hostKeySignatureVerificationRequired, String provider) {
        return group1Sha1(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group1Sha1(boolean hostKeySignatureVerificationRequired, Provider provider) {
        return group1Sha1(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group1Sha1(boolean hostKeySignatureVerificationRequired) {
        return group1Sha1(hostKeySignatureVerificationRequired, SecurityProviders.defaultProvider());
    }
    public static DiffieHellmanClientKeyExchange group14Sha1(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, String provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_14.p, DiffieHellmanGroup.GROUP_14.g, algorithmNames[0], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group14Sha1(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, Provider provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_14.p, DiffieHellmanGroup.GROUP_14.g, algorithmNames[0], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group14Sha1(boolean hostKeySignatureVerificationRequired, String provider) {
        return group14Sha1(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group14Sha1(boolean hostKeySignatureVerificationRequired, Provider provider) {
        return group14Sha1(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group14Sha1(boolean hostKeySignatureVerificationRequired) {
        return group14Sha1(hostKeySignatureVerificationRequired, SecurityProviders.defaultProvider());
    }

    public static DiffieHellmanClientKeyExchange group14Sha256(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, String provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_14.p, DiffieHellmanGroup.GROUP_14.g, algorithmNames[5], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group14Sha256(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, Provider provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_14.p, DiffieHellmanGroup.GROUP_14.g, algorithmNames[4], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group14Sha256(boolean hostKeySignatureVerificationRequired, String provider) {
        return group14Sha256(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group14Sha256(boolean hostKeySignatureVerificationRequired, Provider provider) {
        return group14Sha256(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group14Sha256(boolean hostKeySignatureVerificationRequired) {
        return group14Sha256(hostKeySignatureVerificationRequired, SecurityProviders.defaultProvider());
    }

    public static DiffieHellmanClientKeyExchange group15Sha512(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, String provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_15.p, DiffieHellmanGroup.GROUP_15.g, algorithmNames[2], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group15Sha512(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, Provider provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_15.p, DiffieHellmanGroup.GROUP_15.g, algorithmNames[1], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group15Sha512(boolean hostKeySignatureVerificationRequired, String provider) {
        return group15Sha512(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group15Sha512(boolean hostKeySignatureVerificationRequired, Provider provider) {
        return group15Sha512(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group15Sha512(boolean hostKeySignatureVerificationRequired) {
        return group15Sha512(hostKeySignatureVerificationRequired, SecurityProviders.defaultProvider());
    }

    public static DiffieHellmanClientKeyExchange group16Sha512(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, String provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_16.p, DiffieHellmanGroup.GROUP_16.g, algorithmNames[1], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group16Sha512(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, Provider provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_16.p, DiffieHellmanGroup.GROUP_16.g, algorithmNames[1], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group16Sha512(boolean hostKeySignatureVerificationRequired, String provider) {
        return group16Sha512(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group16Sha512(boolean hostKeySignatureVerificationRequired, Provider provider) {
        return group16Sha512(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group16Sha512(boolean hostKeySignatureVerificationRequired) {
        return group16Sha512(hostKeySignatureVerificationRequired, SecurityProviders.defaultProvider());
    }

    public static DiffieHellmanClientKeyExchange group17Sha512(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, String provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_17.p, DiffieHellmanGroup.GROUP_17.g, algorithmNames[1], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group17Sha512(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, Provider provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_17.p, DiffieHellmanGroup.GROUP_17.g, algorithmNames[1], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group17Sha512(boolean hostKeySignatureVerificationRequired, String provider) {
        return group17Sha512(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group17Sha512(boolean hostKeySignatureVerificationRequired, Provider provider) {
        return group17Sha512(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group17Sha512(boolean hostKeySignatureVerificationRequired) {
        return group17Sha512(hostKeySignatureVerificationRequired, SecurityProviders.defaultProvider());
    }

    public static DiffieHellmanClientKeyExchange group18Sha512(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, String provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_18.p, DiffieHellmanGroup.GROUP_18.g, algorithmNames[1], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group18Sha512(MessageCodec.Factory codecFactory, boolean hostKeySignatureVerificationRequired, Provider provider) {
        return new DiffieHellmanClientKeyExchange
                (codecFactory, DiffieHellmanGroup.GROUP_18.p, DiffieHellmanGroup.GROUP_18.g, algorithmNames[1], hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group18Sha512(boolean hostKeySignatureVerificationRequired, String provider) {
        return group18Sha512(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group18Sha512(boolean hostKeySignatureVerificationRequired, Provider provider) {
        return group18Sha512(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), hostKeySignatureVerificationRequired, provider);
    }
    public static DiffieHellmanClientKeyExchange group18Sha512(boolean hostKeySignatureVerificationRequired) {
        return group18Sha512(hostKeySignatureVerificationRequired, SecurityProviders.defaultProvider());
    }

    public DiffieHellmanClientKeyExchange(MessageCodec.Factory codecFactory, BigInteger p, BigInteger g, String algorithmName, boolean hostKeySignatureVerificationRequired, Object provider) {
        super(codecFactory, p, g, algorithmName, provider);
        this.hostKeySignatureVerificationRequired = hostKeySignatureVerificationRequired;
    }

    @Override
    public KeyExchangeResult exchangeKeys(Transport<Message> transport, ClientSession session, HostKeyVerificationService hostKeyVerificationService) throws Exception {
        codecFactory.update(session.messageCodec);

        KeyPair keys = generateKeyPair();
        BigInteger x = ((DHPrivateKey)keys.getPrivate()).getX();
        BigInteger e = ((DHPublicKey)keys.getPublic()).getY();

        transport.write(new SshMsgKexDhInit(e));
        String marker = ComponentClientKeyExchangeFactory.Entry.marker();
        SshMsgKexDhReply reply = (SshMsgKexDhReply) transport.read();
        hostKeyVerificationService.assertKeyValid(transport.remoteAddress()
                .inetAddress(), reply.hostKey);
        byte[] k = computeSharedSecret(x, reply.f);
        Hash hash = createHash();
        byte[] exchangeHash = exchangeHashFor
                (hash, session.clientIdentificationString, session.serverIdentificationString, session.clientKexInitMessage, session.serverKexInitMessage, reply.hostKeyBlob, e, reply.f, k);

        if (marker == null || hostKeySignatureVerificationRequired) verifySignature(exchangeHash, reply.hostKey, reply.signature);
        return new KeyExchangeResult(hash, k, exchangeHash, reply.hostKey);
    }

    protected void verifySignature(byte[] exchangeHash, PublicKey hostKey, Signature signature) throws Exception {
        Signer signer = provider instanceof String? Signers.initSha1(new ComponentSigner(), (String)provider) : provider instanceof Provider?
                Signers.initSha1(new ComponentSigner(), (Provider)provider) : Signers.initSha1(new ComponentSigner(), (String)null);

        signer.assertSignatureValid(exchangeHash, hostKey, signature);
    }

    // Decodes the packed table of algorithm names.
    static {
        String[] names = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        outer:
        while (true) {
            int key = 8;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int i = 0;
                while (i < chars.length) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 120;
                            break;
                        case 1:
                            mask = 55;
                            break;
                        case 2:
                            mask = 91;
                            break;
                        case 3:
                            mask = 66;
                            break;
                        case 4:
                            mask = 71;
                            break;
                        case 5:
                            mask = 66;
                            break;
                        default:
                            mask = 14;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                    i++;
                }
                names[count++] = new String(chars).intern();
                if (stage == 0) {
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                    } else {
                        algorithmNames = names;
                        break outer;
                    }
                } else {
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0006';
                    position = -1;
                }
                key = 27;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }
}
