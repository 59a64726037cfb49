/*
 * Part of a small replacement of the FastBle BLE library, written for this project from the app's
 * calls (see a_2). The scan rule: how long a scan runs. Built with a_2: c(ms) sets the time, b()
 * builds.
 */
package b.b.a.f;

/**
 * Keeps only the scan time, with none of FastBle's name, address or service filters.
 */
public class b_2 {
    private final long scanTimeout;

    private b_2(long scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    public long getScanTimeout() {
        return scanTimeout;
    }

    public static class a_2 {
        private long scanTimeout = 10000;

        public a_2 c(long scanTimeout) {
            this.scanTimeout = scanTimeout;
            return this;
        }

        public b_2 b() {
            return new b_2(scanTimeout);
        }
    }
}
