/*
 * Checks that FrameEncoder.encode appends a two-byte Modbus CRC to a frame.
 */
package com.selmeria.peiqiyi.model;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FrameEncoderTest {

    @Test
    public void appendsTheModbusCrcLowByteFirst() {
        byte[] frame = {0x02, 0x06, 0x00, 0x68, (byte) 0xFF, (byte) 0xFF};
        // The appended 0x09, 0x95 is the CRC 0x9509, low byte first.
        assertArrayEquals(new byte[]{0x02, 0x06, 0x00, 0x68, (byte) 0xFF, (byte) 0xFF, 0x09, (byte) 0x95},
                FrameEncoder.encode(frame));
    }
}
