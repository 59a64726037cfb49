/*
 * Part of a small replacement of the FastBle BLE library, written for this project from the app's
 * calls (see a_2). Write callback: f after each chunk written (total chunks, this one), e failed.
 */
package b.b.a.c;

import b.b.a.e.a_2;

public abstract class k {
    public abstract void f(int total, int current, byte[] justWrite);

    public abstract void e(a_2 exception);
}
