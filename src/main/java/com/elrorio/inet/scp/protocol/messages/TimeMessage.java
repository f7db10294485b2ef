/*
 * Stores milliseconds but writes whole seconds, so 1500 ms goes out as 1 and comes back as 1000.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * Gives the times of the file or directory that comes next.
 */
public class TimeMessage extends Message {

    /** milliseconds since 1970 */
    public final long modificationDate;
    /** milliseconds since 1970 */
    public final long accessDate;

    public TimeMessage(long modificationDate, long accessDate) {
        this.modificationDate = modificationDate;
        this.accessDate = accessDate;
    }

    @Override
    public String toString() {
        return "T" + modificationDate / 1000 + " 0 " + accessDate / 1000 + " 0";
    }

}
