/*
 * Builds outgoing frames by copying the given bytes and appending their CRC-16, computed from
 * 0xFFFF with the bit loop in crc16, low byte then high byte. crc16 is package-visible so Checksum
 * can run the same loop from another start value.
 */
package com.selmeria.peiqiyi.model;

/**
 * 仪器主板命令（Modbus RTU）：在帧尾追加 CRC-16/MODBUS，低字节在前。
 */
public class FrameEncoder {

    public static byte[] encode(byte[] frame) {
        int crc = crc16(frame, (short) 0xFFFF);
        byte[] result = new byte[frame.length + 2];
        System.arraycopy(frame, 0, result, 0, frame.length);
        result[frame.length] = (byte) crc;
        result[frame.length + 1] = (byte) (crc >> 8);
        return result;
    }

    // 多项式 0xA001（0x8005 反序），初值由调用者给出，无结果异或
    static int crc16(byte[] data, short init) {
        // Masking with 0xFFFF turns a negative short such as (short) 0xFFFF into 65535 instead of
        // the sign-extended -1, which would leave high bits set in crc.
        int crc = init & 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
