/*
 * Holds what every client shares: connection settings, transfer flags and a listener list that
 * fireEvent walks to deliver FtpEvents. The list is copy-on-write: add and remove build a new
 * Vector and swap it in, so a fireEvent already running keeps iterating the old one unchanged.
 * deleteDirRecursive is built only on the abstract getDir, setDir, getDirListing, deleteFile and
 * deleteDir, so it works for any subclass that supplies them.
 */
package com.elrorio.inet.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Base of the file transfer protocol clients: connection settings, transfer state and the
 * listeners that receive the client's {@link FtpEvent}s.
 */
public abstract class FtpImplementation {

    protected String host;
    protected int port;
    protected String user;
    protected String password;
    /** connection timeout in milliseconds, 0 for none */
    protected int timeout;
    /** the source of the events; may be <code>null</code> */
    protected Object ftp;
    /** set to stop the transfer in progress */
    protected volatile boolean interrupted;
    /** the number of bytes sent or asked for in one request */
    protected int blockSize = 32768;
    protected String targetFile;
    protected String targetPath;

    private final Logger logger = Logger.getLogger(getClass().getName());

    /** The listeners added through {@link #addFtpListener addFtpListener}. */
    private Vector listeners = new Vector();

    /** Enable you to set up a listener that will be notified of <code>FtpEvent</code>s.
      * @param listener the listener which should be notified */
    public void addFtpListener(FtpListener listener) {

        // Cloning before adding leaves the Vector held by a running fireEvent untouched; a
        // listener added twice is stored twice and gets each event twice.
        Vector vector = (Vector)listeners.clone();
        vector.addElement(listener);
        synchronized (this) {
            listeners = vector;
        }
    }

    /** Disables notification from being sent to a listener
      * @param listener the listener which will not be notified any longer */
    public void removeFtpListener(FtpListener listener) {

        Vector vector = null;
        // An absent listener returns without copying; removeElement drops only the first
        // occurrence, so a listener added twice must be removed twice.
        if (listeners.contains(listener)) {
            vector = (Vector)listeners.clone();
        } else {
            return;
        }
        vector.removeElement(listener);
        synchronized (this) {
            listeners = vector;
        }
    }

    public abstract String getDir() throws FtpException;

    public abstract void setDir(String path) throws FtpException;

    public abstract Vector getDirListing(String pattern) throws FtpException;

    public abstract void deleteFile(String fileName) throws FtpException;

    public abstract void deleteDir(String path, boolean recurse) throws FtpException;

    /** Used internally to notify the listeners of an event */
    protected void fireEvent(FtpEvent event) {
        // The field is read once, so listeners added or removed during delivery take effect from
        // the next event.
        Vector current = listeners;
        for (int i = 0; i < current.size(); i++) {
            event.accept((FtpListener) current.elementAt(i));
        }
    }

    protected void debugPrint(String message) {
        logger.fine(message);
    }

    /** Skips the first <code>count</code> bytes of <code>is</code>. */
    protected void skip(InputStream is, long count) throws FtpException {
        try {
            // A count of 0 or less skips nothing; a stream that ends early raises an IOException,
            // rethrown as FtpException with the same message and cause.
            is.skipNBytes(count);
        }
        catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /** Deletes the files and directories in <code>path</code>, then <code>path</code> itself. */
    protected void deleteDirRecursive(String path) throws FtpException {
        // The current folder is saved so the finally block can restore it even when a deletion
        // inside fails.
        String dir = getDir();
        setDir(path);
        try {
            Vector files = getDirListing("");
            for (int i = 0; i < files.size(); i++) {
                FtpFile file = (FtpFile) files.elementAt(i);
                String name = file.getFilename();
                // Recursing into the self or parent entry would leave path's subtree or never end.
                if (name.equals(".") || name.equals("..")) {
                    continue;
                }
                if (file.isDirectory()) {
                    deleteDirRecursive(name);
                } else {
                    deleteFile(name);
                }
            }
        }
        finally {
            setDir(dir);
        }
        // Runs after the folder is restored, so path resolves as the caller gave it, and only once
        // its contents are gone, as a non-recursive delete needs.
        deleteDir(path, false);
    }

}
