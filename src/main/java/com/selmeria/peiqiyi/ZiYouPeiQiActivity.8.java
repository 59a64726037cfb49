package com.selmeria.peiqiyi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.peiqiyi.adapter.PlanItemAdapter;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.FileCache;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.StackedTextBuilder;
import com.selmeria.peiqiyi.model.FrameParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.c_2;

public class ZiYouPeiQiActivity extends Activity implements c_2.a_2 {

    public static int currentIndex = 0;

    public static String fangAnName = "";
    public static List<ReadingMap> fangAnList = new ArrayList<>();
    public static int dataIndex = 0;
    public static boolean isRunning = false;

    private static int reconnectCount = 0;

    public static ChannelReading channelA = new ChannelReading();
    public static ChannelReading channelB = new ChannelReading();
    public static ChannelReading gasN = new ChannelReading();

    private TextView aNongduNowText;
    private TextView bNongduNowText;

    private TextView flowNowText;

    private TextView aNameText;

    private TextView bNameText;
    private TextView flowLabel;

    private TextView aNameShuText;
    private TextView bNameShuText;

    private TextView outputFlowText;

    private TextView aNameYuanText;
    private TextView bNameYuanText;

    private TextView gasTypeText;
    public static int cycleCounter = 0;
    private PlanItemAdapter adapter;
    private ListView listView;

    private TextView eighthLabelView;
    private LinearLayout alarmLayout;
    private PreferenceStore prefs;
    private IntentFilter intentFilter;
    private b.a.a.m requestQueue;
    private boolean busy = false;
    public float minRatio = 0.02F;

    private float offset = 0.0F;
    private int pendingSends = 0;
    private Queue<byte[]> commandQueue = new LinkedBlockingQueue<>(128);

    public void loadFangAnFile(File file) {
        String fileText = FileCache.readFirstLine(file);
        try {
            JSONObject planJson = new JSONObject(fileText);
            fangAnList.clear();
            fangAnName = planJson.getString("FangAnName");
            Log.i("ContentValues", "---------saveS25D: " + fangAnName);
            this.eighthLabelView.setText(fangAnName);
            Log.i("ContentValues", "---------saveS23D: " + fangAnName);
            JSONArray fangAnArray = planJson.getJSONArray("FangAnList");
            ChannelReading aReading;
            ChannelReading bReading;
            ChannelReading nReading;
            Log.i("ContentValues", "---------saveS24D: " + fangAnName);
            for (int i = 0; i < fangAnArray.length(); i++) {
                JSONObject itemJson = fangAnArray.getJSONObject(i);
                ReadingMap readingMap = new ReadingMap();
                JSONObject aJson = itemJson.getJSONObject("A");
                aReading = new ChannelReading();
                Log.i("ContentValues", "---------saveS2D: " + fangAnName);
                aReading.setPassed(aJson.getBoolean("isUsed"));

                aReading.setName(aJson.getString("GasName"));
                aReading.setSettingConcentration((float) aJson.getDouble("NongDuShu"));
                aReading.setMeasuredConcentration((float) aJson.getDouble("NongDuYuan"));
                aReading.setFactor((float) aJson.getDouble("UnitChange"));
                aReading.setRoute(aJson.getInt("UnitYuan"));
                aReading.setFlowIndex(aJson.getInt("UnitShu"));
                // ShowUnitState and PingHengQi are optional. If ShowUnitState is missing, setIndex
                // is skipped too and the reading keeps its default index.
                try {
                    aReading.setMixConcentration(aJson.getInt("ShowUnitState"));
                    aReading.setIndex(aJson.getInt("PingHengQi"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                readingMap.putReading("A", aReading);
                JSONObject bJson = itemJson.getJSONObject("B");
                bReading = new ChannelReading();
                bReading.setPassed(bJson.getBoolean("isUsed"));
                bReading.setName(bJson.getString("GasName"));
                bReading.setSettingConcentration((float) bJson.getDouble("NongDuShu"));
                bReading.setMeasuredConcentration((float) bJson.getDouble("NongDuYuan"));
                bReading.setFactor((float) bJson.getDouble("UnitChange"));
                bReading.setRoute(bJson.getInt("UnitYuan"));
                bReading.setFlowIndex(bJson.getInt("UnitShu"));
                try {
                    bReading.setMixConcentration(bJson.getInt("ShowUnitState"));
                    bReading.setIndex(bJson.getInt("PingHengQi"));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                readingMap.putReading("B", bReading);
                JSONObject nJson = itemJson.getJSONObject("N");
                nReading = new ChannelReading();
                nReading.setName(nJson.getString("GasName"));
                nReading.setSettingConcentration((float) nJson.getDouble("NongDuShu"));
                nReading.setMeasuredConcentration((float) nJson.getDouble("NongDuYuan"));
                // A missing PingHengQi leaves the N reading's index at its default, which later
                // picks the carrier gas label.
                try {
                    nReading.setIndex(nJson.getInt("PingHengQi"));
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                readingMap.putReading("N", nReading);
                fangAnList.add(readingMap);
                Log.i("ContentValues", "---------saveS2D: " + fangAnName + aJson.toString());
                Log.i("ContentValues", "---------saveS2D: " + fangAnName + bJson.toString());
                Log.i("ContentValues", "---------saveS2D: " + fangAnName + nJson.toString());
            }
            // Loading always restarts at the first plan step. If the list is empty, get(0) throws,
            // the outer catch swallows it, and the labels keep their old text.
            currentIndex = 0;
            // The live channels take the step's values field by field, so each step stays
            // unchanged in fangAnList.
            channelA.setPassed(fangAnList.get(0).getReading("A").isPassed());
            channelA.setName(fangAnList.get(currentIndex).getReading("A").getName2());

            channelA.setIndex(fangAnList.get(currentIndex).getReading("A").getIndex());
            channelA.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("A").getMeasuredConcentration());
            channelA.setSettingConcentration(fangAnList.get(currentIndex).getReading("A").getSettingConcentration());
            channelA.setFactor(fangAnList.get(currentIndex).getReading("A").getFactor());
            channelA.setFlowIndex(fangAnList.get(currentIndex).getReading("A").getFlowIndex());
            channelA.setMixConcentration(fangAnList.get(currentIndex).getReading("A").getMixConcentration());
            channelA.setRoute(fangAnList.get(currentIndex).getReading("A").getRoute());
            channelB.setPassed(fangAnList.get(currentIndex).getReading("B").isPassed());
            channelB.setName(fangAnList.get(currentIndex).getReading("B").getName2());

            channelB.setIndex(fangAnList.get(currentIndex).getReading("B").getIndex());
            channelB.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("B").getMeasuredConcentration());
            channelB.setSettingConcentration(fangAnList.get(currentIndex).getReading("B").getSettingConcentration());
            channelB.setFactor(fangAnList.get(currentIndex).getReading("B").getFactor());
            channelB.setFlowIndex(fangAnList.get(currentIndex).getReading("B").getFlowIndex());
            channelB.setMixConcentration(fangAnList.get(currentIndex).getReading("B").getMixConcentration());
            channelB.setRoute(fangAnList.get(currentIndex).getReading("B").getRoute());
            gasN.setName(fangAnList.get(currentIndex).getReading("N").getName2());

            gasN.setIndex(fangAnList.get(currentIndex).getReading("N").getIndex());
            gasN.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("N").getMeasuredConcentration());
            gasN.setSettingConcentration(fangAnList.get(currentIndex).getReading("N").getSettingConcentration());
            this.adapter = new PlanItemAdapter(this, fangAnList, this.messageHandler);
            this.listView.setAdapter(this.adapter);
            // The plan is saved only on the first load, while the flag is false. The flag is set
            // only if saveFangAn reports success, so a failed save is retried on the next load.
            if (!this.prefs.readBoolean("isFangAnSave") && saveFangAn()) {
                this.prefs.writeBoolean("isFangAnSave", true);
            }
            if (channelA.isPassed()) {
                this.aNameText.setText(StackedTextBuilder.buildSpannable(channelA.getName2()));
                // When flowIndex is 1, the concentration is multiplied by factor and shown to one
                // decimal place. For example, 12.34 × 2.0 = 24.68, × 10 = 246.8, rounds to 247,
                // and ÷ 10 gives "24.7mg/m³". mixConcentration 0 picks mg/m³ and any other value
                // picks mgc/m³. Other flowIndex values show raw ppm.
                if (channelA.getFlowIndex() == 1) {
                    if (channelA.getMixConcentration() == 0) {
                        float roundedA = (float) Math.round((channelA.getSourceConcentration() * channelA.getFactor()) * 10.0f);
                        this.aNongduNowText.setText((roundedA / 10.0f) + "mg/m³");
                        this.aNameShuText.setText(getResources().getString(R.string.Achu) + "：" + ((((float) Math.round((channelA.getSettingConcentration() * channelA.getFactor()) * 10.0f)) / 10.0f) + "mg/m³"));
                    } else {
                        float roundedB = (float) Math.round((channelA.getSourceConcentration() * channelA.getFactor()) * 10.0f);
                        this.aNongduNowText.setText((roundedB / 10.0f) + "mgc/m³");
                        this.aNameShuText.setText(getResources().getString(R.string.Achu) + "：" + ((((float) Math.round((channelA.getSettingConcentration() * channelA.getFactor()) * 10.0f)) / 10.0f) + "mgc/m³"));
                    }
                } else {
                    this.aNongduNowText.setText(channelA.getSourceConcentration() + "ppm");
                    this.aNameShuText.setText(getResources().getString(R.string.Achu) + "：" + channelA.getSettingConcentration() + "ppm");
                }
                // The source line uses route and measuredConcentration with the same rounding rule
                // as the setting line. The live line uses getSourceConcentration.
                if (channelA.getRoute() == 1) {
                    if (channelA.getMixConcentration() == 0) {
                        this.aNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + ((((float) Math.round((channelA.getMeasuredConcentration() * channelA.getFactor()) * 10.0f)) / 10.0f) + "mg/m³"));
                    } else {
                        this.aNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + ((((float) Math.round((channelA.getMeasuredConcentration() * channelA.getFactor()) * 10.0f)) / 10.0f) + "mgc/m³"));
                    }
                } else {
                    this.aNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + channelA.getMeasuredConcentration() + "ppm");
                }
            } else {

                // For an unused channel A, the source and setting labels keep the A strings.
                this.aNameText.setText("- -");
                this.aNongduNowText.setText("- -");
                this.aNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：- -");
                this.aNameShuText.setText(getResources().getString(R.string.Achu) + "：- -");
            }
            if (channelB.isPassed()) {
                this.bNameText.setText(StackedTextBuilder.buildSpannable(channelB.getName2()));
                if (channelB.getFlowIndex() == 1) {
                    if (channelB.getMixConcentration() == 0) {
                        float roundedC = (float) Math.round((channelB.getSourceConcentration() * channelB.getFactor()) * 10.0f);
                        this.bNongduNowText.setText((roundedC / 10.0f) + "mg/m³");
                        this.bNameShuText.setText(getResources().getString(R.string.Achu) + "：" + ((((float) Math.round((channelB.getSettingConcentration() * channelB.getFactor()) * 10.0f)) / 10.0f) + "mg/m³"));
                    } else {
                        float roundedD = (float) Math.round((channelB.getSourceConcentration() * channelB.getFactor()) * 10.0f);
                        this.bNongduNowText.setText((roundedD / 10.0f) + "mgc/m³");
                        this.bNameShuText.setText(getResources().getString(R.string.Achu) + "：" + ((((float) Math.round((channelB.getSettingConcentration() * channelB.getFactor()) * 10.0f)) / 10.0f) + "mgc/m³"));
                    }
                } else {
                    this.bNongduNowText.setText(channelB.getSourceConcentration() + "ppm");
                    this.bNameShuText.setText(getResources().getString(R.string.Achu) + "：" + channelB.getSettingConcentration() + "ppm");
                }
                if (channelB.getRoute() == 1) {
                    if (channelB.getMixConcentration() == 0) {
                        this.bNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + ((((float) Math.round((channelB.getMeasuredConcentration() * channelB.getFactor()) * 10.0f)) / 10.0f) + "mg/m³"));
                    } else {
                        this.bNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + (((float) Math.round((channelB.getMeasuredConcentration() * channelB.getFactor()) * 10.0f)) / 10.0f) + "mgc/m³");
                    }
                } else {
                    this.bNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + channelB.getMeasuredConcentration() + "ppm");
                }
            } else {
                this.bNameText.setText("- -");
                this.bNongduNowText.setText("- -");
                // For an unused channel B, the B label strings are used, while the used branch
                // above shows the A strings.
                this.bNameYuanText.setText(getResources().getString(R.string.Byuan) + "：- -");
                this.bNameShuText.setText(getResources().getString(R.string.Bchu) + "：- -");
            }

            flowLabel.setText(getResources().getString(R.string.LiuLiang));
            flowNowText.setText(gasN.getSourceConcentration() + "SL/min");
            // gasN index 0 to 3 selects N₂, Ar, He or air as the carrier gas. Any other index
            // leaves the previous text.
            if (gasN.getIndex() == 0) {
                gasTypeText.setText(getResources().getString(R.string.LingQi) + "：N₂");
            } else if (gasN.getIndex() == 1) {
                gasTypeText.setText(getResources().getString(R.string.LingQi) + "：Ar");
            } else if (gasN.getIndex() == 2) {
                gasTypeText.setText(getResources().getString(R.string.LingQi) + "：He");
            } else if (gasN.getIndex() == 3) {
                gasTypeText.setText(getResources().getString(R.string.LingQi) + "：" + getResources().getString(R.string.KongQi));
            }
            outputFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang) + "：" + gasN.getSettingConcentration() + "SL/min");
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    public void sendCommand(byte[] data) {
        // saving stays true until the wait loop below clears it or other code clears it when the
        // device replies. lastUpdate marks when the frame went out.
        GasTable.saving = true;
        Intent intent = new Intent();
        intent.setAction("88");
        intent.putExtra("命令", data);
        // The slave address comes from byte 3 when the first byte is below 32 and from byte 0
        // otherwise. The bytes are signed, so a first byte of 0x80 or above reads as negative and
        // takes the byte 3 path.
        if (data[0] < 32) {
            // A signed byte widens to a negative int, so 0xF0 at index 3 is stored as -16 rather
            // than 240.
            int i = data[3];
            FrameParser.slaveAddress = i;
        } else {
            int i2 = data[0];
            FrameParser.slaveAddress = i2;
        }
        sendBroadcast(intent);
        GasTable.lastUpdate = System.currentTimeMillis();
        // Wait while busy; resend once if still pending after a second
        while (busy && GasTable.saving) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Resend fires at most once per call: clearing saving here ends the loop on its next
            // check. With busy false the loop never runs and nothing is resent.
            if (GasTable.saving && System.currentTimeMillis() - GasTable.lastUpdate > 1000) {
                if (GasTable.visible) {
                    if (data[0] < 32) {
                        int i3 = data[3];
                        FrameParser.slaveAddress = i3;
                    } else {
                        int i4 = data[0];
                        FrameParser.slaveAddress = i4;
                    }
                }
                sendBroadcast(intent);
                GasTable.lastUpdate = System.currentTimeMillis();
                GasTable.saving = false;
            }
        }
        // pendingSends is zeroed only after the wait loop ends, whatever happened to the frame.
        this.pendingSends = 0;
    }

    public void enqueueFrame(byte[] frame) {
        // The queue holds up to 128 frames, but once it has more than 40 it is emptied before the
        // new frame is added. This drops the whole backlog instead of growing it, so at most 41
        // frames are ever held.
        if (commandQueue.size() > 40) {
            commandQueue.clear();
        }
        // add throws IllegalStateException when the queue is full. That cannot happen here because
        // the size check keeps it at 41 or fewer.
        commandQueue.add(frame);
    }

    class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        @SuppressLint("SimpleDateFormat")
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless GasTable.retries is exactly 2.
            if (GasTable.retries == 2) {
                if ("888".equals(intent.getAction())) {
                    if (intent.getStringExtra("888") != null) {
                        // The toasts match on substrings of the status text. The handler messages
                        // below match on the exact full string, so a reworded status can still
                        // show a toast but skip message 112 or 113.
                        if (intent.getStringExtra("888").contains("异常")) {
                            Toast.makeText(ZiYouPeiQiActivity.this.getApplicationContext(), ZiYouPeiQiActivity.this.getResources().getString(R.string.LianJieYiChangQingChongXinLianJie), Toast.LENGTH_LONG).show();
                        } else if (intent.getStringExtra("888").contains("已连接")) {
                            Toast.makeText(ZiYouPeiQiActivity.this.getApplicationContext(), ZiYouPeiQiActivity.this.getResources().getString(R.string.YiLianJieKeYiCaoZuoYiQiLe), Toast.LENGTH_LONG).show();
                        } else if (intent.getStringExtra("888").contains("请稍后")) {
                            Toast.makeText(ZiYouPeiQiActivity.this.getApplicationContext(), ZiYouPeiQiActivity.this.getResources().getString(R.string.QingShaoHouZhengZaiLianJieYiQi), Toast.LENGTH_LONG).show();
                        }
                        if (intent.getStringExtra("888").equals("连接异常,请重新连接")) {
                            ZiYouPeiQiActivity.this.messageHandler.sendEmptyMessage(113);
                        }
                        // A successful connection sends message 112, resets reconnectCount, stamps
                        // lastTime and clears the cached items.
                        if (intent.getStringExtra("888").equals("已连接,可以操作仪器了")) {
                            Log.i("tag", "-----yilianjie");
                            ZiYouPeiQiActivity.this.messageHandler.sendEmptyMessage(112);
                            GasTable.lastTime = System.currentTimeMillis();
                            ZiYouPeiQiActivity.reconnectCount = 0;
                            GasTable.itemsById.clear();
                        }
                    }

                    // Raw frame bytes go to the parser. A parse exception is logged and dropped so
                    // one bad frame does not end the receiver.
                    if (intent.getByteArrayExtra("999") != null) {
                        byte[] datas = intent.getByteArrayExtra("999");
                        try {
                            FrameParser.onBytesReceived(datas);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This test runs outside the "888" check. A broadcast with a null action throws
                // here, and one with no extras throws on getExtras().
                if (intent.getAction().equals("Auto650")) {
                    Log.i("ContentValues", "-------onReceive: Auto650" + intent.getExtras().getString("Mean"));
                }
            }
        }
    }
}
