/*
 * Holds the details of one upload (file name, path, size and time) for an FtpListener. The fields
 * are set only in the constructor and exposed through getters. accept routes the event to the
 * listener's upload callback.
 */
package com.elrorio.inet.ftp;

public class FtpUploadEvent extends FtpEvent {

    private String filename;
    private String path;
    private long size;
    private long time;

    public FtpUploadEvent(Object source, String filename, String path, long size, long time) {

        super(source);
        this.filename = filename;
        this.path = path;
        this.size = size;
        this.time = time;
    }

    public String getFilename() {

        return filename;
    }

    public long getSize() {

        return size;
    }

    public long getTime() {

        return time;
    }

    public String getPath() {

        return path;
    }

    /**
     * A null listener is ignored, so callers can dispatch without checking first.
     */
    public void accept(FtpListener listener) {

        if (listener == null) {
            return;
        }
        listener.upload(this);
    }

    public String toString() {

        // Builds the text as filename, size, time and path in that order, each preceded by an
        // entry of labels.
        return new StringBuffer().append(labels[0]).append(filename).append(labels[2]).append(size).append(labels[1]).append(time).append(labels[3]).append(path).toString();
    }

    private static final String[] labels = new String[]{ "".intern(), "".intern(), "".intern(), "".intern() };
}
