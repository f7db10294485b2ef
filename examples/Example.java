/*
 * Runs an end-to-end check against one SSH server. It connects over SFTP, lists the start folder
 * and uploads a freshly written temporary file. It then downloads that file back over both SFTP
 * and SCP, compares each copy with the bytes written, deletes the remote file and disconnects. The
 * SFTP session stays open for the whole run, while the SCP read opens its own SSH connection from
 * the same SshParameters. Any failure, including a mismatch reported by check, lands in the catch
 * block, which disconnects and exits with status 1.
 */
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.scp.protocol.OperationListener;
import com.elrorio.inet.scp.protocol.ReadFileOperation;
import com.elrorio.inet.scp.protocol.SshClientConnector;
import com.elrorio.inet.sftp.SftpImplementation;
import com.elrorio.inet.sshutil.SshParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Example: an SFTP round trip and an SCP download against an SSH server.
 * Arguments: host port user password-or-private-key-file
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Exactly four arguments are needed; anything else prints the usage line and exits with
        // status 2.
        if (args.length != 4) {
            System.err.println("usage: Example host port user password-or-private-key-file");
            System.exit(2);
        }
        File key = new File(args[3]);
        // The fourth argument is used as a private key file when it names an existing regular
        // file; otherwise it is used as the password.
        SshParameters parameters = key.isFile()
                ? new SshParameters(args[0], Integer.parseInt(args[1]), args[2], key)
                : new SshParameters(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        SftpImplementation sftp = new SftpImplementation(parameters);
        try {
            sftp.connect();
            System.out.println("connected, start folder " + sftp.getDir());
            System.out.println("listing: " + sftp.getNameListing(""));

            // The current time in the content makes each run write different bytes, so a match
            // shows this run's upload came back.
            byte[] content = ("made by the example at " + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8);
            File local = File.createTempFile("example", ".txt");
            local.deleteOnExit();
            Files.write(local.toPath(), content);
            // The remote file takes the temporary file's generated name.
            String name = local.getName();
            try (InputStream input = new FileInputStream(local)) {
                sftp.upload(input, name, false, 0, local.length());
            }
            System.out.println("uploaded " + name + " (" + content.length + " bytes)");

            ByteArrayOutputStream viaSftp = new ByteArrayOutputStream();
            sftp.download(viaSftp, name, 0);
            check("SFTP download matches", Arrays.equals(content, viaSftp.toByteArray()));

            ByteArrayOutputStream viaScp = new ByteArrayOutputStream();
            // The SCP read uses no SFTP state: SshClientConnector opens a separate SSH session
            // that runs scp.
            new ReadFileOperation(name, viaScp, false, new SilentListener(), 8192)
                    .execute(new SshClientConnector(parameters));
            check("SCP download matches", Arrays.equals(content, viaScp.toByteArray()));

            sftp.deleteFile(name);
            System.out.println("deleted " + name);
            sftp.disconnect();
            System.out.println("disconnected");
        } catch (Exception e) {
            System.out.println("failed: " + e);
            sftp.disconnect();
            System.exit(1);
        }
    }

    private static void check(String step, boolean ok) throws FtpException {
        System.out.println(step + ": " + (ok ? "yes" : "no"));
        if (!ok) {
            throw new FtpException(step + ": no");
        }
    }

    private static final class SilentListener implements OperationListener {

        public void onTransferStarted(File file) {
        }

        public void onTransferProgress(File file, long offset, long length) {
        }

        public void onTransferCompleted(File file, long length) {
        }

        public void onDirectoryCreated(File directory) {
        }

    }

}
