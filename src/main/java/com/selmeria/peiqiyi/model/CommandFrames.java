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
    public static byte[] buildRoundTagFrame(byte round) {
        return buildFrame((byte) 0x20, (byte) 0x00, round);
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
    public static byte[] buildFanOffFrame() {
        byte[] command;
        if (GasTable.distributed) {
            command = FrameEncoder.encode(new byte[]{0x10, 0x06, 0x00, 0x06, 0x00, 0x00});
        } else {
            command = FrameEncoder.encode(new byte[]{0x02, 0x06, 0x00, 0x06, 0x00, 0x00});
        }
        return command;
    }

    // Output that buildOutputOnFrame switches on: register 0x0007 = 0.
    public static byte[] buildOutputOffFrame() {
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
    public static byte[] buildReadNumberFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x80, 0x03, 0x69, 0x01, 0x07, 0x00});
    }

    public static byte[] buildCleanFrame(byte stationId) {
        Log.i(TAG, "------getSetLiuLiang:清洗泵 " + stationId);
        // Set point at full scale (16384 + 32768); cleaning ends with a set point of 0.
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x81, 0x05, 0x69, 0x01, (byte) 0xa4, 0x00, (byte) 0xc0, 0x00});
    }

    // Battery: five registers of board 1 from 0x0000.
    public static byte[] buildReadBatteryFrame() {
        return FrameEncoder.encode(new byte[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x05});
    }

    // Control mode: 0x03.
    public static byte[] buildReadControlModeFrame(byte stationId) {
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
    public static byte[] buildReadFlowFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x80, 0x03, 0x69, 0x01, (byte) 0xb9, 0x00});
    }

    // Zero: writes the live flow its zero, 0x8000.
    public static byte[] buildZeroFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x81, 0x05, 0x69, 0x01, (byte) 0xb9, 0x00, (byte) 0x80, 0x00});
    }

    // Alarm status: 0xA0.
    public static byte[] buildReadAlarmFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x80, 0x03, 0x69, 0x01, (byte) 0xa0, 0x00});
    }

    // Fan on: register 0x0006 = the given value.
    public static byte[] buildFanOnFrame(byte value) {
        byte[] command;
        if (GasTable.distributed) {
            command = FrameEncoder.encode(new byte[]{0x10, 0x06, 0x00, 0x06, 0x00, value});
        } else {
            command = FrameEncoder.encode(new byte[]{0x02, 0x06, 0x00, 0x06, 0x00, value});
        }
        return command;
    }

    // All status: six registers of board 2 from 0x0000.
    public static byte[] buildReadBoardStatusFrame() {
        return FrameEncoder.encode(new byte[]{0x02, 0x03, 0x00, 0x00, 0x00, 0x06});
    }

    // Full scale: 0x08.
    public static byte[] buildReadFullScaleFrame(byte stationId) {
        return appendChecksum(new byte[]{stationId, 0x02, (byte) 0x80, 0x03, 0x69, 0x01, 0x08, 0x00});
    }

    // Distributed status: one register of board 0x10 at 0x0000 (FrameParser decodes it only when
    // the address byte is 0); otherwise those bits come with the status block of board 2.
    public static byte[] buildReadDistributedStatusFrame() {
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
    public static byte[] buildOutputOnFrame(byte value) {
        byte[] command;
        if (GasTable.distributed) {
            command = FrameEncoder.encode(new byte[]{0x10, 0x06, 0x00, 0x07, 0x00, value});
        } else {
            command = FrameEncoder.encode(new byte[]{0x02, 0x06, 0x00, 0x07, 0x00, value});
        }
        return command;
    }
}
