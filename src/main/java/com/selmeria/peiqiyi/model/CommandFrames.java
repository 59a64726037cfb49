package com.selmeria.peiqiyi.model;

import static android.content.ContentValues.TAG;

import android.util.Log;

import java.util.Arrays;

import com.selmeria.peiqiyi.model.FrameEncoder;

public class CommandFrames {

    public static byte[] buildFrame(byte addr, byte value1, byte value2) {
        return FrameEncoder.encode(new byte[]{0x02, 0x06, 0x00, (byte) (addr + 0x68), value1, value2});
    }

    public static byte[] buildEmptyFrame(byte stationId) {
        return FrameEncoder.encode(new byte[]{});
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

    public static byte[] buildDefaultFrame() {
        byte[] command;
        if (GasTable.visible) {
            command = FrameEncoder.encode(new byte[]{});
        } else {
            command = FrameEncoder.encode(new byte[]{});
        }
        return command;
    }

    public static byte[] buildAltFrame() {
        byte[] command;
        if (GasTable.visible) {
            command = FrameEncoder.encode(new byte[]{});
        } else {
            command = FrameEncoder.encode(new byte[]{});
        }
        return command;
    }

    public static byte[] buildStopFrame(byte stationId) {
        return appendChecksum(new byte[]{});
    }

    public static byte[] buildCleanFrame(byte stationId) {
        Log.i(TAG, "------getSetLiuLiang:清洗泵 " + stationId);
        return appendChecksum(new byte[]{});
    }

    public static byte[] buildIdleFrame() {
        return new byte[]{};
    }

    public static byte[] buildResetFrame(byte stationId) {
        return appendChecksum(new byte[]{});
    }

    public static byte[] buildFlowFrame(byte stationId, float flow) {
        GasStation station = GasTable.itemsById.get((int) stationId);
        float maxValue = station.getMaxValue();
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

    public static byte[] buildPauseFrame(byte stationId) {
        return appendChecksum(new byte[]{});
    }

    public static byte[] buildStartFrame(byte stationId) {
        return appendChecksum(new byte[]{});
    }

    public static byte[] buildQueryFrame(byte stationId) {
        return appendChecksum(new byte[]{});
    }

    public static byte[] buildStatusFrame(byte stationId) {
        byte[] command;
        if (GasTable.visible) {
            command = FrameEncoder.encode(new byte[]{});
        } else {
            command = FrameEncoder.encode(new byte[]{});
        }
        return command;
    }

    public static byte[] buildPollFrame() {
        return FrameEncoder.encode(new byte[]{});
    }

    public static byte[] buildInitFrame(byte stationId) {
        return appendChecksum(new byte[]{});
    }

    public static byte[] buildVersionFrame() {
        byte[] command;
        if (GasTable.visible) {
            command = FrameEncoder.encode(new byte[]{});
        } else {
            command = FrameEncoder.encode(new byte[]{});
        }
        return command;
    }

    public static byte[] buildModeFrame(byte stationId) {
        return appendChecksum(new byte[]{});
    }

    public static byte[] buildConfigFrame(byte stationId) {
        byte[] command;
        if (GasTable.visible) {
            command = FrameEncoder.encode(new byte[]{});
        } else {
            command = FrameEncoder.encode(new byte[]{});
        }
        return command;
    }
}
