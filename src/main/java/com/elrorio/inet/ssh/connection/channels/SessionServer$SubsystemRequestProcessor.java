/*
 * Handles a session request of the type held in NAME. It checks the type, reads the first SSH
 * string from the request's data and passes it to assertValidName, which accepts any value unless
 * a subclass overrides it. Any exception thrown here makes SessionServer.processRequest answer the
 * peer with a failure when a reply was requested.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SessionServer$SubsystemRequestProcessor implements SessionServer$RequestProcessor
{
    public static final String NAME;
    private final SessionServer server;
    private static String messagePrefix;

    /**
     * Derives messagePrefix and NAME by XOR-ing each character with the repeating five-value key
     * and interning the result.
     */
    static
    { char chars[];
            chars = ("").toCharArray();
            for (int i = 0, len = chars.length; i < len;
                 ++i)
    { char cri = chars[i];
                cri = (char)(cri ^ new int[]{82, 5, 127, 44, 74}[i % 5]);
                chars[i] = cri; }
            messagePrefix = (new String(chars)).intern();


            chars = ("").toCharArray();
            for (int i = 0, len = chars.length; i < len;
                 ++i)
    { char cri = chars[i];
                cri = (char)(cri ^ new int[]{82, 5, 127, 44, 74}[i % 5]);
                chars[i] = cri; }
            NAME = (new String(chars)).intern();
    }

    protected SessionServer$SubsystemRequestProcessor(SessionServer server)
    {
        this.server = server;
    }

    public void processRequest(SshMsgChannelRequest msg) throws IOException, ConnectionException
    {
        // A request of any other type is rejected, with messagePrefix followed by that type as the
        // message.
        Checks.checkArgument(NAME.equals(msg.getRequestType()), messagePrefix + msg.getRequestType());
        byte[] data = msg.getData();
        // Only the first string is read; any bytes after it in data are ignored.
        String serviceClassName = SshString.readStringFrom(new ByteArrayInputStream(data));
        assertValidName(serviceClassName);
    }

    // hook for subclasses to reject a requested subsystem name
    protected void assertValidName(String serviceClassName) throws ConnectionException
    {
    }

}
