/*
 * Pairs a KeyPair with a map of named comment strings. The constructor and getComments both copy
 * the map, so changes to a caller's map never reach the record's own map, and changes to the
 * record's map never reach the caller's. putComment is the only way to change a record's comments,
 * and getComment returns an empty string for a missing name.
 */
package com.elrorio.inet.ssh.util.keyreader;

import java.security.KeyPair;
import java.util.HashMap;

public class KeyPairRecord
{
    private final HashMap comments;
    private final KeyPair keyPair;

    public KeyPairRecord(KeyPair keyPair)
    {
        this(new HashMap(), keyPair);
    }

    public KeyPairRecord(HashMap comments, KeyPair keyPair)
    {
        this.comments = new HashMap(comments);
        this.keyPair  = keyPair;
    }

    public String getAlgorithm()
    {
        return keyPair.getPublic().getAlgorithm();
    }

    public String getComment(String name)
    {
        if (!comments.containsKey(name))
        {
            return "";
        }

        return (String)comments.get(name);
    }

    public HashMap getComments()
    {
        return new HashMap(comments);
    }

    public KeyPair getKeyPair()
    {
        return keyPair;
    }

    public void putComment(String key, String value)
    {
        comments.put(key, value);
    }
}
