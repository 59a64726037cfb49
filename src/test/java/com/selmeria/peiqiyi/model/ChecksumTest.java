/*
 * Checks Checksum.jiaoyan against the standard CRC-16/MODBUS check value of "123456789"; (short)
 * -1 is 0xFFFF.
 */
package com.selmeria.peiqiyi.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChecksumTest {

    @Test
    public void givesTheModbusCheckValueOfTheCheckString() {
        assertEquals(0x4B37, Checksum.jiaoyan("123456789", (short) -1));
    }
}
