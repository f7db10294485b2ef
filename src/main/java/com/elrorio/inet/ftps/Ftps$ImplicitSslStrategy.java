/*
 * Implicit-SSL variant of the default strategy. createClient builds a client that is protected
 * from the start and carries over the parent's CCC shutdown setting. authenticate logs in only
 * after an optional certificate verifier approves, then calls bufferSize() and
 * protectionLevel('P'), tolerating servers that reject either.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.ClientListener;

import javax.net.ssl.SSLContext;

/**
 * Ftps$ImplicitSslStrategy
 */
class Ftps$ImplicitSslStrategy extends Ftps$DefaultStrategy
{
    private Ftps$ImplicitSslStrategy()
    {
        super(null);
    }

    /**
     * authenticate
     *
     * @param client FtpsClient
     * @param username String
     * @param password String
     * @param account String
     * @exception FtpException
     */
    public void authenticate(FtpsClient client, String username, String password, String account) throws FtpException
    {
        // Without a verifier the connection counts as authorised, and login proceeds.
        boolean verifierAuthorised = true;
        if (client.getFtpsCertificateVerifier() != null)
        {
            verifierAuthorised = client.getFtpsCertificateVerifier().authorized();
        }

        if (verifierAuthorised)
        {
            super.authenticate(client, username, password, account);
            // A failure of either call is ignored and leaves the session logged in without it;
            // failures of the login itself still propagate.
            try
            {
                client.bufferSize();
                client.protectionLevel('P');
            }
            catch(FtpException ignored)
            {
                // Intentionally ignored Exception
            }
        }
        else
        {
            // A refusal by the verifier ends the method before super.authenticate is reached, so
            // no credentials are sent.
            throw new FtpException(strings[0]);
        }
    }

    /**
     * createClient
     *
     * @param parent Ftps
     * @param parameters ConnectionParameters
     * @param context SSLContext
     * @param cipherSuites String[]
     * @param listener ClientListener
     * @return FtpsClient
     * @exception FtpException
     */
    public FtpsClient createClient(Ftps parent, ConnectionParameters parameters, SSLContext context, String[] cipherSuites, ClientListener listener) throws FtpException
    {
        // The protected client is built first; copying the CCC setting makes the parent's choice
        // apply to this connection.
        FtpsClient client = FtpsClient.createProtected(parent, parameters, context, cipherSuites, listener);
        client.setShutdownCCC(parent.getShutdownCCC());
        return client;
    }
    /**
     * Holds the message used when the certificate verifier refuses.
     */
    private static final String[] strings;
    static
    {
        String[] s = new String[1];
        char[] cs = "".toCharArray();
        for(int i = 0; i < (cs = cs).length; i++) {
            cs[i] = (char)(cs[i] ^ new int[] { 73, 11, 63, 61, 45 }[i % 5]);
        }
        s[0] = new String(cs).intern();
        strings = s;
    }
    /**
     * Lets package code build the strategy through the private constructor.
     */
    Ftps$ImplicitSslStrategy(Ftps$1 ignored)
    {
        this();
    }
}
