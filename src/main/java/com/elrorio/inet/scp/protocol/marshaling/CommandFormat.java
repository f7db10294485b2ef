/*
 * Converts between SCP command lines and Command objects in both directions. parse hands the raw
 * text to CommandLineFormat, then picks a read or write command type from the options found and
 * from the path. format maps each command type back to a CommandLine and hands it to
 * CommandLineFormat. STRINGS is filled once by the static initializer through keyAt and supplies
 * the text of both exception messages.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Command;
import com.elrorio.inet.scp.protocol.messages.ReadDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFileCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFilesCommand;
import com.elrorio.inet.scp.protocol.messages.WriteDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.WriteFileCommand;
import com.elrorio.util.Wildcards;

import java.io.IOException;

public class CommandFormat
{
    /**
     * The options are checked in a fixed order. READ is tested before WRITE, so a line carrying
     * both becomes a read command. A line with neither is rejected with an IOException that
     * appends the parsed line.
     */
    public static Command parse(String source) throws IOException
    {
        CommandLine line = CommandLineFormat.parse(source);
        boolean preserve = line.contains(CommandOption.PRESERVE_FILE_ATTRIBUTES);
        
        boolean readCommand = line.contains(CommandOption.READ);
        // read command  
        if (readCommand)
        {
            // A wildcard path wins over the recursive flag, so a line with RECURSIVE set and a
            // pattern path still yields ReadFilesCommand.
            boolean multipleFiles = Wildcards.isPattern(line.path);
            if (multipleFiles)
            {
                return new ReadFilesCommand(line.path, preserve);
            }
            // Without a pattern, RECURSIVE chooses between a directory read and a single-file
            // read.
            boolean recursive = line.contains(CommandOption.RECURSIVE); 
            return recursive ? new ReadDirectoryCommand(line.path, preserve) : new ReadFileCommand(line.path, preserve);
        }
        
        // write command  
        boolean writeCommand = line.contains(CommandOption.WRITE);
        if (!writeCommand)
        {
            throw new IOException(STRINGS[1] + line);
        }
        boolean recursive = line.contains(CommandOption.RECURSIVE);
        boolean targetDirectory = line.contains(CommandOption.TARGET_DIRECTORY);
        // For writes, either RECURSIVE or TARGET_DIRECTORY marks the target as a directory; a
        // single file is written only when both are absent.
        boolean isDirectory = recursive || targetDirectory;
        return isDirectory ? new WriteDirectoryCommand(line.path, preserve) : new WriteFileCommand(line.path, preserve);
    }

    /**
     * The flag passed to CommandLineFormat.format is fixed to true for every command.
     */
    public static String format(Command command) throws IOException
    {
        CommandLine commandLine = toCommandLine(command);
        return CommandLineFormat.format(commandLine, true);
    }

    /**
     * Tests each concrete command type in turn and builds a CommandLine with READ or WRITE, adding
     * RECURSIVE for the directory types. The preserve option is passed as null when attributes are
     * not kept. Any other Command subtype throws an IOException.
     */
    private static CommandLine toCommandLine(Command command) throws IOException
    {
        if (command instanceof ReadFileCommand)
        {
            ReadFileCommand readCommand = (ReadFileCommand)command;
            return new CommandLine(readCommand.path, CommandOption.READ, readCommand.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);  
        }

        // This formats exactly like ReadFileCommand, so parse gives back a ReadFilesCommand only
        // when the path is a wildcard pattern.
        if (command instanceof ReadFilesCommand)
        {
            ReadFilesCommand readCommand = (ReadFilesCommand)command;
            return new CommandLine(readCommand.path, CommandOption.READ, readCommand.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);  
        }

        if (command instanceof ReadDirectoryCommand)
        {
            ReadDirectoryCommand readCommand = (ReadDirectoryCommand)command;
            return new CommandLine(readCommand.path, CommandOption.READ, CommandOption.RECURSIVE, readCommand.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);  
        }

        if (command instanceof WriteFileCommand)
        {
            WriteFileCommand writeCommand = (WriteFileCommand)command;
            return new CommandLine(writeCommand.path, CommandOption.WRITE, writeCommand.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);  
        }
        // TARGET_DIRECTORY is never emitted, so a write parsed from a target-directory line is
        // formatted with RECURSIVE instead.
        if (command instanceof WriteDirectoryCommand)
        {
            WriteDirectoryCommand writeCommand = (WriteDirectoryCommand)command;
            return new CommandLine(writeCommand.path, CommandOption.WRITE, CommandOption.RECURSIVE, writeCommand.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);  
        }

        throw new IOException(STRINGS[0] + command);
    }

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private CommandFormat()
    {
    }
    
    private static final String[] STRINGS;
    
    // decodes the string table
    static {
        // Fills the two-slot table in two passes. The first pass, with state -1, writes slot 0 and
        // moves to slot 1. The second pass, with state 0, writes slot 1 and leaves the loop. Each
        // pass XORs every character with keyAt of its position and interns the result.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        
        decoding:
        for (;;) {
            int current = state;
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            for (int position = 0, limit = length; limit > position; ++position) {
		chars[position] = (char)(chars[position] ^ (keyAt(position)));
	}
            final String value = new String(chars).intern();
            
            switch (current) {
                case 0:
                    target[index] = value;
                    break decoding;
                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
        }
        STRINGS = decoded;
    }

    /**
     * Cycles through five key values by position modulo 5, so position 7 uses the same key as
     * position 2.
     */
    private static int keyAt(int i) {
    	switch (i % 5) {
	    	case 0: return 101;
	    	case 1: return 41;
	    	case 2: return 107;
	    	case 3: return 115;
	    	default: return 100;
    	}
	}
}
