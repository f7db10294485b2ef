package com.elrorio.inet.ftp;

import com.elrorio.util.pattern.DefaultPatternFactory;
import com.elrorio.util.pattern.DefaultFilenamePattern;
import com.elrorio.util.pattern.FilenamePattern;
import com.elrorio.util.pattern.PatternFactory;
import com.elrorio.util.StringUtil;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/** Transfers files directly between two FTP servers.
 *  Source and target clients are connected on demand if they
 *  are not connected yet. */
public class Fxp {

    /** Enable you to set up a listener that will be notified of <code>FxpEvent</code>s.
      * @param listener the listener which should be notified */
    public synchronized void addFxpListener(FxpListener listener) {

        Vector updated = (Vector)listeners.clone();
        updated.addElement(listener);
        synchronized (this) {
            listeners = updated;
        }
    }

    /** Disables notification from being sent to a listener
      * @param listener the listener which will not be notified any longer */
    public synchronized void removeFxpListener(FxpListener listener) {

        Vector updated = null;
        if (listeners.contains(listener)) {
            updated = (Vector)listeners.clone();
        } else {
            return;
        }
        updated.removeElement(listener);
        synchronized (this) {
            listeners = updated;
        }
    }

    /* Will connect both source and target FTP client
     * if they aren't already connected.
     * @param source FTP client to source server
     * @param target FTP client to target server
     * @throws FtpException
     */
    private void connectBoth(Ftp source, Ftp target) throws FtpException {

        if (!source.isConnected()) {
            source.connect();
        }
        if (!target.isConnected()) {
            target.connect();
        }
    }

    /** Will transfer the contents of a source directory to the target working directory.
      * The contents will be placed in a directory of the same name in the target working
      * directory. The working directories are remembered and restored when the
      * method exits.
      * @param source the client connected to the source host
      * @param target the client connected to the target host
      * @param dir the source directory, and target directory to be created in the current
      * working directory.
      * @throws FtpException */
    public void transferDir(Ftp source, Ftp target, String dir) throws FtpException {

        connectBoth(source, target);
        FtpException exc = null;
        String sourceWorkingDir = source.getDir();
        String targetWorkingDir = target.getDir();
        source.setDir(dir);
        try {
            target.makeDir(dir);
        }
        catch (Exception e) {
            // ignored, the target directory may already exist
        }
        try {
            target.setDir(dir);
            Enumeration listing = source.getDirListing();
            FtpFile file = null;
            while (listing.hasMoreElements()) {
                file = (FtpFile) listing.nextElement();
                String filename = file.getFilename();
                if (file.isDirectory()) {
                    transferDir(source, target, filename);
                }
                else {
                    transfer(source, target, filename);
                }
            }
        }
        catch (FtpException ftpEx) {
            exc = ftpEx;
        }
        finally {
            source.setDir(sourceWorkingDir);
            target.setDir(targetWorkingDir);
        }
        if (exc != null) {
            throw exc;
        }
    }

    /** Will actually transfer a <code>filename</code> from the <code>source</code>
      * to the <code>target</code>. The file will have the same name on the target.
      * @param source the client connected to the source host
      * @param target the client connected to the target host
      * @param filename the name of the file in the working directories
      * @throws FtpException */
    public void transfer(Ftp source, Ftp target, String filename) throws FtpException {

        connectBoth(source, target);
        fireFxpStart(source, target, filename);
        String response = source.issueCommand(commands[0]);
        // parse the response, the address is the fifth token
        StringTokenizer tokens = new StringTokenizer(response);
        String address = "";
        for (int i = 0; i < 4; i++) {
            address = tokens.nextToken();
        }
        address = tokens.nextToken();
        address = address.substring(1, address.lastIndexOf(""));
        target.issueCommand(new StringBuffer().append(commands[1]).append(address).toString());

        // now start the source and target commands
        FxpRetr retr = new FxpRetr(this, source, target, filename);
        retr.start();
        FxpStor stor = new FxpStor(this, source, target, filename);
        stor.start();
        // wait for stor thread to finish
        while (stor.isAlive()) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fireFxpEnd(source, target, filename);
    }

    /** Transfers the files whose names match <code>matcher</code> from the
      * <code>source</code> to the <code>target</code>. Directories are skipped.
      * @param source the client connected to the source host
      * @param target the client connected to the target host
      * @param matcher the filename pattern
      * @throws FtpException */
    public void mtransfer(Ftp source, Ftp target, String matcher) throws FtpException {

        FilenamePattern pattern = createFilter(matcher);
        Enumeration listing = source.getDirListing();
        while (listing.hasMoreElements()) {
            FtpFile file = (FtpFile)listing.nextElement();
            String filename = file.getFilename();
            if (!file.isDirectory() && pattern.matches(filename)) {
                transfer(source, target, filename);
            }
        }
    }
    /** Used internally to notify the listeners that a transfer is starting */
    protected void fireFxpStart(Ftp source, Ftp target, String filename) {

        FxpStartEvent event = new FxpStartEvent(source, target, filename);
        for (int i = 0; i < listeners.size(); i++) {
            ((FxpListener)listeners.elementAt(i)).fxpStart(event);
        }
    }

    /** Used internally to notify the listeners that a transfer has finished */
    protected void fireFxpEnd(Ftp source, Ftp target, String filename) {

        FxpEndEvent event = new FxpEndEvent(source, target, filename);
        for (int i = 0; i < listeners.size(); i++) {
            ((FxpListener)listeners.elementAt(i)).fxpEnd(event);
        }
    }

    /** Used internally to notify the listeners that a transfer has failed */
    protected void fireFxpFailed(Ftp source, Ftp target, String filename, Exception e) {

        FxpFailedEvent event = new FxpFailedEvent(source, target, filename, e);
        for (int i = 0; i < listeners.size(); i++) {
            ((FxpListener)listeners.elementAt(i)).fxpFailed(event);
        }
    }

    private FilenamePattern createFilter(String matcher) throws FtpException {

        try {
            return StringUtil.isNotEmpty(matcher) ? matcherFactory.createPattern(matcher) : new DefaultFilenamePattern();
        }
        catch (Exception e) {
            throw new FtpException(e);
        }
    }

    private static final PatternFactory matcherFactory = new DefaultPatternFactory();

    /** The vector of FxpListeners added through {@link #addFxpListener addFxpListener}.
      * the elements are of type {@link FxpListener FxpListener} */
    private Vector listeners = new Vector();

    private static final String[] commands = new String[]{ "".intern(), "".intern() };
}
