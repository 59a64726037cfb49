/*
 * Part of a small replacement of the FastBle BLE library, written for this project from the app's
 * calls (see a_2). Connect callback: f started, c failed, d connected (services discovered),
 * e disconnected (isActive when a_2.d() asked for it).
 */
package b.b.a.c;

import android.bluetooth.BluetoothGatt;

import b.b.a.e.a_2;

public abstract class b_2 {
    public abstract void f();

    public abstract void c(b.b.a.d.b_2 device, a_2 exception);

    public abstract void d(b.b.a.d.b_2 device, BluetoothGatt gatt, int status);

    public abstract void e(boolean isActive, b.b.a.d.b_2 device, BluetoothGatt gatt, int status);
}
