/*
 * Reassembles a byte stream from a device link into frames and turns each complete reply into
 * shared state. onBytesReceived appends bytes to a static buffer; parseBuffer drops bytes that
 * cannot start a frame, handles exception replies, waits until a whole frame has arrived, hands it
 * to dispatchFrame, removes its bytes and recurses for the next frame. Frames starting with 0x01,
 * 0x02 or 0x10 use a Modbus-style layout (address, function code, byte count, data, two check
 * bytes); frames starting with 0x06 carry a length at index 4 and a command at index 7. Decoded
 * values go into fields statically imported from GasTable, into per-channel entries in itemsById,
 * and into alarm records passed to the two activities. All state is static, and slaveAddress both
 * selects the itemsById entry and can be overwritten from the address byte of replies.
 */
package com.selmeria.peiqiyi.model;

import static com.selmeria.peiqiyi.model.GasTable.*;

import android.util.Log;

import com.selmeria.peiqiyi.GanRaoActivity;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 报文分帧处理器
 */
public class FrameParser {

    /**
     * Key into itemsById for 0x06-family replies. Replies overwrite it from byte 1 whenever
     * distributed is false; the 0x10 status reply is only decoded while it is 0.
     */
    public static int slaveAddress = 0x20;
    /**
     * Bytes received but not yet consumed. Index 0 is always the start of the frame under test,
     * and consumed frames are removed from the front.
     */
    private static List<Byte> buffer = new ArrayList<>();

    /**
     * Reports whether the buffer holds at least one whole frame, using the length rule that
     * matches the function code in byte 1. parseBuffer removes exactly the same number of bytes
     * afterwards.
     */
    private static boolean hasCompleteFrame() {
        if (buffer.size() <= 4) return false;
        if (buffer.get(1) == 3) {
            // Read reply: address, function, count, count data bytes, two check bytes, so the
            // frame needs count + 5 bytes; with count 0x0A the frame is ready at 15 bytes.
            return (buffer.get(2) & 0xFF) < buffer.size() - 4;
        } else if (buffer.get(1) == 6) {
            // Write acknowledgement has a fixed length of 8 bytes.
            return buffer.size() >= 8;
        } else {
            // 0x06 family: the frame is length + 7 bytes, with the length byte at index 4; a label
            // reply with length 19 is complete at 26 bytes. If that size is passed and still no
            // frame fits, the whole buffer is discarded to resynchronise.
            if ((buffer.get(4) & 0xFF) < buffer.size() - 6) {
                return true;
            }
            if (buffer.size() > 26) { // 最长的帧：标签应答 26 字节
                buffer.clear();
            }
        }
        return false;
    }

    /**
     * Discards leading bytes until the first byte is one of the four frame starters, then returns
     * whether anything is left. Example: 0x55 0x77 0x02 … loses two bytes and returns true with
     * 0x02 at the front.
     */
    private static boolean trimToValidHeader() {
        if (buffer.size() > 0) {
            boolean keepTrimming = true;
            while (keepTrimming) {
                if ((buffer.get(0) != 0x06) &&
                        (buffer.get(0) != 0x01) &&
                        (buffer.get(0) != 0x02) &&
                        (buffer.get(0) != 0x10)) {
                    buffer.remove(0);
                    if (buffer.size() == 0) {
                        keepTrimming = false;
                    } else {
                        // The recursive call finishes the trimming; once it returns, either a
                        // valid starter is at the front or the buffer is empty, so this loop ends
                        // after one pass.
                        keepTrimming = !trimToValidHeader() && buffer.size() > 0;
                    }
                } else {
                    keepTrimming = false;
                }
            }
        }
        return buffer.size() > 0;
    }

    private static boolean verifyChecksum() {
        return true;
    }

    /**
     * Screens byte 1 before length checks. Function codes 0, 3 and 6 pass through; 0x83 and 0x86
     * exception replies are logged and consumed; a 0x06 frame whose address is 0x20–0x37 passes;
     * anything else loses its first byte. Returns false with fewer than three bytes so parsing
     * waits for more data.
     */
    private static boolean handleErrorResponse() {
        if (buffer.size() > 2) {
            if (buffer.get(1) != 0 && buffer.get(1) != 3 && buffer.get(1) != 6) {
                // 异常应答：记录错误码，丢弃 5 字节后继续解析
                if (((buffer.get(1)) & 0xFF) == (0x83)) {
                    // An exception reply still answers the outstanding request, so the waiting
                    // flag is cleared here as well.
                    awaitingReply = false;
                    switch (buffer.get(2)) {
                        case 0x01:
                            Log.i("ContentValues", "-------CheckSecond: 功能码错");
                            break;
                        case 0x02:
                            Log.i("ContentValues", "-------CheckSecond: 寄存器数量错");
                            break;
                        case 0x03:
                            Log.i("ContentValues", "-------CheckSecond: 起始或操作地址错、起始地址+寄存器数量错");
                            break;
                        case 0x04:
                            Log.i("ContentValues", "-------CheckSecond: 操作异常");
                            break;
                        case 0x05:
                            Log.i("ContentValues", "-------CheckSecond: CRC校验错");
                            break;
                    }
                    // An exception reply is 5 bytes long. With only 3 or 4 bytes present nothing
                    // is removed, so the same reply is inspected again once more bytes arrive.
                    if (buffer.size() == 5) {
                        buffer.clear();
                    } else if (buffer.size() > 5) {
                        for (int i = 0; i < 5; i++) {
                            if (buffer.size() > 0) {
                                buffer.remove(0);
                            }
                        }
                        // The nested parseBuffer handles the rest of the buffer; returning false
                        // stops the caller's chain so it does not act on the bytes that were just
                        // shifted.
                        parseBuffer();
                    }
                    return false;
                } else if (((buffer.get(1)) & 0xFF) == (0x86)) {
                    awaitingReply = false;
                    switch (buffer.get(2)) {
                        case 0x01:
                            Log.i("ContentValues", "-------CheckSecond: 功能码错");
                            break;
                        case 0x02:
                            Log.i("ContentValues", "-------CheckSecond: 寄存器数量错");
                            break;
                        case 0x03:
                            Log.i("ContentValues", "-------CheckSecond: 起始或操作地址错、起始地址+寄存器数量错");
                            break;
                        case 0x04:
                            Log.i("ContentValues", "-------CheckSecond: 操作异常");
                            break;
                        case 0x05:
                            Log.i("ContentValues", "-------CheckSecond: CRC校验错");
                            break;
                    }
                    if (buffer.size() == 5) {
                        buffer.clear();
                    } else if (buffer.size() > 5) {
                        for (int i = 0; i < 5; i++) {
                            if (buffer.size() > 0) {
                                buffer.remove(0);
                            }
                        }
                        parseBuffer();
                    }
                    return false;
                } else if ((buffer.get(0) == 0x06) && ((buffer.get(1)) > 0x1F) && (buffer.get(1) < 0x38)) {
                    return true;
                }
                // 无法识别的帧头：丢弃首字节后重新解析
                buffer.remove(0);
                parseBuffer();
                return false;
            }
            // Byte 1 is 0, 3 or 6, so the frame goes on to the completeness check.
            return true;
        }
        return false;
    }

    private static boolean isLengthValid() {
        return true;
    }

    /**
     * Decodes the complete frame at the front of the buffer without removing it; parseBuffer
     * removes it afterwards. Every matched branch clears awaitingReply, and the last branch clears
     * it for any unmatched header too.
     */
    private static void dispatchFrame() {
        if (buffer.size() < 3) return;
        if (buffer.get(0) == (byte) 0x01 && buffer.get(1) == (byte) 0x03 && buffer.get(2) == (byte) 0x0A) {
            awaitingReply = false;
            // Big-endian hundredths, high byte signed and low byte made unsigned: 0x04 0xB0 gives
            // (4·256 + 176) / 100 = 12.00; the current uses the same layout in thousandths.
            batteryVoltage = (((buffer.get(3) * 256) + ((buffer.get(4) + 256) % 256)) / 100f);
            chargeCurrent = (((buffer.get(5) * 256) + ((buffer.get(6) + 256) % 256)) / 1000f);
            // Only the exact pair 0x80 0x00 in bytes 9–10 counts as loaded; any other value clears
            // it.
            if (buffer.get(9) == (byte) 0x80 && buffer.get(10) == (byte) 0x00) {
                loaded = true;
            } else {
                loaded = false;
            }
        } else if (buffer.get(0) == (byte) 0x02 && buffer.get(1) == (byte) 0x06) {
            awaitingReply = false;
        } else if (buffer.get(0) == (byte) 0x02 && buffer.get(1) == (byte) 0x03) {
            awaitingReply = false;
            switch (buffer.get(2)) {
                case (byte) 0x06:
                    // Six data bytes: width is taken from byte 3 and height from byte 7; bytes 4–6
                    // and 8 are not read.
                    width = buffer.get(3);
                    height = buffer.get(7);
                    break;
                case (byte) 0x04: // 4 字节拼成序列码，小于 10 的补 0
                    // Each of the four bytes is written in decimal, with a leading 0 when below
                    // 10: 5, 12, 3, 20 give "05120320".
                    String number = "";
                    for (int n = 0; n < 4; n++) {
                        if (buffer.get(3 + n) < 10) {
                            number = number + "0";
                        }
                        number = number + buffer.get(3 + n);
                    }
                    caption = number;
                    break;
                case (byte) 0x0C:

                    // Needs the header plus twelve data bytes (indices 0–14); a shorter buffer
                    // returns without decoding anything.
                    if (buffer.size() < 15) return;
                    // Each 16-bit value is big-endian and unsigned; pressure and temperature are
                    // in tenths, so 0x01 0x2C gives 30.0.
                    columnIndex = (((int) buffer.get(3) & 0xFF) << 8) | (((int) buffer.get(4) & 0xFF));
                    rowIndex = ((((int) buffer.get(5) & 0xFF) << 8) | (((int) buffer.get(6) & 0xFF)));
                    sensorPressure = (((((int) buffer.get(7) & 0xFF) << 8) | (((int) buffer.get(8) & 0xFF))) / 10f);
                    sensorTemperature = (((((int) buffer.get(9) & 0xFF) << 8) | (((int) buffer.get(10) & 0xFF))) / 10f);
                    // Bit 7 of byte 13 sets distributed, which also decides later whether 0x06
                    // replies overwrite slaveAddress.
                    if ((buffer.get(13) & 0x80) == 0x80) {
                        distributed = true;
                    } else {
                        distributed = false;
                    }
                    // While distributed is set, all twelve status flags below keep their previous
                    // values.
                    if (!distributed) {
                        if ((buffer.get(13) & 0x20) == 0x20) ready = true;
                        else ready = false;
                        if ((buffer.get(13) & 0x10) == 0x10) pending = true;
                        else pending = false;
                        if ((buffer.get(13) & 0x08) == 0x08) active = true;
                        else active = false;
                        if ((buffer.get(13) & 0x04) == 0x04) dirty = true;
                        else dirty = false;
                        if ((buffer.get(13) & 0x02) == 0x02) locked = true;
                        else {
                            locked = false;
                            android.util.Log.i("ContentValues", "---DDhandleMessage5: " + locked);
                        }
                        if ((buffer.get(13) & 0x01) == 0x01) checked = true;
                        else checked = false;

                        // Bits 0–5 of byte 14 map in order to fanState, fanRequest, text_row,
                        // text_column, text_colRow and text_ready as 0/1 values.
                        if ((buffer.get(14) & 0x01) == 0x01) fanState = 1;
                        else fanState = 0;
                        if ((buffer.get(14) & 0x02) == 0x02) fanRequest = 1;
                        else fanRequest = 0;
                        if ((buffer.get(14) & 0x04) == 0x04) text_row = 1;
                        else text_row = 0;
                        if ((buffer.get(14) & 0x08) == 0x08) text_column = 1;
                        else text_column = 0;
                        if ((buffer.get(14) & 0x10) == 0x10) text_colRow = 1;
                        else text_colRow = 0;
                        if ((buffer.get(14) & 0x20) == 0x20) text_ready = 1;
                        else text_ready = 0;
                    }

                    break;
            }
        } else if (buffer.get(0) == (byte) 0x10 && buffer.get(1) == (byte) 0x03) {
            awaitingReply = false;
            // This status byte uses different bit positions from the 0x02 reply: bit 4 fan state,
            // bit 5 fan request, bit 0 checked, bit 1 locked.
            if (slaveAddress == 0) {
                if ((buffer.get(3) & 0x10) == 0x10) fanState = 1;
                else fanState = 0;
                if ((buffer.get(3) & 0x20) == 0x20) fanRequest = 1;
                else fanRequest = 0;
                if ((buffer.get(3) & 0x01) == 0x01) checked = true;
                else checked = false;
                if ((buffer.get(3) & 0x02) == 0x02) locked = true;
                else locked = false;
            }

        } else {
            awaitingReply = false;
            // Only 0x06 frames are decoded further; data starts at index 8 and byte 7 selects the
            // reply type.
            if (buffer.get(0) != (byte) 0x06) return;
            if (buffer.size() < 8) return;
            switch (buffer.get(7)) {
                case (byte) 0x0C:
                    if (buffer.size() < 24) break;
                    // Sixteen bytes from index 8 form the label, decoded with the platform charset
                    // and trimmed.
                    byte[] labelBytes = new byte[16];
                    for (int n = 0; n < 16; n++) {
                        labelBytes[n] = buffer.get(8 + n);
                    }
                    // Uses the entry created by an earlier number reply for this address; any
                    // RuntimeException, such as from a missing entry, is caught in parseBuffer.
                    itemsById.get(slaveAddress).setLabel(new String(labelBytes).trim());
                    break;
                case (byte) 0x07:
                    if (buffer.size() < 10) break;
                    if (buffer.get(4) == 5) {
                        // Raw value is little-endian; the result is raw·0.0806 − 50 rounded to one
                        // decimal: raw 1000 gives 80.6·10 − 500 = 306, so 30.6.
                        float temperature = Math.round(((buffer.get(8) & 0xFF) + (buffer.get(9) & 0xFF) * 256) * 0.0806 * 10.0 - 500.0) / 10.0F;
                        itemsById.get(slaveAddress).setTemperature(temperature);
                    } else { // 编号
                        ChannelSettings channelSettings = new ChannelSettings();
                        // The length byte also counts bytes 5–7, so a length of 11 yields 8 number
                        // bytes at indices 8–15.
                        int numberLength = (buffer.get(4) & 0xFF) - 3;
                        if (numberLength < 0 || buffer.size() < 8 + numberLength) break;
                        byte[] numberBytes = new byte[numberLength];
                        for (int i = 0; i < numberLength; i++) {
                            numberBytes[i] = buffer.get(8 + i);
                        }
                        channelSettings.setNumber(new String(numberBytes).trim());
                        if (distributed) {
                            Log.i("tag", "------IP" + slaveAddress + "编号: " + new String(numberBytes).trim());
                        } else {
                            // When not distributed, the replying address becomes slaveAddress, so
                            // later replies update this channel's entry.
                            slaveAddress = buffer.get(1);
                            Log.i("tag", "------IP" + slaveAddress + "编号: " + new String(numberBytes).trim());
                        }
                        channelSettings.setIndex(slaveAddress);
                        // A fresh ChannelSettings is stored for this address, holding only the
                        // number and index.
                        itemsById.put(slaveAddress, channelSettings);
                    }
                    break;
                case (byte) 0x08: // 满量程流量；
                    if (buffer.size() < 10) break;
                    // Little-endian unsigned: 0xE8 0x03 gives 1000. The same value is stored as
                    // both range and full scale.
                    int fullScale = (((buffer.get(9) & 0xFF) * 256) + (buffer.get(8) & 0xFF));
                    Log.i("ContentValues", "------IP" + slaveAddress + "满量程流量: " + buffer.toString() + distributed);
                    if (!distributed) {
                        slaveAddress = buffer.get(1);
                    }
                    itemsById.get(slaveAddress).setRange(fullScale);
                    itemsById.get(slaveAddress).setFullScale(fullScale);
                    break;
                case (byte) 0x03:
                    if (buffer.size() < 9) break;
                    // Length 4 means one data byte; values 0 and 1 (and negative bytes) leave
                    // controlMode unchanged.
                    if (buffer.get(4) == 4) {
                        if (buffer.get(8) > 0x01) {
                            controlMode = buffer.get(8);
                        }
                    } else {
                        // 4 字节小端序拼成 float
                        if (buffer.size() < 12) break;
                        // Little-endian float; each shifted byte is masked because the byte is
                        // sign-extended before shifting, which would otherwise set higher bits.
                        float threshold = Float.intBitsToFloat(
                                (0x000000FF & buffer.get(8)) | (0x0000FF00 & (buffer.get(9) << 8)) | (0x00FF0000 & (buffer.get(10) << 16)) | (0xFF000000 & (buffer.get(11) << 24)));
                        if (!distributed) {
                            slaveAddress = buffer.get(1);
                        }
                        itemsById.get(slaveAddress).setThreshold(threshold);
                    }
                    break;
                case (byte) 0xB9:
                    if (buffer.size() < 10) break;
                    // Raw little-endian value is offset by 32768 and scaled to about −1…+1: raw
                    // 0xC000 (49152) gives 0.5, then multiplied by full scale and gas factor.
                    float flow = ((float) ((buffer.get(8) & 0xFF) + (buffer.get(9) & 0xFF) * 256 - (128) * 256) / (128 * 256));
                    if (!distributed) {
                        slaveAddress = buffer.get(1);
                        flow = flow * itemsById.get(slaveAddress).getFullScale() * itemsById.get(slaveAddress).getGasFactor();
                        itemsById.get(slaveAddress).setFlow(flow);
                    } else {
                        // When distributed, only addresses 0x20, 0x21 and 0x22 have their flow
                        // stored; for others the value is discarded.
                        if (slaveAddress == 0x20 || slaveAddress == 0x21 || slaveAddress == 0x22) {
                            flow = flow * itemsById.get(slaveAddress).getFullScale() * itemsById.get(slaveAddress).getGasFactor();
                            itemsById.get(slaveAddress).setFlow(flow);
                        }
                    }
                    // Clears the whole buffer, so any bytes received after this frame are
                    // discarded as well and parseBuffer returns at its empty check.
                    buffer.clear();
                    break;
                case (byte) 0xA0: // 状态信息及错误报警；
                    if (buffer.size() < 10) break;
                    String errorMsg = "";
                    // Address 34 is channel A, 33 is channel B, any other is channel N; only that
                    // channel's count and letter string are reset before rebuilding.
                    if (slaveAddress == 34) {
                        alarmCountA = 0;
                        alarmsA = "";
                    } else if (slaveAddress == 33) {
                        alarmCountB = 0;
                        alarmsB = "";
                    } else {
                        alarmCountN = 0;
                        alarmsN = "";
                    }
                    // Byte 8 bits 0, 1, 4 and 5 are warnings: they add letters Z, A, D, E and text
                    // but do not raise the alarm count.
                    if (bitSet(buffer.get(8), 0)) {
                        if (slaveAddress == 34) alarmsA = alarmsA + "Z";
                        else if (slaveAddress == 33) alarmsB = alarmsB + "Z";
                        else alarmsN = alarmsN + "Z";
                        errorMsg = errorMsg + "温度过高警告;";
                    }
                    if (bitSet(buffer.get(8), 1)) {
                        if (slaveAddress == 34) alarmsA = alarmsA + "A";
                        else if (slaveAddress == 33) alarmsB = alarmsB + "A";
                        else alarmsN = alarmsN + "A";
                        errorMsg = errorMsg + "环境温度过低警告;";
                    }
                    if (bitSet(buffer.get(8), 4)) {
                        if (slaveAddress == 34) alarmsA = alarmsA + "D";
                        else if (slaveAddress == 33) alarmsB = alarmsB + "D";
                        else alarmsN = alarmsN + "D";
                        errorMsg = errorMsg + "传感器负零漂警告;";
                    }
                    if (bitSet(buffer.get(8), 5)) {
                        if (slaveAddress == 34) alarmsA = alarmsA + "E";
                        else if (slaveAddress == 33) alarmsB = alarmsB + "E";
                        else alarmsN = alarmsN + "E";
                        errorMsg = errorMsg + "传感器正零漂警告;";
                    }
                    // Byte 9 bits 0–6 are alarms: each adds a letter H, J, K, L, M, N or O and
                    // increments the count. Example for channel A: byte 8 = 0x01, byte 9 = 0x05
                    // gives "ZHK" and count 2.
                    if (bitSet(buffer.get(9), 0)) {
                        if (slaveAddress == 34) {
                            alarmCountA = alarmCountA + 1;
                            alarmsA = alarmsA + "H";
                        } else if (slaveAddress == 33) {
                            alarmCountB = alarmCountB + 1;
                            alarmsB = alarmsB + "H";
                        } else {
                            alarmCountN = alarmCountN + 1;
                            alarmsN = alarmsN + "H";
                        }
                        errorMsg = errorMsg + "环境温度过高报警;";
                    }
                    if (bitSet(buffer.get(9), 1)) {
                        if (slaveAddress == 34) {
                            alarmCountA = alarmCountA + 1;
                            alarmsA = alarmsA + "J";
                        } else if (slaveAddress == 33) {
                            alarmCountB = alarmCountB + 1;
                            alarmsB = alarmsB + "J";
                        } else {
                            alarmCountN = alarmCountN + 1;
                            alarmsN = alarmsN + "J";
                        }
                        errorMsg = errorMsg + "环境温度过低报警;";
                    }
                    if (bitSet(buffer.get(9), 2)) {
                        if (slaveAddress == 34) {
                            alarmCountA = alarmCountA + 1;
                            alarmsA = alarmsA + "K";
                        } else if (slaveAddress == 33) {
                            alarmCountB = alarmCountB + 1;
                            alarmsB = alarmsB + "K";
                        } else {
                            alarmCountN = alarmCountN + 1;
                            alarmsN = alarmsN + "K";
                        }
                        errorMsg = errorMsg + "阀线圈短路报警;";
                    }
                    if (bitSet(buffer.get(9), 3)) {
                        if (slaveAddress == 34) {
                            alarmCountA = alarmCountA + 1;
                            alarmsA = alarmsA + "L";
                        } else if (slaveAddress == 33) {
                            alarmCountB = alarmCountB + 1;
                            alarmsB = alarmsB + "L";
                        } else {
                            alarmCountN = alarmCountN + 1;
                            alarmsN = alarmsN + "L";
                        }
                        errorMsg = errorMsg + "阀线圈开路报警;";
                    }
                    if (bitSet(buffer.get(9), 4)) {
                        if (slaveAddress == 34) {
                            alarmCountA = alarmCountA + 1;
                            alarmsA = alarmsA + "M";
                        } else if (slaveAddress == 33) {
                            alarmCountB = alarmCountB + 1;
                            alarmsB = alarmsB + "M";
                        } else {
                            alarmCountN = alarmCountN + 1;
                            alarmsN = alarmsN + "M";
                        }
                        errorMsg = errorMsg + "传感器负零漂报警;";
                    }
                    if (bitSet(buffer.get(9), 5)) {
                        if (slaveAddress == 34) {
                            alarmCountA = alarmCountA + 1;
                            alarmsA = alarmsA + "N";
                        } else if (slaveAddress == 33) {
                            alarmCountB = alarmCountB + 1;
                            alarmsB = alarmsB + "N";
                        } else {
                            alarmCountN = alarmCountN + 1;
                            alarmsN = alarmsN + "N";
                        }
                        errorMsg = errorMsg + "传感器正零漂报警;";
                    }
                    if (bitSet(buffer.get(9), 6)) {
                        if (slaveAddress == 34) {
                            alarmCountA = alarmCountA + 1;
                            alarmsA = alarmsA + "O";
                        } else if (slaveAddress == 33) {
                            alarmCountB = alarmCountB + 1;
                            alarmsB = alarmsB + "O";
                        } else {
                            alarmCountN = alarmCountN + 1;
                            alarmsN = alarmsN + "O";
                        }
                        errorMsg = errorMsg + "EEPROM失效报警;";
                    }
                    // A record is sent only when the current channel's letter string is non-empty;
                    // errorMsg is prefixed with the channel name.
                    try {
                        // activeScreen 1 routes records to GanRaoActivity.recordAlarm; any other
                        // value routes them to ZiYouPeiQiActivity.addErrorRecord, using the same
                        // time format in both cases.
                        if (activeScreen == 1) {
                            if (slaveAddress != 34 && slaveAddress != 33 && alarmsN.length() > 0) {
                                JSONObject json = new JSONObject();
                                json.put("SN", serialCode);
                                json.put("time", GanRaoActivity.timeFormat.format(new Date()));
                                json.put("ServCode", servCode);
                                json.put("StartTime", connectTime);
                                json.put("ErrorMsg", "N路：" + errorMsg);
                                GanRaoActivity.recordAlarm(json);
                            }
                            if (slaveAddress == 34 && alarmsA.length() > 0) {
                                JSONObject json = new JSONObject();
                                json.put("SN", serialCode);
                                json.put("time", GanRaoActivity.timeFormat.format(new Date()));
                                json.put("ServCode", servCode);
                                json.put("StartTime", connectTime);
                                json.put("ErrorMsg", "A路：" + errorMsg);
                                GanRaoActivity.recordAlarm(json);
                            }
                            if (slaveAddress == 33 && alarmsB.length() > 0) {
                                JSONObject json = new JSONObject();
                                json.put("SN", serialCode);
                                json.put("time", GanRaoActivity.timeFormat.format(new Date()));
                                json.put("ServCode", servCode);
                                json.put("StartTime", connectTime);
                                json.put("ErrorMsg", "B路：" + errorMsg);
                                GanRaoActivity.recordAlarm(json);
                            }
                        } else {

                            if (slaveAddress != 34 && slaveAddress != 33 && alarmsN.length() > 0) {
                                JSONObject json = new JSONObject();
                                json.put("SN", serialCode);
                                json.put("time", GanRaoActivity.timeFormat.format(new Date()));
                                json.put("ServCode", servCode);
                                json.put("StartTime", connectTime);
                                json.put("ErrorMsg", "N路：" + errorMsg);
                                ZiYouPeiQiActivity.addErrorRecord(json);
                            }
                            if (slaveAddress == 34 && alarmsA.length() > 0) {
                                JSONObject json = new JSONObject();
                                json.put("SN", serialCode);
                                json.put("time", GanRaoActivity.timeFormat.format(new Date()));
                                json.put("ServCode", servCode);
                                json.put("StartTime", connectTime);
                                json.put("ErrorMsg", "A路：" + errorMsg);
                                ZiYouPeiQiActivity.addErrorRecord(json);
                            }
                            if (slaveAddress == 33 && alarmsB.length() > 0) {
                                JSONObject json = new JSONObject();
                                json.put("SN", serialCode);
                                json.put("time", GanRaoActivity.timeFormat.format(new Date()));
                                json.put("ServCode", servCode);
                                json.put("StartTime", connectTime);
                                json.put("ErrorMsg", "B路：" + errorMsg);
                                ZiYouPeiQiActivity.addErrorRecord(json);
                            }
                        }
                    } catch (Exception e) {
                        // JSON or activity failures are only printed, so decoding of later frames
                        // continues.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 追加收到的任意长度字节数据并解析
     */
    public static void onBytesReceived(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            buffer.add(data[i]);
        }
        // Parsing runs on each append, so frames split across several reads are assembled once
        // their last byte arrives.
        parseBuffer();
    }

    /**
     * buffer 拆分处理
     */
    public static void parseBuffer() {
        // Short-circuit order matters: the header must be trimmed before bytes 1 and 2 are read,
        // and exception replies are consumed before lengths are computed from them.
        if (trimToValidHeader() &&
                handleErrorResponse() &&
                isLengthValid() &&
                verifyChecksum() &&
                hasCompleteFrame()) {
            // Frame bytes are removed even if decoding throws, so one undecodable frame does not
            // block the ones behind it.
            try {
                dispatchFrame();
            } catch (RuntimeException e) { // 无法处理的帧（如尚未读到编号的流量计）照常移出，不堵住后面的帧
                e.printStackTrace();
            }
            if (buffer.size() < 1) return;
            if (buffer.get(0) != (byte) 0x06) {
                // The removal length matches hasCompleteFrame: 8 for a write acknowledgement,
                // otherwise count + 5, so a read reply with count 0x0C removes 17 bytes.
                int frameLength = buffer.get(1) == 6 ? 8 : 5 + (buffer.get(2) & 0xFF);
                for (int i = 0; i < frameLength; i++) {
                    if (buffer.size() > 0) {
                        buffer.remove(0);
                    }
                }
                if (buffer.size() <= 0) return;
            } else {
                // For 0x06 frames, length + 7 bytes are removed, reading the length byte before
                // removal starts.
                int frameLength = 7 + (buffer.get(4) & 0xFF);
                for (int i = 0; i < frameLength; i++) {
                    if (buffer.size() > 0) {
                        buffer.remove(0);
                    }
                }
                if (buffer.size() <= 0) return;
            }
            // Recurses once per frame, so every complete frame in the buffer is handled within one
            // call.
            parseBuffer();
        }
    }

    /**
     * Tests one bit of a byte; for index 0–7 the sign extension of the byte does not affect the
     * tested bit.
     */
    private static boolean bitSet(byte value, int index) {
        return ((byte) (value >>> index) & (byte) 0x01) == 1;
    }
}
