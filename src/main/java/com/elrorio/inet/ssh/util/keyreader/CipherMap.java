/*
 * Keeps one shared, case-insensitive table from cipher names to slash-separated descriptor
 * strings, and splits a descriptor into an algorithm name, an initialization string and a key
 * size. The table starts empty and is filled through putCipher.
 */
package com.elrorio.inet.ssh.util.keyreader;

import java.util.HashMap;

public class CipherMap
{
    private static CipherMap instance;

    private final HashMap ciphers;

    private CipherMap()
    {
        this.ciphers = new HashMap();
    }

    /**
     * For a stored value "AES/CBC/NoPadding/16", this returns "AES", getInitStringFor returns
     * "AES/CBC/NoPadding" and getKeySizeFor returns 16. An unknown cipher makes lookup return
     * null, so each getter then throws NullPointerException.
     */
    public String getAlgorithmNameFor(String cipher)
    {
        String value = lookup(cipher);
        return value.substring(0, value.indexOf('/'));
    }

    private String lookup(String cipher)
    {
        return (String)ciphers.get(cipher.toUpperCase());
    }

    public String getInitStringFor(String cipher)
    {
        String value = lookup(cipher);
        return value.substring(0, value.lastIndexOf('/'));
    }

    public static synchronized CipherMap getInstance()
    {
        if (instance == null)
        {
            instance = new CipherMap();
        }

        return instance;
    }

    public int getKeySizeFor(String cipher)
    {
        String value = lookup(cipher);
        return Integer.parseInt(value.substring(value.lastIndexOf('/') + 1));
    }

    public synchronized void putCipher(String cipher, String algorithm)
    {
        ciphers.put(cipher.toUpperCase(), algorithm);
    }

    public synchronized void removeCipher(String cipher)
    {
        ciphers.remove(cipher.toUpperCase());
    }
}
