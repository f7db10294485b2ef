/*
 * Stores SSLParameters as a properties resource, delegating storage and access checks to a
 * PropertiesFile over the given resource. write puts the provider, algorithm and keystore provider
 * under one key each. read maps them back, trimming algorithm and provider and falling back to
 * SSLParameters.DEFAULT_KEYSTORE_PROVIDER when the keystore provider is absent.
 */
package com.elrorio.util.j.c;

import com.elrorio.util.ThreadSafe;
import com.elrorio.util.file.File;
import com.elrorio.util.file.PropertiesFile;
import com.elrorio.util.file.Resource;

import java.io.IOException;
import java.util.Properties;

/**
 * Properties based SSL parameters file object
 */
@ThreadSafe
public class SSLParametersFile implements File<SSLParameters> {

    private final File<Properties> base;


    public SSLParametersFile(Resource resource) {
        base = new PropertiesFile(resource);
    }

    @Override
    public boolean writeAllowed() {
        return base.writeAllowed();
    }

    @Override
    public boolean readAllowed() {
        return base.readAllowed();
    }

    @Override
    public void write(SSLParameters parameters) throws IOException {
        Properties properties = new Properties();
        // Properties is a Hashtable and rejects null values, so every field of parameters must be
        // non-null before writing.
        properties.setProperty(PROVIDER, parameters.provider);
        properties.setProperty(ALGORITHM, parameters.algorithm);
        properties.setProperty(KEYSTORE_PROVIDER, parameters.keystoreProvider);
        base.write(properties);
    }

    @Override
    public SSLParameters read() throws IOException {
        Properties properties = base.read();
        // Missing algorithm or provider entries become empty strings rather than null, and only
        // the keystore provider value is left untrimmed.
        return new SSLParameters(properties.getProperty(ALGORITHM, "").trim(),
                                 properties.getProperty(PROVIDER, "").trim(),
                                 properties.getProperty(KEYSTORE_PROVIDER,
                                                        SSLParameters.DEFAULT_KEYSTORE_PROVIDER));
    }

    @Override
    public String toString() {
        return "" + base + '}';
    }

    private static final String PROVIDER = "";
    private static final String ALGORITHM = "";
    private static final String KEYSTORE_PROVIDER = "";
}
