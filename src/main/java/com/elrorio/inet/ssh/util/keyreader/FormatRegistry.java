/*
 * Maps uppercased format names to KeyPairRecordFormat objects, and picks a format from the first
 * line of a key record. The static initializer registers the OpenSSH and SSH.com formats in the
 * single shared instance when the class loads, so callers get both without registering them.
 * getFormatFor asks each registered format whether the line is its beginning line. It returns the
 * first one that accepts it, or null; if two formats accept the same line, HashMap iteration order
 * decides which wins.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.inet.ssh.util.keyreader.openssh.OpenSSHFormat;
import com.elrorio.inet.ssh.util.keyreader.sshcom.SSHComFormat;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class FormatRegistry
{
    private static FormatRegistry instance;

    private final HashMap formats;

    static
    {
        FormatRegistry instance = FormatRegistry.getInstance();
        instance.registerFormat(OpenSSHFormat.getInstance());
        instance.registerFormat(SSHComFormat.getInstance());
    }

    private FormatRegistry()
    {
        this.formats = new HashMap();
    }

    public Collection getAllFormats()
    {
        return formats.values();
    }

    public KeyPairRecordFormat getFormatFor(String beginningLine)
    {
        KeyPairRecordFormat result = null;
        for (Iterator iterator=formats.values().iterator(); result == null && iterator.hasNext();)
        {
            KeyPairRecordFormat format = (KeyPairRecordFormat) iterator.next();
            if (format.isMyBeginningLine(beginningLine))
            {
                result = format;
                break;
            }
        }

        return result;
    }

    /**
     * Returns null when nothing is registered under the uppercased name. KeyPairReader uses that
     * null to detect the format from the input instead.
     */
    public KeyPairRecordFormat getFormatInstanceFor(String name)
    {
        return (KeyPairRecordFormat)formats.get(name.toUpperCase());
    }

    public static synchronized FormatRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new FormatRegistry();
        }

        return instance;
    }

    public void registerFormat(KeyPairRecordFormat format)
    {
        formats.put(format.getName().toUpperCase(), format);
    }

    public void removeFormat(String format)
    {
        formats.remove(format.toUpperCase());
    }
}
