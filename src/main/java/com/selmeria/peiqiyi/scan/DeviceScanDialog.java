/*
 * Shows a list of b_2 entries whose d() string starts with GMX and reports the one the user picks.
 * Construction already runs the start sequence the button also uses: settings built with 5000 go
 * to a_2.k().t(), and a callback goes to a_2.k().z(). Entries from that callback and from
 * a_2.k().f() are merged into scannedDevices without duplicates. A worker thread resets the button
 * label after 5100 ms through uiHandler. Picking an entry sets GasTable.variant, uploadState,
 * serialCode and serialPrefix from its string, sends message 404 to the caller's handler and
 * closes the dialog.
 */
package com.selmeria.peiqiyi.scan;

import static android.content.ContentValues.TAG;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import b.b.a.a_2;
import b.b.a.c.i;
import b.b.a.d.b_2;
import b.b.a.d.c_2;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.GasTable;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class DeviceScanDialog {
    private Context context;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private View view;

    private ListView deviceListView;
    private Button startButton;

    /**
     * The two lists start separate, but the constructor makes scannedDevices the same list as
     * deviceList, which is the list given to the adapter.
     */
    private List<b_2> deviceList = new ArrayList<b_2>();
    private List<b_2> scannedDevices = new ArrayList<b_2>();
    private DeviceListAdapter adapter;

    /**
     * Message 1 comes from the 5100 ms timer thread and restores the start label. It runs on the
     * thread that created the dialog, so the worker never touches the button.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                startButton.setText(context.getResources().getString(R.string.KaiShiSouSuo));
            }
        }
    };

    public DeviceScanDialog(Context context, Handler handler) {
        this.context = context;
        dialogBuilder = new AlertDialog.Builder(context);
        view = LayoutInflater.from(context).inflate(R.layout.devices, null);
        startButton = (Button) view.findViewById(R.id.start_seach);
        startButton.setText(context.getResources().getString(R.string.KaiShiSouSuo));
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检查权限
                if (!EasyPermissions.hasPermissions(context, ZiYouPeiQiActivity.requiredPermissions)) {
                    handler.sendEmptyMessage(4);
                }
                // Missing permissions only notify the caller with what 4, and the toggle runs
                // either way. While a_2.k().q() reports c_2.STATE_SCANNING, the press calls
                // a_2.k().a() and shows the start label; otherwise it shows the stop label and
                // repeats the constructor's start sequence.
                if (a_2.k().q() == c_2.STATE_SCANNING) {
                    a_2.k().a();
                    startButton.setText(context.getResources().getString(R.string.KaiShiSouSuo));
                } else {
                    startButton.setText(context.getResources().getString(R.string.TingZhiSouSuo));

                    b.b.a.f.b_2 scanSettings = new b.b.a.f.b_2.a_2()
                            .c(5000)
                            .b();

                    a_2.k().t(scanSettings);

                    a_2.k().z(new i() {
                        @Override
                        public void a(b_2 device) {
                            Log.i(TAG, "-----onScanning: " + device.d());
                            // Only d() strings starting with GMX are kept. A string that ends with
                            // one already listed counts as a duplicate, so equal names are added
                            // once, and the adapter is notified after each addition.
                            if (device.d() != null && device.d().startsWith("GMX")) {
                                boolean isNew = true;
                                for (int i = 0; i < scannedDevices.size(); i++) {
                                    if (device.d().endsWith(scannedDevices.get(i).d())) {
                                        isNew = false;
                                    }
                                }
                                if (isNew) {
                                    scannedDevices.add(device);
                                    adapter.notifyDataSetChanged();
                                }
                            }


                        }

                        @Override
                        public void d(List<b_2> deviceList) {
                            Log.i(TAG, "-----onScanFinished: " + deviceList.size());
                        }

                        @Override
                        public void b(boolean started) {
                            Log.i(TAG, "-----onScanStarted: " + started);
                        }
                    });

                    // Entries from a_2.k().f() are merged with the same GMX and suffix tests; a
                    // null result is treated as an empty list.
                    List<b_2> bleDevices = a_2.k().f();
                    if (bleDevices == null) {
                        bleDevices = new ArrayList<>();
                    }
                    for (int i = 0; i < bleDevices.size(); i++) {
                        if (bleDevices.get(i).d() != null && bleDevices.get(i).d().startsWith("GMX")) {
                            boolean isNew = true;
                            for (int j = 0; j < scannedDevices.size(); j++) {
                                if (bleDevices.get(i).d().endsWith(scannedDevices.get(j).d())) {
                                    isNew = false;
                                }
                            }
                            if (isNew) {
                                scannedDevices.add(bleDevices.get(i));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // The label reverts 5100 ms after the press, whether or not a stop press came
                    // in between.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5100);
                                uiHandler.sendEmptyMessage(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });

        deviceListView = (ListView) view.findViewById(R.id.list);
        // From here scannedDevices is the adapter's list, so an addition followed by
        // notifyDataSetChanged appears in the ListView.
        scannedDevices = deviceList;
        adapter = new DeviceListAdapter(context, scannedDevices);
        deviceListView.setAdapter(adapter);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String code = scannedDevices.get(position).d();
                // Any exception from the state check or a() is swallowed so the selection still
                // goes through.
                try {
                    if (a_2.k().q() == c_2.STATE_SCANNING) {
                        a_2.k().a();
                        startButton.setText(context.getResources().getString(R.string.KaiShiSouSuo));
                    }
                } catch (Exception e) {
                }
                byte[] nameBytes = code.getBytes();
                // Names of 5 bytes or fewer skip every GasTable update, yet message 404 is still
                // sent and the dialog closed.
                if (nameBytes.length > 5) {
                    // the 4th and 5th characters of the name give the two digits of the variant
                    byte tensDigit = 9;
                    // Bytes 11, 12 and 14 map to digits 0, 2 and 9; any other byte is used as its
                    // raw value, so an ASCII digit such as '3' (51) gives 510 + nameBytes[4] rather
                    // than a two-digit number.
                    if (nameBytes[3] == 11) {
                        tensDigit = 0;
                    } else if (nameBytes[3] == 12) {
                        tensDigit = 2;
                    } else if (nameBytes[3] == 14) {
                        tensDigit = 9;
                    } else {
                        tensDigit = nameBytes[3];
                    }
                    int variant;
                    // Example: bytes 3 and 4 equal to 12 and 11 give tensDigit 2 and variant 2 *
                    // 10 + 0 = 20; bytes 14 and 14 give 9 * 10 + 9 = 99.
                    if (nameBytes[4] == 11) {
                        variant = tensDigit * 10 + 0;
                    } else if (nameBytes[4] == 12) {
                        variant = tensDigit * 10 + 2;
                    } else if (nameBytes[4] == 14) {
                        variant = tensDigit * 10 + 9;
                    } else {
                        variant = tensDigit * 10 + nameBytes[4];
                    }
                    GasTable.variant = variant;
                    // serialCode still holds the previous value here. uploadState is reset to 0
                    // when the new name does not end with that value, or when uploadState was
                    // negative; otherwise it is kept.
                    if (!code.endsWith(GasTable.serialCode) || GasTable.uploadState < 0) {
                        GasTable.uploadState = 0;
                    }
                    // Every GMX is removed and the result trimmed. The remainder must start with
                    // two digits, or substring or Integer.parseInt throws and the message below is
                    // never sent.
                    code = code.replace("GMX", "").trim();
                    GasTable.serialCode = code;
                    GasTable.serialPrefix = Integer.parseInt(code.substring(0, 2));
                }
                // The caller receives what 404 with the chosen b_2 itself as obj, and then the
                // dialog closes.
                Message message = Message.obtain();
                message.what = 404;
                message.obj = scannedDevices.get(position);
                handler.sendMessage(message);

                dismiss();
            }
        });

        // The start sequence runs only after the adapter exists, because its callback and merge
        // loop call adapter.notifyDataSetChanged.
        startButton.setText(context.getResources().getString(R.string.TingZhiSouSuo));

        b.b.a.f.b_2 scanSettings = new b.b.a.f.b_2.a_2()
                .c(5000)
                .b();

        a_2.k().t(scanSettings);

        a_2.k().z(new i() {
            @Override
            public void a(b_2 device) {
                Log.i(TAG, "-----onScanning: " + device.d());
                if (device.d() != null && device.d().startsWith("GMX")) {
                    boolean isNew = true;
                    for (int i = 0; i < scannedDevices.size(); i++) {
                        if (device.d().endsWith(scannedDevices.get(i).d())) {
                            isNew = false;
                        }
                    }
                    if (isNew) {
                        scannedDevices.add(device);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void d(List<b_2> deviceList) {
                Log.i(TAG, "-----onScanFinished: " + deviceList.size());
            }

            @Override
            public void b(boolean started) {
                Log.i(TAG, "-----onScanStarted: " + started);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5100);
                    uiHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        List<b_2> bleDevices = a_2.k().f();
        if (bleDevices == null) {
            bleDevices = new ArrayList<>();
        }
        for (int i = 0; i < bleDevices.size(); i++) {
            if (bleDevices.get(i).d() != null && bleDevices.get(i).d().startsWith("GMX")) {
                boolean isNew = true;
                for (int j = 0; j < scannedDevices.size(); j++) {
                    if (bleDevices.get(i).d().endsWith(scannedDevices.get(j).d())) {
                        isNew = false;
                    }
                }
                if (isNew) {
                    scannedDevices.add(bleDevices.get(i));
                    adapter.notifyDataSetChanged();
                }
            }
        }
        dialogBuilder.setView(view);
    }

    /**
     * Valid only after show() has assigned dialog.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        // Keeps the created dialog so dismiss() can close it.
        dialog = dialogBuilder.show();
    }
}
