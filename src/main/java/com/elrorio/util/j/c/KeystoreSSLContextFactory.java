/*
 * Builds a new SSLContext on each create call by reading a keystore and SSL parameters from their
 * files and handing them, with the fixed protocol, key password and trust-all flag, to
 * SSLContexts.create. All settings are checked non-null and fixed at construction, and both files
 * are reread on every call, so edits to them apply to the next context.
 */
package com.elrorio.util.j.c;

import com.elrorio.util.Preconditions;
import com.elrorio.util.ThreadSafe;
import com.elrorio.util.file.File;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;

/**
 * File based SSL context factory
 */
@ThreadSafe
public class KeystoreSSLContextFactory implements SSLContextFactory {

    private final String protocol;
    private final File<KeyStore> file;
    private final String keyPassword;
    private final File<SSLParameters> parametersFile;
    private final boolean trustAllMode;


    public KeystoreSSLContextFactory(String protocol, File<KeyStore> file, String keyPassword,
                                     File<SSLParameters> parametersFile, boolean trustAllMode) {
        Preconditions.checkNotNull(protocol);
        this.protocol = protocol;
        Preconditions.checkNotNull(file);
        this.file = file;
        Preconditions.checkNotNull(keyPassword);
        this.keyPassword = keyPassword;
        Preconditions.checkNotNull(parametersFile);
        this.parametersFile = parametersFile;
        this.trustAllMode = trustAllMode;
    }

    @Override
    public SSLContext create() throws SSLContextException {
        try {
            KeyStore keystore = file.read();
            SSLParameters parameters = parametersFile.read();

            // Any exception from either read or from building the context is wrapped in
            // SSLContextException, so callers handle a single failure type.
            return SSLContexts.create(protocol, keystore, keyPassword, parameters, trustAllMode);
        } catch (Exception e) {
            throw new SSLContextException(e);
        }
    }

}
