/*
 * Registers RSA and DSA entries into an existing PublicKeyCodec, building both body codecs against
 * the same provider name, Provider object, or SecurityProviders.defaultName(). Each init returns
 * the codec it was given. Calling init again replaces the earlier RSA and DSA entries, because set
 * overwrites matching keys.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.util.provider.SecurityProviders;

import java.security.Provider;

public class PublicKeys {

    public static PublicKeyCodec init(PublicKeyCodec codec) {
        return init(codec, SecurityProviders.defaultName());
    }

    public static PublicKeyCodec init(PublicKeyCodec codec, String providerName) {
        codec.set(new PublicKeyCodec$Entry(KeyType.RSA, RsaPublicKeyCodec.codecFor(providerName)));
        codec.set(new PublicKeyCodec$Entry(KeyType.DSA, DsaPublicKeyCodec.codecFor(providerName)));
        return codec;
    }

    public static PublicKeyCodec init(PublicKeyCodec codec, Provider provider) {
        codec.set(new PublicKeyCodec$Entry(KeyType.RSA, RsaPublicKeyCodec.codecFor(provider)));
        codec.set(new PublicKeyCodec$Entry(KeyType.DSA, DsaPublicKeyCodec.codecFor(provider)));
        return codec;
    }


    private PublicKeys() {
    }

}
