package com.selmeria.peiqiyi;
import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.peiqiyi.bluetooth.BluetoothSppClientActivity;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.SdLogWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONObject;

import pub.devrel.easypermissions.c_2;

public class ZiYouPeiQiActivity extends Activity implements c_2.a_2 {

    private static final String TAG = "ContentValues";

    public static Long lastSendTime = 0L;
    public static int cycleCounter = 0;

    static List<JSONObject> alarmMessages = new ArrayList<>();
    public static List<JSONObject> jsonRecords = new ArrayList<>();
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    class PendingWorkerThread extends Thread {
        @Override
        public void run() {
            super.run();
            busy = true;
            while (busy) {
                try {
                    SimpleDateFormat sd;
                    if (isBusy) {
                        if (commandQueue.size() > 0) {
                            // Queued commands are sent before this cycle's own reads, then the
                            // queue is cleared. The queue holds at most 128 entries.
                            for (byte[] bytes : ZiYouPeiQiActivity.this.commandQueue) {
                                sendCommand(bytes);
                            }
                            commandQueue.clear();
                        }

                        //获取流量计瞬时流量
                        cycleStartMillis = System.currentTimeMillis();
                        Log.i(TAG, "-------run: 获取流量计瞬时流量");
                        Log.i(TAG, "-------run987: 获取流量计瞬时流量" + cycleCounter);
                        sendCommand(CommandFrames.readInstantFlow((byte) 0x20));
                        sendCommand(CommandFrames.readInstantFlow((byte) 0x21));
                        sendCommand(CommandFrames.readInstantFlow((byte) 0x22));
                        //获取电池电量
                        if (cycleCounter % 10 == 1) {
                            Log.i(TAG, "-------run: 读电池电量");
                            sendCommand(CommandFrames.readBattery());
                        }

                        //读取报警状态
                        if (cycleCounter % 10 == 2) {
                            Log.i(TAG, "-------run: 读取报警状态");
                            // Alarm status is read for every address from 0x20 up to and including
                            // GasTable.maxAddress.
                            for (int i = 0x20; i <= GasTable.maxAddress; i++) {
                                sendCommand(CommandFrames.readAlarmStatus((byte) i));
                            }
                        }
                        //保存错误码记录
                        if (cycleCounter % 10 == 3) {
                            // The same JSONObject is reused for all three channels. When more than
                            // one error string is set, each save overwrites the earlier keys, and
                            // each record is written on its own.
                            JSONObject jsonObject = new JSONObject();
                            sd = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
                            if (GasTable.unit.length() > 0) {
                                jsonObject.put("时间", sd.format(new Date()));
                                jsonObject.put("仪器号", GasTable.serialCode);
                                // Assumes gasNameToIndex returns a key present in itemsById;
                                // otherwise get returns null and this line throws. The catch below
                                // then drops the rest of this cycle.
                                jsonObject.put("流量计编号", GasTable.itemsById.get(Integer.valueOf(gasNameToIndex("A"))).getReference());
                                jsonObject.put("错误码", GasTable.unit);
                                SdLogWriter.saveToSdCard(jsonObject);
                            }
                            if (GasTable.format.length() > 0) {
                                jsonObject.put("时间", sd.format(new Date()));
                                jsonObject.put("仪器号", GasTable.serialCode);
                                jsonObject.put("流量计编号", GasTable.itemsById.get(Integer.valueOf(gasNameToIndex("B"))).getReference());
                                jsonObject.put("错误码", GasTable.format);
                                SdLogWriter.saveToSdCard(jsonObject);
                            }
                            if (GasTable.prefix.length() > 0) {
                                jsonObject.put("时间", sd.format(new Date()));
                                jsonObject.put("仪器号", GasTable.serialCode);
                                jsonObject.put("流量计编号", GasTable.itemsById.get(Integer.valueOf(gasNameToIndex("N"))).getReference());
                                jsonObject.put("错误码", GasTable.prefix);
                                SdLogWriter.saveToSdCard(jsonObject);
                            }
                        }
                        //读取所有状态信息并控制风扇
                        if (cycleCounter % 10 == 4) {
                            if (GasTable.isInit) {
                                Log.i(TAG, "-------run: 读取所有状态信息");
                                sendCommand(CommandFrames.readAllStatus());//读取所有状态信息
                                Log.i(TAG, "-------run: 读取是否是分布式");

                                //控制风扇
                                Log.i(TAG, "---------run:isAlar3m ");
                                // The fan uses hysteresis: it opens above 38 and closes only below
                                // 29. Between those values it keeps its state, so it does not
                                // toggle on small changes. isAlarm3 records the last fan command
                                // so that each command is sent only once per change.
                                if (GasTable.temperature > 38) {
                                    if (GasTable.isAlarm3 == 0) {
                                        Log.i(TAG, "-------run: 打开风扇");
                                        sendCommand(CommandFrames.openFan((byte) 0xFF));
                                        GasTable.isAlarm3 = 1;
                                    }
                                } else if (GasTable.temperature < 29) {
                                    // The fan is closed only when ssss is 0. While ssss is 1, the
                                    // check below reopens the fan even if the temperature is low.
                                    if (GasTable.isAlarm3 == 1 && GasTable.ssss == 0) {
                                        Log.i(TAG, "-------run: 关闭风扇");
                                        sendCommand(CommandFrames.closeFan());
                                        GasTable.isAlarm3 = 0;
                                    }
                                }
                                if (GasTable.isAlarm3 == 0 && GasTable.ssss == 1) {
                                    Log.i(TAG, "-------run: 打开风扇");
                                    sendCommand(CommandFrames.openFan((byte) 0xFF));
                                    GasTable.isAlarm3 = 1;
                                }
                            }
                        }
                        cycleCounter++;


                        cycleElapsedMillis = System.currentTimeMillis() - cycleStartMillis;
                        if (cycleElapsedMillis < 1000) {
                            // Pads each polling cycle to at least 1000 ms, so one cycle runs about
                            // once per second. If the sends took 300 ms, the thread sleeps 700 ms;
                            // if they took 1000 ms or more, it does not sleep.
                            Thread.sleep(1000 - cycleElapsedMillis);
                        }

                        if (GasTable.isAlarm) {
                            messageHandler.sendEmptyMessage(55);
                        }
                        Log.i(TAG, "---------run:isAlarm " + GasTable.isAlarm + cycleElapsedMillis);

                        // Message 111 is sent once per polling cycle, after the alarm message 55
                        // when an alarm is active.
                        messageHandler.sendEmptyMessage(111);


                    } else {

                        // Setup branch: runs until isBusy is set. The 250 ms pause spaces out
                        // retries after a failure.
                        Thread.sleep(1000 / 4);
                        //读取电池电量
                        Log.i(TAG, "-------run: 获取电池电量");
                        sendCommand(CommandFrames.readBattery());
                        sendCommand(CommandFrames.readAllStatus());//读取所有状态信息
                        if (GasTable.isDistributed) {
                            sendCommand(CommandFrames.readDistributedMode());
                        }

                        Log.i(TAG, "-------run: 获取流量计编号");
                        for (int i = 0x20; i < 0x23; i++) {
                            sendCommand(CommandFrames.readMeterNumber((byte) i));
                        }
                        Log.i(TAG, "-----run2: " + GasTable.itemsById.size() + "---" + GasTable.maxAddress);
                        int ssss = 0;

                        // 流量计编号末两位之和作为校验值
                        for (int i = 0x20; i <= 0x22; i++) {
                            // Reads the meter numbers right after sending the readMeterNumber
                            // commands, so it relies on itemsById already holding entries for 0x20
                            // to 0x22.
                            String bianhao = GasTable.itemsById.get(i).getReference().trim();
                            ssss += Integer.parseInt(bianhao.substring(bianhao.length() - 2));
                            Log.i(TAG, "-----run3: " + bianhao);
                        }
                        ssss = ssss % 100;
                        Log.i(TAG, "-----run88: " + GasTable.variant + "---" + ssss);
                        GasTable.updateVariant();
                        Log.i(TAG, "-----run88: " + GasTable.variant + "---" + ssss);

                        if (ssss != GasTable.variant) {
                            messageHandler.sendEmptyMessage(113);
                            //弹提示：异常 请联系厂方
                            Toast.makeText(ZiYouPeiQiActivity.this, "流量计异常，请联系厂家", Toast.LENGTH_SHORT).show();
                        }


                        Log.i(TAG, "-------run: 获取流量计量程");
                        sendCommand(CommandFrames.readMeterRange((byte) 0x20));
                        sendCommand(CommandFrames.readMeterRange((byte) 0x21));
                        sendCommand(CommandFrames.readMeterRange((byte) 0x22));

                        Log.i(TAG, "-------run: 获取流量计控制模式");
                        sendCommand(CommandFrames.readControlMode((byte) 0x20));
                        sendCommand(CommandFrames.readControlMode((byte) 0x21));
                        sendCommand(CommandFrames.readControlMode((byte) 0x22));

                        // When index is greater than 1, it is reset and all three meters are
                        // switched to digital control mode.
                        if (GasTable.index > 1) {
                            GasTable.index = 0;
                            Log.i(TAG, "-------run: 设置流量计控制模式为数字模式");
                            sendCommand(CommandFrames.setDigitalMode((byte) 0x20));
                            sendCommand(CommandFrames.setDigitalMode((byte) 0x21));
                            sendCommand(CommandFrames.setDigitalMode((byte) 0x22));
                        }

                        messageHandler.sendEmptyMessage(78);
                        // Setup ends here. From the next loop on, the thread runs the one-second
                        // polling branch. If setup throws, isBusy stays false and setup is
                        // retried.
                        isBusy = true;
                        messageHandler.sendEmptyMessage(100);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        }
    }

    private BluetoothSppClientActivity bluetoothHelper;
    private PendingWorkerThread pollThread = new PendingWorkerThread();
    private ScanWorkerThread workerThread;
    private boolean busy = false;
    private boolean isBusy = false;
    public static int pendingCount = 0;
    public float minRatio = 0.02f;
    private long cycleStartMillis = 0;
    private long cycleElapsedMillis = 0;
    public static List<ReadingMap> fangAnList = new ArrayList<>();
    public static boolean isRunning = false;
    public static float density = 0;
    private LinearLayout contentLayout;
    private IntentFilter intentFilter;
    public static ChannelReading channelA = new ChannelReading();
    private TextView gasUnitText, aNongduNowText, bNongduNowText, cShuLText, choiceView, alarmText;
    static final String[] requiredPermissions2 = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    private Queue<byte[]> commandQueue = new LinkedBlockingQueue(128);
}
