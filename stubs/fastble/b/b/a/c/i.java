/*
 * Part of a small replacement of the FastBle BLE library, written for this project from the app's
 * calls (see a_2). Scan callback: b started (or not), a each newly found device, d finished with
 * the devices found.
 */
package b.b.a.c;

import java.util.List;

import b.b.a.d.b_2;

public abstract class i {
    public abstract void b(boolean success);

    public abstract void a(b_2 device);

    public abstract void d(List<b_2> devices);
}
