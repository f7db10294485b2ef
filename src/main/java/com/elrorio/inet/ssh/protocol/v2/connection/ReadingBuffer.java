/*
 * Queues received byte chunks and hands them out in arrival order, one chunk at a time. put
 * appends a chunk and adds its length to size; read copies from the head chunk, moves readOffset
 * forward inside it and subtracts what it copied, and the head is dropped only when it is used up
 * and more is read. close marks the end of the stream, so read can tell an empty open buffer,
 * which gives 0, from an empty finished one, which gives -1.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.util.ArrayUtil;

import java.util.LinkedList;
import java.util.List;

public class ReadingBuffer {

    /**
     * Label table used only by toString, filled once at class load.
     */
    private static final String[] strings;

    static {
        // Fills the three-slot table: each char of a fragment is XORed with 65 and with a key
        // picked by its position modulo 7, and every fragment after the first takes its length
        // from the char just before it.
        String[] result = new String[3];
        int count = 0;
        String encoded = "";
        int fragmentEnd = encoded.length();
        char fragmentLength = 12;
        int offset = -1;
        while (true) {
            char[] fragment = encoded.substring(++offset, offset + fragmentLength).toCharArray();
            for (int i = 0; i < fragment.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 10;
                        break;
                    case 1:
                        key = 7;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 77;
                        break;
                    case 4:
                        key = 80;
                        break;
                    case 5:
                        key = 54;
                        break;
                    default:
                        key = 11;
                }
                // noinspection ImplicitNumericConversion,NumericCastThatLosesPrecision
                fragment[i] ^= 65 ^ key;
            }
            result[count++] = new String(fragment).intern();
            if ((offset += fragmentLength) < fragmentEnd) {
                // the next fragment's length is stored in front of it
                fragmentLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        strings = result;
    }

    private final List<byte[]> chunks = new LinkedList<>();

    /**
     * Count of unread bytes across all queued chunks, not the number of chunks.
     */
    private volatile int size;
    /**
     * Position of the next unread byte inside the head chunk; not the read parameter of the same
     * name, which is the offset in the destination array.
     */
    private int readOffset;
    private volatile boolean closedFlag;

    public int available() {
        return size;
    }

    public boolean empty() {
        return (size == 0 ? 1 : 0) != 0;
    }

    public void put(byte[] chunk) {
        // Empty chunks are never queued, so every chunk in the list holds at least one byte, which
        // currentChunk relies on.
        if (chunk.length == 0) {
            return;
        }
        chunks.add(chunk);
        size += chunk.length;
    }

    public int read(byte[] buffer, int readOffset, int readLength) {
        if (empty()) {
            // Nothing buffered: -1 once close has been called, otherwise 0, meaning no data yet.
            return (closedFlag ? 1 : 0) != 0 ? -1 : 0;
        }
        byte[] chunk = currentChunk();
        // Copies at most to the end of the head chunk, so one call can return fewer bytes than
        // asked even when more are buffered; with chunks of 5 and 3 bytes and readLength 10, the
        // first call returns 5 and the next returns 3.
        int numberOfBytesToCopy = Math.min(chunk.length - this.readOffset, readLength);
        ArrayUtil.copy(chunk, this.readOffset, buffer, readOffset, numberOfBytesToCopy);
        this.readOffset += numberOfBytesToCopy;
        size -= numberOfBytesToCopy;
        return numberOfBytesToCopy;
    }

    public void close() {
        closedFlag = true;
    }

    public boolean closed() {
        return closedFlag;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(strings[1]).append(chunks)
                .append(strings[2]).append(readOffset)
                .append(strings[0]).append(size)
                .append('}').toString();
    }

    private byte[] currentChunk() {
        byte[] chunk = chunks.get(0);
        // Head chunk used up; because size is above zero and no empty chunk is ever queued,
        // another chunk follows it.
        if (readOffset >= chunk.length) {
            chunks.remove(0);
            readOffset = 0;
            chunk = chunks.get(0);
        }
        return chunk;
    }

}
