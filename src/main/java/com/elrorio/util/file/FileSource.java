package com.elrorio.util.file;

import com.elrorio.util.Checks;
import com.elrorio.util.PublicApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class representing a file source
 */
@PublicApi
public class FileSource implements Source {

    protected final File file;

    private static final String label;

    // XOR-decodes the stored string
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        label = new String(chars).intern();
    }

    /**
     * @param file the file
     */
    public FileSource(File file) {
        Checks.checkNotNull(file);
        this.file = file;
    }

    /**
     * @param filename the file name
     */
    public FileSource(String filename) {
        this(new File(filename));
    }

    /**
     * @return true if write is allowed on underlying file, false otherwise
     */
    @Override
    public boolean writeAllowed() {
        return file.canWrite();
    }

    /**
     * @return true if read is allowed on underlying file, false otherwise
     */
    @Override
    public boolean readAllowed() {
        return file.canRead();
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    /**
     * @return the underlying file
     */
    public File getFile() {
        return file;
    }

    /**
     * @return file as string
     */
    @Override
    public String toString() {
        return label + file + "";
    }

}
