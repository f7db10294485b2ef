/*
 * Maps each option to its one-letter flag, which CommandLine writes as a dash and that letter.
 */
package com.elrorio.inet.scp.protocol.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * An option of the remote scp command, in the order the command line gives them.
 */
public enum CommandOption {

    RECURSIVE('r'),
    PRESERVE_FILE_ATTRIBUTES('p'),
    TARGET_DIRECTORY('d'),
    /** the remote side is the source */
    READ('f'),
    /** the remote side is the sink */
    WRITE('t');

    public final char flag;

    CommandOption(char flag) {
        this.flag = flag;
    }

    /**
     * @return the options that are not null
     */
    public static List<CommandOption> list(CommandOption... options) {
        List<CommandOption> list = new ArrayList<CommandOption>();
        for (CommandOption option : options) {
            // Nulls are skipped, so list(flag ? RECURSIVE : null, READ) gives just READ when flag
            // is false; order and duplicates are kept as given.
            if (option != null) {
                list.add(option);
            }
        }
        return list;
    }

}
