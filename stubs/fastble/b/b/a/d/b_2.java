/*
 * Part of a small replacement of the FastBle BLE library, written for this project from the app's
 * calls (see a_2). A found or connected BLE device; d() is its name.
 */
package b.b.a.d;

import android.bluetooth.BluetoothDevice;

public class b_2 {
    private final BluetoothDevice device;

    public b_2(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Holds only the device, with no RSSI or scan record as FastBle's device has.
     */
    public BluetoothDevice a() {
        return device;
    }

    public String d() {
        return device.getName();
    }
}
