package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ftps$TransferMode
 */
abstract class Ftps$TransferMode
{
    private final Ftps ftps;
    private final int code;

    protected Ftps$TransferMode(Ftps ftps, int code)
    {
        this.ftps = ftps;
        this.code = code;
    }

    /**
     * getCode
     *
     * @return int
     */
    public int getCode()
    {
        return this.code;
    }

    /**
     * transmit
     *
     * @param source InputStream
     * @param target OutputStream
     * @param filename String
     * @param direction int
     * @param size long
     * @param start long
     * @return long
     * @exception FtpException
     */
    public abstract long transmit(InputStream source, OutputStream target, String filename, int direction, long size, long start) throws FtpException;
}
