/*
 * Tracks a flow-control window with a fixed maximum and a current size that starts full. The
 * current size is lowered as data is used and raised when space is granted back, and space()
 * reports how far it sits below the maximum, never negative.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.util.NullCheck;

public class Window {
    private final long maxSize;
    private volatile long currentSize;

    private static final String[] STRINGS;

    static {
        // The string table is stored encoded and decoded at class initialization.
        String[] strings = new String[3];
        decodeStrings("", '\u0014', 87, strings, 0);
        STRINGS = strings;
    }

    private static int decodeStrings(String data, int firstLength, int key, String[] out, int index) {
        int[] mask = {123, 99, 15, 101, 126, 81, 16};
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
            }
            out[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
            position++;
        }
    }

    public Window(long maxSize) {
        NullCheck.checkLowerBound(maxSize, 0L, STRINGS[2]);
        this.maxSize = maxSize;
        // New windows start full, so space() is 0 until decrease is called.
        this.currentSize = maxSize;
    }

    public void increase(long space) {
        // There is no upper clamp: increasing past maxSize is allowed, and space() then reports 0.
        currentSize += space;
    }

    public void decrease(int size) {
        // The size never drops below zero: with currentSize 10, decrease(15) subtracts min(10, 15)
        // = 10, leaving 0.
        currentSize -= Math.min(currentSize, size);
    }

    public long size() {
        return currentSize;
    }

    public long space() {
        // For maxSize 100 and currentSize 30 this returns 70; a size above the maximum gives 0
        // instead of a negative value.
        return Math.max(maxSize - currentSize, 0);
    }

    @Override
    public String toString() {
        return new StringBuilder().append(STRINGS[0]).append(maxSize).append(STRINGS[1]).append(currentSize).append('}').toString();
    }
}
