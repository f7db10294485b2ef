/*
 * Holds the window size and maximum packet size that a channel request asks for. Both are checked
 * against a lower bound of 0 at construction, and the no-argument constructor supplies defaults.
 * Subclasses read the protected fields when they open the channel.
 */
package com.elrorio.inet.ssh;

import com.elrorio.util.Checks;

public abstract class AbstractChannelRequest implements ChannelRequest {

    /**
     * Index 0 is the message for the window size check and index 1 is the message for the packet
     * size check.
     */
    private static final String[] errorMessages;

    static {
        errorMessages = new String[]{decode(""), decode("")};
    }

    // Reverses the XOR masking applied to the string constants
    private static String decode(String masked) {
        // XORs each char with one of five keys picked by index modulo 5, so repeating the
        // operation restores the original.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    protected int packetSize;
    protected long windowSize;

    protected AbstractChannelRequest(long windowSize, int packetSize) {
        Checks.checkLowerBound(windowSize, 0L, errorMessages[0]);
        this.windowSize = windowSize;
        // The int packet size is widened to long to share the 0L bound used for the window.
        Checks.checkLowerBound(packetSize, 0L, errorMessages[1]);
        this.packetSize = packetSize;
    }

    protected AbstractChannelRequest() {
        // Defaults are a 131072-byte window and 32768-byte packets, so the window holds four full
        // packets.
        this(131072L, 32768);
    }

    public long getWindowSize() {
        return windowSize;
    }

    public int getPacketSize() {
        return packetSize;
    }
}
