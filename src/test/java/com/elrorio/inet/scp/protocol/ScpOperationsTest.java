package com.elrorio.inet.scp.protocol;

import com.elrorio.inet.TestSshServer;
import com.elrorio.inet.sshutil.SshParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScpOperationsTest {

    private static final long TIME = 1600000000000L;

    @TempDir
    Path root;
    @TempDir
    Path local;

    private TestSshServer server;
    private ClientConnector connector;
    private final List<String> events = new ArrayList<>();
    private final OperationListener listener = new OperationListener() {
        public void onTransferStarted(File file) {
            events.add("started " + (file == null ? null : file.getName()));
        }

        public void onTransferProgress(File file, long offset, long length) {
        }

        public void onTransferCompleted(File file, long length) {
            events.add("completed " + (file == null ? null : file.getName()) + " " + length);
        }

        public void onDirectoryCreated(File directory) {
            events.add("created " + directory.getName());
        }
    };

    @BeforeEach
    void startServer() throws Exception {
        server = new TestSshServer(root);
        connector = new SshClientConnector(new SshParameters("127.0.0.1", server.port(), TestSshServer.USER, TestSshServer.PASSWORD));
    }

    @AfterEach
    void stopServer() throws Exception {
        connector.dispose();
        server.close();
    }

    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        Files.setLastModifiedTime(file, FileTime.fromMillis(TIME));
        return file;
    }

    @Test
    void downloadsAFileWithItsTime() throws Exception {
        write(root.resolve("dir/f.txt"), "file content");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ReadFileOperation operation = new ReadFileOperation("/dir/f.txt", output, true, listener, 5);
        operation.execute(connector);
        assertEquals("file content", output.toString(StandardCharsets.UTF_8));
        assertEquals(TIME, operation.getSourceModificationDate());
        assertEquals(List.of("started null", "completed null 12"), events);
    }

    @Test
    void downloadsADirectoryTree() throws Exception {
        write(root.resolve("tree/a.txt"), "a");
        write(root.resolve("tree/sub/b.txt"), "bb");
        Files.setLastModifiedTime(root.resolve("tree/sub"), FileTime.fromMillis(TIME));
        new ReadDirectoryOperation("/tree", local.toFile(), true, listener, 4096).execute(connector);
        assertEquals("a", Files.readString(local.resolve("tree/a.txt")));
        assertEquals("bb", Files.readString(local.resolve("tree/sub/b.txt")));
        assertEquals(TIME, Files.getLastModifiedTime(local.resolve("tree/sub/b.txt")).toMillis());
        assertEquals(TIME, Files.getLastModifiedTime(local.resolve("tree/sub")).toMillis());
        assertTrue(events.containsAll(List.of("created tree", "created sub", "started a.txt", "completed a.txt 1", "completed b.txt 2")));
    }

    @Test
    void uploadsAStreamAsAFile() throws Exception {
        Files.createDirectory(root.resolve("up"));
        byte[] data = new byte[10000];
        new Random(3).nextBytes(data);
        new WriteFileOperation(new ByteArrayInputStream(data), "/up", "f.bin", data.length, TIME, "0640", listener, 1024).execute(connector);
        Path file = root.resolve("up/f.bin");
        assertArrayEquals(data, Files.readAllBytes(file));
        assertEquals(TIME, Files.getLastModifiedTime(file).toMillis());
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertEquals(List.of("started null", "completed null 10000"), events);
    }

    @Test
    void uploadsADirectoryTree() throws Exception {
        write(local.resolve("tree/a.txt"), "a");
        write(local.resolve("tree/sub/b.txt"), "bb");
        new WriteDirectoryOperation(local.resolve("tree").toFile(), "/", true, "0750", "0600", listener, 4096).execute(connector);
        assertEquals("a", Files.readString(root.resolve("tree/a.txt")));
        assertEquals("bb", Files.readString(root.resolve("tree/sub/b.txt")));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(root.resolve("tree/sub"))));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(root.resolve("tree/sub/b.txt"))));
        assertEquals(TIME, Files.getLastModifiedTime(root.resolve("tree/sub/b.txt")).toMillis());
        assertTrue(events.containsAll(List.of("started a.txt", "completed a.txt 1", "started b.txt", "completed b.txt 2")));
    }

    @Test
    void missingFileFailsWithTheServersMessage() {
        IOException error = assertThrows(IOException.class,
                () -> new ReadFileOperation("/missing.txt", new ByteArrayOutputStream(), false, listener, 4096).execute(connector));
        assertTrue(error.getMessage().contains("missing.txt"), error.getMessage());
    }

    @Test
    void zeroBufferIsRefusedAndAShortSourceFails() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new ReadFileOperation("/f.txt", new ByteArrayOutputStream(), false, listener, 0));
        Files.createDirectory(root.resolve("up"));
        WriteFileOperation operation = new WriteFileOperation(new ByteArrayInputStream(new byte[10]), "/up", "f.bin", 20, null, "0644", listener, 1024);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(EOFException.class, () -> operation.execute(connector)));
        assertEquals(List.of("started null"), events);
    }

}
