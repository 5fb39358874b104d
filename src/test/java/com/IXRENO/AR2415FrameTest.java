/*
 * Checks the AR2415 frame builder against byte layouts worked out by hand. A checked frame is the
 * head, a second header byte, port, type, body and a tail that carries the CRC. Each setter shown
 * builds a body that starts with 01 and holds its values big-endian, and returns false for input
 * that does not fit. The response check gets one valid reply and copies of it with a single byte
 * altered.
 */
package com.IXRENO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AR2415FrameTest {
    private final AR2415Frame frame = new AR2415Frame();

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void checkedDataHasLengthPortTypeBodyAndCrc() {
        frame.CMD2GetDeviceNO();
        // CRC-8 (polynomial 0x8D) of A5 50 02 01 00 00 00 00 00 is 0x8B: its low nibble leads the tail.
        assertArrayEquals(bytes(0xA5, 0x50, 0x02, 0x01, 0, 0, 0, 0, 0, 0xBF), frame.getCRC8CheckedData());
    }

    @Test
    public void deviceNumberIsFourUnsignedBytesAtMost() {
        assertTrue(frame.CMD2SetDeviceNO("1234"));
        // 1234 is 0x04D2, so after the leading 01 it fills four bytes as 00 00 04 D2.
        assertArrayEquals(bytes(0x01, 0x00, 0x00, 0x04, 0xD2), frame.getBODY());
        assertTrue(frame.CMD2SetDeviceNO("4294967295"));
        assertArrayEquals(bytes(0x01, 0xFF, 0xFF, 0xFF, 0xFF), frame.getBODY());
        // 2^32 needs a fifth byte, so it is refused, and the body keeps the last accepted number.
        assertFalse(frame.CMD2SetDeviceNO("4294967296"));
        assertArrayEquals(bytes(0x01, 0xFF, 0xFF, 0xFF, 0xFF), frame.getBODY());
    }

    @Test
    public void serverConfigBodyAndTheInputItRefuses() {
        assertTrue(frame.CMD2SetServerConfig("127.0.200.1", "8080"));
        assertArrayEquals(bytes(0x01, 0x7F, 0x00, 0xC8, 0x01, 0x1F, 0x90), frame.getBODY());
        assertTrue(frame.CMD2SetServerConfig("127.0.0.1", "80"));
        assertArrayEquals(bytes(0x01, 0x7F, 0x00, 0x00, 0x01, 0x00, 0x50), frame.getBODY());
        assertFalse(frame.CMD2SetServerConfig("127.0.1", "8080"));
        // 65536 is one past the largest two-byte port.
        assertFalse(frame.CMD2SetServerConfig("127.0.0.1", "65536"));
    }

    @Test
    public void localNetworkBodyAndTheInputItRefuses() {
        assertTrue(frame.CMD2SetLocalNetworkInfo("127.0.0.5", "255.255.255.0", "127.0.0.1"));
        // The address, mask and gateway follow the 01 as three groups of four bytes.
        assertArrayEquals(bytes(0x01, 0x7F, 0, 0, 0x05, 0xFF, 0xFF, 0xFF, 0x00, 0x7F, 0, 0, 0x01), frame.getBODY());
        assertFalse(frame.CMD2SetLocalNetworkInfo("127.0.0.5", "255.255.255", "127.0.0.1"));
    }

    @Test
    public void responseCheckRefusesBadHeadTailCrcPortAndType() {
        AR2415Frame reply = new AR2415Frame();
        reply.setPORT((byte) 2);
        reply.setCOMMTYPE((byte) 2);
        reply.setBODY(bytes(0, 0, 0, 0x04, 0xD2));
        // The reply is built with port 2 and type 2, so asking for 1 in either position must fail.
        byte[] good = reply.getCRC8CheckedData();
        assertTrue(frame.CMDResponseCheck(good, (byte) 2, (byte) 2));
        assertFalse(frame.CMDResponseCheck(good, (byte) 1, (byte) 2));
        assertFalse(frame.CMDResponseCheck(good, (byte) 2, (byte) 1));

        byte[] badHead = good.clone();
        badHead[0] = 0x5A;
        assertFalse(frame.CMDResponseCheck(badHead, (byte) 2, (byte) 2));
        byte[] badTail = good.clone();
        // Flipping bit 0 changes the tail byte's low nibble and leaves the CRC nibble as it was.
        badTail[badTail.length - 1] ^= 0x01;
        assertFalse(frame.CMDResponseCheck(badTail, (byte) 2, (byte) 2));
        byte[] badCrc = good.clone();
        // Bit 4 lies in the high nibble, the one that carries the CRC.
        badCrc[badCrc.length - 1] ^= 0x10;
        assertFalse(frame.CMDResponseCheck(badCrc, (byte) 2, (byte) 2));
        byte[] badBody = good.clone();
        // Index 8 is the last of the five body bytes, since head, length, port and type take 0 to
        // 3, so the stored CRC no longer matches.
        badBody[8] ^= 0x01;
        assertFalse(frame.CMDResponseCheck(badBody, (byte) 2, (byte) 2));
    }
}
