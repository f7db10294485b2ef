/*
 * Written as the single letter E; when read back it carries no data.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * Leaves the directory entered last.
 */
public class EndDirectoryMessage extends Message {

    @Override
    public String toString() {
        return "E";
    }

}
