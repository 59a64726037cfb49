package com.selmeria.peiqiyi.model;

import static android.content.ContentValues.TAG;

import android.util.Log;

import java.util.Arrays;

import com.selmeria.peiqiyi.model.FrameEncoder;

public class CommandFrames {

    public static byte[] buildFrame(byte addr, byte value1, byte value2) {
        return FrameEncoder.encode(new byte[]{0x02, 0x06, 0x00, (byte) (addr + 0x68), value1, value2});
    }

    // Round tag of the 0x00..0x1F register clear: the round number goes to the next register, 0x88.
    public static byte[] buildEmptyFrame(byte stationId) {
        return buildFrame((byte) 0x20, (byte) 0x00, stationId);
    }

    private static byte[] appendChecksum(byte[] frame) {
        byte[] result = new byte[frame.length + 1];
        int checksum = 0;
        for (int i = 0; i < frame.length; i++) {
            result[i] = frame[i];
            checksum += frame[i];
        }
        result[frame.length] = (byte) checksum;
        return result;
    }

    // Fan off: register 0x0006 (the one after the status block) = 0, on board 0x10 when distributed.
    public static byte[] buildDefaultFrame() {
        byte[] command;
        if (GasTable.distributed) {
            command = FrameEncoder.encode(new byte[]{0x10, 0x06, 0x00, 0x06, 0x00, 0x00});
        } else {
            command = FrameEncoder.encode(new byte[]{0x02, 0x06, 0x00, 0x06, 0x00, 0x00});
        }
        return command;
    }

    // Output that buildConfigFrame switches on: register 0x0007 = 0.
    public static byte[] buildAltFrame() {
        byte[] command;
        if (GasTable.distributed) {
            command = FrameEncoder.encode(new byte[]{0x10, 0x06, 0x00, 0x07, 0x00, 0x00});
        } else {
            command = FrameEncoder.encode(new byte[]{0x02, 0x06, 0x00, 0x07, 0x00, 0x00});
        }
        return command;
    }

    // Meter reads: command 0x80 (the write 0x81 without its low bit), class 0x69 and instance 0x01 as
    // buildFlowFrame, the attribute is the code of the reply. Meter number: 0x07.
    public static byte[] buildStopFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x80, 0x03, 0x69, 0x01, 0x07, 0x00});
    }

    public static byte[] buildCleanFrame(byte stationId) {
        Log.i(TAG, "------getSetLiuLiang:清洗泵 " + stationId);
        // Set point at full scale (16384 + 32768); cleaning ends with a set point of 0.
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x81, 0x05, 0x69, 0x01, (byte) 0xa4, 0x00, (byte) 0xc0, 0x00});
    }

    // Battery: five registers of board 1 from 0x0000.
    public static byte[] buildIdleFrame() {
        return FrameEncoder.encode(new byte[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x05});
    }

    // Control mode: 0x03.
    public static byte[] buildResetFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x80, 0x03, 0x69, 0x01, 0x03, 0x00});
    }

    public static byte[] buildFlowFrame(byte stationId, float flow) {
        ChannelSettings station = GasTable.itemsById.get((int) stationId);
        float maxValue = station.getRange();
        int code = (int) (16384.0f + flow / maxValue * 32768.0f + 0.5);
        Log.i(TAG, "------getSetLiuLiang: " + maxValue + "__" + code + "__" + flow);
        byte lo = (byte) (code % 256);
        byte hi = (byte) (code / 256);
        byte[] frame = new byte[]{
                stationId, 0x02, (byte) 0x81, 0x05, 0x69, 0x01, (byte) 0xa4, lo, hi, 0x00
        };
        Log.i(TAG, "--------getSetLiuLiang: " + Arrays.toString(appendChecksum(frame)));
        return appendChecksum(frame);
    }

    // Live flow: 0xB9.
    public static byte[] buildPauseFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x80, 0x03, 0x69, 0x01, (byte) 0xb9, 0x00});
    }

    // Zero: writes the live flow its zero, 0x8000.
    public static byte[] buildStartFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x81, 0x05, 0x69, 0x01, (byte) 0xb9, 0x00, (byte) 0x80, 0x00});
    }

    // Alarm status: 0xA0.
    public static byte[] buildQueryFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x80, 0x03, 0x69, 0x01, (byte) 0xa0, 0x00});
    }

    // Fan on: register 0x0006 = the given value.
    public static byte[] buildStatusFrame(byte stationId) {
        byte[] command;
        if (GasTable.distributed) {
            command = FrameEncoder.encode(new byte[]{0x10, 0x06, 0x00, 0x06, 0x00, stationId});
        } else {
            command = FrameEncoder.encode(new byte[]{0x02, 0x06, 0x00, 0x06, 0x00, stationId});
        }
        return command;
    }

    // All status: six registers of board 2 from 0x0000.
    public static byte[] buildPollFrame() {
        return FrameEncoder.encode(new byte[]{0x02, 0x03, 0x00, 0x00, 0x00, 0x06});
    }

    // Full scale: 0x08.
    public static byte[] buildInitFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x80, 0x03, 0x69, 0x01, 0x08, 0x00});
    }

    // Distributed status: one register of board 0x10 at 0x0000 (FrameParser decodes it only when
    // the address byte is 0); otherwise those bits come with the status block of board 2.
    public static byte[] buildVersionFrame() {
        byte[] command;
        if (GasTable.distributed) {
            command = FrameEncoder.encode(new byte[]{0x10, 0x03, 0x00, 0x00, 0x00, 0x01});
        } else {
            command = FrameEncoder.encode(new byte[]{0x02, 0x03, 0x00, 0x00, 0x00, 0x06});
        }
        return command;
    }

    // Digital control mode: writes 0x01 to 0x03 (FrameParser takes a mode above 1 as not digital).
    public static byte[] buildModeFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x81, 0x04, 0x69, 0x01, 0x03, 0x01, 0x00});
    }

    // Output on: register 0x0007 = the given value.
    public static byte[] buildConfigFrame(byte stationId) {
        byte[] command;
        if (GasTable.distributed) {
            command = FrameEncoder.encode(new byte[]{0x10, 0x06, 0x00, 0x07, 0x00, stationId});
        } else {
            command = FrameEncoder.encode(new byte[]{0x02, 0x06, 0x00, 0x07, 0x00, stationId});
        }
        return command;
    }
}
