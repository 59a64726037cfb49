/*
 * Part of a small replacement of the FastBle BLE library, written for this project from the app's
 * calls (see a_2). The scan state a_2.q() returns.
 */
package b.b.a.d;

public enum c_2 {
    STATE_IDLE, STATE_SCANNING
}
