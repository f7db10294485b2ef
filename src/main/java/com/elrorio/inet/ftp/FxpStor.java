/*
 * Issues one file's command on the target client in its own thread. Fxp.transfer polls this thread
 * every 100 ms and fires the end event once run returns.
 */
package com.elrorio.inet.ftp;

/* A class used internally for issuing the target command
 * when doing transfers with fxp. */
public class FxpStor extends Thread {

    private Fxp fxp;
    private Ftp source;
    private Ftp target;
    private String fileName;

    public FxpStor(Fxp fxp, Ftp source, Ftp target, String fileName) {

        this.fxp = fxp;
        this.source = source;
        this.target = target;
        this.fileName = fileName;
    }

    public void run() {

        try {
            // The command is the prefix joined straight to the file name, with no separator added.
            target.issueCommand(new StringBuffer().append(commandPrefix).append(fileName).toString());
        }
        catch (Exception e) {
            // A failure is reported as the failed event. The end event still follows, because the
            // thread has finished.
            fxp.fireFxpFailed(source, target, fileName, e);
        }
    }

    private static final String commandPrefix = "".intern();
}
