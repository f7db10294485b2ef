/*
 * Written as C followed by mode, length and name, for example C0644 12 a.txt; MessageCodec splits
 * it back into those three fields.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * Announces a file and its length; its content follows.
 */
public class FileMessage extends Message {

    public final String name;
    public final long length;
    /** the permission bits in octal, for example {@code 0644} */
    public final String mode;

    public FileMessage(String name, long length, String mode) {
        this.name = name;
        this.length = length;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "C" + mode + " " + length + " " + name;
    }

}
