/*
 * Drives a CO, SO2 and N2 dispensing screen that steps through a stored table of target
 * concentrations on three flow meters at addresses 0x20, 0x21 and 0x22 (GasTable.itemsById entries
 * 32, 33, 34). Button listeners, dialogs and threads post integer codes to uiHandler, which
 * updates views and queues command frames. SamplingThread drains that queue and polls the meters
 * about once a second through sendCommand, which broadcasts each frame and waits for a reply.
 * ConnectStatusReceiver maps status broadcasts to connect or disconnect codes and hands received
 * bytes to FrameParser. Scheme state sits in static GasTable fields, saved by saveState and
 * reloaded by initViews.
 */
package com.selmeria.peiqiyi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import b.b.a.d.b_2;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selmeria.peiqiyi.chart.WaveformChart;
import com.selmeria.peiqiyi.dialog.CollocateDialog;
import com.selmeria.peiqiyi.dialog.ConfirmDialog;
import com.selmeria.peiqiyi.dialog.InstrumentSetDialog;
import com.selmeria.peiqiyi.dialog.NextStepDialog;
import com.selmeria.peiqiyi.dialog.SettingsDialog;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.ChannelSettings;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.FileCache;
import com.selmeria.peiqiyi.model.FrameParser;
import com.selmeria.peiqiyi.model.GasRecord;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.LogWriter;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.ScaleUtil;
import com.selmeria.peiqiyi.model.SdLogWriter;
import com.selmeria.peiqiyi.scan.DeviceScanDialog;
import com.selmeria.peiqiyi.widgets.FormPopup;
import com.selmeria.peiqiyi.widgets.SaveFormPopup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the views, the scheme position and the sampling thread for one screen. The static fields
 * (channel readings, dispensingState, alarmList, sendList, sequenceNo) are shared with the static
 * record methods and outlive any one instance of the activity.
 */
public class GanRaoActivity extends Activity {

    private static final String TAG = "ContentValues";

    /**
     * The control buttons are TextViews whose background drawables also serve as state icons; for
     * example the start button shows bt_start, bt_start1 or bt_start2 depending on connection and
     * scheme, and bt_stop2 while dispensing.
     */
    private TextView tableButton;
    private TextView connectButton;
    private TextView startStopButton;
    private TextView nextButton;
    private TextView yiQiSetButton;
    private TextView setButton;
    private TextView logoText;
    private TextView flowNameText;
    private TextView so2NameText;
    private TextView coNameText;
    private LinearLayout drawLayout;
    private WaveformChart graphView;
    private LinearLayout alarmLayout;
    /**
     * Each quartet of SO2 and CO labels shows the full scale and the last, current and next set
     * concentrations; updateConcentrationLabels and handler code 1191 fill them from
     * GasTable.cells.
     */
    private TextView so2FsText;
    private TextView so2NowSetText;
    private TextView so2LastSetText;
    private TextView so2NextSetText;
    private TextView coFsText;
    private TextView coNowSetText;
    private TextView coLastSetText;
    private TextView coNextSetText;
    private TextView so2ConcText;
    private TextView coConcText;
    private TextView flowText;
    private TextView batteryView;
    /**
     * The Shu and Yuan labels show each channel's output and source values; handler codes 97 and
     * 110 write them when a step starts.
     */
    private TextView aNameShuText;
    private TextView bNameShuText;
    private TextView nNameShuText;
    private TextView aNameYuanText;
    private TextView bNameYuanText;
    private TextView nNameYuanText;
    private TextView alarmText;
    private TextView aFlowText;
    private TextView bFlowText;
    private TextView nFlowText;
    private RequestQueue requestQueue;
    private PreferenceStore prefs;
    private IntentFilter intentFilter;
    private ProgressDialog progressDialog;
    private SamplingThread samplingThread;
    private SaveFormPopup saveFormPopup;
    /**
     * Ranges of the three meters restored from preferences under the serial-prefixed keys:
     * aMaxValue goes to entry 34, bMaxValue to 33 and nMaxValue to 32, and code 78 refreshes all
     * three from fresh readings.
     */
    public float aMaxValue;
    public float bMaxValue;
    public float nMaxValue;
    /**
     * channelA carries CO, channelB SO2 and channelN the N2 zero gas and total output.
     * writeOperationRecord and addSendRecord read them, so their values are those last set by
     * codes 97 or 110 and refreshed by code 111.
     */
    public static ChannelReading channelA = new ChannelReading();
    public static ChannelReading channelB = new ChannelReading();
    public static ChannelReading channelN = new ChannelReading();


    /**
     * Must run after setContentView and before bindButtonListeners and any handler code, because
     * it binds every view and creates prefs, graphView and saveFormPopup. Display metrics are
     * copied into GasTable first so ScaleUtil and the size rules below can use them.
     */
    public void initViews() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GasTable.density = metrics.density;
        GasTable.densityDpi = metrics.densityDpi;
        GasTable.xdpi = metrics.xdpi;
        GasTable.ydpi = metrics.ydpi;
        GasTable.screenHeight = metrics.heightPixels;
        GasTable.screenWidth = metrics.widthPixels;
        Log.i(TAG, "-----Init2: " + GasTable.screenHeight + "_" + GasTable.screenWidth);
        // One preferences file holds both the saved scheme and the instrument settings read by
        // loadYiQiConfig.
        prefs = new PreferenceStore(this, "PeiQiYi");
        so2FsText = (TextView) findViewById(R.id.SO2fs);
        so2NowSetText = (TextView) findViewById(R.id.SO2now_set);
        so2LastSetText = (TextView) findViewById(R.id.SO2last_set);
        so2NextSetText = (TextView) findViewById(R.id.SO2next_set);
        coFsText = (TextView) findViewById(R.id.COfs);
        coNowSetText = (TextView) findViewById(R.id.COnow_set);
        coLastSetText = (TextView) findViewById(R.id.COlast_set);
        coNextSetText = (TextView) findViewById(R.id.COnext_set);
        so2ConcText = (TextView) findViewById(R.id.SO2nongdu_now);
        coConcText = (TextView) findViewById(R.id.COnongdu_now);
        flowText = (TextView) findViewById(R.id.Flow_now);
        so2NameText = (TextView) findViewById(R.id.SO2name);
        coNameText = (TextView) findViewById(R.id.COname);
        flowNameText = (TextView) findViewById(R.id.FLOWname);
        tableButton = (TextView) findViewById(R.id.biaoge);
        logoText = (TextView) findViewById(R.id.logo);
        connectButton = (TextView) findViewById(R.id.connect);
        startStopButton = (TextView) findViewById(R.id.StartOrStop);
        nextButton = (TextView) findViewById(R.id.Next);
        yiQiSetButton = (TextView) findViewById(R.id.YiQi_set);
        setButton = (TextView) findViewById(R.id.set);
        aNameShuText = (TextView) findViewById(R.id.AnameShu);
        bNameShuText = (TextView) findViewById(R.id.BnameShu);
        nNameShuText = (TextView) findViewById(R.id.NnameShu);
        aNameYuanText = (TextView) findViewById(R.id.AnameYuan);
        bNameYuanText = (TextView) findViewById(R.id.BnameYuan);
        nNameYuanText = (TextView) findViewById(R.id.NnameYuan);
        aFlowText = (TextView) findViewById(R.id.AShuL);
        bFlowText = (TextView) findViewById(R.id.BShuL);
        nFlowText = (TextView) findViewById(R.id.CShuL);
        alarmText = (TextView) findViewById(R.id.baojing);
        batteryView = (TextView) findViewById(R.id.dianliang);
        ViewGroup.LayoutParams layoutParam3 = batteryView.getLayoutParams();
        // Sizes follow the screen with integer division: on a 1280 px wide screen the battery icon
        // becomes 85 px wide.
        layoutParam3.width = GasTable.screenWidth / 15;
        batteryView.setLayoutParams(layoutParam3);
        so2FsText.setTextSize(ScaleUtil.scaleForDensity(20));
        so2NowSetText.setTextSize(ScaleUtil.scaleForDensity(20));
        so2LastSetText.setTextSize(ScaleUtil.scaleForDensity(20));
        so2NextSetText.setTextSize(ScaleUtil.scaleForDensity(20));
        coFsText.setTextSize(ScaleUtil.scaleForDensity(20));
        coNowSetText.setTextSize(ScaleUtil.scaleForDensity(20));
        coLastSetText.setTextSize(ScaleUtil.scaleForDensity(20));
        coNextSetText.setTextSize(ScaleUtil.scaleForDensity(20));
        so2ConcText.setTextSize(ScaleUtil.scaleForDensity(25));
        so2NameText.setTextSize(ScaleUtil.scaleForDensity(25));
        coNameText.setTextSize(ScaleUtil.scaleForDensity(25));
        coConcText.setTextSize(ScaleUtil.scaleForDensity(25));
        flowText.setTextSize(ScaleUtil.scaleForDensity(25));
        flowNameText.setTextSize(ScaleUtil.scaleForDensity(25));
        // All 6 x 17 cells are replaced with fresh records before any load, so a short or missing
        // saved row leaves default cells rather than data from earlier use.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 17; j++) {
                GasTable.cells[i][j] = new GasRecord();
            }
        }
        // HasValue is set by saveState; the keys read below are exactly the ones saveState writes,
        // so renaming a key on one side alone loses that setting on the next start.
        if (prefs.readBoolean("HasValue")) {
            Log.i(TAG, "-------Init: 有配置信息");
            GasTable.rows.clear();
            for (int i = 0; i < 6; i++) {
                // Each saved row is a list of JSON strings, one per used cell, in column order.
                GasTable.rows.add(prefs.readStringList("groupList" + i));
            }
            // coStep (index_X) is the row inside a group and so2Level (index_Y) is the group,
            // matching every cells[so2Level][coStep] lookup in this class.
            GasTable.coStep = prefs.readInt("index_X");
            GasTable.so2Level = prefs.readInt("index_Y");
            // The six group lengths bound the next-label logic in updateConcentrationLabels;
            // x10Length to x80Length belong to groups 0 to 4 and x100Length to group 5.
            GasTable.xLength = prefs.readInt("X_length_set");
            GasTable.x10Length = prefs.readInt("X10_length_set");
            GasTable.x20Length = prefs.readInt("X20_length_set");
            GasTable.x40Length = prefs.readInt("X40_length_set");
            GasTable.x60Length = prefs.readInt("X60_length_set");
            GasTable.x80Length = prefs.readInt("X80_length_set");
            GasTable.x100Length = prefs.readInt("X100_length_set");
            GasTable.sumFlow = this.prefs.readFloat("SumFlow");
            GasTable.so2Max = this.prefs.readFloat("SO2nongdu_S");
            GasTable.coMax = this.prefs.readFloat("COnongdu_S");
            GasTable.so2Source = this.prefs.readFloat("SO2nongdu_Y");
            GasTable.coSource = this.prefs.readFloat("COnongdu_Y");
            GasTable.so2FullScale = this.prefs.readFloat("SO2_fs");
            GasTable.coFullScale = this.prefs.readFloat("CO_fs");
            // A saved state of 5 or more is treated as 0, and state 4 forces the stopped flag on,
            // so a finished scheme offers a restart from the top the next time start is pressed.
            int savedFormState = this.prefs.readInt("SaveFormState");
            GasTable.stopped = this.prefs.readBoolean("Stop");
            if (savedFormState >= 5) {
                GasTable.saveFormState = 0;
            } else {
                GasTable.saveFormState = savedFormState;
            }
            if (GasTable.saveFormState == 4) {
                GasTable.stopped = true;
            }
            // A missing key or bad JSON in any item throws out of both loops, leaving every later
            // cell at its defaults; the exception is only printed.
            try {
                for (int i = 0; i < GasTable.rows.size(); i++) {
                    for (int j = 0; j < GasTable.rows.get(i).size(); j++) {
                        JSONObject item = new JSONObject(GasTable.rows.get(i).get(j));
                        GasTable.cells[i][j].setN2FlowSet((float) item.getDouble("N2liuliangSet"));//N2
                        GasTable.cells[i][j].setSo2FlowSet((float) item.getDouble("SO2liuliangSet"));//SO2
                        GasTable.cells[i][j].setCoFlowSet((float) item.getDouble("COliuliangSet"));//CO
                        GasTable.cells[i][j].setUsed(item.getBoolean("isUsed"));
                        GasTable.cells[i][j].setResult(item.getInt("FangAnState"));
                        GasTable.cells[i][j].setTotalFlow((float) item.getDouble("LiuLiang"));
                        GasTable.cells[i][j].setFlowState(item.getInt("LiuLiangState"));
                        GasTable.cells[i][j].setCoMeasured((float) item.getDouble("COmeasure"));
                        GasTable.cells[i][j].setCoReal((float) item.getDouble("COreal"));
                        GasTable.cells[i][j].setCoSet((float) item.getDouble("COset"));
                        GasTable.cells[i][j].setSo2Measured((float) item.getDouble("SO2measure"));
                        GasTable.cells[i][j].setSo2Real((float) item.getDouble("SO2real"));
                        GasTable.cells[i][j].setSo2Set((float) item.getDouble("SO2set"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With a saved scheme the labels are rebuilt from the restored position, the table
            // button icon is enabled and schemeConfigured becomes 1; the live readouts always
            // start at zero.
            updateConcentrationLabels();
            so2ConcText.setText("0.0ppm");
            coConcText.setText("0.0ppm");
            flowText.setText("0.0L/min");
            tableShown = 0;
            this.schemeConfigured = 1;
            this.tableButton.setBackgroundResource(R.drawable.bt_biaoge2);
        } else {
            // Without saved data the eight set and full-scale labels show an underline
            // placeholder.
            this.prefs.writeBoolean("HasValue", false);
            so2FsText.setText(" ____________");
            so2NowSetText.setText(" ____________");
            so2LastSetText.setText(" ____________");
            so2NextSetText.setText(" ____________");
            coFsText.setText(" ____________");
            coNowSetText.setText(" ____________");
            coLastSetText.setText(" ____________");
            coNextSetText.setText(" ____________");
            so2ConcText.setText("0.0ppm");
            coConcText.setText("0.0ppm");
            flowText.setText("0.0L/min");
        }
        // One LayoutParams object is set on all three name labels, so they share one size: on a
        // 720 px tall screen each is 90 x 90 px.
        ViewGroup.LayoutParams layoutParam1 = so2NameText.getLayoutParams();
        layoutParam1.height = GasTable.screenHeight / 8;
        layoutParam1.width = GasTable.screenHeight / 8;
        so2NameText.setLayoutParams(layoutParam1);
        coNameText.setLayoutParams(layoutParam1);
        flowNameText.setLayoutParams(layoutParam1);
        // On a 720 px tall screen the table button is 60 wide by 72 tall and each of the five
        // control buttons 120 x 120; those five also share a single params object.
        ViewGroup.LayoutParams layoutParam2 = tableButton.getLayoutParams();
        layoutParam2.width = GasTable.screenHeight / 12;
        layoutParam2.height = GasTable.screenHeight / 10;
        tableButton.setLayoutParams(layoutParam2);
        ViewGroup.LayoutParams layoutParam4 = logoText.getLayoutParams();
        layoutParam4.width = GasTable.screenWidth / 5;
        layoutParam4.height = GasTable.screenHeight / 9;
        logoText.setLayoutParams(layoutParam4);
        ViewGroup.LayoutParams layoutParam5 = connectButton.getLayoutParams();
        layoutParam5.height = GasTable.screenHeight / 6;
        layoutParam5.width = GasTable.screenHeight / 6;
        connectButton.setLayoutParams(layoutParam5);
        startStopButton.setLayoutParams(layoutParam5);
        nextButton.setLayoutParams(layoutParam5);
        yiQiSetButton.setLayoutParams(layoutParam5);
        setButton.setLayoutParams(layoutParam5);
        // The waveform chart is created in code and added to drawLayout; handler code 111 feeds
        // its values queue.
        drawLayout = (LinearLayout) findViewById(R.id.drawLayout);
        graphView = new WaveformChart(GanRaoActivity.this);
        drawLayout.addView(graphView);
        alarmLayout = (LinearLayout) findViewById(R.id.alarmBack);
        // The table button replaces this popup with a new one on each opening, and its closing
        // branch dismisses whichever instance was created last.
        saveFormPopup = new SaveFormPopup(GanRaoActivity.this, uiHandler, prefs);
        loadYiQiConfig();
    }

    /**
     * Rebuilds entries 32, 33 and 34 of GasTable.itemsById from the last saved instrument, only
     * when code 78 has stored getYiQi as true. When that flag is absent nothing is put here, and
     * the record and refresh code that reads those three entries expects them to be present.
     */
    public void loadYiQiConfig() {
        this.hasYiQi = prefs.readBoolean("getYiQi");
        if (this.hasYiQi) {
            GasTable.serialCode = this.prefs.readString("YiQiHao");
            // Keys are the serial code followed by Amax, Bmax or Nmax, the same keys handler code
            // 78 writes.
            this.aMaxValue = this.prefs.readFloat(GasTable.serialCode + "Amax");
            this.bMaxValue = this.prefs.readFloat(GasTable.serialCode + "Bmax");
            this.nMaxValue = this.prefs.readFloat(GasTable.serialCode + "Nmax");
            ChannelSettings n2Meter = new ChannelSettings();
            n2Meter.setIndex(32);
            n2Meter.setRange(this.nMaxValue);
            GasTable.itemsById.put(32, n2Meter);
            ChannelSettings so2Meter = new ChannelSettings();
            so2Meter.setIndex(33);
            so2Meter.setRange(this.bMaxValue);
            GasTable.itemsById.put(33, so2Meter);
            ChannelSettings coMeter = new ChannelSettings();
            coMeter.setIndex(34);
            coMeter.setRange(this.aMaxValue);
            GasTable.itemsById.put(34, coMeter);
            Log.i(TAG, "-----initCach2e: " + this.aMaxValue + "__" + this.bMaxValue + "___" + this.nMaxValue);
            // The cached flow and alarm records are reloaded only when an instrument is known.
            loadSavedFlowRecord();
            loadSavedAlarmRecord();
        }
    }

    /**
     * Groups 0 to 4 show SO2 at 10, 20, 40, 60 and 80 % of full scale, and group 5 uses stored
     * per-row values. The "next" label moves to the next group's first row once coStep reaches
     * that group's row count minus 1.
     */
    public void updateConcentrationLabels() {
        // The SO2 targets of groups 0 to 4 are so2Max times a double factor, so the labels show
        // Java's double text form; with so2Max 500 the current label in group 2 reads 200.0ppm.
        so2FsText.setText("0-" + GasTable.so2Max + "ppm");
        coFsText.setText("0-" + GasTable.coMax + "ppm");
        // Example: so2Level 1 and coStep 0 show last as group 0's final row (index x10Length - 1),
        // current as cells[1][0] and next as cells[1][1].
        switch (GasTable.so2Level) {
            case 0:
                if (GasTable.coStep == 0) {
                    so2LastSetText.setText(" ____________");
                    coLastSetText.setText(" ____________");
                    so2NowSetText.setText((GasTable.so2Max * 0.1) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    so2NextSetText.setText((GasTable.so2Max * 0.1) + "ppm");
                    coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                } else {
                    so2LastSetText.setText((GasTable.so2Max * 0.1) + "ppm");
                    coLastSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep - 1].getCoSet() + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.1) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    // Example with x10Length 4: at coStep 2 next is cells[0][3]; at coStep 3 next
                    // moves to cells[1][0] with 20 % of so2Max.
                    if (GasTable.coStep < GasTable.x10Length - 1) {
                        so2NextSetText.setText((GasTable.so2Max * 0.1) + "ppm");
                        coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                    } else {
                        so2NextSetText.setText((GasTable.so2Max * 0.2) + "ppm");
                        coNextSetText.setText(GasTable.cells[1][0].getCoSet() + "ppm");
                    }
                }
                break;
            case 1:
                if (GasTable.coStep == 0) {
                    so2LastSetText.setText((GasTable.so2Max * 0.1) + "ppm");
                    coLastSetText.setText(GasTable.cells[0][GasTable.x10Length - 1].getCoSet() + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.2) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    so2NextSetText.setText((GasTable.so2Max * 0.2) + "ppm");
                    coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                } else {
                    so2LastSetText.setText((GasTable.so2Max * 0.2) + "ppm");
                    coLastSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep - 1].getCoSet() + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.2) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    if (GasTable.coStep < GasTable.x20Length - 1) {
                        so2NextSetText.setText((GasTable.so2Max * 0.2) + "ppm");
                        coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                    } else {
                        so2NextSetText.setText((GasTable.so2Max * 0.4) + "ppm");
                        coNextSetText.setText(GasTable.cells[2][0].getCoSet() + "ppm");
                    }
                }
                break;
            case 2:
                if (GasTable.coStep == 0) {
                    so2LastSetText.setText((GasTable.so2Max * 0.2) + "ppm");
                    coLastSetText.setText(GasTable.cells[1][GasTable.x20Length - 1].getCoSet() + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.4) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    so2NextSetText.setText((GasTable.so2Max * 0.4) + "ppm");
                    coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                } else {
                    so2LastSetText.setText((GasTable.so2Max * 0.4) + "ppm");
                    coLastSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep - 1].getCoSet() + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.4) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    if (GasTable.coStep < GasTable.x40Length - 1) {
                        so2NextSetText.setText((GasTable.so2Max * 0.4) + "ppm");
                        coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                    } else {
                        so2NextSetText.setText((GasTable.so2Max * 0.6) + "ppm");
                        coNextSetText.setText(GasTable.cells[3][0].getCoSet() + "ppm");
                    }
                }
                break;
            case 3:
                if (GasTable.coStep == 0) {
                    so2LastSetText.setText((GasTable.so2Max * 0.4) + "ppm");
                    coLastSetText.setText(GasTable.cells[2][GasTable.x40Length - 1].getCoSet() + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.6) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    so2NextSetText.setText((GasTable.so2Max * 0.6) + "ppm");
                    coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                } else {
                    so2LastSetText.setText((GasTable.so2Max * 0.6) + "ppm");
                    coLastSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep - 1].getCoSet() + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.6) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    if (GasTable.coStep < GasTable.x60Length - 1) {
                        so2NextSetText.setText((GasTable.so2Max * 0.6) + "ppm");
                        coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                    } else {
                        so2NextSetText.setText((GasTable.so2Max * 0.8) + "ppm");
                        coNextSetText.setText(GasTable.cells[4][0].getCoSet() + "ppm");
                    }
                }
                break;
            case 4:
                if (GasTable.coStep == 0) {
                    so2LastSetText.setText((GasTable.so2Max * 0.6) + "ppm");
                    coLastSetText.setText(GasTable.cells[3][GasTable.x60Length - 1].getCoSet() + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.8) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    so2NextSetText.setText((GasTable.so2Max * 0.8) + "ppm");
                    coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                } else {
                    so2LastSetText.setText((GasTable.so2Max * 0.8) + "ppm");
                    coLastSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep - 1].getCoSet() + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.8) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    if (GasTable.coStep < GasTable.x80Length - 1) {
                        so2NextSetText.setText((GasTable.so2Max * 0.8) + "ppm");
                        coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                    } else {
                        // Leaving group 4, the next SO2 label changes from a percentage to the
                        // stored SO2 set value of cells[5][0].
                        so2NextSetText.setText(GasTable.cells[5][0].getSo2Set() + "ppm");
                        coNextSetText.setText(GasTable.cells[5][0].getCoSet() + "ppm");
                    }
                }
                break;
            case 5:
                if (GasTable.coStep == 0) {
                    so2LastSetText.setText((GasTable.so2Max * 0.8) + "ppm");
                    coLastSetText.setText(GasTable.cells[4][GasTable.x80Length - 1].getCoSet() + "ppm");
                    so2NowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2Set() + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    // Group 5 is the last group, so at its last row (coStep >= x100Length - 1)
                    // both next labels show the placeholder.
                    if (GasTable.coStep >= GasTable.x100Length - 1) {
                        so2NextSetText.setText(" ____________");
                        coNextSetText.setText(" ____________");
                    } else {
                        so2NextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getSo2Set() + "ppm");
                        coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                    }
                } else {
                    so2LastSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep - 1].getSo2Set() + "ppm");
                    coLastSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep - 1].getCoSet() + "ppm");
                    so2NowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2Set() + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    if (GasTable.coStep >= GasTable.x100Length - 1) {
                        so2NextSetText.setText(" ____________");
                        coNextSetText.setText(" ____________");
                    } else {
                        so2NextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getSo2Set() + "ppm");
                        coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                    }
                }
                break;
        }
    }

    /**
     * dispensingState is 1 while flows are dispensed; handler codes 96 and 97 toggle it rather
     * than assign it, and the start or stop icon follows the new value. tableShown is 1 while the
     * table popup is open and blocks every other button. operationLocked at 1 blocks all buttons.
     */
    public static int dispensingState = 0;//当前配气状态，开始或停止
    public static int tableShown = 0;
    public static int operationLocked = 0;//为1时禁止所有的点击事件


    /**
     * Every listener returns early while operationLocked is 1, and all but the table button also
     * while the table popup is open, so the table has to be closed before any other action.
     */
    public void bindButtonListeners() {
        tableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GanRaoActivity.operationLocked == 1) {
                    return;
                }
                // A new SaveFormPopup is made on each opening, anchored on so2FsText; closing
                // dismisses that instance and restores the bt_biaoge2 icon.
                if (schemeConfigured == 1) {
                    if (GanRaoActivity.tableShown == 0) {
                        GanRaoActivity.tableShown = 1;
                        saveFormPopup = new SaveFormPopup(GanRaoActivity.this, GanRaoActivity.this.uiHandler, GanRaoActivity.this.prefs);
                        saveFormPopup.showPopup(GanRaoActivity.this.so2FsText);
                        GanRaoActivity.this.tableButton.setBackgroundResource(R.drawable.bt_biaoge3);
                    } else {
                        GanRaoActivity.tableShown = 0;
                        saveFormPopup.dismiss();
                        GanRaoActivity.this.tableButton.setBackgroundResource(R.drawable.bt_biaoge2);
                    }
                } else {
                    Toast.makeText(GanRaoActivity.this, "请先设置配置方案", Toast.LENGTH_SHORT).show();
                }
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GanRaoActivity.tableShown == 1) {
                    return;
                }
                if (GanRaoActivity.operationLocked == 1) {
                    return;
                }
                // Not connected opens the device scan dialog; connected asks for confirmation,
                // whose positive choice is code 113, the handler's disconnect.
                if (GasTable.connectState == 0) {
                    new DeviceScanDialog(GanRaoActivity.this, uiHandler).show();
                } else {
                    ConfirmDialog confirmDialog = new ConfirmDialog(GanRaoActivity.this, "断开连接", "请确认是否断开连接?", uiHandler);
                    confirmDialog.setNegativeText("否");
                    confirmDialog.setPositiveButton("是", 113);
                    confirmDialog.show();
                }
            }
        });
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GanRaoActivity.tableShown == 1) {
                    return;
                }
                if (GanRaoActivity.operationLocked == 1) {
                    return;
                }
                if (GasTable.connectState == 1) {
                    if (!(GanRaoActivity.this.schemeConfigured == 1)) {
                        Toast.makeText(GanRaoActivity.this, "请先设置配气方案", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (GanRaoActivity.dispensingState == 0) {
                        if (GasTable.stopped) {
                            ConfirmDialog dialog2 = new ConfirmDialog(GanRaoActivity.this,
                                    "重新开始", "点击“确定”将从头开始",
                                    uiHandler);
                            dialog2.setNegativeText("退出");
                            dialog2.setPositiveButton("确定", 93);
                            dialog2.show();
                            return;
                        } else {
                            // Code 97 is only queued here and runs after this click returns, so
                            // the channel names and concentrations below are already set when the
                            // handler sends the flow frames.
                            uiHandler.sendEmptyMessage(97);
                            GanRaoActivity.channelA.setName("CO");
                            GanRaoActivity.channelB.setName("SO2");
                            GanRaoActivity.channelA.setMeasuredConcentration(GasTable.coSource);
                            GanRaoActivity.channelB.setMeasuredConcentration(GasTable.so2Source);
                            GanRaoActivity.channelN.setSettingConcentration(GasTable.sumFlow);
                        }
                    } else {
                        // While dispensing this button stops: code 96 queues zero flow for all
                        // three meters, and the alarm flag is cleared here.
                        GanRaoActivity.this.uiHandler.sendEmptyMessage(96);
                        GasTable.hasAlarm = false;
                    }
                } else {
                    Toast.makeText(GanRaoActivity.this, "请先连接仪器", Toast.LENGTH_SHORT).show();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GanRaoActivity.tableShown == 1) {
                    return;
                }
                if (GanRaoActivity.operationLocked == 1) {
                    return;
                }
                // Moving to the next step needs dispensing in progress, a connection and a scheme
                // not yet marked stopped.
                if (GanRaoActivity.dispensingState == 0) {
                    Toast.makeText(GanRaoActivity.this, "请先执行当前方案", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (GasTable.connectState == 1) {
                    if (!GasTable.stopped) {
                        new NextStepDialog(GanRaoActivity.this, uiHandler).showDialog();
                    } else {
                        Toast.makeText(GanRaoActivity.this, "已完成配气方案", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(GanRaoActivity.this, "请先连接仪器", Toast.LENGTH_SHORT).show();
                }
            }
        });
        yiQiSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GanRaoActivity.tableShown == 1) {
                    return;
                }
                if (GanRaoActivity.operationLocked == 1) {
                    return;
                }
                if (GanRaoActivity.dispensingState == 1) {
                    Toast.makeText(GanRaoActivity.this, "请先停止配气", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Instrument settings open only while connected and not dispensing; when
                // disconnected the click does nothing.
                if (GasTable.connectState == 1) {
                    new InstrumentSetDialog(GanRaoActivity.this, uiHandler).show();
                }
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GanRaoActivity.tableShown == 1) {
                    return;
                }
                if (GanRaoActivity.operationLocked == 1) {
                    return;
                }
                // General settings open in any connection or dispensing state.
                new SettingsDialog(GanRaoActivity.this, uiHandler).showDialog();
            }
        });
    }

    /**
     * Last cached flow record read back by loadSavedFlowRecord, which runs only from
     * loadYiQiConfig.
     */
    public JSONObject savedFlowRecord = null;
    public boolean recordPending = false;

    public void loadSavedFlowRecord() {
        savedFlowRecord = FileCache.readCacheJson();
        // A negative uploadState is reset to 0 once a cached record exists. Values of 1 or more
        // are left as they are.
        if ((savedFlowRecord != null) && (GasTable.uploadState < 1)) {
            GasTable.uploadState = 0;
        }
    }

    public JSONObject savedAlarmRecord = null;

    public void loadSavedAlarmRecord() {
        // Same rule as the flow loader, applied to the cached alarm record.
        savedAlarmRecord = FileCache.readErrorJson();
        if ((savedAlarmRecord != null) && (GasTable.uploadState < 1)) {
            GasTable.uploadState = 0;
        }
    }

    /**
     * Serializes each used cell of the 6 x 17 table to a JSON string and writes six lists plus
     * position, group lengths and limits under the keys initViews reads. Unused cells are skipped,
     * so a used cell that follows an unused one in a row comes back at a lower column on reload.
     * Called on the UI thread by handler codes 95, 96, 97, 110 and 119.
     */
    public void saveState() {
        prefs.writeBoolean("HasValue", true);
        // rows is rebuilt from cells here, so its earlier contents are discarded.
        GasTable.rows.clear();
        for (int i = 0; i < 6; i++) {
            List<String> list = new ArrayList<>();
            for (int j = 0; j < 17; j++) {
                if (GasTable.cells[i][j].isUsed()) {
                    try {
                        JSONObject item = new JSONObject();
                        item.put("N2liuliangSet", GasTable.cells[i][j].getN2FlowSet());
                        item.put("SO2liuliangSet", GasTable.cells[i][j].getSo2FlowSet());
                        item.put("COliuliangSet", GasTable.cells[i][j].getCoFlowSet());
                        item.put("isUsed", GasTable.cells[i][j].isUsed());
                        item.put("FangAnState", GasTable.cells[i][j].getResult());
                        item.put("LiuLiang", GasTable.cells[i][j].getTotalFlow());
                        item.put("LiuLiangState", GasTable.cells[i][j].getFlowState());
                        item.put("COmeasure", GasTable.cells[i][j].getCoMeasured());
                        item.put("COreal", GasTable.cells[i][j].getCoReal());
                        item.put("COset", GasTable.cells[i][j].getCoSet());
                        item.put("SO2measure", GasTable.cells[i][j].getSo2Measured());
                        item.put("SO2real", GasTable.cells[i][j].getSo2Real());
                        item.put("SO2set", GasTable.cells[i][j].getSo2Set());
                        list.add(item.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            GasTable.rows.add(list);
        }
        for (int k = 0; k < GasTable.rows.size(); k++) {
            prefs.writeStringList("groupList" + k, GasTable.rows.get(k));
        }
        prefs.writeInt("index_X", GasTable.coStep);
        prefs.writeInt("index_Y", GasTable.so2Level);
        prefs.writeInt("X_length_set", GasTable.xLength);
        prefs.writeInt("X10_length_set", GasTable.x10Length);
        prefs.writeInt("X20_length_set", GasTable.x20Length);
        prefs.writeInt("X40_length_set", GasTable.x40Length);
        prefs.writeInt("X60_length_set", GasTable.x60Length);
        prefs.writeInt("X80_length_set", GasTable.x80Length);
        prefs.writeInt("X100_length_set", GasTable.x100Length);
        prefs.writeFloat("SumFlow", GasTable.sumFlow);
        prefs.writeFloat("SO2nongdu_S", GasTable.so2Max);
        prefs.writeFloat("COnongdu_S", GasTable.coMax);
        prefs.writeFloat("SO2nongdu_Y", GasTable.so2Source);
        prefs.writeFloat("COnongdu_Y", GasTable.coSource);
        prefs.writeFloat("SO2_fs", GasTable.so2FullScale);
        prefs.writeFloat("CO_fs", GasTable.coFullScale);
        prefs.writeInt("SaveFormState", GasTable.saveFormState);
        prefs.writeBoolean("Stop", GasTable.stopped);
        // GasTable.topLevelAt95 is set to 1 each time the state is saved.
        GasTable.topLevelAt95 = 1;
    }

    // 广播发送命令，等待应答；超过1秒未应答则重发一次
    public void sendCommand(byte[] data) {
        // Called only from SamplingThread in this class, which it blocks for up to about a second
        // per frame. The flag is raised before the broadcast, so a clear that follows the
        // broadcast is never overwritten by it.
        GasTable.awaitingReply = true;
        Intent broadcast = new Intent();
        broadcast.setAction("88");
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("命令", data);
        // The slave address comes from byte 3 when byte 0 is below 0x20 and from byte 0 otherwise;
        // a frame starting with 0x21 sets 0x21.
        FrameParser.slaveAddress = data[0] < 0x20 ? (int) data[3] : (int) data[0];
        sendBroadcast(broadcast);
        Log.i(TAG, "-----resendBroadcast: " + Arrays.toString(data));
        GasTable.lastSendTime = System.currentTimeMillis();
        // Blocks the sampling thread until the reply clears GasTable.awaitingReply or the thread is
        // stopped. After 1000 ms with no reply the frame is sent once more and the wait ends, so
        // each command goes out at most twice.
        while (threadRunning && GasTable.awaitingReply) {
            try {
                // Polls every 20 ms. A reply is noticed within about 20 ms of GasTable.awaitingReply
                // being cleared.
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (GasTable.awaitingReply) {
                if (System.currentTimeMillis() - GasTable.lastSendTime > 1000L) {
                    // On the resend the address is set again only when GasTable.distributed is
                    // true.
                    if (GasTable.distributed) {
                        FrameParser.slaveAddress = data[0] < 0x20 ? (int) data[3] : (int) data[0];
                    }
                    sendBroadcast(broadcast);
                    GasTable.lastSendTime = System.currentTimeMillis();
                    GasTable.awaitingReply = false;
                }
            }
        }
        sendRound = 0;
    }

    /**
     * Upload sequence number: each addSendRecord call uses it and adds one, and
     * ConnectStatusReceiver resets it to 0 on every new connection.
     */
    private static int sequenceNo = 0;
    static final String[] readWritePermissions = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
            , "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"};
    static final String[] writeReadPermissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"
            , "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"};


    /**
     * Builds one tab-separated line for LogWriter: serial code, time, operation name, an empty
     * column, seven columns for channel A, a spacer, seven for channel B, the N2 columns, GPS,
     * then number and range of meters 34, 33 and 32. A type other than the three handled ones
     * writes an empty line. addSendRecord always runs afterwards, so each logged operation also
     * queues an upload record.
     */
    public static boolean writeOperationRecord(String type) {
        StringBuffer record = new StringBuffer();
        // This local format keeps only the time of day and hides the static date-and-time
        // timeFormat inside this method.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        if (type.equals("配气")) {
            record.append(GasTable.serialCode + "\t");
            record.append(timeFormat.format(new Date()) + "\t");
            record.append("配气" + "\t");
            record.append("" + "\t");

            if (channelA.isUsed()) {
                record.append(channelA.getMeasuredConcentration() + "ppm\t");
                record.append(channelA.getSettingConcentration() + "ppm\t");
                // Flows are rounded to one decimal by Math.round(x * 10) / 10f: 123.456 becomes
                // 1234.56, rounds to 1235 and prints as 123.5.
                record.append(Math.round(channelA.getTheoryFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append(Math.round(channelA.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append(channelA.getSourceConcentration() + "ppm\t");
                record.append(channelA.getName() + "\t");
                record.append("开启" + "\t");
            } else {
                // An unused channel still fills six empty columns and 关闭, so the line has the same
                // column count either way.
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("关闭" + "\t");
            }
            record.append("" + "\t");
            if (channelB.isUsed()) {
                record.append(channelB.getMeasuredConcentration() + "ppm\t");
                record.append(channelB.getSettingConcentration() + "ppm\t");
                record.append(Math.round(channelB.getTheoryFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append(Math.round(channelB.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append(channelB.getSourceConcentration() + "ppm\t");
                record.append(channelB.getName() + "\t");
                record.append("开启" + "\t");
            } else {
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("关闭" + "\t");
            }
            record.append(channelN.getSettingConcentration() + "SmL/min\t");
            // channelN's source concentration holds the total output in litres per minute (set in
            // code 111); times 10000, rounded, then over 10 gives mL with one decimal, so 1.234
            // becomes 1234.0.
            record.append(Math.round(channelN.getSourceConcentration() * 10000.0F) / 10f + "SmL/min\t");

            record.append("N2\t");
            record.append(Math.round(channelN.getTheoryFlow() * 10.0F) / 10f + "SmL/min\t");
            record.append(Math.round(channelN.getMixFlow() * 10.0F) / 10f + "SmL/min\t");


            record.append(GasTable.gpsX + "\t");
            record.append(GasTable.gpsY + "\t");
            // Reads entries 34, 33 and 32 of GasTable.itemsById, which loadYiQiConfig fills when
            // an instrument has been saved.
            record.append(GasTable.itemsById.get(34).getNumber() + "\t");
            record.append(GasTable.itemsById.get(34).getRange() + "SmL/min\t");
            record.append(GasTable.itemsById.get(33).getNumber() + "\t");
            record.append(GasTable.itemsById.get(33).getRange() + "SmL/min\t");
            record.append(GasTable.itemsById.get(32).getNumber() + "\t");
            record.append(GasTable.itemsById.get(32).getRange() + "SmL/min\t");
        } else if (type.equals("置零")) {
            record.append(GasTable.serialCode + "\t");
            record.append(timeFormat.format(new Date()) + "\t");
            record.append("置零" + "\t");
            record.append("" + "\t");
            // Zeroing and cleaning share one layout per channel: three empty columns, the measured
            // mixed flow, two empty columns and the on or off mark. The mixed flow is written
            // whether or not the channel is used; only the mark differs.
            boolean ca = channelA.isUsed();
            record.append("" + "\t");
            record.append("" + "\t");
            record.append("" + "\t");
            if (ca) {
                record.append(Math.round(channelA.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("开启" + "\t");
            } else {
                record.append(Math.round(channelA.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("关闭" + "\t");
            }
            record.append("" + "\t");
            boolean cb = channelB.isUsed();
            record.append("" + "\t");
            record.append("" + "\t");
            record.append("" + "\t");
            if (cb) {
                record.append(Math.round(channelB.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("开启" + "\t");
            } else {
                record.append(Math.round(channelB.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("关闭" + "\t");
            }
            record.append("" + "\t");
            record.append("" + "\t");
            record.append("N2\t");
            record.append("" + "\t");
            record.append(Math.round(channelN.getMixFlow() * 10) / 10f + "SmL/min\t");
            record.append(GasTable.gpsX + "\t");
            record.append(GasTable.gpsY + "\t");
            record.append(GasTable.itemsById.get(34).getNumber() + "\t");
            record.append(GasTable.itemsById.get(34).getRange() + "SmL/min\t");
            record.append(GasTable.itemsById.get(33).getNumber() + "\t");
            record.append(GasTable.itemsById.get(33).getRange() + "SmL/min\t");
            record.append(GasTable.itemsById.get(32).getNumber() + "\t");
            record.append(GasTable.itemsById.get(32).getRange() + "SmL/min\t");
        } else if (type.equals("清洗")) {
            record.append(GasTable.serialCode + "\t");
            record.append(timeFormat.format(new Date()) + "\t");
            record.append("清洗" + "\t");
            record.append("" + "\t");
            boolean ca = channelA.isUsed();
            record.append("" + "\t");
            record.append("" + "\t");
            record.append("" + "\t");
            if (ca) {
                record.append(Math.round(channelA.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("开启" + "\t");
            } else {
                record.append(Math.round(channelA.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("关闭" + "\t");
            }
            record.append("" + "\t");
            boolean cb = channelB.isUsed();
            record.append("" + "\t");
            record.append("" + "\t");
            record.append("" + "\t");
            if (cb) {
                record.append(Math.round(channelB.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("开启" + "\t");
            } else {
                record.append(Math.round(channelB.getMixFlow() * 10.0F) / 10f + "SmL/min\t");
                record.append("" + "\t");
                record.append("" + "\t");
                record.append("关闭" + "\t");
            }
            record.append("" + "\t");
            record.append("" + "\t");
            record.append("N2\t");
            record.append("" + "\t");
            record.append(Math.round(channelN.getMixFlow() * 10) / 10f + "SmL/min\t");
            record.append(GasTable.gpsX + "\t");
            record.append(GasTable.gpsY + "\t");
            record.append(GasTable.itemsById.get(34).getNumber() + "\t");
            record.append(GasTable.itemsById.get(34).getRange() + "SmL/min\t");
            record.append(GasTable.itemsById.get(33).getNumber() + "\t");
            record.append(GasTable.itemsById.get(33).getRange() + "SmL/min\t");
            record.append(GasTable.itemsById.get(32).getNumber() + "\t");
            record.append(GasTable.itemsById.get(32).getRange() + "SmL/min\t");
        }
        boolean result = LogWriter.writeLog(record.toString());
        addSendRecord();
        return result;
    }

    /**
     * Builds a JSON upload record with serial code, service code, connect time, current time and a
     * Param array holding one object per used channel among A (CO, meter 34) and B (SO2, meter
     * 33). The record is cached by FileCache.saveCache and appended to sendList; a JSON error
     * prints and drops it.
     */
    public static void addSendRecord() {
        JSONObject record = new JSONObject();
        try {
            record.put("SN", GasTable.serialCode);
            record.put("ServCode", GasTable.servCode);
            record.put("Application", "配气仪");
            // StartTime formats GasTable.connectTime, which the receiver sets on connect, with the
            // static yyyy-MM-dd HH:mm:ss format.
            record.put("StartTime", timeFormat.format(new Date(GasTable.connectTime)));
            record.put("time", timeFormat.format(new Date()));
            record.put("Model", "GMX");
            record.put("Shuxing", sequenceNo);
            sequenceNo++;
            JSONArray params = new JSONArray();
            if (channelA.isUsed()) {
                JSONObject channelParam = new JSONObject();
                channelParam.put("DQcaozuo", "配气");
                channelParam.put("DQfangan", "");
                channelParam.put("Yuanqinongdu", channelA.getMeasuredConcentration());
                channelParam.put("Qilubiaoshi", "气路标识A");
                channelParam.put("Qiluqiti", "CO");
                channelParam.put("Qiluzhuangtai", "开启");
                channelParam.put("Shezhinongdu", channelA.getSettingConcentration());
                channelParam.put("Shezhiliuliang", channelA.getTheoryFlow());
                channelParam.put("Shijinongdu", channelA.getSourceConcentration());
                channelParam.put("Shijiliuliang", channelA.getMixFlow());
                // Outliuliang turns the total output from litres into mL: 1.25 L/min becomes
                // 1250.0.
                channelParam.put("Outliuliang", channelN.getSourceConcentration() * 1000);
                channelParam.put("Outshezhi", channelN.getSettingConcentration());
                channelParam.put("GPSX", GasTable.gpsX);
                channelParam.put("GPSY", GasTable.gpsY);
                channelParam.put("Lingqishezhi", channelN.getTheoryFlow());
                channelParam.put("Liuliangbianhao", GasTable.itemsById.get(34).getNumber());
                channelParam.put("Liuliangliangcheng", GasTable.itemsById.get(34).getRange());
                channelParam.put("Lingqibianhao", GasTable.itemsById.get(32).getNumber());
                channelParam.put("Lingqiliangcheng", GasTable.itemsById.get(32).getRange());
                params.put(channelParam);
            }
            if (channelB.isUsed()) {
                JSONObject channelParam = new JSONObject();
                channelParam.put("DQcaozuo", "配气");
                channelParam.put("DQfangan", "");
                channelParam.put("Yuanqinongdu", channelB.getMeasuredConcentration());
                channelParam.put("Qilubiaoshi", "气路标识B");
                channelParam.put("Qiluqiti", "SO2");
                channelParam.put("Qiluzhuangtai", "开启");
                channelParam.put("Shezhinongdu", channelB.getSettingConcentration());
                channelParam.put("Shezhiliuliang", channelB.getTheoryFlow());
                channelParam.put("Shijinongdu", channelB.getSourceConcentration());
                channelParam.put("Shijiliuliang", channelB.getMixFlow());
                channelParam.put("Outliuliang", channelN.getSourceConcentration() * 1000);
                channelParam.put("Outshezhi", channelN.getSettingConcentration());
                channelParam.put("GPSX", GasTable.gpsX);
                channelParam.put("GPSY", GasTable.gpsY);
                channelParam.put("Lingqishezhi", channelN.getTheoryFlow());
                channelParam.put("Liuliangbianhao", GasTable.itemsById.get(33).getNumber());
                channelParam.put("Liuliangliangcheng", GasTable.itemsById.get(33).getRange());
                channelParam.put("Lingqibianhao", GasTable.itemsById.get(32).getNumber());
                channelParam.put("Lingqiliangcheng", GasTable.itemsById.get(32).getRange());
                params.put(channelParam);
            }
            record.put("Param", params);
            Log.i(TAG, "--------addSendList: " + record.toString());
            FileCache.saveCache(record);
            sendList.add(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upload queue filled by addSendRecord; being static, it outlives this activity.
     */
    static List<JSONObject> sendList = new ArrayList<>();

    /**
     * Splits totalFlow (mL) among SO2, CO and N2 by the ratios target / base and checks each flow
     * against a window of 2 % to 100 % of its meter's max. Change reports the outcome: 1 the
     * requested total fits, 0 no fitting total was tried or found, 2 a smaller total fits, 3 a
     * larger one. SUM is the chosen total in litres. Example: targets 50 and 100 ppm from 500 and
     * 1000 ppm sources at 1000 mL give ratios 0.1 each, so SO2 100, CO 100, N2 800.
     */
    public static Map<String, Float> computeFlowSplit(float targetSO2, float baseSO2
            , float targetCO, float baseCO, float maxSO2, float maxCO, float maxN2, float totalFlow) {
        Map<String, Float> result = new HashMap<>();
        float ratioSO2 = targetSO2 / baseSO2;
        float actualSO2 = ratioSO2 * totalFlow;
        float ratioCO = targetCO / baseCO;
        float actualCO = ratioCO * totalFlow;
        float actualN2 = totalFlow - actualSO2 - actualCO;
        result.put("SO2", actualSO2);
        result.put("CO", actualCO);
        result.put("N", actualN2);
        result.put("Change", 1f);
        result.put("SUM", totalFlow / 1000);
        // ratioN2 is the zero-gas share of the mix and is used only in the two searches; the first
        // check uses actualN2 from subtraction instead.
        float ratioN2 = 1 - ratioSO2 - ratioCO;
        Log.i(TAG, "-----ChangeLiuLiang: so2shu" + targetSO2 + "so2yuan" + baseSO2
                + "coshu" + targetCO + "coyuan" + baseCO
                + "so2max" + maxSO2 + "comax" + maxCO + "nmax" + maxN2 + "nshu" + totalFlow
                + "AN" + ratioSO2 + "BN" + ratioCO);
        Log.i(TAG, "-----ChangeLiuLiang: so2liuliang" + actualSO2 + "coliuliang" + actualCO + "nliuliang" + actualN2);
        // With maxSO2 and maxCO 200 and maxN2 1000 the example passes every check: 100 lies in [4,
        // 200] and 800 in [20, 1000], so Change stays 1 and SUM is 1.0.
        if (!(actualSO2 > maxSO2) && !(actualCO > maxCO)) {
            double minSO2 = maxSO2 * 0.02;
            if (!(actualSO2 < minSO2) && !(actualCO < maxCO * 0.02)) {
                if (!(actualN2 < maxN2 * 0.02) && !(actualN2 > maxN2)) {
                    return result;
                }
                // When SO2 and CO fit but N2 does not, no other total is tried; the first-pass
                // flows return with Change 0.
                result.put("Change", 0f);
                return result;
            }
            // 流量过小：以50为步长逐步调大总流量
            Log.i(TAG, "-----ChangeLiuLiang:调大总流量 ");
            result.put("Change", 0f);
            // The upward search steps by 50 mL and stops below the sum of the ranges of entries 32
            // and 33. Example: ratios 0.1 and 0.1 at total 100 with maxSO2 and maxCO 1000 give SO2
            // 10, under the 20 floor; 150 gives 15, still low; 200 gives 20, 20 and 160, which fit
            // when maxN2 is 1000 and the limit exceeds 200, so SUM becomes 0.2 with Change 3.
            int totalFlowLimit = (int) (GasTable.itemsById.get(32).getRange()
                    + GasTable.itemsById.get(33).getRange());
            for (int candidateTotal = (int) totalFlow; candidateTotal < totalFlowLimit; candidateTotal += 50) {
                float myTotalShu = candidateTotal;
                float so2Flow = ratioSO2 * myTotalShu;
                float coFlow = ratioCO * myTotalShu;
                float n2Flow = ratioN2 * myTotalShu;
                if ((so2Flow <= maxSO2) && (so2Flow >= minSO2) && (coFlow <= maxCO) && (coFlow >= maxCO * 0.02) && (n2Flow <= maxN2) && (n2Flow >= maxN2 * 0.02)) {
                    result.put("SO2", so2Flow);
                    result.put("CO", coFlow);
                    result.put("N", n2Flow);
                    result.put("Change", 3f);
                    result.put("SUM", myTotalShu / 1000);
                    return result;
                }
            }
        } else {
            // 流量超量程：以50为步长逐步调小总流量
            Log.i(TAG, "-----ChangeLiuLiang:调小总流量 ");
            result.put("Change", 0f);
            // The downward search steps by 50 (49 + 1) while the candidate stays above 100 mL, and
            // the first total that fits every window wins with Change 2. If none fits, SO2, CO and
            // N keep the first-pass values.
            for (int candidateTotal = (int) totalFlow; candidateTotal > 100; candidateTotal = candidateTotal - 49 - 1) {
                float myTotalShu = candidateTotal;
                float so2Flow = ratioSO2 * myTotalShu;
                float coFlow = ratioCO * myTotalShu;
                float n2Flow = ratioN2 * myTotalShu;
                if ((so2Flow <= maxSO2) && (so2Flow >= maxSO2 * 0.02) && (coFlow <= maxCO) && (coFlow >= maxCO * 0.02) && (n2Flow <= maxN2) && (n2Flow >= maxN2 * 0.02)) {
                    result.put("SO2", so2Flow);
                    result.put("CO", coFlow);
                    result.put("N", n2Flow);
                    result.put("Change", 2f);
                    result.put("SUM", myTotalShu / 1000);
                    Log.i(TAG, "-----ChangeLiuLiang:调小总流量2 ");
                    return result;
                }
            }
        }
        // Reached only when neither search finds a total; Change is then 0.
        return result;
    }

    /**
     * Stores an alarm JSON through FileCache.saveErrorLog and in alarmList, only while
     * dispensingState is 1.
     */
    public static void recordAlarm(JSONObject data) {
        Log.i("tag", "--------wwwHHee13e  StartState" + dispensingState);
        if (dispensingState == 1) {
            // An alarm record is stored when more than 60 s or less than 5 s have passed since the
            // last stored one. Each store resets the timer, so calls arriving within 5 s of each
            // other are all kept.
            Long elapsed = System.currentTimeMillis() - lastAlarmTime;
            // Example: stored at t = 0 s; a call at 3 s is kept (under 5 s) and restarts the
            // clock; one at 30 s is dropped (27 s elapsed); one at 70 s is kept (67 s elapsed).
            if ((elapsed > 60000L) || (elapsed < 5000L)) {
                lastAlarmTime = System.currentTimeMillis();
                FileCache.saveErrorLog(data);
                alarmList.add(data);
            }
        }
    }

    public static List<JSONObject> alarmList = new ArrayList<>();
    /**
     * Starts at 0, so the first alarm while dispensing is always stored.
     */
    public static Long lastAlarmTime = 0L;

    private int sendRound = 0;
    /**
     * Shared date-time format, used by the static addSendRecord.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Becomes 1 once initViews loads a saved scheme or code 119 runs; it gates the table and start
     * buttons and picks the enabled icons on connect.
     */
    private int schemeConfigured = 0;

    /**
     * Frames queued by the handler and the init thread, sent by SamplingThread only in its
     * sampling phase. LinkedBlockingQueue is thread-safe, so both threads may touch it; it is
     * cleared on connect (112) and when leaving for the other screen (94).
     */
    private Queue<byte[]> commandQueue = new LinkedBlockingQueue<>(128);
    /**
     * Built with the no-argument Handler constructor on the thread that creates the activity, so
     * every case runs on the UI thread. Codes come from button listeners, dialogs given this
     * handler, the receiver and background threads; several cases chain to other codes, with
     * delays done by short-lived sleeping threads.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 40:
                    new FormPopup(GanRaoActivity.this, uiHandler).showPopup(so2FsText);
                    break;
                case 78: // 保存仪器号与各气路量程
                    prefs.writeBoolean("getYiQi", true);
                    prefs.writeString("YiQiHao", GasTable.serialCode);
                    // Stores the ranges just read by the sampling thread's startup under the
                    // serial-prefixed keys loadYiQiConfig reads, with A from meter 34, B from 33
                    // and N from 32.
                    prefs.writeFloat(GasTable.serialCode + "Amax", GasTable.itemsById.get(34).getRange());
                    prefs.writeFloat(GasTable.serialCode + "Bmax", GasTable.itemsById.get(33).getRange());
                    prefs.writeFloat(GasTable.serialCode + "Nmax", GasTable.itemsById.get(32).getRange());
                    hasYiQi = true;
                    aMaxValue = GasTable.itemsById.get(34).getRange();
                    bMaxValue = GasTable.itemsById.get(33).getRange();
                    nMaxValue = GasTable.itemsById.get(32).getRange();
                    break;
                case 80: // 报警
                    Log.i(TAG, "----handleMessage报警: " + msg.arg1);
                    // arg1 of 1 turns the alarm area red and sets the alarm flag; any other value
                    // clears both.
                    if (msg.arg1 == 1) {
                        alarmLayout.setBackgroundResource(R.drawable.gridback4);
                        GasTable.hasAlarm = true;
                    } else {
                        GasTable.hasAlarm = false;
                        alarmLayout.setBackgroundResource(R.drawable.gridback);
                    }
                    break;
                case 1191:
                    // Shows the full-scale values without the 0- prefix and the view for row 0 of
                    // group 0; code 119 sends it after resetting coStep and so2Level, and it reads
                    // cells[so2Level][coStep + 1] for the next CO label.
                    coFsText.setText(GasTable.coFullScale + "ppm");
                    so2FsText.setText(GasTable.so2FullScale + "ppm");
                    so2NowSetText.setText((GasTable.so2Max * 0.1) + "ppm");
                    coNowSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    so2LastSetText.setText(" ____________");
                    coLastSetText.setText(" ____________");
                    coNextSetText.setText(GasTable.cells[GasTable.so2Level][GasTable.coStep + 1].getCoSet() + "ppm");
                    so2NextSetText.setText((GasTable.so2Max * 0.1) + "ppm");
                    break;
                case 50: // 断开后1秒退出
                    // The disconnect is queued first, then a thread waits 1 s and posts 51 to
                    // finish the activity; this is the path of the back-key confirmation.
                    uiHandler.sendEmptyMessage(113);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                uiHandler.sendEmptyMessage(51);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                case 51:
                    finish();
                    break;
                case 55: { // 报警闪烁：变红，0.5秒后恢复
                    alarmLayout.setBackgroundResource(R.drawable.gridback4);
                    // Posts 56 after 500 ms to restore the normal background; the sampling loop
                    // sends 55 once per cycle while hasAlarm is set, so the area blinks about once
                    // a second.
                    Thread te = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                uiHandler.sendEmptyMessage(56);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    te.start();
                    break;
                }
                case 56:
                    alarmLayout.setBackgroundResource(R.drawable.gridback);
                    break;
                case 101:
                    writeOperationRecord("清洗");
                    break;
                case 102:
                    // Code 102 arrives 5 s after code 99 shows this dialog, so the zeroing record
                    // is written after that wait; the isShowing check skips dismissal if the
                    // dialog is already gone.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    writeOperationRecord("置零");
                    break;
                case 403:
                    startService(new Intent(getApplicationContext(), MyKANE9506Service.class));
                    break;
                case 404: { // 选中设备后确认连接
                    // The chosen device is stored in GasTable, and code 403 starts the service
                    // when not online. The connect button carries code 120 with a "88" broadcast
                    // whose extra is 启动, which case 120 sends unchanged.
                    GasTable.bleDevice = (b_2) msg.obj;
                    if (!GasTable.online) {
                        uiHandler.sendEmptyMessage(403);
                    }
                    ConfirmDialog connectDialog = new ConfirmDialog(GanRaoActivity.this, "连接", GasTable.bleDevice.d(), uiHandler);
                    connectDialog.setNegativeText("取消");
                    connectDialog.setPositiveButtonWithData("连接", 120,
                            new Intent().setAction("88").setPackage(getPackageName()).putExtra("启动", "启动"));
                    connectDialog.show();
                    break;
                }
                case 93: { // 重新开始
                    // Restart: the limits return to full scale, and each row's leading used cells
                    // lose their results and measured and real values while keeping their set
                    // points.
                    GasTable.coMax = GasTable.coFullScale;
                    GasTable.so2Max = GasTable.so2FullScale;
                    // lastUsed ends as the last used column of the last row whose first cell is
                    // used, since each row overwrites it. Example: rows 0 to 4 use columns 0 to 2
                    // and row 5 uses columns 0 and 1: lastUsed is 1, every group length becomes 2,
                    // and columns 2 onward are cleared in all six rows.
                    int lastUsed = 0;
                    for (int i = 0; i < 6; i++) {
                        for (int j = 0; j < 17; j++) {
                            if (!GasTable.cells[i][j].isUsed()) {
                                break;
                            } else {
                                GasTable.cells[i][j].setResult(0);
                                GasTable.cells[i][j].setSo2Measured(0);
                                GasTable.cells[i][j].setCoMeasured(0);
                                GasTable.cells[i][j].setSo2Real(0);
                                GasTable.cells[i][j].setCoReal(0);
                                lastUsed = j;
                            }
                        }
                    }
                    int firstUnused = lastUsed + 1;
                    GasTable.xLength = firstUnused;
                    GasTable.x10Length = firstUnused;
                    GasTable.x20Length = firstUnused;
                    GasTable.x40Length = firstUnused;
                    GasTable.x60Length = firstUnused;
                    GasTable.x80Length = firstUnused;
                    GasTable.x100Length = firstUnused;
                    for (int i = 0; i < 6; i++) {
                        for (int j = firstUnused; j < 17; j++) {
                            GasTable.cells[i][j].setFlowState(0);
                            GasTable.cells[i][j].setUsed(false);
                            GasTable.cells[i][j].setResult(0);
                            GasTable.cells[i][j].setCoFlowSet(0);
                            GasTable.cells[i][j].setSo2FlowSet(0);
                            GasTable.cells[i][j].setN2FlowSet(0);
                            GasTable.cells[i][j].setTotalFlow(0);
                        }
                    }
                    GasTable.saveFormState = 0;
                    GasTable.stopped = false;
                    // Code 119 resets the position to group 0 row 0 and saves; 1.5 s later code 97
                    // sends the set points and toggles dispensingState.
                    uiHandler.sendEmptyMessage(119);
                    Thread d = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            uiHandler.sendEmptyMessage(97);
                        }
                    });
                    d.start();
                    break;
                }
                case 94: // 切换到自由配气界面
                    // activeScreen 2 makes this screen's receiver ignore later "888" broadcasts
                    // and makes onRestart finish it. The sampling loop is told to stop and the
                    // queue cleared; after 1 s, if still connected, a thread rebroadcasts the
                    // connected message so the next screen sees the link as live.
                    GasTable.activeScreen = 2;
                    Intent intent = new Intent(GanRaoActivity.this, ZiYouPeiQiActivity.class);
                    startActivity(intent);
                    threadRunning = false;
                    commandQueue.clear();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                if (GasTable.connectState == 1) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("888");
                                    broadcast.setPackage(getPackageName());
                                    broadcast.putExtra("888", "已连接,可以操作仪器了");
                                    sendBroadcast(broadcast);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    finish();
                    break;
                case 95:
                    saveState();
                    Toast.makeText(GanRaoActivity.this, "已缓存", Toast.LENGTH_SHORT).show();
                    break;
                case 96: // 停止配气
                    // Zero flow is queued for all three meters; dispensingState is then toggled
                    // rather than set to 0, and the icon follows the new value.
                    enqueueCommand(CommandFrames.buildFlowFrame((byte) 0x20, 0.0F));
                    enqueueCommand(CommandFrames.buildFlowFrame((byte) 0x21, 0.0F));
                    enqueueCommand(CommandFrames.buildFlowFrame((byte) 0x22, 0.0F));
                    if (dispensingState == 0x00) {
                        dispensingState = 0x01;
                    } else {
                        dispensingState = 0x00;
                    }
                    if (dispensingState == 0x00) {
                        startStopButton.setBackgroundResource(R.drawable.bt_start2);
                    } else {
                        startStopButton.setBackgroundResource(R.drawable.bt_stop2);
                    }
                    saveState();
                    break;
                case 97: { // 按当前方案开始配气
                    // The current cell's set points go out in CO (0x22), SO2 (0x21), N2 (0x20)
                    // order; the frames wait in the queue until the sampling thread's next cycle.
                    enqueueCommand(CommandFrames.buildFlowFrame((byte) 0x22, GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoFlowSet()));
                    enqueueCommand(CommandFrames.buildFlowFrame((byte) 0x21, GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2FlowSet()));
                    enqueueCommand(CommandFrames.buildFlowFrame((byte) 0x20, GasTable.cells[GasTable.so2Level][GasTable.coStep].getN2FlowSet()));
                    Log.i(TAG, "--------handleMess3age: ");
                    channelB.setTheoryFlow(GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2FlowSet());
                    channelA.setTheoryFlow(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoFlowSet());
                    channelN.setTheoryFlow(GasTable.cells[GasTable.so2Level][GasTable.coStep].getN2FlowSet());
                    bNameYuanText.setText("B源：" + GasTable.so2Source + "ppm");
                    channelB.setMeasuredConcentration(GasTable.so2Source);
                    bNameShuText.setText("B出：" + GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2Set() + "ppm");
                    channelB.setSettingConcentration(GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2Set());
                    aNameYuanText.setText("A源：" + GasTable.coSource + "ppm");
                    channelA.setMeasuredConcentration(GasTable.coSource);
                    aNameShuText.setText("A出：" + GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                    channelA.setSettingConcentration(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet());
                    nNameYuanText.setText("零气：N₂");
                    channelN.setSettingConcentration(GasTable.sumFlow);
                    // The rounded sum of the three set flows is compared with the rounded scheme
                    // total: 100 + 100 + 800 = 1000 against sumFlow 1000 shows 1.0SL/min in grey,
                    // while a sum of 950 shows 0.95SL/min in red.
                    int setFlowSum = Math.round(GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2FlowSet()
                            + GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoFlowSet()
                            + GasTable.cells[GasTable.so2Level][GasTable.coStep].getN2FlowSet());
                    if (setFlowSum == Math.round(GasTable.sumFlow)) {
                        nNameShuText.setText("输出流量：" + GasTable.sumFlow / 1000.0F + "SL/min");
                        nNameShuText.setTextColor(Color.rgb(89, 89, 105));
                    } else {
                        nNameShuText.setText("输出流量：" + setFlowSum / 1000.0F + "SL/min");
                        nNameShuText.setTextColor(Color.RED);
                    }
                    if (dispensingState == 0x00) {
                        dispensingState = 0x01;
                    } else {
                        dispensingState = 0x00;
                    }
                    if (dispensingState == 0x00) {
                        startStopButton.setBackgroundResource(R.drawable.bt_start2);
                    } else {
                        startStopButton.setBackgroundResource(R.drawable.bt_stop2);
                    }
                    saveState();
                    break;
                }
                case 98: // 清洗
                    // Clean frames go to all three meters and the configuration dialog opens; code
                    // 101 writes the cleaning record.
                    enqueueCommand(CommandFrames.buildCleanFrame((byte) 0x20));
                    enqueueCommand(CommandFrames.buildCleanFrame((byte) 0x21));
                    enqueueCommand(CommandFrames.buildCleanFrame((byte) 0x22));
                    new CollocateDialog(GanRaoActivity.this, uiHandler).showDialog();
                    break;
                case 99: { // 置零
                    enqueueCommand(CommandFrames.buildZeroFrame((byte) 0x20));
                    enqueueCommand(CommandFrames.buildZeroFrame((byte) 0x21));
                    enqueueCommand(CommandFrames.buildZeroFrame((byte) 0x22));
                    // The non-cancelable progress dialog covers the screen for the 5 s until code
                    // 102.
                    progressDialog.setMessage("请稍后正在置零中...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000);
                                uiHandler.sendEmptyMessage(102);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                    break;
                }
                case 110: { // 切换到下一步方案
                    Log.i(TAG, "------handleMessage: " + dispensingState);
                    // When the scheme is marked stopped, code 96 ends dispensing and only the stop
                    // flag is written here; labels are not updated and the full save happens in
                    // code 96.
                    if (GasTable.stopped) {
                        GasTable.saveFormState = 0;
                        uiHandler.sendEmptyMessage(96);
                        prefs.writeBoolean("Stop", GasTable.stopped);
                        break;
                    }
                    // While dispensing, the current cell's set points are sent in the same order
                    // as code 97 and the channel readings and labels refreshed; otherwise only the
                    // labels and saved state change.
                    if (dispensingState == 1) {
                        enqueueCommand(CommandFrames.buildFlowFrame((byte) 0x22, GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoFlowSet()));
                        enqueueCommand(CommandFrames.buildFlowFrame((byte) 0x21, GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2FlowSet()));
                        enqueueCommand(CommandFrames.buildFlowFrame((byte) 0x20, GasTable.cells[GasTable.so2Level][GasTable.coStep].getN2FlowSet()));
                        channelA.setTheoryFlow(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoFlowSet());
                        channelB.setTheoryFlow(GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2FlowSet());
                        channelN.setTheoryFlow(GasTable.cells[GasTable.so2Level][GasTable.coStep].getN2FlowSet());
                        channelB.setMeasuredConcentration(GasTable.so2Source);
                        channelB.setSettingConcentration(GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2Set());
                        channelA.setMeasuredConcentration(GasTable.coSource);
                        channelA.setSettingConcentration(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet());
                        channelN.setSettingConcentration(GasTable.sumFlow);
                        aNameYuanText.setText("A源：" + GasTable.coSource + "ppm");
                        aNameShuText.setText("A出：" + GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() + "ppm");
                        bNameYuanText.setText("B源：" + GasTable.so2Source + "ppm");
                        bNameShuText.setText("B出：" + GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2Set() + "ppm");
                        nNameYuanText.setText("零气：N₂");
                        int setFlowSum = Math.round(GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoFlowSet()
                                + GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2FlowSet()
                                + GasTable.cells[GasTable.so2Level][GasTable.coStep].getN2FlowSet());
                        if (setFlowSum == Math.round(GasTable.sumFlow)) {
                            nNameShuText.setText("输出流量：" + GasTable.sumFlow / 1000.0F + "SL/min");
                            nNameShuText.setTextColor(Color.rgb(89, 89, 105));
                        } else {
                            nNameShuText.setText("输出流量：" + setFlowSum / 1000.0F + "SL/min");
                            nNameShuText.setTextColor(Color.RED);
                        }
                    }
                    updateConcentrationLabels();
                    saveState();
                    break;
                }
                case 111: { // 刷新实时流量、浓度、报警与电量显示
                    float totalFlow;
                    float concB;
                    float concA;
                    if (dispensingState == 1) {
                        // Concentrations come from measured flows: N2 800, SO2 100 and CO 100 mL
                        // give a total of 1000, so B reads 100 / 1000 x so2Source (500 gives 50.0)
                        // and A 100 / 1000 x coSource. When not dispensing all three read zero.
                        totalFlow = GasTable.itemsById.get(32).getFlow() + GasTable.itemsById.get(33).getFlow()
                                + GasTable.itemsById.get(34).getFlow();
                        concB = GasTable.itemsById.get(33).getFlow() / totalFlow * GasTable.so2Source;
                        concA = GasTable.itemsById.get(34).getFlow() / totalFlow * GasTable.coSource;
                    } else {
                        totalFlow = 0.0F;
                        concB = 0.0F;
                        concA = 0.0F;
                    }
                    // Total flow in litres is padded to three decimals by its text length: 1.0
                    // becomes 1.000, 1.25 becomes 1.250, and 1.234 stays as it is.
                    float totalLitres = Math.round(totalFlow) / 1000.0F;
                    float concB10 = concB * 10.0F;
                    so2ConcText.setText(Math.round(concB10) / 10.0F + "ppm");
                    float concA10 = concA * 10.0F;
                    coConcText.setText(Math.round(concA10) / 10.0F + "ppm");
                    if (("" + totalLitres).length() < 4) {
                        flowText.setText(totalLitres + "00SL/min");
                    } else if (("" + totalLitres).length() < 5) {
                        flowText.setText(totalLitres + "0SL/min");
                    } else {
                        flowText.setText(totalLitres + "SL/min");
                    }
                    channelN.setMixFlow(GasTable.itemsById.get(32).getFlow());
                    // CO flows below 1.0 mL are stored as 0 for channel A; B and N are stored as
                    // measured.
                    if (GasTable.itemsById.get(34).getFlow() < 1.0F) {
                        channelA.setMixFlow(0.0F);
                    } else {
                        channelA.setMixFlow(GasTable.itemsById.get(34).getFlow());
                    }
                    channelB.setMixFlow(GasTable.itemsById.get(33).getFlow());
                    channelA.setSourceConcentration(Math.round(concA10) / 10.0F);
                    channelB.setSourceConcentration(Math.round(concB10) / 10.0F);
                    channelN.setSourceConcentration(totalLitres);
                    // The rounded concentrations go both into the channel readings used by the
                    // records and into GasTable.actualConcA and actualConcB.
                    GasTable.actualConcA = Math.round(concA10) / 10.0F;
                    GasTable.actualConcB = Math.round(concB10) / 10.0F;
                    // 实际浓度相对设置值的偏差
                    float errorB = 0.0F;
                    float errorA;
                    if (dispensingState == 1) {
                        if (GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2Set() > 0.0F) {
                            errorB = (concB - GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2Set())
                                    / GasTable.cells[GasTable.so2Level][GasTable.coStep].getSo2Set();
                        } else {
                            errorB = 0.0F;
                        }
                        if (GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet() > 0.0F) {
                            errorA = (concA - GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet())
                                    / GasTable.cells[GasTable.so2Level][GasTable.coStep].getCoSet();
                        } else {
                            errorA = 0.0F;
                        }
                    } else {
                        errorA = 0.0F;
                    }
                    // The chart keeps a short history: once more than 50 values are held, the
                    // oldest 40 are dropped before the next add.
                    if (graphView.values.size() > 50) {
                        for (int i = 0; i < 40; i++) {
                            graphView.values.poll();
                        }
                    }
                    // The larger relative deviation of A and B is plotted as a percent capped at
                    // 60: B at 52 ppm against a set 50 ppm gives 0.04, plotted as 4.0. When not
                    // dispensing both deviations are 0.
                    float absB = Math.abs(errorB);
                    float absA = Math.abs(errorA);
                    if (absB > absA) {
                        float capped = absB > 0.6 ? 0.6F : absB;
                        graphView.values.add(capped * 100.0F);
                    } else {
                        float capped = absA > 0.6 ? 0.6F : absA;
                        graphView.values.add(capped * 100.0F);
                    }
                    aFlowText.setText("A:" + Math.round(GasTable.itemsById.get(34).getFlow() * 10.0F) / 10.0F + "SmL/min");
                    bFlowText.setText("B:" + Math.round(GasTable.itemsById.get(33).getFlow() * 10.0F) / 10.0F + "SmL/min");
                    nFlowText.setText("N:" + Math.round(GasTable.itemsById.get(32).getFlow() * 10.0F) / 10.0F + "SmL/min");
                    // ER in red when any alarm count is positive; OK in yellow when counts are
                    // zero but an alarm string is non-empty; OK in green otherwise.
                    if (GasTable.alarmCountA <= 0 && GasTable.alarmCountB <= 0 && GasTable.alarmCountN <= 0) {
                        if (GasTable.alarmsA.length() <= 0 && GasTable.alarmsB.length() <= 0
                                && GasTable.alarmsN.length() <= 0) {
                            alarmText.setText("OK");
                            alarmText.setTextColor(Color.GREEN);
                        } else {
                            alarmText.setText("OK");
                            alarmText.setTextColor(getResources().getColor(R.color.yellow));
                        }
                    } else {
                        alarmText.setText("ER");
                        alarmText.setTextColor(Color.RED);
                    }
                    // A charge current above 0.2 shows the charging icon and sets level 6, after
                    // which the next reading can enter any band.
                    if (GasTable.chargeCurrent > 0.2) {
                        batteryView.setBackgroundResource(R.drawable.voltage6);
                        GasTable.batteryLevel = 6;
                    } else {
                        float voltage = GasTable.batteryVoltage;
                        if (voltage > 1.0F) {
                            // 电压分档，与上一档相邻时保持原档位
                            int batteryRes = 0;
                            // Bands: above 11.85 V is level 5, and the 11.25, 10.65 and 10.05 V
                            // bounds step down to level 1. A higher band is refused only when the
                            // current level is the one directly below it: at level 4 a 12.0 V
                            // reading falls through to the switch and keeps the level-4 icon,
                            // while from level 3, 0 or 6 the same reading gives level 5.
                            if (voltage > 11.85 && GasTable.batteryLevel != 4) {
                                GasTable.batteryLevel = 5;
                                batteryRes = R.drawable.voltage5;
                            } else if (GasTable.batteryVoltage <= 11.85 && GasTable.batteryVoltage > 11.25 && GasTable.batteryLevel != 3) {
                                GasTable.batteryLevel = 4;
                                batteryRes = R.drawable.voltage4;
                            } else if (GasTable.batteryVoltage <= 11.25 && GasTable.batteryVoltage > 10.65 && GasTable.batteryLevel != 2) {
                                GasTable.batteryLevel = 3;
                                batteryRes = R.drawable.voltage3;
                            } else if (GasTable.batteryVoltage <= 10.65 && GasTable.batteryVoltage > 10.05 && GasTable.batteryLevel != 1) {
                                GasTable.batteryLevel = 2;
                                batteryRes = R.drawable.voltage2;
                            } else if (GasTable.batteryVoltage <= 10.05) {
                                GasTable.batteryLevel = 1;
                                batteryRes = R.drawable.voltage1;
                            } else {
                                // Reached only when a band was refused, so the current level, 1 to
                                // 4, keeps its icon.
                                switch (GasTable.batteryLevel) {
                                    case 1:
                                        batteryRes = R.drawable.voltage1;
                                        break;
                                    case 2:
                                        batteryRes = R.drawable.voltage2;
                                        break;
                                    case 3:
                                        batteryRes = R.drawable.voltage3;
                                        break;
                                    case 4:
                                        batteryRes = R.drawable.voltage4;
                                        break;
                                    case 5:
                                        batteryRes = R.drawable.voltage5;
                                        break;
                                }
                            }
                            if (batteryRes != 0) {
                                batteryView.setBackgroundResource(batteryRes);
                            }
                        } else {
                            batteryView.setBackgroundResource(R.drawable.voltage0);
                        }
                    }
                    // Disconnected overrides every icon choice above and blanks the alarm text.
                    if (GasTable.connectState == 0) {
                        batteryView.setBackgroundResource(R.drawable.voltage0);
                        alarmText.setText("");
                    }
                    break;
                }
                case 112: // 已连接
                    // sampling false sends the sampling thread back through its startup reads, and
                    // the queue is cleared so frames from before the connection are not sent. A
                    // new thread starts only when none is running; threadRunning becomes true
                    // inside run, not here.
                    GasTable.connectState = 1;
                    sampling = false;
                    commandQueue.clear();
                    connectButton.setBackgroundResource(R.drawable.bt_lianjie2);
                    if (schemeConfigured == 1) {
                        startStopButton.setBackgroundResource(R.drawable.bt_start2);
                        nextButton.setBackgroundResource(R.drawable.bt_next2);
                    } else {
                        startStopButton.setBackgroundResource(R.drawable.bt_start1);
                        nextButton.setBackgroundResource(R.drawable.bt_next1);
                    }
                    yiQiSetButton.setBackgroundResource(R.drawable.bt_yiqiset1);
                    tableButton.setBackgroundResource(R.drawable.bt_biaoge2);
                    if (!threadRunning) {
                        samplingThread = new SamplingThread();
                        samplingThread.start();
                    }
                    break;
                case 113: // 断开连接
                    // Closes the Bluetooth link and stops the sampling loop. The loop exits after
                    // its current send.
                    sendBroadcast(new Intent().setAction("88").setPackage(getPackageName()).putExtra("关闭蓝牙", "关闭蓝牙"));
                    // dispensingState and the battery level are also reset; commandQueue keeps its
                    // frames until the next connect clears it.
                    threadRunning = false;
                    GasTable.connectState = 0;
                    dispensingState = 0;
                    connectButton.setBackgroundResource(R.drawable.bt_lianjie);
                    startStopButton.setBackgroundResource(R.drawable.bt_start);
                    nextButton.setBackgroundResource(R.drawable.bt_next);
                    yiQiSetButton.setBackgroundResource(R.drawable.bt_yiqiset);
                    GasTable.batteryLevel = 0;
                    batteryView.setBackgroundResource(R.drawable.voltage0);
                    break;
                case 114: { // 置零确认
                    ConfirmDialog zeroDialog;
                    // arg1 of 1 titles the dialog for zeroing at power-up; both versions confirm
                    // with code 99.
                    if (msg.arg1 == 1) {
                        zeroDialog = new ConfirmDialog(GanRaoActivity.this, "开机置零", "请将各气路置空再点击“确定”", uiHandler);
                    } else {
                        zeroDialog = new ConfirmDialog(GanRaoActivity.this, "置零", "请将各气路置空再点击“确定”", uiHandler);
                    }
                    zeroDialog.setNegativeText("取消");
                    zeroDialog.setPositiveButton("确定", 99);
                    zeroDialog.show();
                    break;
                }
                case 119: // 方案从头开始
                    GasTable.stopped = false;
                    // Marks a scheme as configured, moves to group 0 row 0, clears the saved form
                    // state and saves; code 1191 then refreshes the labels.
                    schemeConfigured = 1;
                    GasTable.coStep = 0;
                    GasTable.so2Level = 0;
                    uiHandler.sendEmptyMessage(1191);
                    if (GasTable.connectState == 1) {
                        startStopButton.setBackgroundResource(R.drawable.bt_start2);
                    }
                    GasTable.saveFormState = 0;
                    saveState();
                    break;
                case 120:
                    // Sends the Intent carried in msg.obj unchanged, as built by the connect
                    // dialog in code 404.
                    sendBroadcast((Intent) msg.obj);
                    break;
                case 121: { // 初始化：分三轮读取主板信息
                    Thread initThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Three rounds of 32 write frames, for addresses 0 to 31, plus one
                            // round-tag frame carrying the round number. The queue holds at most 128
                            // frames, so all three rounds fit even when the sampling thread has not
                            // drained them; the 2 s pause lets it drain each round.
                            for (int i = 0; i < 3; i++) {
                                for (int j = 0; j < 4; j++) {
                                    commandQueue.add(CommandFrames.buildFrame((byte) (j * 8), (byte) 0xFF, (byte) 0xFF));
                                    commandQueue.add(CommandFrames.buildFrame((byte) (j * 8 + 1), (byte) 0xFF, (byte) 0xFF));
                                    commandQueue.add(CommandFrames.buildFrame((byte) (j * 8 + 2), (byte) 0xFF, (byte) 0xFF));
                                    commandQueue.add(CommandFrames.buildFrame((byte) (j * 8 + 3), (byte) 0xFF, (byte) 0xFF));
                                    commandQueue.add(CommandFrames.buildFrame((byte) (j * 8 + 4), (byte) 0xFF, (byte) 0xFF));
                                    commandQueue.add(CommandFrames.buildFrame((byte) (j * 8 + 5), (byte) 0xFF, (byte) 0xFF));
                                    commandQueue.add(CommandFrames.buildFrame((byte) (j * 8 + 6), (byte) 0xFF, (byte) 0xFF));
                                    commandQueue.add(CommandFrames.buildFrame((byte) (j * 8 + 7), (byte) 0xFF, (byte) 0xFF));
                                }
                                commandQueue.add(CommandFrames.buildRoundTagFrame((byte) i));
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.i(TAG, "----run4444: " + commandQueue.size());
                            }
                            // After the third round and 1 s more, code 122 shows a completion
                            // toast; it does not wait for the queue to empty.
                            try {
                                Thread.sleep(1000);
                                uiHandler.sendEmptyMessage(122);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    initThread.start();
                    break;
                }
                case 122:
                    Toast toast = Toast.makeText(GanRaoActivity.this, "已完成初始化", Toast.LENGTH_LONG);
                    toast.show();
                    break;
            }
        }
    };

    /**
     * Handles action "888" broadcasts: string extra 888 carries status text shown as a toast and
     * mapped to connect (112) or disconnect (113); byte-array extra 999 carries received bytes for
     * FrameParser.
     */
    class ConnectStatusReceiver extends BroadcastReceiver { //连接广播
        @Override
        @SuppressLint("SimpleDateFormat")
        public void onReceive(Context context, Intent intent) {
            // Only handled while this screen is active (activeScreen == 1).
            if (GasTable.activeScreen == 1 && intent.getAction() == "888") {
                // Only the two exact texts below change state; any other text is only shown.
                if (intent.getStringExtra("888") != null) {
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("888"), Toast.LENGTH_LONG).show();
                    if (intent.getStringExtra("888").equals("连接异常,请重新连接")) {
                        uiHandler.sendEmptyMessage(113);
                    }
                    if (intent.getStringExtra("888").equals("已连接,可以操作仪器了")) {
                        Log.i("tag", "-----yilianjie");
                        uiHandler.sendEmptyMessage(112);
                        // Connect time, sequence number and battery level are reset right after
                        // 112 is queued, so they are already set when the handler runs that code.
                        GasTable.connectTime = System.currentTimeMillis();
                        sequenceNo = 0;
                        GasTable.batteryLevel = 0;
                    }
                }
                if (intent.getByteArrayExtra("999") != null) {
                    byte[] mData = intent.getByteArrayExtra("999");
                    try {
                        // Parse errors are printed and the bytes dropped, so one bad frame does
                        // not stop later ones.
                        FrameParser.onBytesReceived(mData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private ConnectStatusReceiver cReceiver = new ConnectStatusReceiver();

    public boolean hasYiQi = false;
    /**
     * threadRunning is both the loop condition of SamplingThread and the wait condition in
     * sendCommand, so clearing it ends the loop after the current send. sampling picks between the
     * startup reads and the polling cycle; the cycle fields time each polling round.
     */
    private boolean threadRunning = false;
    private boolean sampling = false;
    private long cycleStart = 0L;
    private long cycleDuration = 0L;
    private int cycleCounter = 0;

    /**
     * Startup phase: reads meter numbers and checks them, then full scale and control mode.
     * Sampling phase: sends queued frames, reads all three flows, spreads slower reads over a
     * ten-cycle counter, paces each cycle to about 1 s and posts refresh codes. Every exception is
     * printed and the loop continues, so a failed startup is retried from the top after 250 ms.
     */
    class SamplingThread extends Thread {
        @Override
        public void run() {
            super.run();
            threadRunning = true;
            while (threadRunning) {
                try {
                    if (sampling) {
                        // 先发送队列中的命令，再发送采样命令
                        if (commandQueue.size() > 0) {
                            // Queued frames go out before the reads, so a set point queued by the
                            // handler is sent within one cycle.
                            for (byte[] command; (command = commandQueue.poll()) != null; ) {
                                sendCommand(command);
                            }
                        }
                        // cycleStart is taken after the queue is drained, so time spent on queued
                        // frames is not counted against the 1 s pacing.
                        cycleStart = System.currentTimeMillis();
                        sendCommand(CommandFrames.buildReadFlowFrame((byte) 0x20));
                        sendCommand(CommandFrames.buildReadFlowFrame((byte) 0x21));
                        sendCommand(CommandFrames.buildReadFlowFrame((byte) 0x22));
                        // cycleCounter % 10 spreads the slower work over ten cycles of about 1 s
                        // each: 1 = battery read, 2 = alarm reads, 3 = error log, 4 = temperature check.
                        if ((cycleCounter % 10) == 1) {
                            sendCommand(CommandFrames.buildReadBatteryFrame());
                        }
                        if ((cycleCounter % 10) == 2) {
                            sendCommand(CommandFrames.buildReadAlarmFrame((byte) 0x20));
                            sendCommand(CommandFrames.buildReadAlarmFrame((byte) 0x21));
                            sendCommand(CommandFrames.buildReadAlarmFrame((byte) 0x22));
                        }
                        if ((cycleCounter % 10) == 3) { // 记录各流量计错误码
                            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
                            // One JSON object is reused for all three meters; each save overwrites
                            // the same four keys, so each saved entry holds the values of the
                            // meter just added.
                            JSONObject error = new JSONObject();
                            if (GasTable.alarmsA.length() > 0) {
                                error.put("时间", format.format(new Date()));
                                error.put("仪器号", GasTable.serialCode);
                                error.put("流量计编号", GasTable.itemsById.get(34).getNumber());
                                error.put("错误码", GasTable.alarmsA);
                                SdLogWriter.saveToSdCard(error);
                            }
                            if (GasTable.alarmsB.length() > 0) {
                                error.put("时间", format.format(new Date()));
                                error.put("仪器号", GasTable.serialCode);
                                error.put("流量计编号", GasTable.itemsById.get(33).getNumber());
                                error.put("错误码", GasTable.alarmsB);
                                SdLogWriter.saveToSdCard(error);
                            }
                            if (GasTable.alarmsN.length() > 0) {
                                error.put("时间", format.format(new Date()));
                                error.put("仪器号", GasTable.serialCode);
                                error.put("流量计编号", GasTable.itemsById.get(32).getNumber());
                                error.put("错误码", GasTable.alarmsN);
                                SdLogWriter.saveToSdCard(error);
                            }
                        }
                        // Board status and fan control run only once GasTable.loaded is true.
                        if ((cycleCounter % 10) == 4 && GasTable.loaded) {
                            sendCommand(CommandFrames.buildReadBoardStatusFrame());
                            float temperature = GasTable.sensorTemperature;
                            // Two-level control with a 38 / 29 gap. The fan-on frame is sent once
                            // above 38. The fan-off frame is sent once below 29, and only when
                            // fanRequest is 0. fanState records which of the two was sent last.
                            if (temperature > 38.0F) {
                                if (GasTable.fanState == 0) {
                                    sendCommand(CommandFrames.buildFanOnFrame((byte) 0xFF));
                                    GasTable.fanState = 1;
                                }
                            } else if (temperature < 29.0F && GasTable.fanState == 1 && GasTable.fanRequest == 0) {
                                sendCommand(CommandFrames.buildFanOffFrame());
                                GasTable.fanState = 0;
                            }
                            // A fanRequest of 1 turns the fan on whatever the temperature, and
                            // also keeps the fan-off branch above from firing.
                            if ((GasTable.fanState == 0) && (GasTable.fanRequest == 1)) {
                                sendCommand(CommandFrames.buildFanOnFrame((byte) 0xFF));
                                GasTable.fanState = 1;
                            }
                        }
                        cycleCounter++;  //循环次数
                        cycleDuration = System.currentTimeMillis() - cycleStart; //本轮发送命令耗时
                        // Pacing example: sends that took 300 ms leave a 700 ms sleep; a cycle
                        // over 1 s gets no sleep.
                        if (cycleDuration < 1000L) {
                            Thread.sleep(1000L - cycleDuration);
                        }
                        if (GasTable.hasAlarm) {
                            uiHandler.sendEmptyMessage(55);
                        }
                        // Code 111 is posted every cycle and code 55 only while an alarm is set,
                        // both after the pause.
                        uiHandler.sendEmptyMessage(111);
                        continue;
                    }
                    // 首次运行：读取流量计信息并校验
                    Thread.sleep(250);
                    sendCommand(CommandFrames.buildReadBoardStatusFrame());
                    sendCommand(CommandFrames.buildReadNumberFrame((byte) 0x20));
                    sendCommand(CommandFrames.buildReadNumberFrame((byte) 0x21));
                    sendCommand(CommandFrames.buildReadNumberFrame((byte) 0x22));
                    Log.i(TAG, "-----run2: " + GasTable.itemsById.size() + "---" + GasTable.timeout);
                    // The checksum adds the last two digits of each meter number and keeps the sum
                    // mod 100: numbers ending in 12, 34 and 56 give 102, so 2. A mismatch with
                    // GasTable.variant after applyVariantFromCode queues a disconnect. A number
                    // shorter than two characters or with non-digits throws, and startup is
                    // retried.
                    int serialSum = 0;
                    for (int channel = 32; channel <= 34; channel++) {
                        String serial = GasTable.itemsById.get(channel).getNumber().trim();
                        serialSum += Integer.parseInt(serial.substring(serial.length() - 2));
                        Log.i(TAG, "-----run3: " + serial);
                    }
                    int checksum = serialSum % 100;
                    Log.i(TAG, "-----run88: " + GasTable.variant + "---" + checksum);
                    GasTable.applyVariantFromCode();
                    Log.i(TAG, "-----run: " + GasTable.variant + "---" + checksum);
                    if (checksum != GasTable.variant) {
                        uiHandler.sendEmptyMessage(113);
                    }
                    // After a mismatch startup continues until code 113 clears threadRunning; from
                    // then each sendCommand returns after its first broadcast.
                    sendCommand(CommandFrames.buildReadFullScaleFrame((byte) 0x20));
                    sendCommand(CommandFrames.buildReadFullScaleFrame((byte) 0x21));
                    sendCommand(CommandFrames.buildReadFullScaleFrame((byte) 0x22));
                    sendCommand(CommandFrames.buildReadControlModeFrame((byte) 0x20));
                    sendCommand(CommandFrames.buildReadControlModeFrame((byte) 0x21));
                    sendCommand(CommandFrames.buildReadControlModeFrame((byte) 0x22));
                    // Mode frames are sent only when GasTable.controlMode exceeds 1, and the count is
                    // reset first.
                    if (GasTable.controlMode > 1) {
                        GasTable.controlMode = 0;
                        sendCommand(CommandFrames.buildModeFrame((byte) 0x20));
                        sendCommand(CommandFrames.buildModeFrame((byte) 0x21));
                        sendCommand(CommandFrames.buildModeFrame((byte) 0x22));
                    }
                    // Code 78 stores the instrument and its ranges; only then does sampling become
                    // true, so polling starts on the next loop pass.
                    uiHandler.sendEmptyMessage(78);
                    sampling = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            threadRunning = false;
        }

    }

    /**
     * Order matters: the receiver is registered before initViews, prefs exists only after
     * initViews so the NowActivity write must follow it, and bindButtonListeners needs the bound
     * views. The sampling thread object is created but not started; code 112 starts one on
     * connect. The progress dialog must exist before codes 99 and 102 run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "------GanRaoonCreate: ");
        setContentView(R.layout.activity_ganrao);
        // When GasTable.online is false, code 403 starts the service once the handler runs.
        if (!GasTable.online) {
            uiHandler.sendEmptyMessage(403);
        }
        requestQueue = Volley.newRequestQueue(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction("888");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cReceiver, intentFilter);
        }
        GasTable.hasAlarm = false;
        initViews();
        bindButtonListeners();

        prefs.writeInt("NowActivity", GasTable.activeScreen);
        sampling = false;
        threadRunning = false;

        samplingThread = new SamplingThread();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // Bluetooth is switched on at each creation of this screen.
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        bta.enable();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public boolean activityAlive = false;

    /**
     * Only unregisters the receiver; the sampling thread is stopped by codes 94 and 113, not here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityAlive = false;
        unregisterReceiver(cReceiver);
    }

    /**
     * Back asks for confirmation; code 50 then disconnects and finishes after 1 s. Other keys use
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ConfirmDialog confirmDialog = new ConfirmDialog(GanRaoActivity.this, "退出软件", "点击“是”将退出软件", uiHandler);
            confirmDialog.setNegativeText("否");
            confirmDialog.setPositiveButton("是", 50);
            confirmDialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returning to this screen after code 94 set activeScreen to 2 finishes it at once.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "------GanRaoonRestart: ");
        if (GasTable.activeScreen != 1) {
            finish();
        }
    }

    /**
     * Throws IllegalStateException once 128 commands are pending.
     */
    public void enqueueCommand(byte[] command) {
        // Used by the handler for set, clean and zero frames; they are sent on the sampling
        // thread, and only during its sampling phase.
        commandQueue.add(command);
    }
}
