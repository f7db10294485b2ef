/*
 * Reports how far an upload or download has got, as transferred and total offsets; accept routes
 * it to the listener's progress method. The share done is transferred over total, so 16384 of
 * 65536 is 25 percent. A total of 0 gives no share, so a caller that divides must check for it
 * first.
 */
package com.elrorio.inet.ftp;

public class FtpProgressEvent extends FtpEvent {

    private final String filename;
    private final String path;
    private final int direction;
    private final long transferred;
    private final long total;

    /**
     * @param source the object the event comes from; may be <code>null</code>
     * @param filename the name of the file in transfer
     * @param path the path of the file in transfer
     * @param direction 0 for an upload, 1 for a download
     * @param transferred the offset reached so far
     * @param total the offset at which the transfer ends
     */
    public FtpProgressEvent(Object source, String filename, String path, int direction, long transferred, long total) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.direction = direction;
        this.transferred = transferred;
        this.total = total;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public int getDirection() {
        return direction;
    }

    public long getTransferred() {
        return transferred;
    }

    public long getTotal() {
        return total;
    }

    public void accept(FtpListener listener) {
        listener.progress(this);
    }

}
