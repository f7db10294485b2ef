/*
 * Maps channel type names to channel classes and builds a channel for an incoming open message by
 * reflection. One shared instance holds a map wrapped as synchronized. Callers register a class
 * with addServer before a matching open arrives. createServer then looks up that class by the
 * message's channel type and calls its public three-argument constructor, whose first parameter is
 * long and whose other two are classes loaded by name, passing the channel number, the open
 * message and the connection.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.util.Checks;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChannelRegistry {
    private static final ChannelRegistry INSTANCE = new ChannelRegistry();

    /**
     * Keys are channel type strings and values are Class objects; calling addServer again for the
     * same type replaces the earlier class.
     */
    protected Map servers = Collections.synchronizedMap(new HashMap());
    /**
     * Constructor parameter classes, loaded on first use in createServer and reused after that.
     */
    static Class openClass;
    static Class connectionClass;

    private static String[] strings = new String[2];
    /**
     * Builds each entry of strings by XOR-ing its characters with a five-value key that repeats
     * every five positions, then interning the result.
     */
    static
    { char chars[];
            chars = ("").toCharArray();
            for (int i = 0, len = chars.length; i < len;
                    ++i)
    { char cri = chars[i];
                cri = (char)(cri ^ new int[]{20, 51, 4, 117, 95}[i % 5]);
                chars[i] = cri; }
            strings[0] = (new String(chars)).intern();


            chars = ("").toCharArray();
            for (int i = 0, len = chars.length; i < len;
                    ++i)
    { char cri = chars[i];
                cri = (char)(cri ^ new int[]{20, 51, 4, 117, 95}[i % 5]);
                chars[i] = cri; }
            strings[1] = (new String(chars)).intern();
    }

    /**
     * NoClassDefFoundError is an Error, not an Exception, so a failed load here escapes the catch
     * in createServer instead of becoming a ConnectionException.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static ChannelRegistry getInstance() {
        return INSTANCE;
    }

    private ChannelRegistry() {
    }

    public void addServer(String channelType, Class channelServer) {
        Checks.checkNotNull(channelType);
        Checks.checkNotNull(channelServer);
        servers.put(channelType, channelServer);
    }

    public boolean containsServer(String channelType) {
        Checks.checkNotNull(channelType);
        return servers.containsKey(channelType);
    }

    public void removeServer(String channelType) {
        Checks.checkNotNull(channelType);
        servers.remove(channelType);
    }

    public Channel createServer(long channelNo, SshMsgChannelOpen msg, Connection connection) throws ConnectionException {
        try {
            // An unregistered channel type gives null here, and the resulting NullPointerException
            // ends as a ConnectionException below.
            Class channelClass = (Class) servers.get(msg.getChannelType());
            Class[] authArgs = new Class[]{
                    Long.TYPE,
                    (openClass!=null ? openClass : (openClass=loadClass(strings[1]))),
                    (connectionClass!=null ? connectionClass : (connectionClass=loadClass(strings[0])))};
            Object[] initArgs = new Object[]{
                    new Long(channelNo), msg, connection};

            // Only a public constructor with exactly these parameter types is found; otherwise
            // NoSuchMethodException is thrown and converted below.
            Constructor authConstructor = channelClass.getConstructor(authArgs);
            return (Channel) authConstructor.newInstance(initArgs);
        } catch (Exception e) {
            throw new ConnectionException(e.getMessage());
        }
    }

}
