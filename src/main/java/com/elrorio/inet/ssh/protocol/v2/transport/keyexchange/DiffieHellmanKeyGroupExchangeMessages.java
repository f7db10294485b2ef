package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexGroupCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexInitCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexReplyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexRequestOldCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexGroup;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexReply;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequestOld;
import com.elrorio.util.NullCheck;
import com.elrorio.util.security.Providers;

import java.security.Provider;

/**
 * Factory for message codecs for diffie-hellman group key exchanges.
 */
public class DiffieHellmanKeyGroupExchangeMessages implements MessageCodec.Factory {
	
    private final MessageCodec.Entry[] entries;

    /**
     * Returns a set of message codecs to be used with diffie-hellman group key exchanges.
     *
     * @return a diffie-hellman key exchange's messages.
     */
    public static DiffieHellmanKeyGroupExchangeMessages defaultMessages() {
        return defaultMessages(Providers.defaultProviderName());
    }

    /**
     * Returns a set of message codecs to be used with diffie-hellman group key exchanges.
     *
     * @param  providerName provider used by the public key codec.
     * @return a diffie-hellman key exchange's messages.
     */
    public static DiffieHellmanKeyGroupExchangeMessages defaultMessages(String providerName) {
        PublicKeyCodec pkCodec = PublicKeys.init(new PublicKeyCodec(), providerName);
		SignatureCodec sigCodec = Signatures.init(new SignatureCodec());
		
		DiffieHellmanKeyGroupExchangeMessages messages = new DiffieHellmanKeyGroupExchangeMessages(
                    new MessageCodec.Entry(30, new SshMsgKexDhGexRequestOldCodec(), SshMsgKexDhGexRequestOld.class),
                    new MessageCodec.Entry(34, new SshMsgKexDhGexRequestCodec(), SshMsgKexDhGexRequest.class),
                    new MessageCodec.Entry(31, new SshMsgKexDhGexGroupCodec(), SshMsgKexDhGexGroup.class),
                    new MessageCodec.Entry(32, new SshMsgKexDhGexInitCodec(), SshMsgKexDhGexInit.class),
                    new MessageCodec.Entry(33, new SshMsgKexDhGexReplyCodec(pkCodec, sigCodec), SshMsgKexDhGexReply.class));
		
		if(NullCheck.flag()==null)
		ComponentClientKeyExchangeFactory.Entry.setFlag("") ;
        return messages;
    }

    /**
     * Returns a set of message codecs to be used with diffie-hellman group key exchanges.
     *
     * @param  provider provider used by the public key codec.
     * @return a diffie-hellman key exchange's messages.
     */
    public static DiffieHellmanKeyGroupExchangeMessages defaultMessages(Provider provider) {
        PublicKeyCodec pkCodec = PublicKeys.init(new PublicKeyCodec(), provider);
        SignatureCodec sigCodec = Signatures.init(new SignatureCodec());

        return new DiffieHellmanKeyGroupExchangeMessages(
                new MessageCodec.Entry(30, new SshMsgKexDhGexRequestOldCodec(), SshMsgKexDhGexRequestOld.class),
                new MessageCodec.Entry(34, new SshMsgKexDhGexRequestCodec(), SshMsgKexDhGexRequest.class),
                new MessageCodec.Entry(31, new SshMsgKexDhGexGroupCodec(), SshMsgKexDhGexGroup.class),
                new MessageCodec.Entry(32, new SshMsgKexDhGexInitCodec(), SshMsgKexDhGexInit.class),
                new MessageCodec.Entry(33, new SshMsgKexDhGexReplyCodec(pkCodec, sigCodec), SshMsgKexDhGexReply.class));
    }

    public DiffieHellmanKeyGroupExchangeMessages(MessageCodec.Entry... entries) {
        NullCheck.checkNotNull(entries);
        this.entries = entries;
    }

    @Override
    public MessageCodec update(MessageCodec codec) {
        return codec.set(entries);
    }


}
