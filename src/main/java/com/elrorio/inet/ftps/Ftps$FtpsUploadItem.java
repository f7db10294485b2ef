/*
 * Runs an upload of a list of local paths on its own thread, over a second Ftps object. That
 * object copies the source's host, credentials, proxy, timeout, transfer options and listeners.
 * run() connects, switches to binary and walks the list. For each entry it returns to targetDir,
 * changes into the entry's subdirectory relative to localDir and uploads files to remotePath; when
 * asked, and the source reports the feature, it then verifies a checksum. getConnected() and
 * cancelTransfer() are synchronized so another thread can poll or cancel, and run() always ends by
 * calling cancelTransfer().
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpErrorEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.util.FileUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Ftps$FtpsUploadItem
 */
class Ftps$FtpsUploadItem extends Thread
{
    /**
     * Supplies every setting copied in the constructor, decides through its feature list whether
     * checksums are checked, and is the source named in error events.
     */
    private Ftps source = null;
    /**
     * Separate client built from the source's settings; run() connects it, and cancelTransfer()
     * disconnects it.
     */
    private Ftps client = null;
    private String remotePath = null;
    /**
     * Elements are cast to String in run(), so the Vector must hold local path strings.
     */
    private Vector files = null;
    private String targetDir = null;
    /**
     * Starts true and turns false only in cancelTransfer().
     */
    private boolean connected = true;
    /**
     * Last entry taken from the list; the error event uses its name and path when a step fails.
     */
    private File currentFile = null;
    /**
     * Base against which each entry's remote subdirectory is computed.
     */
    private File localDir = null;
    private boolean verifyChecksum = false;

    private final Ftps outer;
    public Ftps$FtpsUploadItem(Ftps outer, Ftps source, String remotePath, Vector files, String targetDir, File localDir, boolean verifyChecksum)
    {
        this.outer = outer;
        this.source = source;
        this.remotePath = remotePath;
        this.files = files;
        this.targetDir = targetDir;
        this.localDir = localDir;
        this.verifyChecksum = verifyChecksum;

        // Any setting not copied here would make the worker connection behave differently from the
        // source.
        client = new Ftps(source.getHostname(), source.getUsername(), source.getPassword());
        client.setPassive(source.getPassive());
        client.setPort(source.getPort());
        client.setBlockTransferSize(source.getBlockTransferSize());
        client.setCompression(source.getCompression());
        client.setConnectionType(source.getConnectionType());

        client.setDataPortRange(source.getDataPortStart(), source.getDataPortEnd());
        client.setErrorOnSizeCommand(source.getErrorOnSizeCommand());
        client.setFtpFileParser(source.getFtpFileParser());
        client.setLocalDir(source.getLocalDir());
        client.setLinger(source.getLinger());
        client.setPortAddress(source.getPortAddress());
        client.setProxyAuthentication(source.getProxyUsername(), source.getProxyPassword());
        client.setProxyHost(source.getProxyHostname(), source.getProxyPort());
        client.setProxyType(source.getProxyType());
        client.setTimeout(source.getTimeout());
        // The worker reports progress and errors to the listeners the source returns.
        client.setListeners(source.getListeners());
    }

    /**
     * getConnected
     *
     * @return boolean
     */
    public synchronized boolean getConnected()
    {
        return this.connected;
    }

    /**
     * cancelTransfer
     *
     */
    public synchronized void cancelTransfer()
    {
        // Errors from interrupt or disconnect are swallowed, so connected is still set false on an
        // already closed or half-open connection.
        try
        {
            client.interrupt();
            client.disconnect();
        }
        catch(Exception e)
        {
        }
        finally
        {
            connected = false;
        }
    }

    /**
     * @see java.lang.Thread#run()
     */
    public void run()
    {
        try
        {
            client.connect();
            // Auto mode is switched off and binary forced once, before the loop, so each upload in
            // this item uses the same mode.
            client.setAuto(false);
            client.setBinary();
            connected = true;
            String targetPath = null;

            Enumeration e = files.elements();
            while(e.hasMoreElements())
            {
                // Interruption is checked only before each entry.
                if (this.client.interrupted())
                {
                    break;
                }

                // Returning to targetDir each time keeps directory changes from stacking; after
                // uploading a/b/x.txt, the next entry a/y.txt again starts from targetDir.
                client.setDir(targetDir);

                // Get the path of the current parent directory, relative to the local
                // directory that we are uploading from so we can try cd there before
                // attempting to upload.

                currentFile = new File((String)e.nextElement());
                targetPath = FileUtils.getRelativePath(this.localDir, this.currentFile);

                // With a null or empty relative path no directory change is made, so the file
                // lands in targetDir itself.
                if (targetPath != null && !targetPath.equals(""))
                {
                    Ftps.changeToSubdirectory(client, targetPath);
                }
                // Directory entries only cause the directory change above; nothing is uploaded for
                // them.
                if (currentFile.isFile())
                {
                    client.upload(remotePath, currentFile);

                    // Do checksum validation
                    if (this.currentFile.length() > 0)
                    {
                        // Zero-length files skip verification; others are checked only when asked
                        // and when the source server lists the feature named by strings[1].
                        if (this.verifyChecksum && source.isFeatureSupported(strings[1]))
                        {
                            String path =  client.getDir();
                            if (!path.endsWith(""))
                            {
                                if (!path.endsWith(""))
                                {
                                    path = path + "";
                                }
                            }

                            // calculate checksum
                            if (!client.checksum(this.currentFile, path + this.currentFile.getName()))
                            {
                                // A mismatch becomes an exception, so it takes the same
                                // error-event path as a failed upload and leaves later entries
                                // untried.
                                throw new FtpException(strings[0]);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
           // The event names the entry being processed at the failure, or null if none had been
           // taken yet.
           client.fireEvent(new FtpErrorEvent(source, currentFile != null ? currentFile.getName() : null, remotePath,
                   currentFile != null ? currentFile.getPath() : null, 0));
        }
        finally
        {
            // Runs on success, failure or cancel, so the worker client is disconnected and
            // connected ends false.
            this.cancelTransfer();
        }
    }
    /**
     * Index 0 is the checksum failure message; index 1 is the feature name checked on the server.
     */
    private static final String[] strings;
    static
    {
        String[] s = new String[2];
        char[] cs = "".toCharArray();
        for(int i = 0; i < (cs = cs).length; i++) {
            cs[i] = (char)(cs[i] ^ new int[] { 30, 42, 68, 29, 13 }[i % 5]);
        }
        s[0] = new String(cs).intern();
        cs = "".toCharArray();
        for(int i = 0; i < (cs = cs).length; i++) {
            cs[i] = (char)(cs[i] ^ new int[] { 30, 42, 68, 29, 13 }[i % 5]);
        }
        s[1] = new String(cs).intern();
        strings = s;
    }
}
