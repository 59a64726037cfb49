/*
 * A plain stand-in for the gas-mixing instrument (配气仪), for the start and the tests: not the
 * instrument rebuilt, only enough of it for the app's code to run. It plugs into Robolectric's
 * Bluetooth shadows. It shows up in an LE scan, offers the UART-like service MyKANE9506Service
 * uses (a notify and a write characteristic), and answers each frame written to it from a small
 * table of its own values:
 * - boards 1 and 2 speak Modbus RTU (CRC-16, low byte first): function 03 reads holding registers
 *   (board 1 from 0: battery V x100, charge current A x1000, 0, 0x8000 "sensors fitted", 0;
 *   board 2 from 0: 0, 0, air pressure hPa x10, temperature C x10, 0, status flags whose low bit
 *   is the fan, register 6 the fan, 7 the output, up to 0xFF); function 06 writes one register
 *   and is echoed; a frame with a wrong CRC gets the exception answer with code 5;
 * - the flow meters 0x20 (N), 0x21 (B), 0x22 (A) take frames "addr 02 cmd len 69 01 attribute
 *   data.. 00 sum" (sum: 8-bit sum of the bytes before it); 0x80 reads, 0x81 writes an attribute.
 *   The answer is 06 followed by the frame, a read's with the attribute's bytes filled in:
 *   0x07 meter number (ASCII), 0x08 full scale (u16, low byte first), 0x03 control mode,
 *   0xA0 warnings and alarms, 0xB9 live flow; the live flow is the last set-point (0xA4) written,
 *   in the live flow's own code (32768 = zero, 32768 more = full scale).
 * Answers go out as notifications of at most 20 bytes, once notifications are enabled.
 *
 * Its name is "GMX", two bytes holding the digits of its variant (digit d as byte d, but 0, 2 and
 * 9 as 11, 12 and 14, the way DeviceScanDialog reads them) and its serial. The last two digits of
 * its three meter numbers add up (mod 100) to the variant, as on a matching instrument. (For a
 * serial ending in "001" GasTable.applyVariantFromCode takes 49 as the variant.)
 *
 * API (under Robolectric):
 *   StandInInstrument gmx = StandInInstrument.putInRange("2306015", 27);  // or putInRange()
 *       switches the phone's Bluetooth on and puts the instrument in the LE scan results;
 *       it answers connections to gmx.device.
 *   gmx.setBattery(11.9f); gmx.setTemperature(40f); gmx.setPressure(1013.2f);
 *   gmx.setMeterNumber(0x22, "20230199"); gmx.setFullScale(0x20, 5000);
 *   gmx.frames: every frame written to it, in order.
 *   gmx.connected(): whether its last GATT connection is open.
 */
package com.selmeria.peiqiyi.instrument;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInInstrument {
    public static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final BluetoothDevice device;
    public final List<byte[]> frames = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, int[]> boards = new HashMap<>();
    private final Map<Integer, Map<Integer, byte[]>> meters = new HashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private ShadowBluetoothGatt link;

    public static StandInInstrument putInRange() {
        return putInRange("2306015", 27);
    }

    public static StandInInstrument putInRange(String serial, int variant) {
        StandInInstrument instrument = new StandInInstrument(serial, variant);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(instrument.device, null, -60, System.nanoTime()));
        return instrument;
    }

    private StandInInstrument(String serial, int variant) {
        name = "GMX" + (char) digitByte(variant / 10 % 10) + (char) digitByte(variant % 10) + serial;
        int hash = serial.hashCode();
        device = ShadowBluetoothDevice.newInstance(String.format("02:47:4D:58:%02X:%02X", (hash >> 8) & 0xFF, hash & 0xFF));
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        boards.put(1, new int[]{0, 0, 0, 0x8000, 0});
        boards.put(2, new int[0x100]);
        setBattery(12.2f);
        setTemperature(25f);
        setPressure(1013.2f);
        int[] lastDigits = {10, 20, (variant + 70) % 100};
        int[] fullScales = {5000, 500, 500};
        for (int n = 0; n < 3; n++) {
            Map<Integer, byte[]> meter = new HashMap<>();
            meter.put(0x03, new byte[]{1});
            meter.put(0xA0, new byte[]{0, 0});
            meter.put(0xA4, new byte[]{0x00, 0x40});
            meters.put(0x20 + n, meter);
            setMeterNumber(0x20 + n, String.format("202301%02d", lastDigits[n]));
            setFullScale(0x20 + n, fullScales[n]);
        }
    }

    private static int digitByte(int digit) {
        return digit == 0 ? 11 : digit == 2 ? 12 : digit == 9 ? 14 : digit;
    }

    public void setBattery(float volts) {
        boards.get(1)[0] = Math.round(volts * 100);
    }

    public void setTemperature(float celsius) {
        boards.get(2)[3] = Math.round(celsius * 10);
    }

    public void setPressure(float hPa) {
        boards.get(2)[2] = Math.round(hPa * 10);
    }

    public void setMeterNumber(int address, String number) {
        meters.get(address).put(0x07, number.getBytes());
    }

    public void setFullScale(int address, int flow) {
        meters.get(address).put(0x08, new byte[]{(byte) flow, (byte) (flow >> 8)});
    }

    /** A meter's 0xA0 answer: warning bits, then alarm bits (both 0 while all is well). */
    public void setAlarms(int address, int warnings, int alarms) {
        meters.get(address).put(0xA0, new byte[]{(byte) warnings, (byte) alarms});
    }

    public boolean connected() {
        return link != null && link.isConnected();
    }

    /** A new GATT connection to the device: offer the service, answer writes, then connect. */
    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        link = shadow;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback phone = shadow.getGattCallback();
        final boolean[] notifying = {false};
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying[0] = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] bytes = characteristic.getValue().clone();
                phone.onCharacteristicWrite(g, characteristic, status);
                main.post(() -> {
                    for (byte[] answer : receive(bytes)) {
                        for (int at = 0; notifying[0] && shadow.isConnected() && at < answer.length; at += 20) {
                            phone.onCharacteristicChanged(gatt, notify, Arrays.copyOfRange(answer, at, Math.min(answer.length, at + 20)));
                        }
                    }
                });
            }
        });
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Collects written bytes into frames and answers each complete one. */
    private List<byte[]> receive(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        byte[] buffer = received.toByteArray();
        List<byte[]> answers = new ArrayList<>();
        int at = 0;
        while (at < buffer.length) {
            int address = buffer[at] & 0xFF;
            int length = address < 0x20 ? 8 : buffer.length - at > 3 ? 6 + (buffer[at + 3] & 0xFF) : Integer.MAX_VALUE;
            if (buffer.length - at < length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buffer, at, at + length);
            frames.add(frame);
            byte[] answer = address < 0x20 ? modbus(frame) : meters.containsKey(address) ? meter(frame) : null;
            if (answer != null) {
                answers.add(answer);
            }
            at += length;
        }
        received.reset();
        received.write(buffer, at, buffer.length - at);
        return answers;
    }

    private byte[] modbus(byte[] frame) {
        int[] registers = boards.get(frame[0] & 0xFF);
        if (registers == null) {
            return null;
        }
        if (crc(frame, 6) != ((frame[6] & 0xFF) | (frame[7] & 0xFF) << 8)) {
            return withCrc(new byte[]{frame[0], (byte) (frame[1] | 0x80), 0x05});
        }
        int register = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        int value = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
        if (frame[1] != 0x03 && frame[1] != 0x06) {
            return withCrc(new byte[]{frame[0], (byte) (frame[1] | 0x80), 0x01});
        }
        // Registers out of range get exception code 3 here, where Modbus RTU uses 2 (illegal data
        // address). A read of 0 registers also passes and gives an empty answer, though the
        // standard allows only 1 to 125 and answers other counts with code 3.
        if (frame[1] == 0x06 ? register >= registers.length : register + value > registers.length) {
            return withCrc(new byte[]{frame[0], (byte) (frame[1] | 0x80), 0x03});
        }
        if (frame[1] == 0x06) {
            registers[register] = value;
            return frame.clone();
        }
        byte[] answer = new byte[3 + 2 * value];
        answer[0] = frame[0];
        answer[1] = 0x03;
        answer[2] = (byte) (2 * value);
        for (int n = 0; n < value; n++) {
            int content = registers[register + n];
            if (frame[0] == 2 && register + n == 5) {
                content = (content & ~1) | (registers[6] != 0 ? 1 : 0);
            }
            answer[3 + 2 * n] = (byte) (content >> 8);
            answer[4 + 2 * n] = (byte) content;
        }
        return withCrc(answer);
    }

    private byte[] meter(byte[] frame) {
        int sum = 0;
        for (int n = 0; n < frame.length - 1; n++) {
            sum += frame[n];
        }
        if ((byte) sum != frame[frame.length - 1] || frame.length < 9) {
            return null;
        }
        Map<Integer, byte[]> attributes = meters.get(frame[0] & 0xFF);
        int attribute = frame[6] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 7, frame.length - 2);
        if ((frame[2] & 0xFF) == 0x81) {
            attributes.put(attribute, data);
        } else if (attribute == 0xB9) {
            byte[] setPoint = attributes.get(0xA4);
            int code = Math.min(0xFFFF, (setPoint[0] & 0xFF) + (setPoint[1] & 0xFF) * 256 + 16384);
            data = new byte[]{(byte) code, (byte) (code >> 8)};
        } else if (attributes.containsKey(attribute)) {
            data = attributes.get(attribute);
        }
        byte[] answer = new byte[10 + data.length];
        answer[0] = 0x06;
        System.arraycopy(frame, 0, answer, 1, 7);
        answer[4] = (byte) (3 + data.length);
        System.arraycopy(data, 0, answer, 8, data.length);
        sum = 0;
        for (int n = 1; n < answer.length - 1; n++) {
            sum += answer[n];
        }
        answer[answer.length - 1] = (byte) sum;
        return answer;
    }

    private static int crc(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int n = 0; n < length; n++) {
            crc ^= bytes[n] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    private static byte[] withCrc(byte[] bytes) {
        int crc = crc(bytes, bytes.length);
        byte[] frame = Arrays.copyOf(bytes, bytes.length + 2);
        frame[bytes.length] = (byte) crc;
        frame[bytes.length + 1] = (byte) (crc >> 8);
        return frame;
    }
}
