package com.elrorio.inet.ftp;

import java.util.Vector;

/**
 * Class for applying file filters to a list of <code>FtpFile</code>
 * objects.
 *
 */
public class FtpFileFilter {

    private final static String WILDCARD = "*";

    private final String pattern;

    /**
     * Creates a FtpFileFilter instance with its pattern set to the
     * passed in string.
     */
    public FtpFileFilter(String pattern) {
        this.pattern = pattern.length() == 0 ? WILDCARD : pattern;
    }

    /**
     * Applies the filter pattern to a list of FtpFiles. The result is a
     * subset of files.
     *
     * @param files a <code>java.util.Vector</code> filled with
     * <code>FtpFile</code> objects
     *
     * @return a <code>java.util.Vector</code> of <code>FtpFile</code>
     * objects filtered by the pattern stored in the
     * object
     *
     * @see com.elrorio.inet.ftp.FtpFileFilter
     * @see java.util.Vector
     */
    public Vector applyTo(Vector files) {
        Vector result = new Vector();

        for(int i = 0; i < files.size(); i++) {
            FtpFile file = (FtpFile)files.elementAt(i);
            if(matchesPattern(file.getFilename()))
                result.addElement(file);
        }

        return result;
    }

    private boolean matchesPattern(String filename) {
        int indexOfWildcard = pattern.indexOf(WILDCARD);

        if(indexOfWildcard != -1) {
            String left = pattern.substring(0, indexOfWildcard);
            String right = pattern.substring(indexOfWildcard+WILDCARD.length());

            return(filename.startsWith(left) && filename.endsWith(right));
        } else {
            return (filename.equals(pattern));
        }
    }
}
