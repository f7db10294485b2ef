package com.elrorio.inet.sftp.packets;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SftpPacketsTest {

    @Test
    void attributesReadBackWhatTheyWrite() {
        Hashtable ext = new Hashtable();
        ext.put("name@example.org", "value");
        SftpATTRS all = new SftpATTRS(5000000000L, 1000, 1000, 0100644, 1700000000, 1700000001, ext);
        byte[] bytes = all.toByteArray();
        byte[] shifted = new byte[bytes.length + 3];
        System.arraycopy(bytes, 0, shifted, 3, bytes.length);
        SftpATTRS read = new SftpATTRS(shifted, 3);
        assertEquals(5000000000L, read.getSize());
        assertEquals(0100644, read.getPermissions());
        assertEquals(1700000001L, read.getMtime());
        assertEquals(bytes.length, read.length());
        assertArrayEquals(bytes, read.toByteArray());

        SftpATTRS none = new SftpATTRS(new SftpATTRS(-1L, -1, -1, -1, -1, -1, new Hashtable()).toByteArray(), 0);
        assertEquals(4, none.length());
        assertEquals(-1, none.getSize());
        assertEquals(-1, none.getMtime());
    }

    @Test
    void namesTellDirectoriesFromFiles() throws IOException {
        SftpFileEntry dir = new SftpFileEntry("dir", "drwxr-xr-x dir", new SftpATTRS(-1L, -1, -1, 040755, -1, -1, new Hashtable()));
        SftpFileEntry file = new SftpFileEntry("f", "-rw-r--r-- f", new SftpATTRS(3L, -1, -1, 0100644, -1, -1, new Hashtable()));
        byte[] packet = new SftpPacketName(7, new SftpFileEntry[]{dir, file}).toByteArray();
        SftpPacketName read = (SftpPacketName) SftpPacketFactory.getInstance(3).getPacket(new ByteArrayInputStream(packet));
        assertEquals(2, read.getEntries().length);
        assertEquals("dir", read.getEntries()[0].getFtpFile().getFilename());
        assertTrue(read.getEntries()[0].getFtpFile().isDirectory());
        assertEquals(false, read.getEntries()[1].getFtpFile().isDirectory());
        assertEquals(3L, read.getEntries()[1].getAttrs().getSize());
    }

    @Test
    void statusFollowsTheProtocolVersion() throws IOException {
        byte[] packet = new SftpPacketStatus3(9, SftpErrorCode.NO_SUCH_FILE, "gone", "en").toByteArray();
        SftpPacketStatus3 v3 = (SftpPacketStatus3) SftpPacketFactory.getInstance(3).getPacket(new ByteArrayInputStream(packet));
        assertEquals(SftpErrorCode.NO_SUCH_FILE, v3.getCode());
        assertEquals("gone", v3.getMessage());
        byte[] v2 = new SftpPacketStatus2(9, SftpErrorCode.EOF).toByteArray();
        assertEquals(SftpErrorCode.EOF, ((SftpPacketStatus2) SftpPacketFactory.getInstance(2).getPacket(new ByteArrayInputStream(v2))).getCode());
        assertEquals(SftpErrorCode.FAILURE, SftpErrorCode.getErrorCode(21));
    }

    @Test
    void refusesBadInput() {
        byte[] request = new SftpPacketInit(3).toByteArray();
        assertThrows(IOException.class, () -> SftpPacketFactory.getInstance(3).getPacket(new ByteArrayInputStream(request)));
        assertThrows(EOFException.class, () -> SftpPacketFactory.getInstance(3).getPacket(new ByteArrayInputStream(Arrays.copyOf(request, 6))));
        assertThrows(IllegalArgumentException.class, () -> new SftpPacketOpen(1, "f", 0x40));
    }

    @Test
    void readAndWriteKeepBinaryHandles() {
        byte[] handle = {(byte) 0xff, 0, (byte) 0xc3};
        byte[] read = new SftpPacketRead(4, handle, BigInteger.TEN, 512).toByteArray();
        assertArrayEquals(handle, new SftpPacketRead(Arrays.copyOfRange(read, 4, read.length)).getHandle());
        byte[] write = new SftpPacketWrite(5, handle, BigInteger.ONE, new byte[]{1, 2}).toByteArray();
        assertArrayEquals(handle, new SftpPacketWrite(Arrays.copyOfRange(write, 4, write.length)).getHandle());
    }

}
