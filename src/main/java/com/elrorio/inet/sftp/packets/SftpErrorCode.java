/*
 * Maps the numeric status of a status reply to a named constant with readable text, and falls back
 * to FAILURE for numbers it does not know.
 */
package com.elrorio.inet.sftp.packets;

/**
 * The status codes of an SSH_FXP_STATUS reply (SFTP version 3).
 */
public enum SftpErrorCode {

    OK(0, "OK"),
    EOF(1, "End of file"),
    NO_SUCH_FILE(2, "No such file"),
    PERMISSION_DENIED(3, "Permission denied"),
    FAILURE(4, "Failure"),
    BAD_MESSAGE(5, "Bad message"),
    NO_CONNECTION(6, "No connection"),
    CONNECTION_LOST(7, "Connection lost"),
    OP_UNSUPPORTED(8, "Operation unsupported");

    private final int code;
    private final String description;

    SftpErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the status with <code>code</code>; {@link #FAILURE} for a code that version 3 does not define
     */
    public static SftpErrorCode getErrorCode(long code) {
        // Scans all constants in order, comparing the long argument with each int code. A code of
        // 2 returns NO_SUCH_FILE, while 42 or a negative value returns FAILURE.
        for (SftpErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return FAILURE;
    }

}
