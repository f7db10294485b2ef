/*
 * Reports one download: the file path, the bytes transferred and the milliseconds it took; accept
 * routes it to the listener's download method. A rate follows as size over time, so 64000 bytes in
 * 500 ms is 128 bytes per millisecond; a time of 0 needs separate handling.
 */
package com.elrorio.inet.ftp;

public class FtpDownloadEvent extends FtpEvent {

    private final String path;
    private final long size;
    private final long time;

    /**
     * @param source the object the event comes from; may be <code>null</code>
     * @param path the path of the downloaded file
     * @param size the number of bytes transferred
     * @param time the time the transfer took, in milliseconds
     */
    public FtpDownloadEvent(Object source, String path, long size, long time) {
        super(source);
        this.path = path;
        this.size = size;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public void accept(FtpListener listener) {
        listener.download(this);
    }

}
