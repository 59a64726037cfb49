/*
 * Runs as a started service that listens for in-app broadcasts with action "88" and turns their
 * extras into calls on b.b.a.a_2.k() for GasTable.bleDevice. It turns the results of those calls
 * back into broadcasts with action "888": status text goes out under the extra "888" and received
 * bytes under "999", so one action carries both kinds of message. GasTable.online is true from
 * onCreate until onDestroy. dataCallback is handed over only from inside connectCallback.d, so
 * data and readiness broadcasts flow only after that method has run.
 */
package com.selmeria.peiqiyi;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import b.b.a.c.b_2;
import b.b.a.c.e;
import b.b.a.c.k;
import b.b.a.e.a_2;
import com.selmeria.peiqiyi.model.GasTable;

public class MyKANE9506Service extends Service {
    /**
     * Created in the constructor so that onCreate and onDestroy register and unregister the same
     * instance.
     */
    private CommandReceiver receiver;//消息接收者
    private String logTag = "tag";
    /**
     * serviceUuid is paired with notifyUuid when dataCallback is handed over, and with writeUuid
     * when data is sent.
     */
    private String serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private String notifyUuid = "49535343-1e4d-4bd9-ba61-23c647249616";
    private String writeUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";

    public MyKANE9506Service() {
        receiver = new CommandReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; commands arrive only through the registered
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("tag", "-----已经启动服务了");
        // 注册动态广播
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("88");
        localIntentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        localIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        // The overload with RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from
        // other apps out; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.receiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.receiver, localIntentFilter);
        }
        GasTable.online = true;
    }

    @Override
    public void onDestroy() {
        // 注销动态广播
        unregisterReceiver(receiver);
        GasTable.online = false;
        // The receiver is unregistered and the flag is cleared before these calls on
        // GasTable.bleDevice, so no new command broadcast is handled during teardown.
        b.b.a.a_2.k().d(GasTable.bleDevice);//关闭连接
        b.b.a.a_2.k().c();
        super.onDestroy();
        Log.i("tag", "-------sssaf关闭服务123456");
    }

    private b_2 connectCallback = new b_2() {
        @Override
        public void f() {
        }

        @Override
        public void d(b.b.a.d.b_2 bleDevice, BluetoothGatt gatt, int status) {
            // Passes the notify UUID together with dataCallback, which is where the byte and
            // readiness broadcasts come from.
            b.b.a.a_2.k().x(bleDevice, serviceUuid, notifyUuid, dataCallback);//接受指令
        }

        @Override
        public void c(b.b.a.d.b_2 bleDevice, a_2 exception) {
            // Both c and e send a fixed status string under the key "888", and receivers of action
            // "888" must tell it apart from the byte payload under "999".
            Intent it = new Intent();
            it.setAction("888");
            it.putExtra("888", "连接超时");
            sendBroadcast(it);
        }

        @Override
        public void e(boolean isActiveDisConnected, b.b.a.d.b_2 bleDevice, BluetoothGatt gatt, int status) {
            Intent it = new Intent();
            it.setAction("888");
            it.putExtra("888", "连接异常,请重新连接");
            sendBroadcast(it);
        }
    };
    private e dataCallback = new e() {
        @Override
        public void f(a_2 exception) {

        }

        @Override
        public void e(byte[] bytes) {
            Intent it = new Intent();
            it.setAction("888");
            // The bytes are forwarded as received, with no parsing here.
            it.putExtra("999", bytes);
            sendBroadcast(it);
        }

        @Override
        public void g() {
            Intent intent = new Intent().setAction("888").putExtra("888", "已连接,可以操作仪器了");
            sendBroadcast(intent);
        }
    };
    /**
     * Both methods are empty, so write progress and write failures produce no broadcast.
     */
    private k sendCallback = new k() {
        @Override
        public void e(a_2 exception) {

        }

        @Override
        public void f(int total, int current, byte[] justWrite) {
        }
    };

    private void sendData(byte[] data) {
        // Empty arrays are dropped; the only caller passes a non-null array.
        if (data.length > 0) {
            b.b.a.a_2.k().E(GasTable.bleDevice, serviceUuid, writeUuid, data, this.sendCallback);
        }
    }

    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extras are checked one after another rather than as alternatives, so one intent
            // may start, close, stop and send, in that order.
            if (action.equals("88")) {
                String startExtra = intent.getStringExtra("启动");
                // The key and the value must both be the same string for the action to run.
                if (startExtra != null && startExtra.equals("启动")) {
                    b.b.a.a_2.k().b(GasTable.bleDevice, connectCallback);//尝试连接
                }
                String closeBluetoothExtra = intent.getStringExtra("关闭蓝牙");
                if (closeBluetoothExtra != null) {
                    Log.i("tag", "---------sssaf-" + closeBluetoothExtra);
                    if (closeBluetoothExtra.equals("关闭蓝牙")) {
                        b.b.a.a_2.k().d(GasTable.bleDevice);
                        Log.i("tag", "-------sssaf蓝牙已关闭");
                    }
                }
                String stopServiceExtra = intent.getStringExtra("关闭服务");
                if (stopServiceExtra != null && stopServiceExtra.equals("关闭服务")) {
                    Log.i("tag", "-------sssaf关闭服务" + stopServiceExtra);
                    b.b.a.a_2.k().d(GasTable.bleDevice);
                    Log.i("tag", "-------sssaf蓝牙已关闭");
                    // stopSelf leads to onDestroy, which calls d again and then c; the command
                    // extra below is still read in this same call.
                    stopSelf();
                }
                byte[] command = intent.getByteArrayExtra("命令");
                if (command != null) {
                    sendData(command);
                }
            }
        }
    }
}
