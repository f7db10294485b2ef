/*
 * Carries a directory's name and mode. toString writes D, the mode, a size field of 0 and the
 * name, and MessageCodec skips the middle field when reading it back.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * Enters a directory; its entries follow, up to an {@link EndDirectoryMessage}.
 */
public class DirectoryMessage extends Message {

    public final String name;
    /** the permission bits in octal, for example {@code 0755} */
    public final String mode;

    public DirectoryMessage(String name, String mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "D" + mode + " 0 " + name;
    }

}
