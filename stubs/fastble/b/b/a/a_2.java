/*
 * A small replacement of the FastBle BLE library, written for this project from the app's calls
 * (no registry serves FastBle). It keeps the obfuscated names the app calls: this is the manager,
 * k() its instance. s init, e log, C reconnect count and interval, D split-write size, A connect
 * timeout, B notify/write timeout, t scan rule, z scan, q scan state, a cancel scan, f connected
 * devices, b connect, x enable notifications, E write, d disconnect, c destroy.
 * It works on plain android.bluetooth, as on a phone; every callback runs on the main thread.
 */
package b.b.a;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import b.b.a.c.e;
import b.b.a.c.i;
import b.b.a.c.k;
import b.b.a.d.b_2;
import b.b.a.d.c_2;

@SuppressWarnings({"deprecation", "MissingPermission"})
public class a_2 {
    private static final String TAG = "BleManager";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final a_2 instance = new a_2();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Application app;
    private BluetoothAdapter adapter;
    private boolean log;
    private int retryCount = 0;
    private long retryIntervalMillis = 5000;
    private int chunkSize = 20;
    private long connectTimeoutMillis = 10000;
    private int operationTimeoutMillis = 5000;
    private b.b.a.f.b_2 scanRule = new b.b.a.f.b_2.a_2().b();
    private c_2 scanState = c_2.STATE_IDLE;
    private Runnable scanEnd;
    private final Map<String, Link> links = new LinkedHashMap<>();

    public static a_2 k() {
        return instance;
    }

    public void s(Application app) {
        if (app != this.app) {
            // another application (a new start): nothing of the last one's scan or links is left
            scanEnd = null;
            scanState = c_2.STATE_IDLE;
            links.clear();
        }
        this.app = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public a_2 e(boolean log) {
        this.log = log;
        return this;
    }

    public a_2 C(int count, long intervalMillis) {
        retryCount = count;
        retryIntervalMillis = intervalMillis;
        return this;
    }

    public a_2 D(int bytesPerWrite) {
        chunkSize = bytesPerWrite;
        return this;
    }

    public a_2 A(long timeoutMillis) {
        connectTimeoutMillis = timeoutMillis;
        return this;
    }

    public a_2 B(int timeoutMillis) {
        operationTimeoutMillis = timeoutMillis;
        return this;
    }

    public void t(b.b.a.f.b_2 rule) {
        scanRule = rule;
    }

    public c_2 q() {
        return scanState;
    }

    private boolean ready() {
        return adapter != null && adapter.isEnabled();
    }

    private void log(String text) {
        if (log) {
            Log.i(TAG, text);
        }
    }

    /** An LE scan for the rule's time; each device is reported once, by its address. */
    public void z(final i callback) {
        final BluetoothLeScanner scanner = ready() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scanState == c_2.STATE_SCANNING) {
            callback.b(false);
            return;
        }
        final List<b_2> found = new ArrayList<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanState != c_2.STATE_SCANNING) {
                            return;
                        }
                        b_2 device = new b_2(result.getDevice());
                        for (b_2 known : found) {
                            if (known.a().getAddress().equals(result.getDevice().getAddress())) {
                                return;
                            }
                        }
                        found.add(device);
                        callback.a(device);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed: " + errorCode);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        a();
                    }
                });
            }
        };
        try {
            // Scans with no filters and uses the rule only for its timeout, so a name, address or
            // service UUID filter set on the rule narrows nothing in this stub, unlike FastBle,
            // whose scan applies them.
            scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
        } catch (SecurityException ex) {
            log("scan refused: " + ex);
            callback.b(false);
            return;
        }
        scanState = c_2.STATE_SCANNING;
        scanEnd = new Runnable() {
            @Override
            public void run() {
                scanEnd = null;
                scanState = c_2.STATE_IDLE;
                if (ready()) {
                    scanner.stopScan(scanCallback);
                }
                callback.d(found);
            }
        };
        callback.b(true);
        if (scanRule.getScanTimeout() > 0) {
            main.postDelayed(scanEnd, scanRule.getScanTimeout());
        }
    }

    public void a() {
        Runnable end = scanEnd;
        if (end != null) {
            main.removeCallbacks(end);
            end.run();
        }
    }

    /** The devices connected now (null before s() has run). */
    public List<b_2> f() {
        if (app == null) {
            return null;
        }
        List<b_2> devices = new ArrayList<>();
        for (Link link : links.values()) {
            if (link.connected) {
                devices.add(link.device);
            }
        }
        return devices;
    }

    public void b(final b_2 device, final b.b.a.c.b_2 callback) {
        if (device == null || app == null || !ready()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.c(device, new b.b.a.e.a_2(device == null ? "no device" : "Bluetooth not enabled"));
                }
            });
            return;
        }
        Link old = links.remove(device.a().getAddress());
        if (old != null) {
            old.close();
        }
        Link link = new Link(device, callback);
        links.put(device.a().getAddress(), link);
        callback.f();
        link.open();
    }

    private Link connected(b_2 device) {
        Link link = device == null ? null : links.get(device.a().getAddress());
        return link != null && link.connected ? link : null;
    }

    private void fail(final Runnable failure) {
        main.post(failure);
    }

    public void x(b_2 device, String serviceUuid, String notifyUuid, final e callback) {
        Link link = connected(device);
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, notifyUuid);
        final BluetoothGattDescriptor cccd = characteristic == null ? null : characteristic.getDescriptor(CCCD);
        boolean started = cccd != null
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                && link.gatt.setCharacteristicNotification(characteristic, true);
        if (started) {
            link.notifying.put(characteristic.getUuid(), callback);
            byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            if (Build.VERSION.SDK_INT >= 33) {
                started = link.gatt.writeDescriptor(cccd, enable) == BluetoothStatusCodes.SUCCESS;
            } else {
                cccd.setValue(enable);
                started = link.gatt.writeDescriptor(cccd);
            }
        }
        if (!started) {
            if (characteristic != null) {
                link.notifying.remove(characteristic.getUuid());
            }
            fail(new Runnable() {
                @Override
                public void run() {
                    callback.f(new b.b.a.e.a_2("notify not enabled"));
                }
            });
            return;
        }
        final Link on = link;
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                on.enabling.remove(cccd);
                on.notifying.remove(cccd.getCharacteristic().getUuid());
                callback.f(new b.b.a.e.a_2("notify timeout"));
            }
        };
        link.enabling.put(cccd, timeout);
        main.postDelayed(timeout, operationTimeoutMillis);
    }

    /** Writes data in chunks of the split size, one after the other. */
    public void E(b_2 device, String serviceUuid, String writeUuid, byte[] data, final k callback) {
        Link link = connected(device);
        BluetoothGattCharacteristic characteristic = link == null || data == null ? null : link.characteristic(serviceUuid, writeUuid);
        if (characteristic == null || (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            fail(new Runnable() {
                @Override
                public void run() {
                    callback.e(new b.b.a.e.a_2("write not possible"));
                }
            });
            return;
        }
        boolean idle = link.writes.isEmpty();
        int total = (data.length + chunkSize - 1) / chunkSize;
        for (int n = 0; n < total; n++) {
            byte[] bytes = Arrays.copyOfRange(data, n * chunkSize, Math.min(data.length, (n + 1) * chunkSize));
            link.writes.add(new Chunk(characteristic, data, bytes, n + 1, total, callback));
        }
        if (idle) {
            link.writeNext();
        }
    }

    public void d(b_2 device) {
        Link link = device == null ? null : links.get(device.a().getAddress());
        if (link == null) {
            return;
        }
        if (link.connected) {
            link.active = true;
            link.gatt.disconnect();
        } else {
            links.remove(device.a().getAddress());
            link.close();
        }
    }

    public void c() {
        a();
        for (Link link : links.values()) {
            link.close();
        }
        links.clear();
    }

    private static class Chunk {
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        final byte[] bytes;
        final int current;
        final int total;
        final k callback;

        Chunk(BluetoothGattCharacteristic characteristic, byte[] data, byte[] bytes, int current, int total, k callback) {
            this.characteristic = characteristic;
            this.data = data;
            this.bytes = bytes;
            this.current = current;
            this.total = total;
            this.callback = callback;
        }
    }

    /** One device's GATT connection; the system's callbacks are handed on on the main thread. */
    private class Link extends BluetoothGattCallback {
        final b_2 device;
        final b.b.a.c.b_2 callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean active;
        int retriesLeft = retryCount;
        final Map<UUID, e> notifying = new HashMap<>();
        final Map<BluetoothGattDescriptor, Runnable> enabling = new HashMap<>();
        final ArrayDeque<Chunk> writes = new ArrayDeque<>();

        final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                log("connect timeout");
                failed(new b.b.a.e.a_2("connect timeout"));
            }
        };
        final Runnable writeTimeout = new Runnable() {
            @Override
            public void run() {
                failWrite("write timeout");
            }
        };

        Link(b_2 device, b.b.a.c.b_2 callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.a().connectGatt(app, false, this, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.a().connectGatt(app, false, this);
            }
            main.postDelayed(connectTimeout, connectTimeoutMillis);
        }

        void close() {
            main.removeCallbacks(connectTimeout);
            main.removeCallbacks(writeTimeout);
            for (Runnable timeout : enabling.values()) {
                main.removeCallbacks(timeout);
            }
            enabling.clear();
            notifying.clear();
            writes.clear();
            connected = false;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        /** A connect attempt failed: retry after the interval while retries are left. */
        void failed(b.b.a.e.a_2 exception) {
            close();
            if (retriesLeft-- > 0) {
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (links.get(device.a().getAddress()) == Link.this) {
                            open();
                        }
                    }
                }, retryIntervalMillis);
            } else {
                links.remove(device.a().getAddress());
                callback.c(device, exception);
            }
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void writeNext() {
            Chunk chunk = writes.peek();
            if (chunk == null) {
                return;
            }
            int type = (chunk.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            boolean started;
            if (Build.VERSION.SDK_INT >= 33) {
                started = gatt.writeCharacteristic(chunk.characteristic, chunk.bytes, type) == BluetoothStatusCodes.SUCCESS;
            } else {
                chunk.characteristic.setWriteType(type);
                chunk.characteristic.setValue(chunk.bytes);
                started = gatt.writeCharacteristic(chunk.characteristic);
            }
            if (started) {
                main.postDelayed(writeTimeout, operationTimeoutMillis);
            } else {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        failWrite("write not started");
                    }
                });
            }
        }

        /** Drops the rest of the head chunk's write, reports it and goes on with the next. */
        void failWrite(String reason) {
            final Chunk chunk = writes.poll();
            if (chunk == null) {
                return;
            }
            while (!writes.isEmpty() && writes.peek().data == chunk.data) {
                writes.poll();
            }
            chunk.callback.e(new b.b.a.e.a_2(reason));
            writeNext();
        }

        private void onMain(final BluetoothGatt from, final Runnable job) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (from == gatt) {
                        job.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!connected && !g.discoverServices()) {
                            failed(new b.b.a.e.a_2("service discovery not started"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (connected) {
                            links.remove(device.a().getAddress());
                            close();
                            callback.e(active, device, g, status);
                        } else {
                            failed(new b.b.a.e.a_2("connect failed, status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failed(new b.b.a.e.a_2("service discovery failed, status " + status));
                        return;
                    }
                    main.removeCallbacks(connectTimeout);
                    connected = true;
                    callback.d(device, g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    Runnable timeout = enabling.remove(descriptor);
                    if (timeout == null) {
                        return;
                    }
                    main.removeCallbacks(timeout);
                    UUID uuid = descriptor.getCharacteristic().getUuid();
                    e notify = status == BluetoothGatt.GATT_SUCCESS ? notifying.get(uuid) : notifying.remove(uuid);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notify.g();
                    } else {
                        notify.f(new b.b.a.e.a_2("notify not enabled, status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    if (writes.isEmpty()) {
                        return;
                    }
                    main.removeCallbacks(writeTimeout);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failWrite("write failed, status " + status);
                        return;
                    }
                    Chunk chunk = writes.poll();
                    chunk.callback.f(chunk.total, chunk.current, chunk.bytes);
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(g, characteristic, value.clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(g, characteristic, characteristic.getValue().clone());
        }

        private void changed(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    e notify = notifying.get(characteristic.getUuid());
                    if (notify != null) {
                        notify.e(value);
                    }
                }
            });
        }
    }
}
