package com.elrorio.inet.ftp;

/**
 * Encapsulates a FTP file upload/download error condition, with details about
 * the file in question as well as an error code.
 *
 * @see FtpEvent
 * @see FtpListener
 */
public class FtpErrorEvent
        extends FtpEvent {

    private final String filename;
    private final String path;
    private final String localPath;
    private final int mode;


    /**
     * Creates new <code>FtpErrorEvent</code> instance
     * @param source the object instance in which the event originated.
     * @param filename file name concerned by the error condition. May be <code>null</code>.
     * @param path path of the concerned file on the FTP server. May be <code>null</code>.
     * @param localPath path of the concerned file on the local filesystem. May be
     *                  <code>null</code>.
     * @param mode the error code describing the fault condition.
     */
    public FtpErrorEvent(Object source, String filename, String path, String localPath, int mode) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.mode = mode;
    }

    /**
     * Retrieves the name of the file in question.
     *
     * @return the name of the file in question. May be <code>null</code> if not provided.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Retrieves the path of the concerned file on the FTP server.
     * @return the path of the concerned file on the FTP server. May be <code>null</code>
     * if not provided.
     */
    public String getPath() {
        return path;
    }

    /**
     * Retrieves the path of the concerned file on the local filesystem.
     * @return the path of the concerned file on the local filesystem, or <code>null</code>
     * if not provided
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Retrieves the error code for the error condition.
     * @return the error code for the error condition.
     */
    public long getMode() {
        return mode;
    }

    /**
     * Does nothing for this event type.
     * @param listener the <code>FtpListener</code> instance.
     */
    public void accept(FtpListener listener) {

    }
    
    private static final String toStringFormat;
    
    // Decodes the XOR-masked format string used by toString()
    static {
        char[] chars = "".toCharArray();
        int n = chars.length;
        
        for(int i = 0; n > i; ++i)
        {
            char encoded = chars[i];
            char mask;
            switch(i % 7)
            {
            case 0:
                mask = '\030';
                break;
            case 1:
                mask = 'D';
                break;
            case 2:
                mask = '5';
                break;
            case 3:
                mask = '(';
                break;
            case 4:
                mask = '8';
                break;
            case 5:
                mask = '|';
                break;
            default:
                mask = 'J';
                break;
            }
            chars[i] = (char)(encoded ^ (26 ^ mask));
        }
        
        toStringFormat = new String(chars).intern();
    }

    public String toString() {
        return String.format(toStringFormat, filename, path, localPath, mode);
    }
}
