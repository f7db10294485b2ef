/*
 * Base for per-algorithm codecs that convert a KeyPair to and from bytes, with each subclass
 * naming its algorithm through getAlgorithm. createKeyPair builds both keys with a KeyFactory
 * looked up by the uppercased algorithm name. Any failure, such as an unknown algorithm or a spec
 * the factory rejects, becomes a FormatException that holds only the original message.
 */
package com.elrorio.inet.ssh.util.keyreader;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;

public abstract class KeyPairRecordFormat$KeyPairFormat
{
    protected final KeyPair createKeyPair(KeySpec publicKey, KeySpec privateKey)
        throws FormatException
    {
        try
        {
            KeyFactory factory    = KeyFactory.getInstance(getAlgorithm().toUpperCase());
            PublicKey  javaPublic = factory.generatePublic(publicKey);
            PrivateKey javaPriv   = factory.generatePrivate(privateKey);
            KeyPair    pair       = new KeyPair(javaPublic, javaPriv);
            return     pair;
        }
        catch (Exception e)
        {
            throw new FormatException(e.getMessage());
        }
    }

    public abstract byte[] format(KeyPair keyPair)
        throws FormatException;

    public abstract KeyPair format(byte[] encodedKeyPair)
        throws IOException, FormatException;

    public abstract String getAlgorithm();
}
