/*
 * Checks the exact bytes of each frame CommandFrames builds, printed as spaced hex. Board frames
 * follow Modbus RTU (address, function, register, value, then the CRC low byte first), and fan and
 * output writes go to address 0x10 instead of 0x02 once GasTable.distributed is set. Meter frames
 * start with the meter address passed in and name the attribute they ask for or write. The flow
 * set point reads the meter's full scale from GasTable.itemsById, so static GasTable state set by
 * a test is undone in tearDown.
 */
package com.selmeria.peiqiyi.model;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandFramesTest {

    /**
     * b & 0xFF turns the signed byte into 0..255 so each byte prints as exactly two hex digits,
     * with a space between bytes.
     */
    private static String hex(byte[] frame) {
        StringBuilder text = new StringBuilder();
        for (byte b : frame) {
            text.append(text.length() > 0 ? " " : "").append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /**
     * GasTable fields are static and outlive a test, so the distributed flag and the registered
     * meters are reset after each one.
     */
    @After
    public void tearDown() {
        GasTable.distributed = false;
        GasTable.itemsById.clear();
    }

    @Test
    public void boardReadsAreModbusReadsOfBoardsOneAndTwo() {
        // 01 03 00 00 00 05 is address 1, function 03, five registers from 0x0000; board status
        // reads six registers of address 2; the last two bytes of each frame are the CRC.
        assertEquals("01 03 00 00 00 05 85 C9", hex(CommandFrames.buildReadBatteryFrame()));
        assertEquals("02 03 00 00 00 06 C5 FB", hex(CommandFrames.buildReadBoardStatusFrame()));
        // Function 06 writes one register, here 0x0088, with the byte passed in as its value (00
        // 02).
        assertEquals("02 06 00 88 00 02 88 12", hex(CommandFrames.buildRoundTagFrame((byte) 2)));
    }

    @Test
    public void fanAndOutputWritesGoToBoardSixteenWhenDistributed() {
        assertEquals("02 06 00 06 00 FF 29 B8", hex(CommandFrames.buildFanOnFrame((byte) 0xFF)));
        assertEquals("02 06 00 07 00 00 38 38", hex(CommandFrames.buildOutputOffFrame()));
        GasTable.distributed = true;
        // With distributed set, only the address byte changes to 0x10: fan frames still write
        // register 0x0006 and output frames 0x0007.
        assertEquals("10 06 00 06 00 00 6A 8A", hex(CommandFrames.buildFanOffFrame()));
        assertEquals("10 06 00 07 00 FF 7B 0A", hex(CommandFrames.buildOutputOnFrame((byte) 0xFF)));
        assertEquals("10 03 00 00 00 01 87 4B", hex(CommandFrames.buildReadDistributedStatusFrame()));
    }

    @Test
    public void meterReadsAskForTheAttributeOfTheReplyCode() {
        // The seventh byte is the attribute asked for: B9 flow, A0 alarm, 07 number, 08 full
        // scale, 03 control mode; FrameParserTest feeds replies back with the same codes.
        assertEquals("20 02 80 03 69 01 B9 00 C8", hex(CommandFrames.buildReadFlowFrame((byte) 0x20)));
        assertEquals("21 02 80 03 69 01 A0 00 B0", hex(CommandFrames.buildReadAlarmFrame((byte) 0x21)));
        assertEquals("22 02 80 03 69 01 07 00 18", hex(CommandFrames.buildReadNumberFrame((byte) 0x22)));
        assertEquals("20 02 80 03 69 01 08 00 17", hex(CommandFrames.buildReadFullScaleFrame((byte) 0x20)));
        assertEquals("21 02 80 03 69 01 03 00 13", hex(CommandFrames.buildReadControlModeFrame((byte) 0x21)));
    }

    @Test
    public void meterWritesSetModeCleanAndZero() {
        // Writes use 81 where reads use 80, and the fourth byte counts the bytes after it up to
        // the last two: 3 for a read (69 01 B9), 4 for the mode write, 5 for clean and zero.
        assertEquals("20 02 81 04 69 01 03 01 00 15", hex(CommandFrames.buildModeFrame((byte) 0x20)));
        assertEquals("21 02 81 05 69 01 A4 00 C0 00 77", hex(CommandFrames.buildCleanFrame((byte) 0x21)));
        assertEquals("22 02 81 05 69 01 B9 00 80 00 4D", hex(CommandFrames.buildZeroFrame((byte) 0x22)));
    }

    @Test
    public void flowSetPointIsScaledByTheFullScaleNotTheLiveFlow() {
        // buildFlowFrame takes the full scale from the entry registered under the meter's address;
        // the set point follows A4 low byte first, so 33 53 is 0x5333 and 00 40 is 0x4000.
        ChannelSettings meter = new ChannelSettings();
        meter.setRange(200f);
        GasTable.itemsById.put(0x21, meter);
        // 16384 + 30 / 200 * 32768 = 21299 = 0x5333
        assertEquals("21 02 81 05 69 01 A4 33 53 00 3D", hex(CommandFrames.buildFlowFrame((byte) 0x21, 30f)));
        // the live flow is still 0: a zero set point is 0x4000
        assertEquals("21 02 81 05 69 01 A4 00 40 00 F7", hex(CommandFrames.buildFlowFrame((byte) 0x21, 0f)));
    }
}
