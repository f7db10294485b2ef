package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MessageCodecTest {

    private final MessageCodec codec = new MessageCodec();

    @Test
    void readsWhatItWrites() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        codec.write(new TimeMessage(1600000000000L, 1600000005000L), output);
        codec.write(new DirectoryMessage("my dir", "0755"), output);
        codec.write(new FileMessage("a file.txt", 12, "0644"), output);
        codec.write(new EndDirectoryMessage(), output);
        codec.write(new OkMessage(), output);
        codec.write(new WarningMessage("scp: x: No such file"), output);
        codec.write(new FatalErrorMessage("stop"), output);
        assertEquals("T1600000000 0 1600000005 0\nD0755 0 my dir\nC0644 12 a file.txt\nE\n\0\1scp: x: No such file\n\2stop\n",
                output.toString(StandardCharsets.UTF_8));

        InputStream input = new ByteArrayInputStream(output.toByteArray());
        TimeMessage time = (TimeMessage) codec.read(input);
        assertEquals(1600000000000L, time.modificationDate);
        assertEquals(1600000005000L, time.accessDate);
        assertEquals("my dir", ((DirectoryMessage) codec.read(input)).name);
        FileMessage file = (FileMessage) codec.read(input);
        assertEquals("a file.txt", file.name);
        assertEquals(12, file.length);
        assertEquals("0644", file.mode);
        assertInstanceOf(EndDirectoryMessage.class, codec.read(input));
        assertInstanceOf(OkMessage.class, codec.read(input));
        assertEquals("scp: x: No such file", ((WarningMessage) codec.read(input)).message);
        assertEquals("stop", ((FatalErrorMessage) codec.read(input)).message);
        assertThrows(EOFException.class, () -> codec.read(input));
    }

    @Test
    void refusesBrokenInput() {
        assertThrows(EOFException.class, () -> codec.read(new ByteArrayInputStream("C0644 1".getBytes(StandardCharsets.UTF_8))));
        assertThrows(IOException.class, () -> codec.read(new ByteArrayInputStream("X\n".getBytes(StandardCharsets.UTF_8))));
    }

}
