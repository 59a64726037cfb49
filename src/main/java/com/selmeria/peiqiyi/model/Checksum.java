/*
 * Returns FrameEncoder's CRC-16 over the string's default-charset bytes, starting from init.
 */
package com.selmeria.peiqiyi.model;

/**
 * 校验：字符串字节的 CRC-16（与 FrameEncoder 同一算法），初值由调用者给出。
 */
public class Checksum {

    public static int jiaoyan(String text, short init) {
        return FrameEncoder.crc16(text.getBytes(), init);
    }
}
