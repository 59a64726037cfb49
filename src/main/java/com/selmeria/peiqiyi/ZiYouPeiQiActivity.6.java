package com.selmeria.peiqiyi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.selmeria.peiqiyi.adapter.PlanItemAdapter;
import com.selmeria.peiqiyi.chart.WaveformChart;
import com.selmeria.peiqiyi.dialog.ConfirmDialog;
import com.selmeria.peiqiyi.dialog.PrivacyPolicyDialog;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.Checksum;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.ScaleUtil;
import com.selmeria.peiqiyi.model.SortSettings;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class ZiYouPeiQiActivity extends Activity implements EasyPermissions.PermissionCallbacks {

    private LinearLayout contentLayout;
    private LinearLayout aLayout, bLayout, alarmLayout;
    private TextView connectButton, startButton, nextButton, detailView, gasUnitText, aNongduNowText, bNongduNowText;
    private TextView flowNowText, aNameText, bNameText, flowLabel, aNameShuText, bNameShuText, outputFlowText;
    private TextView aNameYuanText, bNameYuanText, nNameYuanText, aRateText, actionView, cShuLText, choiceView, dianliangText;
    private TextView aAdjustButton, bAdjustButton, baojingText, alarmText, deleteButton;
    private TextView editButton, applyButton, addButton, eighthLabelView;
    private LinearLayout controlButtonsLayout, bottomLayout;
    private PlanItemAdapter adapter;
    private ListView listView;
    private WaveformChart bluetoothHelper;
    private PreferenceStore prefs;
    private ProgressDialog progressDialog;

    private IntentFilter intentFilter;
    private ConnectionStatusReceiver connectionReceiver = new ConnectionStatusReceiver();
    private ScanWorkerThread workerThread;
    private boolean fangAnActive = false;
    public static int pendingCount = 0;
    public boolean isPaused = false;
    private RequestQueue requestQueue;
    public static List<ReadingMap> fangAnList = new ArrayList();
    public static ChannelReading channelA = new ChannelReading(), channelB = new ChannelReading(), gasN = new ChannelReading();
    public static List<JSONObject> jsonRecords = new ArrayList();
    public static int dataIndex = 0;
    static final String[] requiredPermissions2 = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                                                    "android.permission.READ_EXTERNAL_STORAGE",
                                                    "android.permission.BLUETOOTH",
                                                    "android.permission.BLUETOOTH_ADMIN"};
    public static boolean isRunning = false;

    public String nongduGeShi(float f, String str, String name) {
        // "NOW" readings get fewer decimals as they grow: 1234.5 becomes 1235, 123.456 becomes
        // 123.5, 12.3456 becomes 12.35, and 1.23456 becomes 1.235.
        if (name.equals("NOW")){
            if (f >= 1000) return Math.round(f) + "";
            if (f >= 100) return Math.round(f * 10) / 10f + "";
            if (f >= 10) return Math.round(f * 100) / 100f + "";
            return Math.round(f * 1000) / 1000f + "";
        } else if (name.equals("SET")){
            // Setpoints for channel N keep three decimals and all other channels keep two.
            if (str.equals("N")) return Math.round(f * 1000) / 1000f + "";
            else return Math.round(f * 100) / 100f + "";
        } else {
            float f2 = 0.1f;
            try {
                // Rounding precision follows the gas's deviation divided by 1000. A deviation of
                // 50 gives 0.05, so values get two decimals. If the lookup throws, the default of
                // 0.1 gives one decimal.
                f2 = GasTable.itemsById.get(gasNameToIndex(str)).getDeviation() / 1000f;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The threshold checks must stay in descending order, because the first check that
            // matches decides the precision.
            if (f2 >= 1) return Math.round(f) + "";
            if (f2 >= 0.1) return Math.round(f * 10) / 10f + "";
            if (f2 >= 0.01) return Math.round(f * 100) / 100f + "";
            if (f2 >= 0.001) return Math.round(f * 1000) / 1000f + "";
            return Math.round(f * 10000) / 10000f + "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ziyoupeiqi);
        char h = "0".charAt(0);
        for (int i = 0; i < 100; i++) {
            if (h == i) Log.i("ContentValues", "-------onCreate444: " + i);
        }
        Log.i("ContentValues", "----------onCreate: " + Checksum.jiaoyan("123456789", (short) -1));
        Log.i("ContentValues", "----------onCreate: " + Checksum.jiaoyan("052016320", (short) -1));
        requestQueue = Volley.newRequestQueue(this);

        // initLayout must run first because it creates prefs and the views that loadSavedState and
        // setupListeners use.
        initLayout();
        Log.i("ContentValues", "------onCreate:2 ");
        loadSavedState();
        setupListeners();
        // prefs exists only after initLayout has run.
        prefs.writeInt("NowActivity",GasTable.retries);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN); //隐藏状态栏
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON); //常亮不锁屏幕

        progressDialog = new ProgressDialog(this);

        // A new worker thread is created only when none exists. Calling start() on a thread that
        // was already started throws, so this block must run once per instance.
        if (!isPaused) {
            if (workerThread == null) {
                workerThread = new ScanWorkerThread();
            }
            workerThread.start();
        }

        // The privacy dialog is shown until the "yinsixieyi" flag is stored as true.
        if (!prefs.readBoolean("yinsixieyi")) {
            PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, messageHandler, prefs);
            privacyPolicyDialog.show();
        }
        // The update check runs only if all permissions are already granted. Otherwise it waits
        // for the permission callbacks.
        if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
            initAndCheckUpdate();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registerReceiver call at the end of initLayout. Registration happens
        // once per onCreate, so it is unregistered once here.
        unregisterReceiver(connectionReceiver);
    }
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK. Back asks for confirmation instead of closing, and every
        // other key goes to the default handling.
        if (i != 4) return super.onKeyDown(i, keyEvent);
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getResources().getString(R.string.TuiChuRuanJian),
                getResources().getString(R.string.DianJiShiJiangTuiChuRuanJian), messageHandler);
        confirmDialog.setNegativeText(getResources().getString(R.string.Fou));
        // Code 50 is the message sent to messageHandler when the user confirms exit.
        confirmDialog.setPositiveButton(getResources().getString(R.string.Shi), 50);
        confirmDialog.show();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This forwards the result so that EasyPermissions can invoke the PermissionCallbacks
        // methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // Returns the index of the last plan entry matching the current settings,
    // -1 if the plan is empty or has no matching entry, -2 if the plan does not fit the current channels.
    public int findRecordIndex() {
        // While the plan is inactive, the method returns -2 even if the list has entries.
        if (!fangAnActive) return -2;
        if (fangAnList.size() == 0) return -1;

        ReadingMap templist = fangAnList.get(0);

        // The first plan entry alone decides whether the plan fits. If channel A or B differs in
        // its passed flag, or N uses a different index, the plan is rejected with -2.
        if ((templist.getReading("A").isPassed() != channelA.isPassed())
                || (templist.getReading("B").isPassed() != channelB.isPassed())
                || (templist.getReading("N").getIndex() != gasN.getIndex())) {
            return -2;
        }

        if (channelA.isPassed() && channelB.isPassed()) {
            if (templist.getReading("A").getName2().equals(channelA.getName2())
                    && templist.getReading("B").getName2().equals(channelB.getName2())
                    && templist.getReading("A").getIndex() == channelA.getIndex()
                    && templist.getReading("B").getIndex() == channelB.getIndex()
                    && templist.getReading("N").getIndex() == gasN.getIndex()) {
                // If the measured concentrations differ, the method falls through to the final
                // return of -2.
                if (templist.getReading("A").getMeasuredConcentration() == channelA.getMeasuredConcentration()
                        && templist.getReading("B").getMeasuredConcentration() == channelB.getMeasuredConcentration()) {
                    int tempIndex = -1;
                    // The loop does not break, so when several entries match, the last one wins.
                    for (int m = 0; m < fangAnList.size(); m++) {
                        ReadingMap templist2 = fangAnList.get(m);
                        // Setpoints are compared as exact floats, so a value that was rounded
                        // differently will not match.
                        if (templist2.getReading("A").getSettingConcentration() == channelA.getSettingConcentration()
                                && templist2.getReading("B").getSettingConcentration() == channelB.getSettingConcentration()
                                && templist2.getReading("N").getSettingConcentration() == gasN.getSettingConcentration()) {
                            tempIndex = m;
                        }
                    }
                    return tempIndex;
                }
            } else return -2;
        } else if (channelA.isPassed() && !channelB.isPassed()) {
            if (templist.getReading("A").getName2().equals(channelA.getName2())) {
                if (templist.getReading("A").getMeasuredConcentration() == channelA.getMeasuredConcentration()) {
                    int tempIndex = -1;
                    for (int m = 0; m < fangAnList.size(); m++) {
                        ReadingMap templist2 = fangAnList.get(m);
                        if (templist2.getReading("A").getSettingConcentration() == channelA.getSettingConcentration()
                                && templist2.getReading("N").getSettingConcentration() == gasN.getSettingConcentration()) {
                            tempIndex = m;
                        }
                    }
                    return tempIndex;
                }
            } else return -2;
        } else if (!channelA.isPassed() && channelB.isPassed()) {
            if (templist.getReading("B").getName2().equals(channelB.getName2())) {
                if (templist.getReading("B").getMeasuredConcentration() == channelB.getMeasuredConcentration()) {
                    int tempIndex = -1;
                    for (int m = 0; m < fangAnList.size(); m++) {
                        ReadingMap templist2 = fangAnList.get(m);
                        if (templist2.getReading("B").getSettingConcentration() == channelB.getSettingConcentration()
                                && templist2.getReading("N").getSettingConcentration() == gasN.getSettingConcentration()) {
                            tempIndex = m;
                        }
                    }
                    return tempIndex;
                }
            } else return -2;
        } else {
            // With neither channel passed, only the N setpoint is compared.
            int tempIndex = -1;
            for (int m = 0; m < fangAnList.size(); m++) {
                ReadingMap templist2 = fangAnList.get(m);
                if (templist2.getReading("N").getSettingConcentration() == gasN.getSettingConcentration()) {
                    tempIndex = m;
                }
            }
            return tempIndex;
        }
        // This is reached only when the names and indices match but the measured concentration in
        // the first entry differs from the current one.
        return -2;
    }

    public void initLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The display metrics are stored in static GasTable fields so that other classes can size
        // themselves without a Context.
        GasTable.minGain = displayMetrics.density;
        GasTable.defaultIndex = displayMetrics.densityDpi;
        GasTable.contrast = displayMetrics.xdpi;
        GasTable.saturation = displayMetrics.ydpi;
        int heightPixels = displayMetrics.heightPixels;
        GasTable.unitScale = heightPixels;
        int widthPixels = displayMetrics.widthPixels;
        GasTable.precision = widthPixels;
        // unitScale holds the shorter screen side, precision the longer one
        if (heightPixels > widthPixels) {//如果最大高度大于最大宽度
            GasTable.unitScale = widthPixels;
            GasTable.precision = heightPixels;
        } else {
            GasTable.unitScale = heightPixels;
            GasTable.precision = widthPixels;
        }
        Log.i("ContentValues", "-----Init2: " + GasTable.unitScale + "_" + GasTable.precision);
        prefs = new PreferenceStore(this, "PeiQiYi");

        connectButton = this.findViewById(R.id.connect);
        startButton = this.findViewById(R.id.StartOrStop);
        nextButton = this.findViewById(R.id.Next);
        detailView = this.findViewById(R.id.YiQi_set);
        gasUnitText = this.findViewById(R.id.set);
        aNongduNowText = this.findViewById(R.id.Anongdu_now);
        bNongduNowText = this.findViewById(R.id.Bnongdu_now);
        flowNowText = this.findViewById(R.id.Flow_now);
        bluetoothHelper = new WaveformChart(this);
        controlButtonsLayout = this.findViewById(R.id.bianjiButtons);
        controlButtonsLayout.setVisibility(LinearLayout.GONE);
        alarmText = this.findViewById(R.id.yuanqiChange);
        deleteButton = this.findViewById(R.id.delete);
        aAdjustButton = this.findViewById(R.id.Achange);
        bAdjustButton = this.findViewById(R.id.Bchange);

        // This single LayoutParams object is shared by three views, so changing it for one view
        // changes all of them. With a short side of 1080, each view is 54 px square.
        ViewGroup.LayoutParams layoutParams = alarmText.getLayoutParams();
        layoutParams.height = GasTable.unitScale / 20;
        layoutParams.width = GasTable.unitScale / 20;
        alarmText.setLayoutParams(layoutParams);
        aAdjustButton.setLayoutParams(layoutParams);
        bAdjustButton.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams layoutParams6 = deleteButton.getLayoutParams();
        // With a short side of 1080, the delete button is 63 px square.
        layoutParams6.height = GasTable.unitScale / 17;
        layoutParams6.width = GasTable.unitScale / 17;
        deleteButton.setLayoutParams(layoutParams6);

        // The arrow icon shows the current sort direction: 0 shows the "jiang" drawable, and any
        // other value shows the "sheng" drawable.
        if (SortSettings.sortAFirst == 0) aAdjustButton.setBackgroundResource(R.drawable.ajiang);
        else aAdjustButton.setBackgroundResource(R.drawable.asheng);
        if (SortSettings.sortBFirst == 0) bAdjustButton.setBackgroundResource(R.drawable.bjiang);
        else bAdjustButton.setBackgroundResource(R.drawable.bsheng);

        aNameText = this.findViewById(R.id.Aname);
        bNameText = this.findViewById(R.id.Bname);
        flowLabel = this.findViewById(R.id.Nname);
        choiceView = this.findViewById(R.id.out);
        aNameShuText = this.findViewById(R.id.AnameShu);
        bNameShuText = this.findViewById(R.id.BnameShu);
        outputFlowText = this.findViewById(R.id.NnameShu);
        aNameYuanText = this.findViewById(R.id.AnameYuan);
        bNameYuanText = this.findViewById(R.id.BnameYuan);
        nNameYuanText = this.findViewById(R.id.NnameYuan);
        aRateText = this.findViewById(R.id.AShuL);
        actionView = this.findViewById(R.id.BShuL);
        cShuLText = this.findViewById(R.id.CShuL);
        baojingText = this.findViewById(R.id.baojing);
        dianliangText = this.findViewById(R.id.dianliang);
        aLayout = this.findViewById(R.id.Alayout);
        bLayout = this.findViewById(R.id.Blayout);
        bottomLayout = this.findViewById(R.id.Nlayout);
        alarmLayout = this.findViewById(R.id.alarmBack);
        // Text sizes go through ScaleUtil so that they follow the density stored above.
        aNongduNowText.setTextSize(ScaleUtil.scaleForDensity(25));
        aNameText.setTextSize(ScaleUtil.scaleForDensity(25));
        bNameText.setTextSize(ScaleUtil.scaleForDensity(25));
        bNongduNowText.setTextSize(ScaleUtil.scaleForDensity(25));
        flowNowText.setTextSize(ScaleUtil.scaleForDensity(25));
        flowLabel.setTextSize(ScaleUtil.scaleForDensity(25));
        aNameShuText.setTextSize(ScaleUtil.scaleForDensity(18));
        bNameShuText.setTextSize(ScaleUtil.scaleForDensity(18));
        outputFlowText.setTextSize(ScaleUtil.scaleForDensity(18));
        aNameYuanText.setTextSize(ScaleUtil.scaleForDensity(18));
        bNameYuanText.setTextSize(ScaleUtil.scaleForDensity(18));
        nNameYuanText.setTextSize(ScaleUtil.scaleForDensity(18));
        aRateText.setTextSize(ScaleUtil.scaleForDensity(18));
        actionView.setTextSize(ScaleUtil.scaleForDensity(18));
        cShuLText.setTextSize(ScaleUtil.scaleForDensity(18));
        ViewGroup.LayoutParams layoutParams2 = dianliangText.getLayoutParams();
        // The battery text width is taken from the longer side. At 1920 px it is 128 px.
        layoutParams2.width = GasTable.precision / 15;
        dianliangText.setLayoutParams(layoutParams2);

        // The name labels share one LayoutParams object and are one eighth of the short side,
        // which is 135 px at 1080.
        ViewGroup.LayoutParams layoutParams3 = aNameText.getLayoutParams();
        layoutParams3.height = GasTable.unitScale / 8;
        layoutParams3.width = GasTable.unitScale / 8;
        aNameText.setLayoutParams(layoutParams3);
        bNameText.setLayoutParams(layoutParams3);
        flowLabel.setLayoutParams(layoutParams3);
        ViewGroup.LayoutParams layoutParams4 = connectButton.getLayoutParams();
        // The main control buttons are one sixth of the short side, which is 180 px at 1080, and
        // all of them share one LayoutParams object.
        layoutParams4.height = GasTable.unitScale / 6;
        layoutParams4.width = GasTable.unitScale / 6;
        connectButton.setLayoutParams(layoutParams4);
        startButton.setLayoutParams(layoutParams4);
        nextButton.setLayoutParams(layoutParams4);
        detailView.setLayoutParams(layoutParams4);
        gasUnitText.setLayoutParams(layoutParams4);
        contentLayout = this.findViewById(R.id.drawLayout);
        // A fresh chart replaces the one created earlier, and only this instance is added to the
        // layout.
        bluetoothHelper = new WaveformChart(this);
        contentLayout.addView(bluetoothHelper);

        // The adapter is backed by the static fangAnList, so changes to the list must be followed
        // by a notify on the adapter.
        adapter = new PlanItemAdapter(this, fangAnList, messageHandler);
        listView = this.findViewById(R.id.listView);
        listView.setLongClickable(true);
        listView.setAdapter(adapter);
        eighthLabelView = this.findViewById(R.id.msg);
        editButton = this.findViewById(R.id.bianji);
        applyButton = this.findViewById(R.id.caidan);
        addButton = this.findViewById(R.id.tianjia);
        ViewGroup.LayoutParams layoutParams5 = editButton.getLayoutParams();
        layoutParams5.width = GasTable.unitScale / 10;
        layoutParams5.height = GasTable.unitScale / 10;
        editButton.setLayoutParams(layoutParams5);
        applyButton.setLayoutParams(layoutParams5);
        addButton.setLayoutParams(layoutParams5);
        // Message 403 is posted through the handler, so it is processed after onCreate returns.
        if (!GasTable.online) {
            messageHandler.sendEmptyMessage(403);
        }
        // The receiver listens for the "888" and "Auto650" actions. It stays registered until
        // onDestroy.
        intentFilter = new IntentFilter();
        intentFilter.addAction("888");
        intentFilter.addAction("Auto650");
        registerReceiver(connectionReceiver, intentFilter);
    }
}
