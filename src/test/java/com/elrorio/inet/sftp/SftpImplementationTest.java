package com.elrorio.inet.sftp;

import com.elrorio.inet.TestSshServer;
import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpConnectedEvent;
import com.elrorio.inet.ftp.FtpConnectionLostEvent;
import com.elrorio.inet.ftp.FtpDisconnectedEvent;
import com.elrorio.inet.ftp.FtpDownloadEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpListingEvent;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpResponseEvent;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.sshutil.SshParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SftpImplementationTest {

    @TempDir
    Path root;
    @TempDir
    Path local;

    private TestSshServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = new TestSshServer(root);
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
    }

    private SftpImplementation client(String password) {
        return new SftpImplementation(new SshParameters("127.0.0.1", server.port(), TestSshServer.USER, password));
    }

    @Test
    void transfersFilesWithAPassword() throws Exception {
        SftpImplementation sftp = client(TestSshServer.PASSWORD);
        List<String> events = new ArrayList<>();
        sftp.addFtpListener(new RecordingListener(events));
        sftp.connect();
        assertTrue(sftp.isConnected());
        assertEquals("/", sftp.getDir());

        sftp.makeDir("work");
        sftp.setDir("work");
        assertEquals("/work", sftp.getDir());
        byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[100000];
        new Random(7).nextBytes(data);
        sftp.upload(new ByteArrayInputStream(text), "a.txt", false, 0, text.length);
        sftp.upload(new ByteArrayInputStream(data), "b.bin", false, 0, data.length);

        assertEquals(Arrays.asList(".", "..", "a.txt", "b.bin"), sorted(sftp.getNameListing("")));
        assertEquals(Arrays.asList("a.txt"), sftp.getNameListing("*.txt"));
        assertEquals(data.length, sftp.getFileSize("b.bin"));
        Date modified = sftp.getFileTimeStamp("/work/b.bin");
        assertEquals(Files.getLastModifiedTime(root.resolve("work/b.bin")).toMillis() / 1000, modified.getTime() / 1000);

        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        sftp.download(whole, "b.bin", 0);
        assertArrayEquals(data, whole.toByteArray());
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        sftp.download(tail, "b.bin", 99990);
        assertArrayEquals(Arrays.copyOfRange(data, 99990, data.length), tail.toByteArray());

        byte[] resumed = "hello world".getBytes(StandardCharsets.UTF_8);
        sftp.upload(new ByteArrayInputStream(resumed), "a.txt", true, text.length, resumed.length);
        assertArrayEquals(resumed, Files.readAllBytes(root.resolve("work/a.txt")));
        sftp.upload(new ByteArrayInputStream(resumed), "e.txt", false, 0, text.length);
        assertArrayEquals(text, Files.readAllBytes(root.resolve("work/e.txt")));

        sftp.renameFile("b.bin", "c.bin");
        sftp.deleteFile("a.txt");
        assertEquals(Arrays.asList("c.bin"), sftp.getNameListing("*.bin"));
        sftp.makeDir("sub");
        sftp.upload(new ByteArrayInputStream(text), "sub/d.txt", false, 0, text.length);
        sftp.setDir("..");
        sftp.deleteDir("work", true);
        assertFalse(Files.exists(root.resolve("work")));

        sftp.disconnect();
        assertFalse(sftp.isConnected());
        assertTrue(events.contains("connected 127.0.0.1"));
        assertTrue(events.contains("upload a.txt /work/a.txt 5"));
        assertTrue(events.contains("download /work/b.bin 100000"));
        assertTrue(events.contains("disconnected 127.0.0.1"));
    }

    @Test
    void connectsWithAPrivateKey() throws Exception {
        SftpImplementation sftp = new SftpImplementation(new SshParameters("127.0.0.1", server.port(),
                TestSshServer.USER, server.privateKeyFile(local)));
        sftp.connect();
        sftp.makeDir("keyed");
        assertTrue(Files.isDirectory(root.resolve("keyed")));
        sftp.disconnect();
    }

    @Test
    void refusesAWrongPassword() {
        assertThrows(FtpException.class, () -> client("wrong").connect());
    }

    @Test
    void failsOnAMissingFile() throws Exception {
        SftpImplementation sftp = client(TestSshServer.PASSWORD);
        sftp.connect();
        FtpException error = assertThrows(FtpException.class, () -> sftp.download(new ByteArrayOutputStream(), "missing.txt", 0));
        assertTrue(error.getMessage().contains("No such file"), error.getMessage());
        assertThrows(FtpException.class, () -> sftp.setDir("missing"));
        assertEquals("/", sftp.getDir());
        sftp.disconnect();
    }

    private static List<Object> sorted(List<?> names) {
        List<Object> list = new ArrayList<>(names);
        list.sort(null);
        return list;
    }

    private static final class RecordingListener implements FtpListener {

        private final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

        public void connected(FtpConnectedEvent event) {
            events.add("connected " + event.getHost());
        }

        public void disconnected(FtpDisconnectedEvent event) {
            events.add("disconnected " + event.getHost());
        }

        public void connectionLost(FtpConnectionLostEvent event) {
            events.add("lost " + event.getHost());
        }

        public void command(FtpCommandEvent event) {
        }

        public void response(FtpResponseEvent event) {
        }

        public void listing(FtpListingEvent event) {
        }

        public void progress(FtpProgressEvent event) {
        }

        public void download(FtpDownloadEvent event) {
            events.add("download " + event.getPath() + " " + event.getSize());
        }

        public void upload(FtpUploadEvent event) {
            events.add("upload " + event.getFilename() + " " + event.getPath() + " " + event.getSize());
        }

    }

}
