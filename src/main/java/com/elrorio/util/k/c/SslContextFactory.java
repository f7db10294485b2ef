/*
 * Builds javax.net.ssl SSLContext objects from a provider and key and trust managers, from a
 * private key with its certificate chain, or from key stores, and reports the protocols and cipher
 * suites a default context supports. Most overloads lead into the five-argument contextFor. On the
 * way they take a provider, an empty key store and a SecureRandom from SecuritySupport, store the
 * key under one fixed alias and each trusted certificate under a UUID-derived alias, and turn that
 * store into managers. The revertToSync flag chooses between initializing directly and passing a
 * task object to SecuritySupport.execute; overloads without it use
 * SecuritySupport.defaultRevertToSync(). The systemContextFor family uses only the JDK's default
 * lookups and a new SecureRandom, and reuseSession copies a session into another socket's session
 * cache by reflection. Algorithm, store type and member names come from a string table built once
 * by the static initializer.
 */
package com.elrorio.util.k.c;

import com.elrorio.util.ArrayUtil;
import com.elrorio.util.Marker;
import com.elrorio.util.NullCheck;
import com.elrorio.util.reflect.ConstructorAccess;
import com.elrorio.util.reflect.FieldAccess;
import com.elrorio.util.reflect.MethodAccess;
import com.elrorio.util.security.SecuritySupport;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
@Marker
public class SslContextFactory {

    /**
     * Core builder that every contextFor and defaultContext overload reaches. With a provider, the
     * protocol comes from one table entry and that provider; without one, another entry goes
     * through the default provider search. Under SSLContext.init, null key or trust managers and a
     * null SecureRandom make the context fall back to the installed defaults. Lookup and init
     * failures both go through wrapException, which hands back the same exception, so callers see
     * the JSSE exception type unchanged.
     */
    public static SSLContext contextFor(Provider provider, KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom, boolean revertToSync) throws Exception {
        SSLContext sslContext;

        try {
            sslContext = provider != null ? SSLContext.getInstance(STRINGS[11], provider) : SSLContext.getInstance(STRINGS[13]);
        } catch (Exception e) {
            throw wrapException(e);
        }

        // with revertToSync the initialization is handed over to SecuritySupport
        try {
            if (revertToSync) {

                // ContextInitTask receives the same context, managers and random that the direct
                // branch passes to init.
                SecuritySupport.execute(new ContextInitTask(sslContext, keyManagers, trustManagers, secureRandom));
            } else {
                sslContext.init(keyManagers, trustManagers, secureRandom);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }

        return sslContext;
    }

    public static SSLContext contextFor(KeyManager[] keyManagers, TrustManager[] trustManagers, boolean revertToSync) throws Exception {
        return contextFor(SecuritySupport.provider(revertToSync), keyManagers, trustManagers, SecuritySupport.secureRandom(revertToSync), revertToSync);
    }

    /**
     * One key store holds both the key entry and the trusted certificates, and it feeds both the
     * key manager factory and the trust manager factory. Both entries must be added before the
     * managers are built, because each factory reads the store when it is initialized.
     */
    public static SSLContext contextFor(PrivateKey privateKey, Certificate[] publicCrts, Certificate[] trustedCrts, boolean revertToSync) throws Exception {

        Provider provider = SecuritySupport.provider(revertToSync);
        KeyStore keyStore = SecuritySupport.keyStore(revertToSync);

        addKey(keyStore, privateKey, publicCrts);
        addTrustedCertificates(keyStore, trustedCrts);

        return contextFor(
                provider,
                keyManagersFor(provider, keyStore, revertToSync),
                trustManagersFor(provider, keyStore, revertToSync),
                SecuritySupport.secureRandom(revertToSync),
                revertToSync);
    }

    public static SSLContext contextFor(PrivateKey privateKey, Certificate[] publicCrts, Certificate[] trustedCrts) throws Exception {
        return contextFor(privateKey, publicCrts, trustedCrts, SecuritySupport.defaultRevertToSync());
    }

    /**
     * The key store here holds only the key. Trust decisions go entirely to the single supplied
     * manager, wrapped in a one-element array.
     */
    public static SSLContext contextFor(PrivateKey privateKey, Certificate[] publicCrts, TrustManager publicKeyTrustManager, boolean revertToSync) throws Exception {
        Provider provider = SecuritySupport.provider(revertToSync);

        KeyStore keyStore = SecuritySupport.keyStore(revertToSync);
        addKey(keyStore, privateKey, publicCrts);

        return contextFor(
                provider,
                keyManagersFor(provider, keyStore, revertToSync),
                new TrustManager[]{ publicKeyTrustManager },
                SecuritySupport.secureRandom(revertToSync),
                revertToSync);
    }

    public static SSLContext contextFor(PrivateKey privateKey, Certificate[] publicCrts, TrustManager publicKeyTrustManager) throws Exception {
        return contextFor(privateKey, publicCrts, publicKeyTrustManager, SecuritySupport.defaultRevertToSync());
    }

    /**
     * With a null key store, TrustManagerFactory.init falls back to the platform's default trust
     * material. Only the first manager the factory returns is kept.
     */
    public static SSLContext contextFor(PrivateKey privateKey, Certificate[] publicCrts, boolean revertToSync) throws Exception {
        return contextFor(privateKey, publicCrts, trustManagersFor(SecuritySupport.provider(revertToSync), null, revertToSync)[0], revertToSync);
    }

    public static SSLContext contextFor(PrivateKey privateKey, Certificate[] publicCrts) throws Exception {
        return contextFor(privateKey, publicCrts, SecuritySupport.defaultRevertToSync());
    }

    /**
     * Null key managers leave the context without key material of its own, so init searches the
     * installed providers for a default key manager factory.
     */
    public static SSLContext contextFor(Certificate[] trustedCrts, boolean revertToSync) throws Exception {
        Provider provider = SecuritySupport.provider(revertToSync);
        KeyStore keyStore = SecuritySupport.keyStore(revertToSync);

        addTrustedCertificates(keyStore, trustedCrts);

        return contextFor(
                provider,
                null,
                trustManagersFor(provider, keyStore, revertToSync),
                SecuritySupport.secureRandom(revertToSync),
                revertToSync);
    }

    public static SSLContext contextFor(Certificate[] trustedCrts) throws Exception {
        return contextFor(trustedCrts, SecuritySupport.defaultRevertToSync());
    }

    /**
     * Uses the first alias, in enumeration order, that is a key entry; one password unlocks that
     * key. A key entry holding a non-private key fails at the PrivateKey cast. If no key entry
     * exists, both locals stay null before the two checks. The flag is passed on in the
     * revertToSync position.
     */
    public static SSLContext contextFor(KeyStore keyStore, String keyStorePassword, KeyStore trustedKeys, boolean revertToLegacy) throws Exception {
        PrivateKey privateKey = null;
        Certificate[] certChain = null;

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                privateKey = (PrivateKey) keyStore.getKey(alias, keyStorePassword.toCharArray());
                certChain = keyStore.getCertificateChain(alias);
                break;
            }
        }
        NullCheck.notNull(privateKey);
        NullCheck.notNull(certChain);

        // Only trusted-certificate entries of the second store are collected; its key entries are
        // ignored. The list keeps enumeration order.
        List<Certificate> trustedCrts = new LinkedList<Certificate>();
        aliases = trustedKeys.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (trustedKeys.isCertificateEntry(alias)) {
                trustedCrts.add(trustedKeys.getCertificate(alias));
            }
        }

        return contextFor(privateKey, certChain, trustedCrts.toArray(new Certificate[0]), revertToLegacy);
    }

    public static SSLContext contextFor(KeyStore keyStore, String keyStorePassword, KeyStore trustedKeys) throws Exception {
        return contextFor(keyStore, keyStorePassword, trustedKeys, SecuritySupport.defaultRevertToSync());
    }

    /**
     * No trust store is given, so trust comes from the platform default through the two-argument
     * key overload.
     */
    public static SSLContext contextFor(KeyStore keyStore, String keyStorePassword, boolean revertToSync) throws Exception {
        PrivateKey privateKey = null;
        Certificate[] certChain = null;

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                privateKey = (PrivateKey) keyStore.getKey(alias, keyStorePassword.toCharArray());
                certChain = keyStore.getCertificateChain(alias);
                break;
            }
        }
        NullCheck.notNull(privateKey);
        NullCheck.notNull(certChain);

        return contextFor(privateKey, certChain, revertToSync);
    }

    public static SSLContext contextFor(KeyStore keyStore, String keyStorePassword) throws Exception {
        return contextFor(keyStore, keyStorePassword, SecuritySupport.defaultRevertToSync());
    }

    /**
     * Null managers make init use the default key and trust factories, but the provider and random
     * still follow the flag.
     */
    public static SSLContext defaultContext(boolean revertToSync) throws Exception {
        return contextFor(SecuritySupport.provider(revertToSync), null, null, SecuritySupport.secureRandom(revertToSync), revertToSync);
    }

    public static SSLContext defaultContext() throws Exception {
        return defaultContext(SecuritySupport.defaultRevertToSync());
    }

    /**
     * Bypasses SecuritySupport entirely: default protocol lookup, direct init and a new
     * SecureRandom for each call. Exceptions are not passed through wrapException.
     */
    public static SSLContext systemContextFor(KeyManager[] keyManagers, TrustManager[] trustManagers) throws Exception {
        SSLContext context = SSLContext.getInstance(STRINGS[13]);
        context.init(keyManagers, trustManagers, new SecureRandom());
        return context;
    }

    /**
     * Same key and trusted-certificate extraction as the key-store contextFor, but it ends in the
     * system path.
     */
    public static SSLContext systemContextFor(KeyStore keyStore, String keyStorePassword, KeyStore trustedKeys) throws Exception {
        PrivateKey privateKey = null;
        Certificate[] certChain = null;

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                privateKey = (PrivateKey) keyStore.getKey(alias, keyStorePassword.toCharArray());
                certChain = keyStore.getCertificateChain(alias);
                break;
            }
        }
        NullCheck.notNull(privateKey);
        NullCheck.notNull(certChain);

        List<Certificate> trustedCrts = new LinkedList<Certificate>();
        aliases = trustedKeys.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (trustedKeys.isCertificateEntry(alias)) {
                trustedCrts.add(trustedKeys.getCertificate(alias));
            }
        }

        return systemContextFor(privateKey, certChain, trustedCrts.toArray(new Certificate[0]));
    }

    public static SSLContext systemContextFor(KeyStore keyStore, String keyStorePassword) throws Exception {
        PrivateKey privateKey = null;
        Certificate[] certChain = null;

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                privateKey = (PrivateKey) keyStore.getKey(alias, keyStorePassword.toCharArray());
                certChain = keyStore.getCertificateChain(alias);
                break;
            }
        }
        NullCheck.notNull(privateKey);
        NullCheck.notNull(certChain);

        return systemContextFor(privateKey, certChain);
    }

    /**
     * load(null, null) creates an empty in-memory store; KeyStore refuses entries until load has
     * been called. A null provider with false makes both helpers use their factories' default
     * algorithms and initialize directly.
     */
    public static SSLContext systemContextFor(PrivateKey privateKey, Certificate[] publicCrts, Certificate[] trustedCrts) throws Exception {

        KeyStore keyStore = KeyStore.getInstance(STRINGS[8]);
        keyStore.load(null, null);
        addKey(keyStore, privateKey, publicCrts);
        addTrustedCertificates(keyStore, trustedCrts);

        return systemContextFor(
                keyManagersFor(null, keyStore, false),
                trustManagersFor(null, keyStore, false));
    }

    public static SSLContext systemContextFor(PrivateKey privateKey, Certificate[] publicCrts, TrustManager publicKeyTrustManager) throws Exception {

        // The store type comes from a different table entry than in the overload above.
        KeyStore keyStore = KeyStore.getInstance(STRINGS[4]);
        keyStore.load(null, null);
        addKey(keyStore, privateKey, publicCrts);

        return systemContextFor(
                keyManagersFor(null, keyStore, false),
                new TrustManager[]{ publicKeyTrustManager });
    }

    public static SSLContext systemContextFor(PrivateKey privateKey, Certificate[] publicCrts) throws Exception {
        // The first manager from the default-trust factory becomes the only trust manager.
        return systemContextFor(privateKey, publicCrts, trustManagersFor(null, null, false)[0]);
    }

    /**
     * Passes a null provider, so the default lookup entry is used, with default managers, a new
     * SecureRandom and direct init.
     */
    public static SSLContext systemContext() throws Exception {
        return contextFor(null, null, null, new SecureRandom(), false);
    }

    /**
     * Builds a throwaway default context only to read its supported parameters. Any failure gives
     * an empty array instead of an exception, so an unavailable provider shows up as zero
     * protocols.
     */
    public static String[] supportedProtocols(boolean revertToLegacy) {
        try {
            return defaultContext(revertToLegacy).getSupportedSSLParameters().getProtocols();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static String[] supportedProtocols() {
        return supportedProtocols(SecuritySupport.defaultRevertToSync());
    }

    public static String[] supportedCipherSuites(boolean revertToLegacy) {
        try {
            String[] supportedCipherSuites = defaultContext(revertToLegacy).getSupportedSSLParameters().getCipherSuites();
            // The full supported list is narrowed by CipherSuiteFilter before it is returned.
            return ArrayUtil.filter(supportedCipherSuites, new CipherSuiteFilter());
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static String[] supportedCipherSuites() {
        return supportedCipherSuites(SecuritySupport.defaultRevertToSync());
    }

    /**
     * SSLSocket.getSession starts a handshake on fromSocket if none has happened yet. The first
     * reflective route is tried and, on any exception, the second; an exception from the second
     * reaches the caller. The same toSocket reference is returned.
     */
    public static SSLSocket reuseSession(SSLSocket fromSocket, SSLSocket toSocket) throws Exception {
        SSLSession session = fromSocket.getSession();

        try {
            return reuseSessionOracle(session, toSocket);
        } catch (Exception e) {
            return reuseSessionBc(session, toSocket);
        }
    }

    /**
     * Reads a named field of the session context and calls a named method on it twice with the
     * session. The first key is built from the target's host name and port, the second from its
     * host address and port. Locale.ROOT keeps the lowercased key independent of the default
     * locale; under a Turkish locale, for example, "I" would otherwise lowercase to a dotless i.
     */
    private static SSLSocket reuseSessionOracle(SSLSession session, SSLSocket toSocket) throws Exception {
        SSLSessionContext context = session.getSessionContext();

        Object sessionCache = FieldAccess.get(context, STRINGS[15]);
        MethodAccess.invoke(sessionCache, STRINGS[5], String.format(STRINGS[7], toSocket.getInetAddress().getHostName(), toSocket.getPort()).toLowerCase(Locale.ROOT), session);
        MethodAccess.invoke(sessionCache, STRINGS[5], String.format(STRINGS[7], toSocket.getInetAddress().getHostAddress(), toSocket.getPort()).toLowerCase(Locale.ROOT), session);

        return toSocket;
    }

    /**
     * session.getId() is wrapped in an instance of a class looked up by name, built through its
     * byte[] constructor. That wrapper is passed to a method on one context field to get a session
     * object, which is then stored on a second field under a name-based key and an address-based
     * key.
     */
    private static SSLSocket reuseSessionBc(SSLSession session, SSLSocket toSocket) throws Exception {
        SSLSessionContext context = session.getSessionContext();

        Object sessionImpl = FieldAccess.get(context, STRINGS[6]);
        Object sessionId = MethodAccess.invoke(sessionImpl, STRINGS[14],
                (Object) ConstructorAccess.newInstance(Class.forName(STRINGS[12]), new Class[] { byte[].class }, new Object[] { session.getId() }));

        Object cache = FieldAccess.get(context, STRINGS[1]);
        MethodAccess.invoke(cache, STRINGS[10], String.format(STRINGS[9], toSocket.getInetAddress().getHostName(), toSocket.getPort()).toLowerCase(Locale.ROOT), sessionId);
        MethodAccess.invoke(cache, STRINGS[5], String.format(STRINGS[7], toSocket.getInetAddress().getHostAddress(), toSocket.getPort()).toLowerCase(Locale.ROOT), sessionId);

        return toSocket;
    }

    /**
     * The empty char array given to init must match the empty password addKey uses for the key
     * entry; if they differ, the factory cannot recover the private key.
     */
    private static KeyManager[] keyManagersFor(Provider provider, KeyStore keyStore, boolean revertToSync) throws Exception {
        KeyManagerFactory kmf;

        try {
            // With a null provider the JDK default algorithm is used, which is the route the
            // systemContextFor methods take.
            kmf = provider != null ? KeyManagerFactory.getInstance(STRINGS[0], provider) : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } catch (Exception e) {
            throw wrapException(e);
        }

        // with revertToSync the initialization is handed over to SecuritySupport
        try {
            if (revertToSync) {

                SecuritySupport.execute(new KeyManagerFactoryTask(kmf, keyStore));
            } else {
                kmf.init(keyStore, new char[0]);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }

        return kmf.getKeyManagers();
    }

    private static TrustManager[] trustManagersFor(Provider provider, KeyStore keyStore, boolean revertToSync) throws Exception {
        TrustManagerFactory tmf;

        try {
            // With a null key store, init falls back to the platform default trust store; the
            // no-trust overloads rely on this.
            tmf = provider != null ? TrustManagerFactory.getInstance(STRINGS[3], provider) : TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (Exception e) {
            throw wrapException(e);
        }

        // with revertToSync the initialization is handed over to SecuritySupport
        try {
            if (revertToSync) {

                SecuritySupport.execute(new TrustManagerFactoryTask(tmf, keyStore));
            } else {
                tmf.init(keyStore);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }

        return tmf.getTrustManagers();
    }

    private static void addKey(KeyStore keyStore, PrivateKey key, Certificate... crts) throws KeyStoreException {
        // A fixed alias means each call replaces any key entry stored earlier under it. KeyStore
        // requires a certificate chain when the key is a PrivateKey, and the entry is protected by
        // an empty password.
        keyStore.setKeyEntry(STRINGS[2], key, new char[0], crts);
    }

    private static void addTrustedCertificates(KeyStore keyStore, Certificate... trustedKeys) throws KeyStoreException {
        // Each certificate gets a fresh random alias, so entries never overwrite each other and a
        // duplicate certificate is stored twice. A null array fails in the for-each.
        for (Certificate key : trustedKeys) {
            keyStore.setCertificateEntry(UUID.randomUUID().toString().replace("", ""), key);
        }
    }

    /**
     * Prevents instantiation.
     */
    private SslContextFactory() { }

    /**
     * Returns its argument untouched, so the original type and stack trace reach the caller.
     */
    private static Exception wrapException(Exception e) {
        return e;
    }

    /**
     * Filled once by the static initializer; every method reads it by fixed index.
     */
    private static final String[] STRINGS;

    static {
        // Sixteen slots; i counts how many have been filled.
        int STRINGS_SIZE = 16;
        String[] strings = new String[STRINGS_SIZE];
        int i = 0;

        String sourceCode = "";
        int sourceCodeLength = sourceCode.length();
        // charCode is the length of the segment about to be read. After each segment, the next
        // length is read from the character that follows it.
        char charCode = 4;
        int margin = -1;
        // the first source is decoded with key 44, the second one with key 88
        int currentKey = 44;
        int state = -1;

        String s;

        decode:
        while (true) {

            // Moves past the length character (or the start marker -1) to the first character of
            // the segment.
            margin = margin + 1;

            s = sourceCode.substring(margin, margin + charCode);

            char[] chars = s.toCharArray();
            int charsLength = chars.length;
            // residuals is the same array as chars, so the XOR below works in place and the String
            // built afterwards reads the decoded characters.
            char[] residuals = chars;

            int time = 0;

            while (time < charsLength) {
                char currentChar = residuals[time];

                // The mask depends on position modulo 7; at time 8, for example, 8 % 7 = 1 selects
                // 36. Positions 0 and 2 fall to the default.
                int bitKey = switch (time % 7) {
                    case 1 -> 36;
                    case 3 -> 42;
                    case 4 -> 108;
                    case 5 -> 48;
                    case 6 -> 47;
                    default -> 116;
                };

                // Each character is XORed with the current source key combined with the positional
                // mask.
                chars[time] = (char) (currentChar ^ (currentKey ^ bitKey));
                time = time + 1;
            }

            s = new String(residuals);
            // Interning makes equal entries share one String instance.
            s = s.intern();
            // State -1 marks the first source. When it runs out, the default branch loads the
            // second source and falls through to switch the key and state; in state 0, running out
            // ends the loop.
            switch (state) {
                case 0:
                    strings[i] = s;
                    i++;
                    margin = margin + charCode;
                    if (margin < sourceCodeLength) {
                        charCode = sourceCode.charAt(margin);
                        break;
                    }
                    break decode;

                default:
                    strings[i] = s;
                    i++;
                    if ((margin = margin + charCode) < sourceCodeLength) {
                        charCode = sourceCode.charAt(margin);
                        continue decode;
                    }
                    // Resets the position and the first segment length for the second source
                    // before the key and state change below.
                    sourceCode = "";
                    sourceCodeLength = sourceCode.length();
                    charCode = 3;
                    margin = -1;
                    break;
            }

            currentKey = 88;
            state = 0;
        }

        STRINGS = strings;
    }
}
