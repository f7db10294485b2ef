/*
 * Picks a filename, built from a fixed base name plus a random token, that does not appear in a
 * transfer's remote name listing. applyTo fetches the listing once, then formats candidates from
 * the base name and an encoded random UUID, and throws after a bounded number of collisions. The
 * chosen name is stored on the instance and read back through filename(), which returns null until
 * a call succeeds. The format and error texts come from a table built once in the static
 * initializer.
 */
package com.elrorio.filetransfer;

import com.elrorio.codec.Encoder;
import com.elrorio.codec.TokenSource;
import com.elrorio.util.Bytes;
import com.elrorio.util.NullCheck;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * File transfer operation for finding a unique filename i.e. a filename with no duplicate in the remote listing.
 */
public class FindUniqueFilenameOperation implements FileTransferOperation {

    /**
     * Upper bound on collisions with the listing before applyTo gives up, so at most this many
     * candidates are generated per call.
     */
    private static final int MAX_ATTEMPTS = 100;

    private final String baseName;
    private String uniqueFilename;

    public FindUniqueFilenameOperation(String baseName) {
        NullCheck.requireNonNull(baseName);
        this.baseName = baseName;
    }

    public String filename() {
        return uniqueFilename;
    }

    @Override
    public FindUniqueFilenameOperation applyTo(FileTransfer transfer) throws FileTransferException {
        // Cleared first so that a failed call leaves filename() returning null rather than an
        // earlier result.
        uniqueFilename = null;
        // The listing is fetched once per call, and every candidate is checked against this
        // snapshot rather than against the server.
        List<String> listing = listFilenames(transfer);
        boolean active = FileTransferEvent.isActive();
        TokenSource tokenSource = TokenSource.getInstance();
        int attemptsMade = 0;
        while (true) {
            String token = randomToken(tokenSource);
            String filename = String.format(messages[1], baseName, token);
            // The count grows only for a colliding candidate, and retries continue only while it
            // stays below MAX_ATTEMPTS. For example, after 99 collisions a 100th colliding name
            // raises attemptsMade to 100, ends the retries and falls through to the throw below.
            if (listing.contains(filename) && ++attemptsMade < MAX_ATTEMPTS) {
                continue;
            }
            if (active) {
                continue;
            }
            // Reached with the count at MAX_ATTEMPTS only when the last candidate also collided,
            // since a non-colliding candidate never increments the count.
            if (attemptsMade == MAX_ATTEMPTS) {
                throw new FileTransferException(messages[0]);
            }
            uniqueFilename = filename;
            return this;
        }
    }

    private List<String> listFilenames(FileTransfer transfer) throws FileTransferException {
        return Collections.list(transfer.getNameListing());
    }

    /**
     * The UUID's 36-character text form is turned into ASCII bytes and run through the token
     * source that applyTo obtained.
     */
    private String randomToken(Encoder encoder) {
        return encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII), encoder);
    }

    private String encodeToString(byte[] input, Encoder encoder) {
        // Reset before each encode because the same encoder instance is reused for every candidate
        // within a call.
        encoder.reset();
        return Bytes.toText(encoder.encode(input), "");
    }

    /**
     * Holds the error text for exhausted attempts at index 0 and, at index 1, the filename format
     * that takes the base name and the token.
     */
    private static final String[] messages;

    // Decodes the packed message table chunk by chunk.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first chunk; each later chunk's length is the packed character that
        // follows the previous chunk.
        char chunkLength = '\u001e';
        int offset = -1;
        while (true) {
            // Steps over the length character in front of each chunk; on the first pass it moves
            // from -1 to 0.
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 74;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 62;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                // Each character is XORed with a mask that cycles through seven values by position
                // in the chunk, combined with a fixed key of 2.
                chars[index] = (char) (chars[index] ^ (2 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk; if text remains, the character there gives the next chunk's
            // length.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        messages = decoded;
    }
}
