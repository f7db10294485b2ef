package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhInitCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhReplyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhReply;
import com.elrorio.util.NullCheck;
import com.elrorio.util.security.Providers;

import java.security.Provider;

/**
 * Factory for message codecs for diffie-hellman key exchanges.
 */
public class DiffieHellmanKeyExchangeMessages implements MessageCodec.Factory {
    
    private final MessageCodec.Entry[] entries;

    /**
     * Returns a set of message codecs to be used with diffie-hellman key exchanges.
     *
     * @return a diffie-hellman key exchange's messages.
     */
    public static DiffieHellmanKeyExchangeMessages defaultMessages() {
        return defaultMessages(Providers.defaultProviderName());
    }

    /**
     * Returns a set of message codecs to be used with diffie-hellman key exchanges.
     *
     * @param  providerName provider used by the public key codec.
     * @return a diffie-hellman key exchange's messages.
     */
    public static DiffieHellmanKeyExchangeMessages defaultMessages(String providerName) {
        PublicKeyCodec pkCodec = PublicKeys.init(new PublicKeyCodec(), providerName);
        SignatureCodec sigCodec = Signatures.init(new SignatureCodec());

        return new DiffieHellmanKeyExchangeMessages(
                new MessageCodec.Entry(30, new SshMsgKexDhInitCodec(), SshMsgKexDhInit.class),
                new MessageCodec.Entry(31, new SshMsgKexDhReplyCodec(pkCodec, sigCodec), SshMsgKexDhReply.class));
    }

    /**
     * Returns a set of message codecs to be used with diffie-hellman key exchanges.
     *
     * @param  provider provider used by the public key codec.
     * @return a diffie-hellman key exchange's messages.
     */
    public static DiffieHellmanKeyExchangeMessages defaultMessages(Provider provider) {
        PublicKeyCodec pkCodec = PublicKeys.init(new PublicKeyCodec(), provider);
        SignatureCodec sigCodec = Signatures.init(new SignatureCodec());

        return new DiffieHellmanKeyExchangeMessages(
                new MessageCodec.Entry(30, new SshMsgKexDhInitCodec(), SshMsgKexDhInit.class),
                new MessageCodec.Entry(31, new SshMsgKexDhReplyCodec(pkCodec, sigCodec), SshMsgKexDhReply.class));
    }


    public DiffieHellmanKeyExchangeMessages(MessageCodec.Entry... entries) {
        NullCheck.checkNotNull(entries);
        this.entries = entries;
    }

    @Override
    public MessageCodec update(MessageCodec codec) {
        return codec.set(entries);
    }
}
