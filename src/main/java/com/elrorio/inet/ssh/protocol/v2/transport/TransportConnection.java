/*
 * Wraps a message transport as an SSH client transport layer: application messages pass through,
 * while disconnect, ignore, debug and KEXINIT messages are consumed here. When either side starts
 * a key exchange, the KEXINIT handler negotiates, runs the exchange, sends NEWKEYS and switches
 * outgoing algorithms, then switches incoming ones after the server's NEWKEYS. Two locks
 * coordinate writers: writeLock keeps application writes out while an exchange runs, and sendLock
 * serializes every frame sent to the delegate. Messages read by exchangeKeys that are not handled
 * here wait in a queue for later read() calls. A failure during key exchange is stored, triggers a
 * disconnect and is rethrown to the reader.
 */
package com.elrorio.inet.ssh.protocol.v2.transport;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Algorithms$CommonAlgorithmsNotFoundException;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Compression;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory$Mode;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Encryption;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory$Mode;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.KeyFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.MacFactory;
import com.elrorio.inet.ssh.protocol.v2.messages.DisconnectReason;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDebug;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDebug$Handler;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDisconnect;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDisconnect$Handler;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgIgnore$Handler;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit$Handler;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchangeFactory;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.KeyExchangeResult;
import com.elrorio.util.Clock;
import com.elrorio.util.NullCheck;
import com.elrorio.util.k.TransportAddress;
import com.elrorio.util.net.transport.MessageContext;
import com.elrorio.util.net.transport.Transport;
import com.elrorio.util.net.transport.TransportException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds necessary support for key exchange, compression, encryption and decryption.
 */
public class TransportConnection implements Transport<Message>, 
	SshMsgDisconnect$Handler, SshMsgIgnore$Handler, SshMsgDebug$Handler, SshMsgKexInit$Handler {

	/**
	 * Static finals assigned in the static initializer once the message table is built.
	 */
	private static final String defaultAlgorithmName;
	private static final List<String> emptyLanguageList; 
	private static final List<String> hostKeyAlgorithms;

	/**
	 * Every collaborator and the logger are null-checked before being stored.
	 */
	public TransportConnection(Transport<Message> delegate, ClientSession session, ClientKeyExchangeFactory keyExchangeFactory, EncryptionFactory encryptionFactory, MacFactory macFactory, CompressionFactory compressionFactory, HostKeyVerificationService hostKeyVerificationService, Logger logger) {
		NullCheck.checkNotNull(delegate);
		this.delegate = delegate;
		NullCheck.checkNotNull(session);
		this.session = session;
		NullCheck.checkNotNull(keyExchangeFactory);
		this.keyExchangeFactory = keyExchangeFactory;
		NullCheck.checkNotNull(encryptionFactory);
		this.encryptionFactory = encryptionFactory;
		NullCheck.checkNotNull(macFactory);
		this.macFactory = macFactory;
		NullCheck.checkNotNull(compressionFactory);
		this.compressionFactory = compressionFactory;
		NullCheck.checkNotNull(hostKeyVerificationService);
		this.hostKeyVerificationService = hostKeyVerificationService;

		sendLock = new ReentrantLock();
		writeLock = new ReentrantLock();
		closedFlag = new AtomicBoolean(false);
		NullCheck.checkNotNull(logger);
		this.logger = logger;
		if (getSentinel() != null) {
			NullCheck.mark("");
		}
	}

	@Override
	public long creationTime() {
		return delegate.creationTime();
	}

	@Override
	public TransportAddress localAddress() {
		return delegate.localAddress();
	}

	@Override
	public TransportAddress remoteAddress() {
		return delegate.remoteAddress();
	}

	@Override
	public Map<Object, Object> attributes() {
		return delegate.attributes();
	}

	@Override
	public boolean closed() {
		// Reports this wrapper's own flag, which close sets, not the delegate's state.
		return closedFlag.get();
	}

	@Override
	public void close() {
		// getAndSet closes the delegate only once, even with repeated or concurrent calls such as
		// disconnect followed by the disconnect handler.
		if (!closedFlag.getAndSet(true)) {
			delegate.close();
		}
	}

	@Override
	public Message read() throws TransportException {
		while (true) {
			// While a key exchange is in progress the queue is bypassed, so the key exchange code,
			// which reads through this object, gets the server's replies directly; queued
			// application messages are served only afterwards.
			Message message = kexInProgress ? null : pendingMessages.poll();
			if (message == null) {
				message = readMessage();
			}
			// Null means the message was consumed here, for example an ignore or a server KEXINIT,
			// so the loop reads again.
			if (message != null) {
				return message;
			}
		}
	}

	@Override
	public void write(Message message) throws TransportException {
		// Holding writeLock makes an application write wait until any key exchange, which holds
		// the same lock, finishes, so no application data is sent while keys are being replaced.
		writeLock.lock();
		try {
			writeMessage(message);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void handle(SshMsgDisconnect disconnect, MessageContext<Message> context) {
		// Closes the connection without sending anything back.
		close();
	}

	@Override
	public void handle(SshMsgIgnore ignore, MessageContext<Message> context) {}

	@Override
	public void handle(SshMsgDebug debug, MessageContext<Message> context) {}

	@Override
	public void handle(SshMsgKexInit serverKexInitMessage, MessageContext<Message> context) {
		// The lock is reentrant: when exchangeKeys on this thread already holds writeLock and
		// reads the server's KEXINIT, this handler runs inside that read and acquires it again.
		writeLock.lock();
		try {
			checkNoKexPending();
			session.serverKexInitMessage = serverKexInitMessage;
			// If this client has not already sent its KEXINIT, the server started the exchange, so
			// one is sent now before negotiating.
			if (!kexInitiated) {
				sendKexInit();
			}

			kexInitiated = false;

			// From here read() stops serving the queue and returns fresh messages to the key
			// exchange code.
			kexInProgress = true;
			
			session.initAlgorithms();


			logAlgorithms();
			
			// The negotiated key exchange runs with this object as its transport, so its reads and
			// writes go through read() and writeMessage.
			KeyExchangeResult result = keyExchangeFactory.keyExchangeFor(session.algorithms.keyExchange).exchangeKeys(this, session, hostKeyVerificationService);

			writeMessage(new SshMsgNewKeys());
			session.hostKey = result.hostKey;
			// The session id must be set before the algorithm setup, because both init methods
			// derive keys from session.sessionId.
			session.initSessionId(result.exchangeHash);
			// Outgoing algorithms switch right after NEWKEYS is sent, and incoming ones only after
			// the server's NEWKEYS is read, matching SSH's per-direction switch.
			initWritingAlgorithms(result);
			
			SshMsgNewKeys newKeys;

			// Any message other than SshMsgNewKeys fails this cast; the ClassCastException lands
			// in the generic catch below.
			newKeys = (SshMsgNewKeys) read();

			initReadingAlgorithms(result);
			kexInProgress = false;
			lastKeyExchangeTime = Clock.now();
		} catch (TransportConnection$ProtocolException e) {
			failure = e;
			disconnect(DisconnectReason.PROTOCOL_ERROR, messages[1]);
		} catch (Algorithms$CommonAlgorithmsNotFoundException e) {
			logError(e);
			failure = e;
			disconnect(DisconnectReason.KEY_EXCHANGE_FAILED, messages[0]);
		} catch (Exception e) {
			logError(e);
			failure = e;
			disconnect(DisconnectReason.BY_APPLICATION, messages[8]);
		} finally {
			writeLock.unlock();
		}
	}

	public Transport<Message> base() {
		return delegate;
	}

	/**
	 * Starts a client-initiated key exchange and blocks until it completes, holding writeLock
	 * throughout so application writes wait.
	 */
	public void exchangeKeys() throws TransportException {
		writeLock.lock();
		try {
			sendKexInit();


			kexInitiated = true;

			// keep reading until the key exchange started here has completed
			do {
				Message message = readMessage();
				if (message != null) {
					// Application messages that arrive before or during the exchange are kept in
					// order for later read() calls instead of being dropped.
					pendingMessages.add(message);
				}
			} while (kexInitiated || kexInProgress);
		} finally {
			writeLock.unlock();
		}
		if (NullCheck.marker() == null) {
			setSentinel(new NullCheck[4]);
		}
	}

	/**
	 * debug, ignore and disconnect take only sendLock, not writeLock, so they can be sent while a
	 * key exchange holds writeLock.
	 */
	public void debug(boolean alwaysDisplay, String text, String language) throws TransportException {
		writeMessage(new SshMsgDebug(alwaysDisplay, text, language));
	}

	public void ignore(byte[] data) throws TransportException {
		writeMessage(new SshMsgIgnore(data));
	}

	/**
	 * The connection is closed in every case, even when sending the disconnect message fails.
	 */
	public void disconnect(DisconnectReason reason, String description) {
		try {
			writeMessage(new SshMsgDisconnect(reason, description, messages[11]));
		} catch (TransportException e) {
			logException(e);
		} finally {
			close();
		}
	}

	public ClientSession session() {
		return session;
	}

	/**
	 * These counters come from the session's packet codec, not from this wrapper.
	 */
	public long readBytes() {
		return session.packetCodec.readBytes();
	}

	public long writtenBytes() {
		return session.packetCodec.writtenBytes();
	}

	public long readMessages() {
		return session.packetCodec.readMessages();
	}

	public long writtenMessages() {
		return session.packetCodec.writtenMessages();
	}

	/**
	 * Null until the first key exchange completes; afterwards, the Clock.now() value taken at its
	 * end.
	 */
	public Long lastKeyExchangeDate() {
		return lastKeyExchangeTime;
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	/**
	 * sendLock serializes every frame sent to the delegate, including those from paths that do not
	 * hold writeLock.
	 */
	private void writeMessage(Message message) throws TransportException {
		sendLock.lock();
		try {
			logSent(message);
			delegate.write(message);
		} finally {
			sendLock.unlock();
		}
	}

	private Message readMessage() throws TransportException {
		Message message = delegate.read();
		logReceived(message);

		// After dispatch, null tells read() to keep reading; if dispatch closed the connection and
		// a key exchange failure was stored, that failure is rethrown instead.
		if (isHandledHere(message)) {
			dispatchMessage(message);
			if (!closed()) {
				return null;
			} else if (failure != null) {
				throw TransportException.wrap(failure);
			} else {
				return null;
			}
		} else {
			return message;
		}
	}

	/**
	 * The same algorithm lists are offered for both directions; host key algorithms are RSA then
	 * DSA, and both language lists are empty.
	 */
	private void sendKexInit() throws TransportException {
		List<String> keyExchanges = keyExchangeFactory.keyExchanges();

		List<String> encryptions = encryptionFactory.encryptions();
		List<String> macs = macFactory.macs();
		List<String> compressions = compressionFactory.compressions();

		// The client's message is stored in the session before sending, beside the server's
		// message that the KEXINIT handler stores.
		session.clientKexInitMessage = SshMsgKexInit.messageFor
		(keyExchanges, 
		hostKeyAlgorithms,
		encryptions,
		encryptions,
		macs,
		macs,
		compressions,
		compressions,
		emptyLanguageList,
		emptyLanguageList
	);
		
		writeMessage(session.clientKexInitMessage);
	}

	/**
	 * A message is handled here when its handler interface is one this class implements, such as
	 * the four handler interfaces in the declaration.
	 */
	private boolean isHandledHere(Message message) {
		return message.handlerClass().isAssignableFrom(getClass());
	}

	private void dispatchMessage(Message message) throws TransportException {
		try {
			message.accept(this, delegate);
		} catch (Exception e) {
			logDispatchFailure(message);
			// Any handler exception is wrapped so callers of read() see a TransportException.
			throw new TransportException(messages[10], e);
		}
	}

	/**
	 * Builds server-to-client decryption, MAC and decompression from keys derived with the session
	 * id, then installs them for incoming packets.
	 */
	private void initReadingAlgorithms(KeyExchangeResult result) throws Exception {
		KeyFactory factory = result.asKeyFactory(session.sessionId);
		Encryption encryption = encryptionFactory.serverToClientEncryptionFor(session.algorithms.encryptionServerToClient, factory, EncryptionFactory$Mode.DECRYPTION);
		Mac mac = macFactory.serverToClientMacFor(session.algorithms.macServerToClient, factory);
		Compression compression = compressionFactory.serverToClientCompressionFor(session.algorithms.compressionServerToClient, CompressionFactory$Mode.DECOMPRESSION);
		session.readingAlgorithms(encryption, mac, compression);
	}

	/**
	 * Mirrors initReadingAlgorithms for the client-to-server direction, with encryption and
	 * compression modes.
	 */
	private void initWritingAlgorithms(KeyExchangeResult result) throws Exception {
		KeyFactory factory = result.asKeyFactory(session.sessionId);
		Encryption encryption = encryptionFactory.clientToServerEncryptionFor(session.algorithms.encryptionClientToServer, factory, EncryptionFactory$Mode.ENCRYPTION);
		Mac mac = macFactory.clientToServerMacFor(session.algorithms.macClientToServer, factory);
		Compression compression = compressionFactory.clientToServerCompressionFor(session.algorithms.compressionClientToServer, CompressionFactory$Mode.COMPRESSION);
		session.writingAlgorithms(encryption, mac, compression);
	}

	private void checkNoKexPending() throws TransportConnection$ProtocolException {
		// A server KEXINIT arriving while an exchange is already running is a protocol error,
		// handled by the KEXINIT handler's first catch.
		if (kexInProgress) {
			throw new TransportConnection$ProtocolException(null);
		}
	}

	private void logReceived(Message message) {
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, String.format(messages[4], localAddress(), remoteAddress(), message));
		}
	}

	private void logDispatchFailure(Message message) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.log(Level.WARNING, String.format(messages[6], localAddress(), remoteAddress(), message));
		}
	}

	private void logSent(Message message) {
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, String.format(messages[3], localAddress(), remoteAddress(), message));
		}
	}

	private void logException(Throwable exception) {
		if (logger.isLoggable(Level.WARNING)) {
			// Failures after the underlying transport is already closed are not logged.
			if (delegate.closed()) {
				return;
			}
			logger.log(Level.WARNING, messages[2], exception);
		}
	}

	private void logAlgorithms() {
		if (logger.isLoggable(Level.FINER)) {
			Object[] values = new Object[]{
				delegate.localAddress(), 
				delegate.remoteAddress(), 
				session.algorithms
			};
			logger.log(Level.FINER, String.format(messages[5], values));
		}
	}

	private void logError(Throwable throwable) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.log(Level.WARNING, messages[9], throwable);
		}
	}

	private final Transport<Message> delegate;
	private final ClientSession session;
	private final ClientKeyExchangeFactory keyExchangeFactory;
	private final EncryptionFactory encryptionFactory;
	private final MacFactory macFactory;
	private final CompressionFactory compressionFactory;
	private final HostKeyVerificationService hostKeyVerificationService;
	/**
	 * sendLock guards each single send; writeLock, taken by write, exchangeKeys and the KEXINIT
	 * handler, keeps application writes out of a key exchange.
	 */
	private final Lock sendLock;
	private final Lock writeLock;
	private final AtomicBoolean closedFlag;
	private final Logger logger;

	/**
	 * True from sending this client's KEXINIT in exchangeKeys until the server's KEXINIT is
	 * handled.
	 */
	private boolean kexInitiated;
	/**
	 * True while a key exchange negotiates, from the server's KEXINIT until the server's NEWKEYS
	 * has been applied.
	 */
	private boolean kexInProgress;
	// messages for the callers of read() that arrive while a key exchange started here waits for the server's
	private final Queue<Message> pendingMessages = new ConcurrentLinkedQueue<Message>();
	private Long lastKeyExchangeTime;
	/**
	 * Set by the KEXINIT handler's catch blocks and rethrown by readMessage once the connection is
	 * closed.
	 */
	private Exception failure;

	private static NullCheck[] sentinel;

	public static void setSentinel(NullCheck[] param) {
		sentinel = param;
	}

	public static NullCheck[] getSentinel() {
		return sentinel;
	}

	private static final String[] messages;

	// Decodes the string table.
	static {
		// Fills the twelve-entry messages table used for log formats and disconnect texts; each
		// chunk's length comes from the char before it, and each char is XORed with the seed
		// combined with a key picked by its index modulo 7.
		String[] decoded = new String[12];
		int count = 0;
		setSentinel(null);
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u001b';
		int position = -1;
		chunks:
		while (true) {
			int seed = 95;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int segment = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (segment) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								// Only after the table is complete are messages and the other
								// static finals assigned; defaultAlgorithmName takes entry 7, and
								// hostKeyAlgorithms lists the RSA then DSA key type names.
								messages = decoded;
								defaultAlgorithmName = messages[7];
								emptyLanguageList = Collections.emptyList();
								hostKeyAlgorithms = Arrays.asList(new String[]{KeyType.RSA.name, KeyType.DSA.name});
								break chunks;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue chunks;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '\u001d';
								position = -1;
								break;
						}
						seed = 52;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						segment = 0;
						break;
					}
					int key;
					switch (index % 7) {
						case 0:
							key = 14;
							break;
						case 1:
							key = 74;
							break;
						case 2:
							key = 73;
							break;
						case 3:
							key = 40;
							break;
						case 4:
							key = 20;
							break;
						case 5:
							key = 37;
							break;
						default:
							key = 18;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ key));
					index++;
				}
			}
		}
	}
}
