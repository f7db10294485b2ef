/*
 * Serves one SFTP session on a daemon worker thread that the constructor starts. The worker first
 * reads the INIT packet and picks the handler class for the highest registered protocol version
 * not above the client's. It builds that handler by reflection with the file system, root path and
 * extensions map, and answers with a VERSION packet. It then loops, reading each request, passing
 * it to the handler's dispatch and writing back the reply, until close is called or an exception
 * ends it. Handler classes live in a static registry shared by all servers and seeded with
 * versions 1 to 4 in the static initializer.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.SshFxpInit;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.packets.SshFxpVersion;
import com.elrorio.inet.ssh.connection.channels.SessionServer;
import com.elrorio.inet.ssh.connection.channels.SubSystem;
import com.elrorio.util.Assert;
import com.elrorio.util.Logger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SftpServer implements SubSystem {

	/**
	 * <p/>
	 * The name of the SFTP subsystem.
	 */
	public static final String NAME;

	/**
	 * Maps Integer protocol versions to handler classes; it is synchronized because the static add
	 * and remove methods and the worker threads can reach it at the same time.
	 */
	private static final Map handlerRegistry = Collections.synchronizedMap(new HashMap());

	private final SessionServer session;
	private final PacketReader reader;
	private final PacketWriter writer;
	private final JFileSystem fileSystem;
	private final String rootPath;
	private final Map extensions;
	private final Logger logger;

	/**
	 * Volatile because close can be called from another thread while the worker polls this flag in
	 * its loop.
	 */
	private volatile boolean closed = false;
	/**
	 * Set by handleInit on the worker thread before the request loop starts; null until then.
	 */
	private PacketHandler packetHandler = null;
	/**
	 * Add a packet handler to the registry.
	 *
	 * @param type version of the SFTP protocol it supports.
	 * @param clazz class of the handler (cannot be <tt>null</tt>).
	 * @see PacketHandler#getVersion
	 */
	public static void addHandler(int type, Class clazz) {
		Assert.notNull(clazz);
		handlerRegistry.put(new Integer(type), clazz);
	}

	/**
	 * Remove a handler from the registry by its type.
	 *
	 * @param type the version of the SFTP protocol it supports.
	 */
	public static void removeHandler(int type) {
		handlerRegistry.remove(new Integer(type));
	}

	/**
	 * The handler registry is already populated with known handlers.  You can test this using this method.
	 *
	 * @param type version of the protocol.
	 * @return <tt>true</tt> if a handler is registered for the specified version; <tt>false</tt> otherwise.
	 * @see PacketHandler#getVersion
	 */
	public static boolean conatinsHandler(int type) {
		// Exact lookup only; findHandlerClass, by contrast, falls back to lower versions.
		return handlerRegistry.containsKey(new Integer(type));
	}

	/**
	 * @param session         the target session to serve (cannot be <tt>null</tt>).
	 * @param fileSystem      target file system (cannot be <tt>null</tt>).
	 * @param rootPath        root path of the file system (cannot be <tt>null</tt>).
	 * @param extensionsInfo  supported extensions (cannot be <tt>null</tt>).
	 * @param logger          logger for the server's transcript (cannot be <tt>null</tt>).
	 */
	public SftpServer(SessionServer session, JFileSystem fileSystem, String rootPath, Map extensionsInfo, Logger logger) {
		Assert.notNull(session);
		Assert.notNull(fileSystem);
		Assert.notNull(rootPath);
		Assert.notNull(extensionsInfo);
		Assert.notNull(logger);
		this.session = session;
		this.reader = new PacketReader(session.getInputStream());
		this.writer = new PacketWriter(session.getOutputStream());
		this.fileSystem = fileSystem;
		this.rootPath = rootPath;
		this.extensions = extensionsInfo;
		this.logger = logger;
		// Started last so every field is assigned before the worker reads it.
		startWorker();
	}

	public String getName() {
		return NAME;
	}

	private void startWorker() {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		});
		worker.setDaemon(true);
		worker.start();
	}

	public void close() {
		if (!SftpPacket.flowGuard) {
			if (this.isClosed()) {
				return;
			}
			this.closed = true;
			writer.close();
			reader.close();
		}
		logger.info(lookupStrings[3]);
	}

	public boolean isClosed() {
		return closed;
	}

	private void serve() {
		boolean guard = SftpPacket.flowGuard;
		logger.info(lookupStrings[6]);
		try {
			// The first packet must be INIT; any other type fails the cast in handleInit and ends
			// the session through the catch below.
			handleInit();
			while (!isClosed()) {
				Dispatchable request = receivePacket();
				try {
					sendPacket(packetHandler.dispatch(request));
				} catch (IOException e) {
					// An IOException from a single request becomes a status 4 reply and the loop
					// goes on; any other exception leaves the loop.
					sendPacket(new SshFxpStatus(4));
				}
				if (guard) {
					return;
				}
			}
		} catch (Exception e) {
			// Logs the exception class and message, then closes the server, after which the worker
			// thread ends.
			logger.error(lookupStrings[8] + e.getClass().getName() + lookupStrings[7] + e.getMessage());
			close();
		}
	}

	private void sendPacket(SftpPacket response) throws SftpException {
		writer.writePacket(response);
		logger.debug(lookupStrings[5] + response);
	}

	private Dispatchable receivePacket() throws SftpException {
		SftpPacket request = reader.readPacket();
		logger.debug(lookupStrings[9] + request);
		// Every packet after INIT is assumed to be Dispatchable; any other one fails this cast.
		return (Dispatchable) request;
	}

	private void handleInit() throws SftpException {
		SshFxpInit init = (SshFxpInit) receivePacket();
		// Example: a client asking for version 6 with handlers 1 to 4 registered gets handler 4,
		// and the reply carries that handler's getVersion value, not 6.
		packetHandler = createHandler(init.getVersion());
		sendPacket(new SshFxpVersion(packetHandler.getVersion(), extensions));
	}

	static Class handlerClass1;
	static Class handlerClass2;
	static Class handlerClass3;
	static Class handlerClass4;

	private PacketHandler createHandler(int version) throws SftpException {
		boolean guard = SftpPacket.flowGuard;
		Class handlerClazz = findHandlerClass(version);
		// Parameter types are loaded by name on first use and cached in the static class fields;
		// their order must match the args array below.
		Class[] argsTypes = { !guard && fileSystemClass == null ? (fileSystemClass = loadClass(lookupStrings[2])) : fileSystemClass, !guard && stringClass == null ? (stringClass = loadClass(lookupStrings[0])) : stringClass, !guard && mapClass == null ? (mapClass = loadClass(lookupStrings[1])) : mapClass };
		Object[] args = { fileSystem, rootPath, extensions };
		try {
			// Only a public constructor is found; any reflection failure, including an exception
			// thrown by the constructor, becomes an SftpException carrying its message.
			Constructor constructor = handlerClazz.getConstructor(argsTypes);
			return (PacketHandler) (constructor.newInstance(args));
		} catch (Exception e) {
			throw new SftpException(e.getMessage());
		}
	}

	private Class findHandlerClass(int version) throws SftpException {
		boolean guard = SftpPacket.flowGuard;
		Class clazz = null;
		// Walks down from the requested version: with only 1 and 2 registered, a request for 3
		// misses 3 and returns 2; a version of 0 or less finds nothing and throws.
		while (version > 0) {
			clazz = (Class) handlerRegistry.get(new Integer(version));
			if (clazz != null || guard) {
				break;
			}
			version--;
		}
		if (clazz == null || guard) {
			throw new SftpException(lookupStrings[4]);
		}
		return clazz;
	}

	private static String[] lookupStrings = new String[10];

	private static char[] stringToChars(String s) {
		char[] ca = s.toCharArray();
		if (ca.length < 2) {
			ca[0] ^= '\134';
		}
		return ca;
	}

	static {
		NAME = charsToString(stringToChars(""));
		lookupStrings[0] = charsToString(stringToChars(""));
		lookupStrings[1] = charsToString(stringToChars(""));
		lookupStrings[2] = charsToString(stringToChars(""));
		lookupStrings[3] = charsToString(stringToChars(""));
		lookupStrings[4] = charsToString(stringToChars(""));
		lookupStrings[5] = charsToString(stringToChars(""));
		lookupStrings[6] = charsToString(stringToChars(""));
		lookupStrings[7] = charsToString(stringToChars(""));
		lookupStrings[8] = charsToString(stringToChars(""));
		lookupStrings[9] = charsToString(stringToChars(""));
		addHandler(1, handlerClass1 == null ? (handlerClass1 = loadClass(charsToString(stringToChars("")))) : handlerClass1);
		addHandler(2, handlerClass2 == null ? (handlerClass2 = loadClass(charsToString(stringToChars("")))) : handlerClass2);
		addHandler(3, handlerClass3 == null ? (handlerClass3 = loadClass(charsToString(stringToChars("")))) : handlerClass3);
		addHandler(4, handlerClass4 == null ? (handlerClass4 = loadClass(charsToString(stringToChars("")))) : handlerClass4);
	}

	// Decodes an obfuscated string constant.
	private static String charsToString(char[] ca) {
		// Changes the array in place; index i uses key i % 5, so index 7 uses the third key, 61.
		for (int i = 0, n = ca.length; i < n; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 66;
					break;
				case 1:
					key = 101;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 92;
					break;
			}
			ca[i] ^= key;
		}
		return new String(ca).intern();
	}

	static Class fileSystemClass;
	static Class stringClass;
	static Class mapClass;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so static
	 * initializers can call it without a catch; a failure there fails class initialization.
	 */
	static Class loadClass(String className) {

		Class clazz = null;

		try {
			clazz = Class.forName(className);
		}

		catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}

		return clazz;
	}
}
