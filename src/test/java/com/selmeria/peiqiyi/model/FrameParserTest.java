/*
 * Drives FrameParser.onBytesReceived with raw reply bytes and checks the static GasTable and
 * ZiYouPeiQiActivity fields it updates. Board replies use Modbus framing; meter replies start with
 * 0x06 and the meter address, and their fifth byte counts the bytes after it up to the last two.
 * The tests cover a reply split over notifications, a write echo and a reply arriving together,
 * stray bytes, an exception reply and a reply for a meter not yet in GasTable.itemsById, and each
 * complete reply must clear GasTable.awaitingReply.
 */
package com.selmeria.peiqiyi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmeria.peiqiyi.ZiYouPeiQiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FrameParserTest {

    /**
     * Takes ints so bytes above 0x7F need no cast at each call; the cast keeps the low eight bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Feeds one reply after a send, as the screens do, and checks the send/wait flag clears. */
    private static void reply(byte[] frame) {
        // Setting the flag first mimics a sent command, so the check shows the parser cleared it
        // on a complete reply.
        GasTable.awaitingReply = true;
        FrameParser.onBytesReceived(frame);
        assertFalse(GasTable.awaitingReply);
    }

    @Test
    public void repliesUpdateTheValuesTheScreensRead() {
        GasTable.distributed = false;
        // battery: 12.05 V, 0.5 A charging, environment sensor present (80 00)
        reply(bytes(0x01, 0x03, 0x0A, 0x04, 0xB5, 0x01, 0xF4, 0, 0, 0x80, 0x00, 0, 0, 0x12, 0x34));
        assertEquals(12.05f, GasTable.batteryVoltage, 1e-4);
        assertEquals(0.5f, GasTable.chargeCurrent, 1e-4);
        assertTrue(GasTable.loaded);

        // status: 1012.5 hPa, 30.0 °C, locked, fan on and fan requested
        reply(bytes(0x02, 0x03, 0x0C, 0, 0, 0, 0, 0x27, 0x8D, 0x01, 0x2C, 0, 0, 0x02, 0x03, 0x12, 0x34));
        assertEquals(1012.5f, GasTable.sensorPressure, 1e-3);
        assertEquals(30.0f, GasTable.sensorTemperature, 1e-4);
        assertTrue(GasTable.locked);
        assertEquals(1, GasTable.fanState);
        assertEquals(1, GasTable.fanRequest);

        // meter number "M12345" of meter 0x21 (B)
        reply(bytes(0x06, 0x21, 0, 0, 0x09, 0, 0, 0x07, 'M', '1', '2', '3', '4', '5', 0, 0));
        assertEquals("M12345", GasTable.itemsById.get(0x21).getNumber());

        // full scale 500
        reply(bytes(0x06, 0x21, 0, 0, 0x05, 0, 0, 0x08, 0xF4, 0x01, 0, 0));
        assertEquals(500f, GasTable.itemsById.get(0x21).getRange(), 1e-4);

        // live flow: raw 0xC000 is half of full scale
        reply(bytes(0x06, 0x21, 0, 0, 0x05, 0, 0, 0xB9, 0x00, 0xC0, 0, 0));
        assertEquals(250f, GasTable.itemsById.get(0x21).getFlow(), 1e-3);

        // alarm of meter B while mixing: warning Z, alarms H and K, recorded once
        ZiYouPeiQiActivity.runState = 1;
        reply(bytes(0x06, 0x21, 0, 0, 0x05, 0, 0, 0xA0, 0x01, 0x05, 0, 0));
        assertEquals(2, GasTable.alarmCountB);
        assertEquals("ZHK", GasTable.alarmsB);
        // The all-clear reply from meter 0x20 must not add a second record: one is expected in
        // total.
        FrameParser.slaveAddress = 0x20;
        reply(bytes(0x06, 0x20, 0, 0, 0x05, 0, 0, 0xA0, 0, 0, 0, 0));
        assertEquals(1, ZiYouPeiQiActivity.errorRecords.size());
    }

    @Test
    public void writeEchoIsConsumedWholeSoTheNextReplyIsRead() {
        GasTable.batteryVoltage = 0f;
        // An 8-byte write echo and a 15-byte battery reply arrive in one notification; the echo is
        // skipped whole and 0x04B0 = 1200 gives 12.0 V.
        FrameParser.onBytesReceived(bytes(0x02, 0x06, 0x00, 0x68, 0x18, 0x10, 0x03, 0xE9,
                0x01, 0x03, 0x0A, 0x04, 0xB0, 0x01, 0xF4, 0, 0, 0x80, 0x00, 0, 0, 0x12, 0x34));
        assertEquals(12.0f, GasTable.batteryVoltage, 1e-4);
    }

    @Test
    public void replySplitIntoNotificationsIsParsedOnceComplete() {
        GasTable.batteryVoltage = 0f;
        // Only 6 of the 15 bytes have arrived, so nothing may change until the remaining nine
        // come.
        FrameParser.onBytesReceived(bytes(0x01, 0x03, 0x0A, 0x04, 0xB0, 0x01));
        assertEquals(0f, GasTable.batteryVoltage, 0);
        FrameParser.onBytesReceived(bytes(0xF4, 0, 0, 0x80, 0x00, 0, 0, 0x12, 0x34));
        assertEquals(12.0f, GasTable.batteryVoltage, 1e-4);

        // label reply of meter B (26 bytes), 22 of them in the first notification
        FrameParser.slaveAddress = 0x21;
        GasTable.itemsById.put(0x21, new ChannelSettings());
        GasTable.awaitingReply = true;
        FrameParser.onBytesReceived(bytes(0x06, 0x21, 0x02, 0x80, 0x13, 0x69, 0x01, 0x0C,
                'S', 'O', '2', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        FrameParser.onBytesReceived(bytes(0, 0, 0, 0));
        assertFalse(GasTable.awaitingReply);
        assertEquals("SO2", ReflectionHelpers.getField(GasTable.itemsById.get(0x21), "label"));
    }

    @Test
    public void replyOfAMeterNotYetNumberedIsDroppedAndTheNextIsRead() {
        GasTable.distributed = false;
        // With meter 0x22 removed, the flow reply has nowhere to go; the number reply after it
        // must still create the entry, since the assertion reads it.
        GasTable.itemsById.remove(0x22);
        reply(bytes(0x06, 0x22, 0, 0, 0x05, 0, 0, 0xB9, 0x00, 0xC0, 0, 0));
        reply(bytes(0x06, 0x22, 0, 0, 0x09, 0, 0, 0x07, 'M', '1', '2', '3', '4', '5', 0, 0));
        assertEquals("M12345", GasTable.itemsById.get(0x22).getNumber());
    }

    @Test
    public void strayBytesAreDroppedAndTheNextReplyIsRead() {
        // Two bytes that start no known reply must be dropped so the write echo after them is
        // still recognised.
        FrameParser.onBytesReceived(bytes(0x12, 0x34));
        reply(bytes(0x02, 0x06, 0x00, 0x68, 0x18, 0x10, 0x03, 0xE9));
    }

    @Test
    public void exceptionReplySplitAfterTwoBytesIsReadOnceComplete() {
        // 0x83 is function 03 with its high bit set, the Modbus exception form; 05 and two CRC
        // bytes complete the five-byte reply.
        FrameParser.onBytesReceived(bytes(0x02, 0x83));
        reply(bytes(0x05, 0x71, 0x33));
    }
}
