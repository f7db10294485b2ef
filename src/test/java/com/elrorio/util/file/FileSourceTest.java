package com.elrorio.util.file;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileSourceTest {

    @TempDir
    File folder;

    @Test
    void writesAndReadsBackTheFile() throws Exception {
        FileSource source = new FileSource(new File(folder, "data.bin").getPath());
        byte[] data = "some bytes\n".getBytes(StandardCharsets.UTF_8);
        try (OutputStream output = source.getOutputStream()) {
            output.write(data);
        }
        assertTrue(source.readAllowed());
        assertTrue(source.writeAllowed());
        try (InputStream input = source.getInputStream()) {
            assertArrayEquals(data, input.readAllBytes());
        }
    }

    @Test
    void missingFileIsNeitherReadableNorWritable() {
        FileSource source = new FileSource(new File(folder, "missing/data.bin"));
        assertFalse(source.readAllowed());
        assertFalse(source.writeAllowed());
        assertThrows(java.io.IOException.class, source::getInputStream);
        assertThrows(NullPointerException.class, () -> new FileSource((File) null));
    }

}
