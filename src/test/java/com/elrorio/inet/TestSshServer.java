package com.elrorio.inet;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

/**
 * An SSH server (Apache MINA sshd) on 127.0.0.1 and a free port, serving a folder over SFTP and scp, that takes
 * {@link #USER} with {@link #PASSWORD} or with the private key of {@link #privateKeyFile}.
 */
public final class TestSshServer implements AutoCloseable {

    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    public final SshServer sshd;
    private final KeyPair userKey;

    public TestSshServer(Path root) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        userKey = generator.generateKeyPair();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && key.equals(userKey.getPublic()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setCommandFactory(new ScpCommandFactory());
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
    }

    public int port() {
        return sshd.getPort();
    }

    /** Writes the user's private key as a PKCS#8 PEM file into {@code folder}. */
    public File privateKeyFile(Path folder) throws Exception {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(userKey.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        return Files.writeString(folder.resolve("id_rsa"), pem).toFile();
    }

    @Override
    public void close() throws Exception {
        sshd.stop(true);
    }

}
