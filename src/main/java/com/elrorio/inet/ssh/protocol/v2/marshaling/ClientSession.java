/*
 * Holds client-side SSH session state, adding the server host key to the fields inherited from
 * Session and rendering all of them in toString. The constructor only passes the codec and both
 * identification strings to the superclass. The labels that toString places between fields are
 * decoded once in the static initializer, before any instance exists.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * <p>{@link ClientSession} is responsible for storing SSH context information
 * that is relevant for the client.</p>
 */
public class ClientSession extends Session {
    /**
     * The constructor never sets this public field, so it stays null, and toString prints null,
     * until outside code assigns it.
     */
    public PublicKey hostKey;

    private static final String[] toStringLabels;

    // Decodes the labels used by toString()
    static {
        // Nine slots, one per decoded label; toString reads indices 0 through 8.
        String[] value = new String[9];
        int count = 0;
        String key = "";
        int length = "".length();
        char shift = '\f';
        int index = -1;
        int seed = 90;
        boolean secondPart = false;
        while (true) {
            index++;
            char[] chars = key.substring(index, index + shift).toCharArray();
            for (int dex = 0; dex < chars.length; dex++) {
                int mask;
                switch (dex % 7) {
                    case 0:
                        mask = 24;
                        break;
                    case 1:
                        mask = 33;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 83;
                        break;
                    case 4:
                        mask = 120;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                // Each character is XORed with the seed combined with one of seven masks chosen by
                // its position modulo 7.
                chars[dex] = (char) (chars[dex] ^ (seed ^ mask));
            }
            value[count++] = new String(chars).intern();
            // The key character at the new index gives the next chunk's length; past the key's
            // end, one second pass runs with a new key, shift and seed, then the loop stops.
            if ((index += shift) < length) {
                shift = key.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            key = "";
            length = "".length();
            shift = '\n';
            index = -1;
            seed = 77;
            secondPart = true;
        }
        toStringLabels = value;
    }

    public ClientSession(MessageCodec messageCodec, IdentificationString clientIdentificationString,
                         IdentificationString serverIdentificationString) {
        super(messageCodec, clientIdentificationString, serverIdentificationString);
    }

    @Override
    public String toString() {
        String[] labels = toStringLabels;
        // Labels are used out of index order (5, 1, 2, 3, 4, 6, 8, 0, 7), each before the field it
        // introduces; Arrays.toString prints sessionId's byte values, or null.
        return labels[5] +
                messageCodec +
                labels[1] +
                packetCodec +
                labels[2] +
                clientIdentificationString +
                labels[3] +
                serverIdentificationString +
                labels[4] +
                clientKexInitMessage +
                labels[6] +
                serverKexInitMessage +
                labels[8] +
                algorithms +
                labels[0] +
                Arrays.toString(sessionId) +
                labels[7] +
                hostKey +
                '}';
    }
}
