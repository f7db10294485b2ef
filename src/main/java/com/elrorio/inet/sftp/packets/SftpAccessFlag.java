/*
 * Lists the open-mode bits, combines them with bitwise OR, and checks that a combined value uses
 * only known bits.
 */
package com.elrorio.inet.sftp.packets;

/**
 * The flags of an SSH_FXP_OPEN request.
 */
public enum SftpAccessFlag {

    READ(0x01),
    WRITE(0x02),
    APPEND(0x04),
    CREAT(0x08),
    TRUNC(0x10);

    private final int code;

    SftpAccessFlag(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return <code>flags</code> with <code>flag</code> set
     */
    public static int add(int flags, SftpAccessFlag flag) {
        // Setting a flag that is already set leaves flags unchanged.
        return flags | flag.code;
    }

    /**
     * @throws IllegalArgumentException if <code>flags</code> holds a bit that no flag has
     */
    public static void assertValid(int flags) {
        // known becomes the OR of every code. WRITE|CREAT passes, while any bit outside that mask,
        // such as 0x20, throws.
        int known = 0;
        for (SftpAccessFlag flag : values()) {
            known = add(known, flag);
        }
        if ((flags & ~known) != 0) {
            throw new IllegalArgumentException("Invalid access flags: " + flags);
        }
    }

}
