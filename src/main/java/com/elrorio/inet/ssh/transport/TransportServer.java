/*
 * Drives the server side of one SSH transport connection on its own daemon thread. run performs
 * the version exchange and key exchange through the inherited Transport methods. It then expects
 * one service request, checks it against the ServiceFactory, answers with an accept and hands the
 * transport to the created service. During key exchange the host key pair is picked from the
 * configured map by the negotiated format's algorithm, and the reader and writer get the
 * client-to-server and server-to-client algorithms. Any failure ends in unrecoverableError.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.core.Startable;
import com.elrorio.inet.ssh.ServiceFactory;
import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.transport.kex.KeyExchange;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class TransportServer extends Transport implements Startable,Runnable {
    /**
     * Host key pairs keyed by SSH algorithm name, read from the configuration; getKeyPairFor fails
     * when the negotiated format has no entry here.
     */
    protected final Map keys;
    protected final ServiceFactory serviceFactory;
    /**
     * Only run sets this, under the object lock, so a second call to run returns without repeating
     * the handshake.
     */
    protected boolean started = false;
    private static String[] strings;
    static {
	    strings = new String[] {
			    decode("".toCharArray())
			    , decode("".toCharArray())
			    , decode("".toCharArray())
			    , decode("".toCharArray())
			    , decode("".toCharArray())
	    };
    }

    // XOR-decodes a masked string literal with a repeating five-value key
    private static String decode(char[] c){
	    String s2;
	    int l = c.length;
	    for (int i = 0; i < l; i++){
		    char ch1 = c[i];
		    char ch2 = 0;
		    switch (i % 5)
		    {
			    default:
				    ch2 = 121 ;
				    break;
			    case 0:
				    ch2 = 78 ;
				    break;
			    case 1:
				    ch2 = 122;
				    break;
			    case 2:
				    ch2 = 126;
				    break;
			    case 3:
				    ch2 = 6;
				    break;

		    }
		    // The key value follows i % 5, so index 3 uses 6 and indices 4, 9 and so on use the
		    // default 121.
		    c[i] = (char) (ch1 ^ ch2);
	    }
	    s2 = new String(c);
	return	  s2.intern();
    }
    public TransportServer(Socket socket, TransportConfiguration configuration) throws IOException {
        super(socket,configuration);
        keys = configuration.getKeys();
        serviceFactory = configuration.getFactory();
    }

    public synchronized void start() {
       // start reads the flag but leaves setting it to run; because both methods are synchronized,
       // the new thread's run waits until start returns.
       boolean started = this.started;
        if (started){
            return;
        }
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    /**
     * On the server side the remote peer is the client and the local side is the server.
     */
    public ProtocolVersion getClientVersion() {
        return remoteVersion;
    }

    public ProtocolVersion getServerVersion() {
        return localVersion;
    }

    protected AlgorithmSuite getSuite(SshMsgKexInit clientInit, SshMsgKexInit serverInit) throws TransportException {
        // The server's init is passed first and the client's second, the reverse of this method's
        // parameter order.
        AlgorithmSuite current = new AlgorithmSuite(serverInit,clientInit);
        return current;
    }

    protected KeyCreator runKeyExchange() throws IOException {
        // The key exchange and host key format both come from the suite negotiated earlier; the
        // host key must be stored under the format's algorithm name, or a TransportException is
        // thrown.
        KeyExchange exchange = factory.getKeyExchange(currentSuite.getKeyExchange(),this);
        KeyFormat format = factory.getKeyFormat(currentSuite.getServerHostKeyFormat());
        KeyPair hostKey = getKeyPairFor(format.getAlgorithm());
        KeyCreator creator = exchange.runServer(hostKey,format);
        return creator;
    }

    protected void setReaderAlgorithms(KeyCreator creator) throws TransportException {
        // The reader handles client-to-server traffic; the 2 passed to the cipher helper equals
        // Cipher.DECRYPT_MODE, while the writer passes 1, which equals ENCRYPT_MODE.
        Compression compression = factory.getCompression(currentSuite.getClientServerCompr(),2);
        Cipher cipher = getClientServerCipher(creator,2);
        Mac mac = getClientServerMac(creator);
        reader.setCompression(compression);
        reader.setCipher(cipher);
        reader.setMac(mac);
    }

    protected void setWriterAlgorithms(KeyCreator creator) throws TransportException {
        Compression compression = factory.getCompression(currentSuite.getServerClientCompr(),1);
        Cipher cipher = getServerClientCipher(creator,1);
        Mac mac = getServerClientMac(creator);
        writer.setCompression(compression);
        writer.setCipher(cipher);
        writer.setMac(mac);
    }

    protected KeyPair getKeyPairFor(String algorithm) throws TransportException {
        // The cast expects every map value to be a KeyPair; an absent algorithm gives null, which
        // becomes a TransportException naming that algorithm.
        KeyPair pair = (KeyPair) keys.get(algorithm);
        if (pair == null){
            throw new TransportException(strings[3] + algorithm);
        }
        return pair;
    }

    public synchronized void run() {
        if (!started) {
            started = true;
            // The version exchange comes before the key exchange; if either fails, the error is
            // reported and run returns before any service message is read.
            try {
                initProtocol();
                exchangeKeys();
                logger.debug(strings[1]);
            } catch (Exception e) {
                unrecoverableError(e);
                return;
            }
        } else {
            return;
        }
        try {
            // The first message after key exchange must be a service request, and anything else is
            // rejected by assertIsServiceRequest.
            Message message = receiveMessage();
            assertIsServiceRequest(message);
            SshMsgServiceRequest request = (SshMsgServiceRequest) message;
            String service = request.getServiceName();
            logger.debug(strings[2] + service);
            assertIsValidService(service);
            // The accept echoes the requested name and is sent before the factory creates the
            // service.
            SshMsgServiceAccept reply = new SshMsgServiceAccept(service);
            sendMessage(reply);
            serviceFactory.createService(service,this);
        } catch (Exception e) {
            unrecoverableError(e);
        }
    }

    protected void assertIsServiceRequest(Message message) throws IOException {
        boolean isServiceRequest = (message instanceof SshMsgServiceRequest);
        if (!isServiceRequest) {
            TransportException e = new TransportException(strings[0] + message);
            // The error is reported to the transport with code 2 before the exception is thrown
            // back to run, which also passes it to unrecoverableError.
            unrecoverableTransportError(e,2);
            throw e;
        }
    }

    protected void assertIsValidService(String service) throws IOException {
        // An unsupported name is reported with code 7 before throwing, so no accept is sent for
        // it.
        if (!serviceFactory.isServiceSupported(service)) {
            TransportException e = new TransportException(strings[4] + service);
            unrecoverableTransportError(e,7);
            throw e;
        }
    }
}
