/*
 * Part of a small replacement of the FastBle BLE library, written for this project from the app's
 * calls (see a_2). Notify callback: g enabled, f failed, e the bytes of each notification.
 */
package b.b.a.c;

import b.b.a.e.a_2;

public abstract class e {
    public abstract void g();

    public abstract void f(a_2 exception);

    public abstract void e(byte[] data);
}
