/*
 * Turns a path and a set of options into the command text run on the server.
 */
package com.elrorio.inet.scp.protocol.messages;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The remote scp command: its options and the path it works on.
 */
public class CommandLine {

    public final String path;
    /**
     * The EnumSet keeps options in enum declaration order and drops duplicates, so READ,
     * RECURSIVE, READ with path dir prints scp -r -f dir; with no options it prints scp dir.
     */
    private final Set<CommandOption> options = EnumSet.noneOf(CommandOption.class);

    public CommandLine(String path, List<CommandOption> options) {
        this.path = path;
        this.options.addAll(options);
    }

    public boolean contains(CommandOption option) {
        return options.contains(option);
    }

    /**
     * @return the command, for example {@code scp -r -f dir}
     */
    @Override
    public String toString() {
        StringBuilder command = new StringBuilder("scp");
        for (CommandOption option : options) {
            command.append(" -").append(option.flag);
        }
        return command.append(' ').append(path).toString();
    }

}
