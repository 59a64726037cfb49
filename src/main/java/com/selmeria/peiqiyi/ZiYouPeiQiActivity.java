/*
 * Runs the free-mixing screen of a gas mixer with two source channels, A and B, and a diluent
 * channel N, whose meters are reached at addresses 0x20 to 0x22 through broadcasts with action
 * "88". Buttons, dialogs, the broadcast receiver and two background threads post message codes to
 * messageHandler, which changes the views on the main thread. The shared state lives in static
 * fields here and in GasTable: the channelA, channelB and gasN readings, the plan list fangAnList
 * with currentIndex, and runState. onCreate runs initLayout before initCache and setupListeners,
 * because initLayout creates prefs and the views those two use. Once connected, message 112 starts
 * the polling thread; its setup pass posts 78 to store the meter ranges, and each later cycle
 * posts 111 about once a second, while a second thread uploads queued records over Volley.
 */
package com.selmeria.peiqiyi;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selmeria.peiqiyi.adapter.PlanItemAdapter;
import com.selmeria.peiqiyi.chart.WaveformChart;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.ReadingMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;
import b.b.a.d.b_2;
import com.selmeria.peiqiyi.dialog.CollocateDialog;
import com.selmeria.peiqiyi.dialog.ConfirmDialog;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.FileCache;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.StackedTextBuilder;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import pub.devrel.easypermissions.EasyPermissions;
import android.view.MotionEvent;
import android.view.View;
import com.selmeria.peiqiyi.dialog.FileChooserDialog;
import com.selmeria.peiqiyi.dialog.FlowDialog;
import com.selmeria.peiqiyi.dialog.GasDialog;
import com.selmeria.peiqiyi.dialog.GasRatioDialog;
import com.selmeria.peiqiyi.dialog.InstrumentSetDialog;
import com.selmeria.peiqiyi.dialog.PlanNameDialog;
import com.selmeria.peiqiyi.dialog.SettingDialog;
import com.selmeria.peiqiyi.model.ReadingSorter;
import com.selmeria.peiqiyi.scan.DeviceScanDialog;
import android.bluetooth.BluetoothAdapter;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selmeria.peiqiyi.model.AppVersionInfo;
import com.selmeria.peiqiyi.model.HeaderStringRequest;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;
import com.selmeria.peiqiyi.model.LogWriter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selmeria.peiqiyi.dialog.PrivacyPolicyDialog;
import com.selmeria.peiqiyi.model.Checksum;
import com.selmeria.peiqiyi.model.ScaleUtil;
import com.selmeria.peiqiyi.model.ChannelSettings;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import com.selmeria.peiqiyi.model.FrameParser;
import com.selmeria.peiqiyi.model.SdLogWriter;

public class ZiYouPeiQiActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    /**
     * Plan files found by FileCache.listSystemFiles(). Message 92 refreshes it after a rename has
     * deleted the file under the old name, so the list holds the files that exist after the
     * rename.
     */
    public static List<File> fileList=new ArrayList<File>();
    private TextView connectButton;
    private TextView startButton;
    /**
     * The instance created here is not started in this class. Message 112 interrupts it and starts
     * a new PendingWorkerThread whenever pollRunning is false. A Java Thread can be started only
     * once, which is why every new connection gets a new object instead of restarting the old one.
     */
    private PendingWorkerThread pollThread=new PendingWorkerThread();
    /**
     * 0 while idle and 1 while a mix is running. Messages 95 and 96 flip it, the flow-check start
     * sets it to 1, the next button clears it before posting 96, and connect and disconnect (112,
     * 113) reset it to 0. addErrorRecord records, and message 111 computes output concentrations
     * and errors, only while it is 1.
     */
    public static int runState=0;
    /**
     * Position of the active row in fangAnList. findRecordIndex can also store -1 (no row matches
     * the current settings) or -2 (the plan does not fit the channels) here. saveState writes it
     * as "FangAnIndex", and initCache turns a stored value outside the list into 0.
     */
    public static int currentIndex=0;
    /**
     * Name of the active plan group. saveFangAn refuses to write while it is empty, and message 92
     * builds the path of the file to delete from the old value before it replaces it with the new
     * name.
     */
    public static String fangAnName="";
    /**
     * Shared plan rows, one ReadingMap per row with readings under "A", "B" and "N". Adapters are
     * built over this same list object, so rows added, cleared or sorted in place show after
     * notifyDataSetChanged without building a new adapter.
     */
    public static List<ReadingMap> fangAnList=new ArrayList<ReadingMap>();
    public static int planEditMode=0;
    /**
     * Runs the upload loop. onCreate creates and starts it once for each new activity.
     */
    private ScanWorkerThread uploadThread;
    private TextView nextButton;
    private TextView flowLabel;
    private TextView settingsButton;
    private TextView baojingText;
    private TextView bRateText;
    private TextView bSortButton;
    private LinearLayout aLayout;
    private LinearLayout bLayout;
    private LinearLayout bottomLayout;
    private TextView aSortButton;
    private PlanItemAdapter planAdapter;
    /**
     * Row positions selected while editing the plan group. Messages 91 and 93 fill it with 1-based
     * positions of every row, so a group of three rows gives 1, 2 and 3.
     */
    public static List<Integer> selectedIndices=new ArrayList<Integer>();
    private ListView listView;
    /**
     * True while the screen works on a plan group. It decides whether saveState writes the whole
     * plan list or the single A, B and N settings, whether logAction writes the plan name, and
     * findRecordIndex returns -2 at once when it is false.
     */
    private boolean fangAnActive=false;
    private boolean deviceConnected=false;
    private boolean aAdjustMode=false;
    private boolean bAdjustMode=false;
    public static boolean isRunning=false;
    /**
     * Volley queue created in onCreate before anything adds to it. The update check and the upload
     * thread add requests from background threads; Volley runs them itself and hands each response
     * or error to its listener on the main thread.
     */
    private RequestQueue requestQueue;

    private TextView editButton;
    private TextView openPlanButton;
    private TextView addButton;
    /**
     * Range of channel A, which message 60, the add button and calculateFlowSplit compare flows
     * against. Message 78 saves it with bMax and nMax in prefs under the serial code followed by
     * "Amax", "Bmax" or "Nmax", so initCache can restore them before the next connection; the
     * start button recomputes all three from the gas factors.
     */
    public static float aMax=0;
    public static float bMax=0;
    public static float nMax=0;
    private PreferenceStore prefs;
    /**
     * Permissions checked by EasyPermissions before connecting and before opening the settings
     * dialog. If any is missing, the tap posts message 2 instead, and takePermissions asks for the
     * whole list at once.
     */
    public static String[] requiredPermissions =  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.INTERNET
    };
    public static String[] permissionsCopy = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.INTERNET    };
    /**
     * Reset to 0 when the receiver gets the exact connected text.
     */
    private static int reconnectCount=0;

    static final String[] requiredPermissions2 =
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN };

    /**
     * Epoch milliseconds of the last record addErrorRecord kept. It starts at 0, so the first call
     * made while runState is 1 is written, because the elapsed time is then far above 60 s.
     */
    public static Long lastRecordTime=0L;
    /**
     * Live settings and readings of channel A, read and written by the handler, the plan code,
     * logAction and addSendList. Its meter is entry 34 of GasTable.itemsById through
     * gasNameToAddress; channelB uses 33 and gasN uses 32.
     */
    public static ChannelReading channelA =new ChannelReading();
    public static ChannelReading channelB =new ChannelReading();
    /**
     * Diluent channel. Its setting concentration holds the requested output flow in SL/min, and
     * message 111 stores the measured total output in whole mL/min as its source concentration, so
     * unlike channelA and channelB its concentration fields carry flows.
     */
    public static ChannelReading gasN =new ChannelReading();
    /**
     * Counts completed polling cycles. The polling thread takes its value modulo 10 to spread the
     * extra reads, so the battery, alarm, error-log and status steps each run once in ten cycles.
     */
    public static int cycleCounter =0;
    private TextView aNongduText;
    private TextView bNongduText;

    private TextView sourceChangeButton;
    /**
     * Synchronized lists: the upload loop reads them while the main thread adds and removes.
     */
    static List<JSONObject> sendList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records kept by addErrorRecord while mixing. The upload loop posts the first entry and takes
     * it out only in the success callback, which then deletes that record's ".ERROR" cache file; a
     * failed post leaves it at the head for the next pass.
     */
    public  static List<JSONObject> errorRecords=Collections.synchronizedList(new ArrayList<JSONObject>());
    /**
     * Formats the "time" and "StartTime" fields of upload records to the second. The upload
     * callbacks build cache file names from the "time" text, so that text must stay the same
     * between writing and deleting a record.
     */
    public static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private TextView deleteButton;
    private WaveformChart waveformChart;
    private LinearLayout contentLayout;
    private LinearLayout alarmLayout;
    private LinearLayout chartLayout;
    private IntentFilter intentFilter;
    /**
     * Created in onCreate after initLayout. Message 99 shows it, not cancelable, for the 5 s of
     * zeroing, and message 102 dismisses it.
     */
    private ProgressDialog progressDialog;
    public static int startState=0;//仪器是否已启动,0没启动,1已启动
    /**
     * Restored from the "getYiQi" preference in initCache and set to true by message 78 once the
     * meter ranges have been stored.
     */
    public static boolean yiQiLoaded=false;//是否已读取仪器的最大流量
    static List<JSONObject> currentCache = new ArrayList<>();
    private TextView detailButton;//仪器设置
    private TextView lastButton;
    private TextView aNowText;//A实时
    private TextView bNowText;//B实时
    private TextView nNowText;//N实时
    private TextView aGasText;//A气体名
    private TextView bGasText;//B气体名
    private TextView aOutText;//A出气浓度
    private TextView bOutText;//B出气浓度
    private TextView outFlowText;//输出流量
    private TextView aSourceText;//A源浓度
    private TextView bSourceText;//B源浓度
    private TextView diluentText;//零气
    private TextView aFlowText;
    private TextView bFlowText;
    private TextView nFlowText;
    private LinearLayout topLayout;
    /**
     * Adapter currently bound to listView. Several paths replace it, with fangAnList when the
     * group is shown or with a new empty list when it is hidden, so notifyDataSetChanged works on
     * whichever list is bound at that moment.
     */
    private PlanItemAdapter adapter;
    private LinearLayout listLayout;
    private TextView titleText;
    private ScanWorkerThread dataThread;
    /**
     * True while the polling loop should keep running. sendCommand waits for a reply only while it
     * is true, so clearing it both ends the loop after its current step and releases a thread
     * stuck waiting for a reply.
     */
    private boolean pollRunning = false;
    /**
     * While false, the polling thread runs its setup pass instead of normal cycles. Connect (112)
     * and disconnect (113) both clear it, so every new connection reads the meter numbers, full
     * scales and control modes again.
     */
    private boolean meterSetupDone = false;
    private boolean fangXianQQ = false;
    private boolean isAddSe = false;
    /**
     * Main-thread dispatcher for every message code used in this class. It is built during field
     * setup, which runs on the main thread, so background threads post here to change views. Codes
     * 1 to 4 cover the download page, permissions and consent, 50 to 60 exit and alarms, 78 to 102
     * ranges, plans, mixing and meter commands, 111 to 122 polling updates and connection, and 403
     * and 404 the service and device choice.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            ConfirmDialog confirmDialog;
            Thread thread;
            super.handleMessage(message);
            switch (message.what)
            {
                case 1:
                {
                    // Opens the fixed download address of the app package with ACTION_VIEW, so
                    // whichever app handles such links shows it; nothing in this activity changes.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse("http://downloads.example/Public/Upload/Peiqiyi.apk"));
                    startActivity(intent);
                    break;
                }
                case 2://权限申请
                    takePermissions();
                    break;
                case 3:
                    initAndCheckUpdate();
                    break;
                // Consent dialog shown before the system permission request. Its positive button
                // carries code 2, so agreeing leads to takePermissions.
                case 4:
                    confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, "APP权限申请","APP使用低功耗蓝牙连接仪器，需要使用定位权限。APP存储测试数据需要读写权限。", messageHandler);
                    confirmDialog.setNegativeText("不同意");
                    confirmDialog.setPositiveButton("同意", 2);
                    confirmDialog.show();
                    break;
                // Exit sequence, posted by the back-key dialog. 113 closes the link and resets the
                // state at once, and finish follows 1 s later through 51, so the activity is still
                // alive while the close broadcast goes out.
                case 50:
                    messageHandler.sendEmptyMessage(113);
                    thread = new Thread(new Runnable(){public void run()
                    {
                        try
                        {
                            Thread.sleep(1000L);
                            messageHandler.sendEmptyMessage(51);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }});
                    thread.start();
                    break;
                case 51:
                    finish();
                    break;
                // Blinks the alarm area: the alert background now and the normal one 500 ms later
                // through 56. The polling thread posts 55 once a cycle while GasTable.hasAlarm is
                // set, so the area flashes about once a second until the alarm clears.
                case 55:
                    alarmLayout.setBackgroundResource(R.drawable.gridback4);
                    new Thread(new Runnable(){public void run()
                    {
                        try
                        {
                            Thread.sleep(500L);
                            messageHandler.sendEmptyMessage(56);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }}).start();
                    break;
                case 56:
                    alarmLayout.setBackgroundResource(R.drawable.gridback);
                    break;
                // Range check of the required flows in mL/min, which are setting over source times
                // the output. Example: A at 10 ppm from a 100 ppm source with a 1 SL/min output
                // needs 10 / 100 × 1 × 1000 = 100 mL/min. Both source flows are computed even for
                // an unused channel, but only used channels enter the test.
                case 60:
                {
                    // 检查各路流量是否超出量程（或低于量程的2%）
                    float needFlowA = channelA.getSettingConcentration()/channelA.getMeasuredConcentration()*gasN.getSettingConcentration()*1000;
                    // With a source of 0 and a non-zero setting the float division gives Infinity
                    // instead of throwing; Infinity is above any finite range, so such a channel
                    // counts as out of range.
                    float needFlowB = channelB.getSettingConcentration()/channelB.getMeasuredConcentration()*gasN.getSettingConcentration()*1000;
                    float needFlowN;
                    boolean outOfRange;
                    // The diluent gets what the used sources leave, then is scaled for its meter:
                    // ×1.42 for diluent index 1 or 2 and ×1.001 for other non-zero indexes, the
                    // same factors the start button applies to the N range. Example: A alone at
                    // 100 mL/min of a 1000 mL/min output leaves 900, or 1278 with index 1. Every
                    // flow tested must lie between 2% of its range and the range itself.
                    if (channelA.isUsed() && channelB.isUsed()) {
                        needFlowN = gasN.getSettingConcentration() * 1000 - needFlowA - needFlowB;
                        if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            needFlowN = (float) (needFlowN * 1.42);
                        } else if (gasN.getIndex() != 0) {
                            needFlowN = (float) (needFlowN * 1.001);
                        }
                        outOfRange = needFlowA > aMax || needFlowA < aMax * 0.02 || needFlowB > bMax || needFlowB < bMax * 0.02 || needFlowN > nMax || needFlowN < nMax * 0.02;
                    } else if (channelA.isUsed() && !channelB.isUsed()) {
                        needFlowN = gasN.getSettingConcentration()*1000 - needFlowA;
                        if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            needFlowN = (float) (needFlowN * 1.42);
                        } else if (gasN.getIndex() != 0) {
                            needFlowN = (float) (needFlowN * 1.001);
                        }
                        outOfRange = needFlowA > aMax || needFlowA < aMax * 0.02 || needFlowN > nMax || needFlowN < nMax * 0.02;
                    } else if (!channelA.isUsed() && channelB.isUsed()) {
                        needFlowN = gasN.getSettingConcentration()*1000 - needFlowB;
                        if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            needFlowN = (float) (needFlowN * 1.42);
                        } else if (gasN.getIndex() != 0) {
                            needFlowN = (float) (needFlowN * 1.001);
                        }
                        outOfRange = needFlowB > bMax || needFlowB < bMax * 0.02 || needFlowN > nMax || needFlowN < nMax * 0.02;
                    } else {
                        needFlowN = gasN.getSettingConcentration()*1000;
                        if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            needFlowN = (float) (needFlowN * 1.42);
                        } else if (gasN.getIndex() != 0) {
                            needFlowN = (float) (needFlowN * 1.001);
                        }
                        outOfRange = needFlowN > nMax || needFlowN < nMax * 0.02;
                    }
                    // hasAlarm is set true when a flow is out of range and false otherwise. The
                    // alarm background follows the same result.
                    if (outOfRange) {
                        alarmLayout.setBackgroundResource(R.drawable.gridback4);
                        GasTable.hasAlarm = true;
                    } else {
                        alarmLayout.setBackgroundResource(R.drawable.gridback);
                        GasTable.hasAlarm = false;
                    }
                    break;
                }
                case 78:
                    // Saves the ranges per serial code so initCache can rebuild meter entries 32
                    // to 34 from prefs on the next start. Entries 34, 33 and 32 are dereferenced
                    // directly, so they must already be in itemsById; the setup pass posts 78
                    // after sending the full-scale reads for 0x20 to 0x22.
                    prefs.writeBoolean("getYiQi", true);
                    prefs.writeString("YiQiHao", GasTable.serialCode);
                    prefs.writeFloat(GasTable.serialCode + "Amax", GasTable.itemsById.get(34).getRange());
                    prefs.writeFloat(GasTable.serialCode + "Bmax", GasTable.itemsById.get(33).getRange());
                    prefs.writeFloat(GasTable.serialCode + "Nmax", GasTable.itemsById.get(32).getRange());
                    yiQiLoaded=true;
                    // Until this runs, aMax, bMax and nMax are 0, and the range checks treat
                    // every flow as out of range.
                    aMax = GasTable.itemsById.get(34).getRange();
                    bMax = GasTable.itemsById.get(33).getRange();
                    nMax = GasTable.itemsById.get(32).getRange();
                    break;
                case 79:
                {
                    // Clears the queue and pollRunning flag before handing over to GanRaoActivity. The
                    // broadcast is sent 1 s later, only if still connected, after this activity
                    // has finished.
                    GasTable.activeScreen=1;
                    // Setting activeScreen to 1 first means this activity's receiver, which acts
                    // only when it is 2, stops handling broadcasts during the hand-over.
                    Intent ganRao = new Intent(ZiYouPeiQiActivity.this, GanRaoActivity.class);
                    startActivity(ganRao);
                    pollRunning=false;
                    commandQueue.clear();
                    new Thread(new Runnable()
                    {public void run()
                    {
                        try
                        {
                            Thread.sleep(1000L);
                            if (GasTable.connectState ==1)
                            {
                                Intent broadcast1 = new Intent();
                                broadcast1.setAction("888");
                                broadcast1.putExtra("888", "已连接,可以操作仪器了");
                                sendBroadcast(broadcast1);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    }).start();
                    finish();
                    break;
                }
                case 80:
                {
                    // The path of the chosen plan file arrives as a string in obj. loadFangAnFile
                    // already resets currentIndex and copies the first row; this case marks the
                    // group active even if the file did not parse, picks the next-button image,
                    // and returns without saving state when the list is empty. Example: a single
                    // row gives bt_next1, because there is no next row to move to.
                    String readStr = (String)message.obj;
                    loadFangAnFile(new File(readStr));
                    fangAnActive=true;
                    if (GasTable.connectState ==1)
                    {
                        currentIndex=0;
                        if (fangAnList.size() < 2 || currentIndex <= -1)
                        {
                            nextButton.setBackgroundResource(R.drawable.bt_next1);
                        }
                        else
                        {
                            nextButton.setBackgroundResource(R.drawable.bt_next2);
                        }
                    }
                    else
                    {
                        nextButton.setBackgroundResource(R.drawable.bt_next);
                    }
                    if (fangAnList.size() == 0)
                    {
                        return;
                    }
                    Log.i("ContentValues", "-----HHHhandleMessage: " + currentIndex +"__"+fangAnList.size());
                    // Every field of the current plan row is copied into the shared channel
                    // objects. The isUsed flags are set both before and after the other fields.
                    channelA.setUsed(fangAnList.get(currentIndex).getReading("A").isUsed());
                    channelA.setName(fangAnList.get(currentIndex).getReading("A").getName());
                    channelA.setIndex(fangAnList.get(currentIndex).getReading("A").getIndex());
                    channelA.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("A").getMeasuredConcentration());
                    channelA.setSettingConcentration(fangAnList.get(currentIndex).getReading("A").getSettingConcentration());
                    channelA.setShowUnitState(fangAnList.get(currentIndex).getReading("A").getShowUnitState());
                    channelA.setFactor(fangAnList.get(currentIndex).getReading("A").getFactor());
                    channelA.setSourceUnit(fangAnList.get(currentIndex).getReading("A").getSourceUnit());
                    channelA.setOutputUnit(fangAnList.get(currentIndex).getReading("A").getOutputUnit());
                    channelA.setUsed(fangAnList.get(currentIndex).getReading("A").isUsed());
                    channelB.setUsed(fangAnList.get(currentIndex).getReading("B").isUsed());
                    channelB.setName(fangAnList.get(currentIndex).getReading("B").getName());
                    channelB.setIndex(fangAnList.get(currentIndex).getReading("B").getIndex());
                    channelB.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("B").getMeasuredConcentration());
                    channelB.setSettingConcentration(fangAnList.get(currentIndex).getReading("B").getSettingConcentration());
                    channelB.setShowUnitState(fangAnList.get(currentIndex).getReading("B").getShowUnitState());
                    channelB.setFactor(fangAnList.get(currentIndex).getReading("B").getFactor());
                    channelB.setSourceUnit(fangAnList.get(currentIndex).getReading("B").getSourceUnit());
                    channelB.setOutputUnit(fangAnList.get(currentIndex).getReading("B").getOutputUnit());
                    channelB.setUsed(fangAnList.get(currentIndex).getReading("B").isUsed());
                    gasN.setName(fangAnList.get(currentIndex).getReading("N").getName());
                    gasN.setIndex(fangAnList.get(currentIndex).getReading("N").getIndex());
                    gasN.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("N").getMeasuredConcentration());
                    gasN.setSettingConcentration(fangAnList.get(currentIndex).getReading("N").getSettingConcentration());
                    // This case shows the setting and source values as stored, without rounding,
                    // while messages 81 and 97 pass them through nongduGeShi. The live line shows
                    // getSourceConcentration, the last output computed by message 111.
                    if (channelA.isUsed()) {
                        if (channelA.getShowUnitState() == 0) {
                            aGasText.setText(StackedTextBuilder.buildSpannable(channelA.getName()));
                            aGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelA.getShowUnitState() == 1) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelA.getShowUnitState() == 2) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelA.getOutputUnit() == 1 ) {
                            if (channelA.getShowUnitState() == 0) {
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+channelA.getSettingConcentration()+"mg/m³");
                                aNowText.setText(channelA.getSourceConcentration() + "mg/m³");
                            } else {
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+channelA.getSettingConcentration()+"mgc/m³");
                                aNowText.setText(channelA.getSourceConcentration() + "mgc/m³");
                            }
                        } else if (channelA.getOutputUnit() == 2) {
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+channelA.getSettingConcentration()+"ppb");
                            aNowText.setText(channelA.getSourceConcentration() + "ppb");
                        } else {
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+channelA.getSettingConcentration()+"ppm");
                            aNowText.setText(channelA.getSourceConcentration() + "ppm");
                        }

                        if (channelA.getSourceUnit() == 1) {
                            if (channelA.getShowUnitState() == 0) {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+channelA.getMeasuredConcentration()+"mg/m³");
                            } else {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+channelA.getMeasuredConcentration()+"mgc/m³");
                            }
                        } else if (channelA.getSourceUnit() == 2) {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+channelA.getMeasuredConcentration()+"ppb");
                        } else {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+channelA.getMeasuredConcentration()+"ppm");
                        }
                    } else {
                        aGasText.setText("- -");
                        aGasText.setBackgroundResource(R.drawable.gasback2);
                        aSourceText.setText(getResources().getString(R.string.Ayuan) + "：- -");
                        aOutText.setText(getResources().getString(R.string.Achu) + "：- -");
                    }

                    if (channelB.isUsed()) {
                        if (channelB.getShowUnitState() == 0) {
                            bGasText.setText(StackedTextBuilder.buildSpannable(channelB.getName()));
                            bGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelB.getShowUnitState() == 1) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelB.getShowUnitState() == 2) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelB.getOutputUnit() == 1) {
                            if (channelB.getShowUnitState() == 0) {
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+channelB.getSettingConcentration()+"mg/m³");
                                bNowText.setText(channelB.getSourceConcentration() + "mg/m³");
                            } else {
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+channelB.getSettingConcentration()+"mgc/m³");
                                bNowText.setText(channelB.getSourceConcentration() + "mgc/m³");
                            }
                        } else if (channelB.getOutputUnit() == 2) {
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+channelB.getSettingConcentration()+"ppb");
                            bNowText.setText(channelB.getSourceConcentration() + "ppb");
                        } else {
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+channelB.getSettingConcentration()+"ppm");
                            bNowText.setText(channelB.getSourceConcentration() + "ppm");
                        }

                        if (channelB.getSourceUnit() == 1) {
                            if (channelB.getShowUnitState() == 0) {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+channelB.getMeasuredConcentration()+"mg/m³");
                            } else {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+channelB.getMeasuredConcentration()+"mgc/m³");
                            }
                        } else if (channelB.getSourceUnit() == 2) {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "："+channelB.getMeasuredConcentration()+"ppb");
                        } else {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "："+channelB.getMeasuredConcentration()+"ppm");
                        }
                    } else {
                        bGasText.setText("- -");
                        bGasText.setBackgroundResource(R.drawable.gasback2);
                        bSourceText.setText(getResources().getString(R.string.Byuan) + "：- -");
                        bOutText.setText(getResources().getString(R.string.Bchu) + "：- -");
                    }

                    if (gasN.getIndex() == 0) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：N₂");
                    } else if (gasN.getIndex() == 1) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：Ar");
                    } else if (gasN.getIndex() == 2) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：He");
                    } else if (gasN.getIndex() == 3) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：空气");
                    }
                    outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang)+"："+gasN.getSettingConcentration()+"SL/min");
                    // Saves the loaded row's state so initCache restores the same plan and row
                    // after a restart.
                    saveState();
                    break;
                }
                case 81:
                {
                    // Row chosen in the list; arg1 is its position. The setpoints, names, diluent
                    // index, sources, units, factors and used flags are copied into the shared
                    // channels, while the A and B gas indexes and the diluent name and measured
                    // value keep their earlier values.
                    currentIndex = message.arg1;
                    ReadingMap item = fangAnList.get(currentIndex);
                    channelA.setSettingConcentration(item.getReading("A").getSettingConcentration());
                    channelB.setSettingConcentration(item.getReading("B").getSettingConcentration());
                    gasN.setSettingConcentration(item.getReading("N").getSettingConcentration());
                    channelA.setName(item.getReading("A").getName());
                    channelB.setName(item.getReading("B").getName());
                    gasN.setIndex(item.getReading("N").getIndex());
                    channelA.setMeasuredConcentration(item.getReading("A").getMeasuredConcentration());
                    channelB.setMeasuredConcentration(item.getReading("B").getMeasuredConcentration());
                    channelA.setUsed(item.getReading("A").isUsed());
                    channelB.setUsed(item.getReading("B").isUsed());
                    channelA.setSourceUnit(item.getReading("A").getSourceUnit());
                    channelB.setSourceUnit(item.getReading("B").getSourceUnit());
                    channelA.setOutputUnit(item.getReading("A").getOutputUnit());
                    channelB.setOutputUnit(item.getReading("B").getOutputUnit());
                    channelA.setShowUnitState(item.getReading("A").getShowUnitState());
                    channelB.setShowUnitState(item.getReading("B").getShowUnitState());
                    channelA.setFactor(item.getReading("A").getFactor());
                    channelB.setFactor(item.getReading("B").getFactor());
                    if (channelA.isUsed()) {
                        if (channelA.getShowUnitState() == 0) {
                            aGasText.setText(StackedTextBuilder.buildSpannable(channelA.getName()));
                            aGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelA.getShowUnitState() == 1) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelA.getShowUnitState() == 2) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        // No flow has been reported for the new row yet, so the live values start
                        // at "0.0" in the output unit. ppb multiplies the setting by 1000, so 0.05
                        // ppm shows as 50 ppb; mg/m³ multiplies by the factor, so 10 ppm with
                        // factor 2.857 shows 28.57. SET style rounds A and B to two decimals.
                        if (channelA.getOutputUnit() == 1) {
                            if (channelA.getShowUnitState() == 0) {
                                aNowText.setText("0.0" + "mg/m³");
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+ nongduGeShi(channelA.getSettingConcentration() * channelA.getFactor(), "A", "SET") + "mg/m³");
                            } else {
                                aNowText.setText("0.0" + "mgc/m³");
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+nongduGeShi(channelA.getSettingConcentration() * channelA.getFactor(), "A", "SET") + "mgc/m³");
                            }
                        } else if (channelA.getOutputUnit() == 2) {
                            aNowText.setText("0.0" + "ppb");
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+ nongduGeShi(channelA.getSettingConcentration() * 1000, "A", "SET") + "ppb");
                        } else {
                            aNowText.setText("0.0" + "ppm");
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+ nongduGeShi(channelA.getSettingConcentration(), "A", "SET") + "ppm");
                        }

                        if (channelA.getSourceUnit() == 1) {
                            if (channelA.getShowUnitState() == 0) {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ nongduGeShi(channelA.getMeasuredConcentration() * channelA.getFactor(), "A", "SET") + "mg/m³");
                            } else {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ nongduGeShi(channelA.getMeasuredConcentration() * channelA.getFactor(), "A", "SET") + "mgc/m³");
                            }
                        } else if (channelA.getSourceUnit() == 2) {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ nongduGeShi(channelA.getMeasuredConcentration() * 1000, "A", "SET") + "ppb");
                        } else {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ nongduGeShi(channelA.getMeasuredConcentration(), "A", "SET") + "ppm");
                        }

                    } else {
                        aGasText.setText("- -");
                        aGasText.setBackgroundResource(R.drawable.gasback2);
                        aNowText.setText("- -");
                        aSourceText.setText(getResources().getString(R.string.Ayuan) + "：- -");
                        aOutText.setText(getResources().getString(R.string.Achu) + "：- -");
                    }

                    if (channelB.isUsed()) {
                        if (channelB.getShowUnitState() == 0) {
                            bGasText.setText(StackedTextBuilder.buildSpannable(channelB.getName()));
                            bGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelB.getShowUnitState() == 1) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelB.getShowUnitState() == 2) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelB.getOutputUnit() == 1) {
                            if (channelB.getShowUnitState() == 0) {
                                bNowText.setText("0.0" + "mg/m³");
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+ nongduGeShi(channelB.getSettingConcentration() * channelB.getFactor(), "B", "SET") + "mg/m³");
                            } else {
                                bNowText.setText("0.0" + "mgc/m³");
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+ nongduGeShi(channelB.getSettingConcentration() * channelB.getFactor(), "B", "SET") + "mgc/m³");
                            }
                        } else if (channelB.getOutputUnit() == 2) {
                            bNowText.setText("0.0" + "ppb");
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+ nongduGeShi(channelB.getSettingConcentration() * 1000, "B", "SET") + "ppb");
                        } else {
                            bNowText.setText("0.0" + "ppm");
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+ nongduGeShi(channelB.getSettingConcentration(), "B", "SET") + "ppm");
                        }

                        if (channelB.getSourceUnit() == 1) {
                            if (channelB.getShowUnitState() == 0) {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ nongduGeShi(channelB.getMeasuredConcentration() * channelB.getFactor(), "B", "SET") + "mg/m³");
                            } else {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ nongduGeShi(channelB.getMeasuredConcentration() * channelB.getFactor(), "B", "SET") + "mgc/m³");
                            }
                        } else if (channelB.getSourceUnit() == 2) {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ nongduGeShi(channelB.getMeasuredConcentration() * 1000, "B", "SET") + "ppb");
                        } else {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ nongduGeShi(channelB.getMeasuredConcentration(), "B", "SET") + "ppm");
                        }
                    } else {
                        bGasText.setText("- -");
                        bGasText.setBackgroundResource(R.drawable.gasback2);
                        bNowText.setText("- -");
                        bSourceText.setText(getResources().getString(R.string.Byuan) + "：- -");
                        bOutText.setText(getResources().getString(R.string.Bchu) + "：- -");
                    }
                    flowLabel.setText(getResources().getString(R.string.LiuLiang));
                    outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang)+"："+gasN.getSettingConcentration()+"SL/min");
                    adapter.notifyDataSetChanged();
                    // Next-button image: bt_next1 on the last row, bt_next2 while later rows
                    // remain, bt_next when disconnected. Example: the second of three rows (index
                    // 1) gives bt_next2.
                    if (GasTable.connectState ==1)
                    {
                        if (currentIndex == fangAnList.size() - 1)
                        {
                            nextButton.setBackgroundResource(R.drawable.bt_next1);
                        }
                        else if (currentIndex < fangAnList.size() - 1)
                        {
                            if (currentIndex > -1)
                            {
                                nextButton.setBackgroundResource(R.drawable.bt_next2);
                            }
                            else
                            {
                                nextButton.setBackgroundResource(R.drawable.bt_next1);
                            }
                        }
                    }
                    else
                    {
                        nextButton.setBackgroundResource(R.drawable.bt_next);
                    }
                    break;
                }
                case 88:
                    // Writes the current group to its file first if prefs mark it unsaved, so
                    // starting a new group keeps the old one. The new name then replaces the old
                    // one, the shared list is emptied in place and add mode starts, so the next
                    // add tap stores the current settings as the first row.
                    if (!prefs.readBoolean("isFangAnSave") && saveFangAn())
                    {
                        prefs.writeBoolean("isFangAnSave", true);
                    }
                    fangAnName = (String)message.obj;
                    fanganNameView.setText(fangAnName);
                    fangAnList.clear();
                    adapter = new PlanItemAdapter(ZiYouPeiQiActivity.this, fangAnList, messageHandler);
                    listView.setAdapter(adapter);
                    currentIndex = 0;
                    fangAnActive = true;
                    addButton.setBackgroundResource(R.drawable.tianjia2);
                    isAddMode =true;
                    nextButton.setBackgroundResource(R.drawable.bt_next);
                    break;
                case 90:
                {
                    // Applies the map's values to every row: the A and B sources only where that
                    // channel is used in the row, the output flow and diluent index to all rows.
                    // "PingHengQi" is unboxed into a float and then truncated, so 1.0 becomes
                    // diluent index 1; a missing "PingHengQi" key throws while unboxing.
                    Map map = (Map)message.obj;
                    for(int i=0; i<fangAnList.size();i++)
                    {
                        if(fangAnList.get(i).getReading("A").isUsed())
                            fangAnList.get(i).getReading("A").setMeasuredConcentration((Float)map.get("Ayuan"));
                        if(fangAnList.get(i).getReading("B").isUsed())
                            fangAnList.get(i).getReading("B").setMeasuredConcentration((Float)map.get("Byuan"));
                        fangAnList.get(i).getReading("N").setSettingConcentration((Float)map.get("Nshu"));
                        float diluentIndex=(Float)map.get("PingHengQi");
                        fangAnList.get(i).getReading("N").setIndex((int)diluentIndex);
                    }
                    // Both the preferences and the group file are written before the live channels
                    // and views change, so the rows on disk already hold the new values if a later
                    // step throws.
                    saveState();
                    saveFangAn();
                    if(channelA.isUsed())
                    {
                        channelA.setMeasuredConcentration((Float)map.get("Ayuan"));
                        aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ (channelA.getMeasuredConcentration())+ "ppm");
                    }
                    if(channelB.isUsed())
                    {
                        channelB.setMeasuredConcentration((Float)map.get("Byuan"));
                        bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ (channelB.getMeasuredConcentration())+ "ppm");
                    }
                    gasN.setSettingConcentration((Float)map.get("Nshu"));
                    float diluentIndex=(Float)map.get("PingHengQi");
                    gasN.setIndex((int)diluentIndex);

                    if (gasN.getIndex() == 0) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：N₂");
                    } else if (gasN.getIndex() == 1) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：Ar");
                    } else if (gasN.getIndex() == 2) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：He");
                    } else if (gasN.getIndex() == 3) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"："+getResources().getString(R.string.KongQi));
                    }
                    outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang)+"："+gasN.getSettingConcentration()+"SL/min");
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 91:
                    // planEditMode is 1 here and 2 for message 93. The two actions select rows the
                    // same way.
                    planEditMode =1;
                    // Rebuilds the selection as 1-based positions of all rows, so a group of four
                    // rows gives 1, 2, 3 and 4.
                    selectedIndices.clear();
                    for(int i=0;i<fangAnList.size();i++)
                    {
                        selectedIndices.add(i + 1);
                    }
                    adapter.notifyDataSetChanged();
                    editButton.setBackgroundResource(R.drawable.bianji2);
                    break;
                case 92:
                {
                    File fangAnFile;
                    // The old file path is built from fangAnName before it is overwritten, so the
                    // file under the old name is removed. Clearing "isFangAnSave" makes the next
                    // save point write the group under the new name.
                    File systemDir = Environment.getExternalStorageDirectory();
                    fangAnFile=new File(systemDir.getAbsolutePath()+"/GMX/System/"+GasTable.serialCode+"/"+fangAnName+".txt");
                    FileCache.deleteFile(fangAnFile);
                    fangAnName =	(String)message.obj;
                    fanganNameView.setText(fangAnName);
                    saveState();
                    prefs.writeBoolean("isFangAnSave", false);
                    fileList = FileCache.listSystemFiles();
                    break;
                }
                case 93:
                    planEditMode =2;
                    selectedIndices.clear();
                    for(int i=0;i<fangAnList.size();i++)
                    {
                        selectedIndices.add(i + 1);
                    }
                    adapter.notifyDataSetChanged();
                    editButton.setBackgroundResource(R.drawable.bianji2);
                    break;
                case 94:
                    // Re-applies only the current row's setpoints, leaving names and units as they
                    // are, and prints them in ppm. Nothing happens when the list is empty.
                    if(fangAnList.size()>0)
                    {
                        channelA.setSettingConcentration(fangAnList.get(currentIndex).getReading("A").getSettingConcentration());
                        channelB.setSettingConcentration(fangAnList.get(currentIndex).getReading("B").getSettingConcentration());
                        gasN.setSettingConcentration(fangAnList.get(currentIndex).getReading("N").getSettingConcentration());
                        if (channelA.isUsed())
                        {
                            aOutText.setText(getResources().getString(R.string.Achu)+"："+channelA.getSettingConcentration()+"ppm");
                        }
                        if (channelB.isUsed())
                        {
                            bOutText.setText(getResources().getString(R.string.Bchu)+"："+channelB.getSettingConcentration()+"ppm");
                        }
                        outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang)+"："+gasN.getSettingConcentration()+"SL/min");
                        if (GasTable.connectState ==1)
                        {
                            if (fangAnList.size() < 2 || currentIndex <= -1)
                            {
                                nextButton.setBackgroundResource(R.drawable.bt_next1);
                            }
                            else
                            {
                                nextButton.setBackgroundResource(R.drawable.bt_next2);
                            }
                        }
                        else
                        {
                            nextButton.setBackgroundResource(R.drawable.bt_next);
                        }
                    }
                    break;
                case 95:
                    // gasNameToAddress gives 34, 33 and 32, which as bytes are 0x22, 0x21 and
                    // 0x20, the same meter addresses the polling thread reads. All three setpoints
                    // go to 0 before runState is flipped.
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("A"), 0));
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("B"), 0));
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("N"), 0));
                    // runState only alternates between 0 and 1. The button image follows the new
                    // value.
                    runState =runState==0?1:0;
                    if (runState ==0)
                    {
                        startButton.setBackgroundResource(R.drawable.bt_start2);//等待
                    }
                    else
                    {
                        startButton.setBackgroundResource(R.drawable.bt_stop2);//暂停
                    }
                    // When the table is loaded and locked, an output-off frame follows the three
                    // zero setpoints.
                    if (GasTable.loaded && GasTable.locked)
                    {
                        if (gasN.getIndex() == 3)
                        {
                            enqueueFrame(CommandFrames.buildOutputOffFrame());
                        }
                        else
                        {
                            enqueueFrame(CommandFrames.buildOutputOffFrame());
                        }
                    }
                    break;
                case 96:
                {
                    // The split uses the ranges held in meter entries 34, 33 and 32. The start
                    // button sets aMax, bMax and nMax from those same entries just before it posts
                    // 96, so both views of the ranges agree on that path.
                    Map rs = calculateFlowSplit(channelA.getSettingConcentration(),
                            channelA.getMeasuredConcentration(), channelB.getSettingConcentration(),
                            channelB.getMeasuredConcentration(), GasTable.itemsById.get(gasNameToAddress("A")).getRange(),
                            GasTable.itemsById.get(gasNameToAddress("B")).getRange(), GasTable.itemsById.get(gasNameToAddress("N")).getRange(),
                            gasN.getSettingConcentration());
                    Log.i("ContentValues", "---------RERERhandleMessage: " + rs.get("AL")+"___"+rs.get("BL")+"__"+rs.get("NL"));
                    // An unused channel still gets an explicit 0 setpoint, so its meter stops even
                    // if an earlier run opened it. Only used channels record a theory flow, while
                    // the diluent gets the "NL" value in every case, which is 0 when
                    // calculateFlowSplit found no room for diluent.
                    if (channelA.isUsed())
                    {
                        float flowA = (Float) rs.get("AL");
                        enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("A"), flowA));
                        channelA.setTheoryFlow(flowA);
                    }
                    else
                    {
                        enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("A"), 0));
                    }
                    if (channelB.isUsed())
                    {
                        float flowB = (Float) rs.get("BL");
                        enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("B"), flowB));
                        channelB.setTheoryFlow(flowB);
                    }
                    else
                    {
                        enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("B"), 0));
                    }
                    float flowN = (Float) rs.get("NL");
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("N"), flowN));
                    gasN.setTheoryFlow(flowN);
                    // Flipped after the frames are queued, so a start from idle moves runState
                    // from 0 to 1; the next button clears it to 0 before posting 96, so its run
                    // also ends at 1.
                    runState =runState==0?1:0;
                    if (runState ==0)
                    {
                        startButton.setBackgroundResource(R.drawable.bt_start2);//等待
                    }
                    else
                    {
                        startButton.setBackgroundResource(R.drawable.bt_stop2);//暂停
                    }
                    Log.i("ContentValues", "-------handleMessage1: " + rs.get("Change"));
                    Log.i("ContentValues", "------handleMessage12: " + rs.get("OutL"));
                    // "Change" below 1 means calculateFlowSplit found no workable split. The
                    // frames already queued carry whatever flows it returned, and the alarm area
                    // turns to the alert background.
                    if ((Float) rs.get("Change") <  1)
                    {
                        alarmLayout.setBackgroundResource(R.drawable.gridback4);
                        GasTable.hasAlarm = true;
                    }
                    else
                    {
                        // Compared as whole mL/min: with a 1 SL/min request, an "OutL" of 1000.4
                        // truncates to 1000, counts as equal and clears the alarm, while 999.6
                        // truncates to 999 and takes the adjusted-total path.
                        if ((int) ((Float) rs.get("OutL")).floatValue() == (int) (gasN.getSettingConcentration() * 1000) )
                        {
                            alarmLayout.setBackgroundResource(R.drawable.gridback);
                            GasTable.hasAlarm = false;
                            outFlowText.setTextColor(Color.rgb(89,89,105));
                        }
                        else
                        {
                            boolean flowShort;
                            // The alarm shows only when the shortfall exceeds the flowTolerance
                            // fraction. Example: 1 SL/min with flowTolerance 0.02 alarms below 980
                            // mL/min. A total above the request is shown in red without an alarm.
                            if ((Float) rs.get("OutL") < gasN.getSettingConcentration() * 1000* (1 - GasTable.flowTolerance))
                            {
                                alarmLayout.setBackgroundResource(R.drawable.gridback4);
                                flowShort = true;
                            }
                            else
                            {
                                alarmLayout.setBackgroundResource(R.drawable.gridback);
                                flowShort = false;
                            }
                            GasTable.hasAlarm = flowShort;
                            // The adjusted total is rounded to whole mL/min before it is shown in
                            // SL/min, so 987.6 shows as 0.988 in red.
                            float out = Math.round(((Float) rs.get("OutL")).floatValue()) / 1000.0F;
                            outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang)+"："+out+"SL/min");
                            outFlowText.setTextColor(Color.RED);
                        }
                        // After a split is sent, and only when the table is loaded and locked, one
                        // more frame follows. It is an output-on frame with 0xFF when the diluent
                        // index is 3, otherwise the output-off frame.
                        if (GasTable.loaded && GasTable.locked)
                        {
                            if (gasN.getIndex() == 3)
                            {
                                enqueueFrame(CommandFrames.buildOutputOnFrame((byte)0xFF));
                            }
                            else
                            {
                                enqueueFrame(CommandFrames.buildOutputOffFrame());
                            }
                        }
                        Log.i("ContentValues", "---DDhandleMessage2: " + GasTable.locked);
                    }
                    Log.i("ContentValues", "---DDhandleMessage3: " + GasTable.locked);
                    break;
                }
                case 97:
                {
                    // Redraws the three panels from the shared channels; updateFlowDisplay posts
                    // this outside flow check. Live values use nongduGeShi's "NOW" rounding and
                    // settings its "SET" rounding.
                    if (channelA.isUsed())
                    {
                        if (channelA.getShowUnitState() == 0) {
                            aGasText.setText(StackedTextBuilder.buildSpannable(channelA.getName()));
                            aGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelA.getShowUnitState() == 1) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelA.getShowUnitState() == 2) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelA.getSourceUnit() == 1) {
                            if (channelA.getShowUnitState() == 0) {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+nongduGeShi(channelA.getMeasuredConcentration() * channelA.getFactor(), "A", "SET") + "mg/m³");
                            } else {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+nongduGeShi(channelA.getMeasuredConcentration() * channelA.getFactor(), "A", "SET") + "mgc/m³");
                            }
                        } else if (channelA.getSourceUnit() == 2) {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+nongduGeShi(channelA.getMeasuredConcentration() * 1000, "A", "SET") + "ppb");
                        } else {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+nongduGeShi(channelA.getMeasuredConcentration(), "A", "SET") + "ppm");
                        }

                        if (channelA.getOutputUnit() == 1) {
                            if (channelA.getShowUnitState() == 0) {
                                aNowText.setText(nongduGeShi(channelA.getSourceConcentration() * channelA.getFactor(), "A", "NOW") + "mg/m³");
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+nongduGeShi(channelA.getSettingConcentration() * channelA.getFactor(), "A", "SET") + "mg/m³");
                            } else {
                                aNowText.setText(nongduGeShi(channelA.getSourceConcentration() * channelA.getFactor(), "A", "NOW") + "mgc/m³");
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+nongduGeShi(channelA.getSettingConcentration() * channelA.getFactor(), "A", "SET") + "mgc/m³");
                            }
                        } else if (channelA.getOutputUnit() == 2) {
                            aNowText.setText(nongduGeShi(channelA.getSourceConcentration() * 1000, "A", "NOW") + "ppb");
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+nongduGeShi(channelA.getSettingConcentration() * 1000, "A", "SET") + "ppb");
                        } else {
                            aNowText.setText(nongduGeShi(channelA.getSourceConcentration(), "A", "NOW") + "ppm");
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+nongduGeShi(channelA.getSettingConcentration(), "A", "SET") + "ppm");
                        }

                    }
                    else
                    {
                        aGasText.setText("- -");
                        aGasText.setBackgroundResource(R.drawable.gasback2);
                        aNowText.setText("- -");
                        aSourceText.setText(getResources().getString(R.string.Ayuan) + "：- -");
                        aOutText.setText(getResources().getString(R.string.Achu) + "："+"- -");
                    }
                    if (channelB.isUsed())
                    {
                        if (channelB.getShowUnitState() == 0) {
                            bGasText.setText(StackedTextBuilder.buildSpannable(channelB.getName()));
                            bGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelB.getShowUnitState() == 1) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelB.getShowUnitState() == 2) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelB.getSourceUnit() == 1) {
                            if (channelB.getShowUnitState() == 0) {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+nongduGeShi(channelB.getMeasuredConcentration() * channelB.getFactor(), "B", "SET") + "mg/m³");
                            } else {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+nongduGeShi(channelB.getMeasuredConcentration() * channelB.getFactor(), "B", "SET") + "mgc/m³");
                            }
                        } else if (channelB.getSourceUnit() == 2) {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "："+nongduGeShi(channelB.getMeasuredConcentration() * 1000, "B", "SET") + "ppb");
                        } else {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "：" + nongduGeShi(channelB.getMeasuredConcentration(), "B", "SET") + "ppm");
                        }

                        if (channelB.getOutputUnit() == 1) {
                            if (channelB.getShowUnitState() == 0) {
                                bNowText.setText(nongduGeShi(channelB.getSourceConcentration() * channelB.getFactor(), "B", "NOW") + "mg/m³");
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+nongduGeShi(channelB.getSettingConcentration() * channelB.getFactor(), "B", "SET") + "mg/m³");
                            } else {
                                bNowText.setText(nongduGeShi(channelB.getSourceConcentration() * channelB.getFactor(), "B", "NOW") + "mgc/m³");
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+nongduGeShi(channelB.getSettingConcentration() * channelB.getFactor(), "B", "SET") + "mgc/m³");
                            }
                        } else if (channelB.getOutputUnit() == 2) {
                            bNowText.setText(nongduGeShi(channelB.getSourceConcentration() * 1000, "B", "NOW") + "ppb");
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+nongduGeShi(channelB.getSettingConcentration() * 1000, "B", "SET") + "ppb");
                        } else {
                            bNowText.setText(nongduGeShi(channelB.getSourceConcentration(), "B", "NOW") + "ppm");
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+nongduGeShi(channelB.getSettingConcentration(), "B", "SET") + "ppm");
                        }

                    }
                    else
                    {
                        bGasText.setText("- -");
                        bGasText.setBackgroundResource(R.drawable.gasback2);
                        bNowText.setText("- -");
                        bSourceText.setText(getResources().getString(R.string.Byuan) + "：- -");
                        bOutText.setText(getResources().getString(R.string.Bchu) + "："+"- -");
                    }

                    if (gasN.getIndex() == 0) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：N₂");
                    } else if (gasN.getIndex() == 1) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：Ar");
                    } else if (gasN.getIndex() == 2) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"：He");
                    } else if (gasN.getIndex() == 3) {
                        diluentText.setText(getResources().getString(R.string.LingQi)+"："+getResources().getString(R.string.KongQi));
                    }
                    outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang)+"：" + nongduGeShi(gasN.getSettingConcentration(), "N", "SET") + "SL/min");
                    outFlowText.setTextColor(Color.rgb(89,89,105));
                    // After saving, the row matching the new settings becomes current. In plan
                    // mode, -1 turns on add mode so the next add tap stores the settings as a new
                    // row, -2 turns it off because the plan does not fit the channels, and a real
                    // index leaves add mode as it was.
                    saveState();
                    currentIndex = findRecordIndex();
                    if (!fangAnActive)
                    {
                        isAddMode=false;
                        addButton.setBackgroundResource(R.drawable.tianjia);
                        nextButton.setBackgroundResource(R.drawable.bt_next);
                    }
                    else
                    {
                        if(currentIndex== -1)
                        {
                            isAddMode=true;
                            addButton.setBackgroundResource(R.drawable.tianjia2);
                            nextButton.setBackgroundResource(R.drawable.bt_next);
                        }
                        else if(currentIndex== -2)
                        {
                            isAddMode=false;
                            addButton.setBackgroundResource(R.drawable.tianjia);
                            nextButton.setBackgroundResource(R.drawable.bt_next);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    // Checks the new settings the same way message 96 does, but only updates the
                    // alarm and sends no frames. A failed split breaks out before the text-color
                    // reset at the end of the case.
                    Map<String, Float> rs1 = calculateFlowSplit(channelA.getSettingConcentration(),
                            channelA.getMeasuredConcentration(), channelB.getSettingConcentration(),
                            channelB.getMeasuredConcentration(), GasTable.itemsById.get(gasNameToAddress("A")).getRange(),
                            GasTable.itemsById.get(gasNameToAddress("B")).getRange(), GasTable.itemsById.get(gasNameToAddress("N")).getRange(),
                            gasN.getSettingConcentration());
                    if (rs1.get("Change").floatValue() <  1)
                    {
                        alarmLayout.setBackgroundResource(R.drawable.gridback4);
                        GasTable.hasAlarm = true;
                        break;
                    }
                    else if ((int) rs1.get("OutL").floatValue() == (int) (gasN.getSettingConcentration()  * 1000) )
                    {
                        alarmLayout.setBackgroundResource(R.drawable.gridback);
                        GasTable.hasAlarm = false;
                    }
                    else
                    {
                        boolean flowShort;
                        if (rs1.get("OutL").floatValue() < gasN.getSettingConcentration()  * 1000 * (1 - GasTable.flowTolerance))
                        {
                            alarmLayout.setBackgroundResource(R.drawable.gridback4);
                            flowShort = true;
                        }
                        else
                        {
                            alarmLayout.setBackgroundResource(R.drawable.gridback);
                            flowShort = false;
                        }
                        GasTable.hasAlarm = flowShort;
                    }
                    outFlowText.setTextColor(Color.rgb(89,89,105));
                    break;
                }
                case 98:
                    // All three channels get the clean frame before the cleaning dialog opens.
                    enqueueFrame(CommandFrames.buildCleanFrame((byte)gasNameToAddress("A")));
                    enqueueFrame(CommandFrames.buildCleanFrame((byte)gasNameToAddress("B")));
                    enqueueFrame(CommandFrames.buildCleanFrame((byte)gasNameToAddress("N")));
                    new CollocateDialog(ZiYouPeiQiActivity.this, messageHandler).showDialog();
                    break;
                case 99:
                    // Zero command to each meter, then a progress dialog that cannot be cancelled.
                    // A thread posts 102 after 5 s, which dismisses it and logs the zeroing
                    // whether or not the meters have answered by then.
                    enqueueFrame(CommandFrames.buildZeroFrame((byte)gasNameToAddress("A")));
                    enqueueFrame(CommandFrames.buildZeroFrame((byte)gasNameToAddress("B")));
                    enqueueFrame(CommandFrames.buildZeroFrame((byte)gasNameToAddress("N")));
                    progressDialog.setMessage(getResources().getString(R.string.QingShaoHouZhengZaiZhiLingZhong)+"...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    thread = new Thread(new Runnable()
                    {public void run()
                    {
                        try
                        {
                            Thread.sleep(5000L);
                            messageHandler.sendEmptyMessage(102);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }});
                    thread.start();
                    break;
                case 100:
                    // Stops the three flows without touching runState or the start-button image.
                    // The setup pass posts this once after storing the ranges, so the meters begin
                    // from zero flow.
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("A"), 0));
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("B"), 0));
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)gasNameToAddress("N"), 0));
                    if (GasTable.loaded && GasTable.locked)
                    {
                        if (gasN.getIndex() == 3)
                        {
                            enqueueFrame(CommandFrames.buildOutputOffFrame());
                        }
                        else
                        {
                            enqueueFrame(CommandFrames.buildOutputOffFrame());
                        }
                    }
                    break;
                case 101:
                    logAction("清洗");
                    break;
                case 102:
                    if (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                    logAction("置零");
                    break;
                case 111:
                {
                    Log.i("ContentValues", "-----run987e: " + cycleCounter);
                    // In flow check the chart shows the deviation of the selected channel from its
                    // target flow; otherwise it shows the larger of the A and B concentration
                    // errors.
                    if (GasTable.checking)
                    {
                        // Keeps the chart queue short: once it holds more than 50 points, the 20
                        // oldest are dropped, so 51 points fall to 31 before the new one is added.
                        if(waveformChart.values.size()>50)
                        {
                            for (int i = 0; i < 20; i++)
                            {
                                waveformChart.values.poll();
                            }
                        }
                        // 按气压与温度换算当前通道的实际流量，并计算其与目标流量的偏差
                        float relError=0;
                        // Any exception while reading the table or formatting is only printed. relError
                        // then keeps whatever value it had reached, usually 0.
                        try
                        {
                            // GasTable.flowChannel selects which channel is being checked: 0 is A, 1 is
                            // B, 2 is N. Any other value leaves relError at 0, so a 0 point is charted.
                            if(GasTable.flowChannel==0)
                            {
                                // Corrects the reported flow to ambient conditions: × 1013.25 /
                                // pressure × (temperature + 273) / 273. Example: 100 at 1013.25
                                // and 25 °C gives 100 × 298 / 273 ≈ 109.2 mL/min. The flow-check
                                // start divides the target by this same factor.
                                double aFlow = GasTable.itemsById.get(34).getFlow() * (1013.25 / GasTable.ambientPressure) * (GasTable.ambientTemperature + 273.0F) / 273.0;
                                float maxA = aMax;
                                // Decimals follow the range: above 1000 one decimal, above 100
                                // two, otherwise three, so a 50 mL/min meter reading 12.345 shows
                                // all three decimals.
                                if(maxA > 1000)
                                    aNowText.setText(Math.round(10.0 * aFlow)/10.0F + "mL/min");
                                else if(maxA > 100)
                                    aNowText.setText(Math.round(100.0 * aFlow)/100.0F + "mL/min");
                                else
                                    aNowText.setText(Math.round(1000.0 * aFlow)/1000.0F + "mL/min");
                                // Below 1% of full scale no deviation is computed and relError stays 0.
                                // This keeps a near-zero flow from turning into a huge relative
                                // error.
                                if(aFlow >= aMax*0.01)
                                {
                                    float target = GasTable.targetFlowA;
                                    relError = (float) ((target - aFlow) / target);
                                }
                            }
                            else if(GasTable.flowChannel==1)
                            {
                                double bFlow = GasTable.itemsById.get(33).getFlow() * (1013.25 / GasTable.ambientPressure) * (GasTable.ambientTemperature + 273.0F) / 273.0;
                                if(bMax > 1000)
                                    bNowText.setText(Math.round(10.0 * bFlow)/10.0F + "mL/min");
                                else
                                    bNowText.setText(Math.round(100.0 * bFlow)/100.0F + "mL/min");
                                if(bFlow >= bMax*0.01)
                                {
                                    float target = GasTable.targetFlowB;
                                    relError = (float) ((target - bFlow) / target);
                                }
                            }
                            else if(GasTable.flowChannel==2){
                                // Same correction for the diluent channel N, which is compared
                                // against the N maximum held in nMax.
                                double nFlow = GasTable.itemsById.get(32).getFlow() * (1013.25 / GasTable.ambientPressure) * (GasTable.ambientTemperature + 273.0F) / 273.0;
                                if(nMax > 1000)
                                    nNowText.setText(Math.round(10.0 * nFlow)/10.0F + "mL/min");
                                else
                                    nNowText.setText(Math.round(100.0 * nFlow)/100.0F + "mL/min");
                                if(nFlow >= nMax*0.01)
                                {
                                    float target = GasTable.targetFlowN;
                                    // Unlike A and B, this cast applies to (target − nFlow) only.
                                    // The division then runs in double and the result is narrowed
                                    // when assigned to the float.
                                    relError = (float) (target - nFlow) / target;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // The chart plots the absolute deviation in percent, capped at 60: a
                        // relError of -0.1 plots 10, one of 0.8 plots 60.
                        float deviation = Math.abs(relError);
                        if(deviation>0.6)
                        {
                            deviation=0.6F;
                        }
                        waveformChart.values.add(deviation * 100);
                    }
                    else
                    {
                        // Live flows of N, A and B, read from the table slots that gasNameToAddress
                        // maps each channel to.
                        float liveFlowN = GasTable.itemsById.get(gasNameToAddress("N")).getFlow();
                        float liveFlowA = GasTable.itemsById.get(gasNameToAddress("A")).getFlow();
                        float liveFlowB = GasTable.itemsById.get(gasNameToAddress("B")).getFlow();
                        float flowSum;
                        // The total counts only flows that reach the output mix. For A alone with
                        // source 100 and setting 10, 99.9 > 10, so N and A are summed; with a
                        // setting of 100, 99.9 is not greater, the source runs undiluted and only
                        // A counts.
                        if(channelA.isUsed()&&channelB.isUsed())
                        {
                            flowSum = liveFlowN +liveFlowA+liveFlowB;
                        }
                        else if(channelA.isUsed()&&!channelB.isUsed())
                        {
                            flowSum = channelA.getMeasuredConcentration()*0.999 > channelA.getSettingConcentration()? (liveFlowN +liveFlowA):liveFlowA;
                        }
                        else if(!channelA.isUsed()&&channelB.isUsed())
                        {
                            flowSum = channelB.getMeasuredConcentration()*0.999 > channelB.getSettingConcentration()? (liveFlowN +liveFlowB):liveFlowB;
                        }
                        else if(!channelA.isUsed()&&!channelB.isUsed())
                        {
                            flowSum = liveFlowN;
                        }
                        else {
                            // This branch cannot be reached, because the four cases above cover
                            // every pair of booleans. It only gives flowSum a definite value.
                            flowSum = 0;
                        }
                        // A zero total becomes 1 so the divisions below cannot divide by zero; it
                        // is turned back into 0 before being stored or shown.
                        float totalFlow = flowSum == 0 ? 1 : flowSum;
                        float outConcA, outConcB;
                        if(runState==1)
                        {
                            if(channelA.isUsed())
                            {
                                // Output concentration is the channel's share of the total times
                                // its source. Example: A at 100 mL/min in a 1000 mL/min total from
                                // a 100 ppm source gives 10 ppm.
                                outConcA = liveFlowA / totalFlow * channelA.getMeasuredConcentration();
                            }
                            else
                            {
                                outConcA=0;
                            }
                            if(channelB.isUsed())
                            {
                                outConcB = liveFlowB / totalFlow * channelB.getMeasuredConcentration();
                            }
                            else
                            {
                                outConcB=0;
                            }
                            if (totalFlow == 1)
                            {
                                totalFlow = 0;
                            }
                        }
                        else
                        {
                            // When not mixing, the outputs and the total are set to 0, so the
                            // panels and any upload record built from the channels report 0.
                            outConcA=0;
                            outConcB=0;
                            totalFlow=0;
                        }
                        // gasN keeps the total in whole mL/min as its source concentration and the
                        // raw diluent flow as its mix flow; addSendList sends that total as
                        // "Outliuliang".
                        gasN.setSourceConcentration(Math.round(totalFlow));
                        gasN.setMixFlow(Math.round(liveFlowN));
                        if(channelA.isUsed())
                        {
                            channelA.setSourceConcentration(outConcA);
                            aFlowText.setText("A:" + nongduGeShi(liveFlowA, "A", "NOWL") +"SmL/min");
                            channelA.setMixFlow(liveFlowA);
                            if (channelA.getOutputUnit() == 1) {
                                if (channelA.getShowUnitState() == 0) {
                                    aNowText.setText(nongduGeShi(channelA.getSourceConcentration() * channelA.getFactor(), "A", "NOW") + "mg/m³");
                                } else {
                                    aNowText.setText(nongduGeShi(channelA.getSourceConcentration() * channelA.getFactor(), "A", "NOW") + "mgc/m³");
                                }
                            } else if (channelA.getOutputUnit() == 2) {
                                aNowText.setText(nongduGeShi(channelA.getSourceConcentration() * 1000, "A", "NOW") + "ppb");
                            } else {
                                aNowText.setText(nongduGeShi(channelA.getSourceConcentration(), "A", "NOW") + "ppm");
                            }
                        }
                        else
                        {
                            aNowText.setText("- -");
                            aFlowText.setText("");
                        }
                        if(channelB.isUsed())
                        {
                            channelB.setSourceConcentration(outConcB);
                            bFlowText.setText("B:" + nongduGeShi(liveFlowB, "B", "NOWL") +"SmL/min");
                            channelB.setMixFlow(liveFlowB);

                            if (channelB.getOutputUnit() == 1) {
                                if (channelB.getShowUnitState() == 0) {
                                    bNowText.setText(nongduGeShi(channelB.getSourceConcentration() * channelB.getFactor(), "B", "NOW") + "mg/m³");
                                } else {
                                    bNowText.setText(nongduGeShi(channelB.getSourceConcentration() * channelB.getFactor(), "B", "NOW") + "mgc/m³");
                                }
                            } else if (channelB.getOutputUnit() == 2) {
                                bNowText.setText(nongduGeShi(channelB.getSourceConcentration() * 1000, "B", "NOW") + "ppb");
                            } else {
                                bNowText.setText(nongduGeShi(channelB.getSourceConcentration(), "B", "NOW") + "ppm");
                            }
                        }
                        else
                        {
                            bNowText.setText("- -");
                            bFlowText.setText("");
                        }
                        // totalFlow is in mL/min, so dividing by 1000 shows SL/min. Example: 1000
                        // mL/min shows as 1 SL/min.
                        nNowText.setText(nongduGeShi(totalFlow / 1000, "N", "NOW") +"SL/min");
                        nFlowText.setText("N:" + nongduGeShi(liveFlowN, "N", "NOWL") +"SmL/min");
                        gasN.setMixFlow(liveFlowN);
                        // 电量显示，相邻档位之间带回差
                        if (GasTable.chargeCurrent > 0.2){
                            // A charge current above 0.2 shows the charging icon and level 6
                            // whatever the voltage; without charging, a voltage of 1 or less falls
                            // to the last branch and shows the voltage0 icon.
                            dianliangText.setBackgroundResource(R.drawable.voltage6);
                            GasTable.batteryLevel=6;
                        }
                        else if(GasTable.batteryVoltage>1)
                        {
                            // The battery level has hysteresis. A reading in the band just above
                            // the current level keeps the current icon, so the level never rises
                            // by exactly one step. A drop into any lower band takes effect at
                            // once. Example: at level 4 a batteryVoltage of 12.0 still shows level 4, but at
                            // level 5 a batteryVoltage of 11.5 drops to level 4.
                            if(GasTable.batteryVoltage>11.85&&GasTable.batteryLevel!=4)
                            {
                                GasTable.batteryLevel=5;
                                dianliangText.setBackgroundResource(R.drawable.voltage5);
                            }
                            else if(GasTable.batteryVoltage<=11.85&&GasTable.batteryVoltage>11.25&&GasTable.batteryLevel!=3)
                            {
                                GasTable.batteryLevel=4;
                                dianliangText.setBackgroundResource(R.drawable.voltage4);
                            }
                            else if(GasTable.batteryVoltage<=11.25&&GasTable.batteryVoltage>10.65&&GasTable.batteryLevel!=2)
                            {
                                GasTable.batteryLevel=3;
                                dianliangText.setBackgroundResource(R.drawable.voltage3);
                            }
                            else if(GasTable.batteryVoltage<=10.65&&GasTable.batteryVoltage>10.05&&GasTable.batteryLevel!=1)
                            {
                                GasTable.batteryLevel=2;
                                dianliangText.setBackgroundResource(R.drawable.voltage2);
                            }
                            else if(GasTable.batteryVoltage<=10.05)
                            {
                                GasTable.batteryLevel=1;
                                dianliangText.setBackgroundResource(R.drawable.voltage1);
                            }
                            else if(GasTable.batteryLevel==1)
                            {
                                dianliangText.setBackgroundResource(R.drawable.voltage1);
                            }
                            else if(GasTable.batteryLevel==2)
                            {
                                dianliangText.setBackgroundResource(R.drawable.voltage2);
                            }
                            else if(GasTable.batteryLevel==3)
                            {
                                dianliangText.setBackgroundResource(R.drawable.voltage3);
                            }
                            else if(GasTable.batteryLevel==4)
                            {
                                dianliangText.setBackgroundResource(R.drawable.voltage4);
                            }
                            else if(GasTable.batteryLevel==5)
                            {
                                dianliangText.setBackgroundResource(R.drawable.voltage5);
                            }
                        }
                        else
                        {
                            dianliangText.setBackgroundResource(R.drawable.voltage0);
                        }

                        int alarmColor;
                        // The flags that count as errors depend on which channels are enabled.
                        // Both channels check alarmCountA, alarmCountB and alarmCountN. A alone checks alarmCountA and
                        // alarmCountN. B alone checks alarmCountB and alarmCountN. Neither checks only alarmCountN.
                        // Non-empty text in alarmsA, alarmsB or alarmsN gives a yellow "OK" instead of
                        // green.
                        if (channelA.isUsed() && channelB.isUsed())
                        {
                            if(GasTable.alarmCountA>0||GasTable.alarmCountB>0||GasTable.alarmCountN>0)
                            {
                                baojingText.setText("ER");
                                alarmColor = Color.RED;
                            }
                            else if(GasTable.alarmsA.length()>0||GasTable.alarmsB.length()>0||GasTable.alarmsN.length()>0)
                            {
                                baojingText.setText("OK");
                                alarmColor = getResources().getColor(R.color.yellow);
                            }
                            else
                            {
                                baojingText.setText("OK");
                                alarmColor = Color.GREEN;
                            }
                        }
                        else if (channelA.isUsed() && !channelB.isUsed())
                        {
                            if(GasTable.alarmCountA>0||GasTable.alarmCountN>0)
                            {
                                baojingText.setText("ER");
                                alarmColor = Color.RED;
                            }
                            else if(GasTable.alarmsA.length()>0||GasTable.alarmsN.length()>0)
                            {
                                baojingText.setText("OK");
                                alarmColor = getResources().getColor(R.color.yellow);
                            }
                            else
                            {
                                baojingText.setText("OK");
                                alarmColor = Color.GREEN;
                            }
                        }
                        else if (!channelA.isUsed() && channelB.isUsed())
                        {
                            if(GasTable.alarmCountB>0||GasTable.alarmCountN>0)
                            {
                                baojingText.setText("ER");
                                alarmColor = Color.RED;
                            }
                            else if(GasTable.alarmsB.length()>0||GasTable.alarmsN.length()>0)
                            {
                                baojingText.setText("OK");
                                alarmColor = getResources().getColor(R.color.yellow);
                            }
                            else
                            {
                                baojingText.setText("OK");
                                alarmColor = Color.GREEN;
                            }
                        }
                        else
                        {
                            if(GasTable.alarmCountN>0)
                            {
                                baojingText.setText("ER");
                                alarmColor = Color.RED;
                            }
                            else if(GasTable.alarmsN.length()>0)
                            {
                                baojingText.setText("OK");
                                alarmColor = getResources().getColor(R.color.yellow);
                            }
                            else
                            {
                                baojingText.setText("OK");
                                alarmColor = Color.GREEN;
                            }
                        }
                        baojingText.setTextColor(alarmColor);

                        // Relative error of each output: (output − setting) / setting, so 9.5 ppm
                        // against a 10 ppm setting gives -0.05. An unused channel or a zero
                        // setting counts as 0, which also keeps the division away from zero.
                        float errorA, errorB;
                        if(runState ==1)
                        {
                            if (channelA.isUsed() && channelA.getSettingConcentration() != 0)
                            {
                                errorA = (outConcA - channelA.getSettingConcentration()) / channelA.getSettingConcentration();
                            }
                            else
                            {
                                errorA = 0;
                            }
                            if (channelB.isUsed() && channelB.getSettingConcentration() != 0)
                            {
                                errorB = (outConcB - channelB.getSettingConcentration()) / channelB.getSettingConcentration();
                            }
                            else
                            {
                                errorB = 0;
                            }
                        }
                        else
                        {
                            errorA =0;
                            errorB =0;
                        }

                        if (waveformChart.values.size() > 50)
                        {
                            for (int i = 0; i < 20; i++)
                            {
                                waveformChart.values.poll();
                            }
                        }
                        float absA = Math.abs(errorA);
                        float absB = Math.abs(errorB);
                        // Only the larger of the two errors is charted, capped at 60%: errors of
                        // 0.03 and -0.05 chart 5.
                        if (absA > absB)
                        {
                            float shown = absA > 0.6 ? 0.6F : absA;
                            waveformChart.values.add(shown * 100);
                        }
                        else
                        {
                            float shown = absB > 0.6 ? 0.6F : absB;
                            waveformChart.values.add(shown * 100);
                        }
                    }
                    break;
                }
                case 112:
                    GasTable.connectState =1;
                    meterSetupDone =false;
                    runState =0;
                    // On connect, the queue is emptied and the run state reset. The polling thread
                    // is replaced with a fresh one only when pollRunning is false.
                    GasTable.timeout=32;
                    commandQueue.clear();
                    connectButton.setBackgroundResource(R.drawable.bt_lianjie2);
                    startButton.setBackgroundResource(R.drawable.bt_start2);
                    // Next-button image for the restored row: bt_next1 on the last row or when no
                    // row is current, bt_next2 when rows follow.
                    if (currentIndex == fangAnList.size() - 1)
                    {
                        nextButton.setBackgroundResource(R.drawable.bt_next1);
                    }
                    else if (currentIndex < fangAnList.size() - 1)
                    {
                        if (currentIndex > -1)
                        {
                            nextButton.setBackgroundResource(R.drawable.bt_next2);
                        }
                        else
                        {
                            nextButton.setBackgroundResource(R.drawable.bt_next1);
                        }
                    }
                    detailButton.setBackgroundResource(R.drawable.bt_yiqiset1);
                    if (!pollRunning)
                    {
                        // interrupt only affects a thread that has started; the old object is
                        // dropped and a new PendingWorkerThread is started, because a Java Thread
                        // cannot be started twice.
                        pollThread.interrupt();
                        pollThread = null;
                        pollThread = new PendingWorkerThread();
                        thread = pollThread;
                        thread.start();
                    }
                    break;
                case 113:
                    // Closes the Bluetooth link, clears every connection and run flag, and resets
                    // the buttons, battery icon and alarm text to the disconnected look.
                    sendBroadcast(new Intent().setAction("88").putExtra("关闭蓝牙", "关闭蓝牙"));
                    // The close request goes out on action "88", the same action sendCommand uses
                    // for frames. Clearing pollRunning ends the polling loop after its current
                    // step and releases any sendCommand wait.
                    pollRunning =false;
                    GasTable.connectState =0;
                    runState =0;
                    meterSetupDone =false;
                    connectButton.setBackgroundResource(R.drawable.bt_lianjie);
                    startButton.setBackgroundResource(R.drawable.bt_start);
                    nextButton.setBackgroundResource(R.drawable.bt_next);
                    detailButton.setBackgroundResource(R.drawable.bt_yiqiset);
                    dianliangText.setBackgroundResource(R.drawable.voltage0);
                    baojingText.setText("");
                    break;
                case 114:
                    // The positive button carries code 99, which sends the zero commands and
                    // starts the 5 s progress dialog.
                    if (message.arg1 == 1)
                    {
                        confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, getResources().getString(R.string.ZhiLing), getResources().getString(R.string.QingJiangGeQiLuZhiKongZaiDianJiQueDing), messageHandler);
                    }
                    else
                    {
                        confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, getResources().getString(R.string.ZhiLing), getResources().getString(R.string.QingJiangGeQiLuZhiKongZaiDianJiQueDing), messageHandler);
                    }
                    confirmDialog.setNegativeText(getResources().getString(R.string.QuXiao));
                    confirmDialog.setPositiveButton(getResources().getString(R.string.QueDing), 99);
                    confirmDialog.show();
                    break;

                case 115:
                    updateFlowDisplay();
                    break;
                case 120:
                    // Broadcasts the Intent carried in obj. Message 404 attaches such an intent,
                    // with action "88" and the "启动" extra, to its connect button.
                    sendBroadcast((Intent)message.obj);
                    break;
                case 121:
                    thread = new Thread(new Runnable()
                    {public void run()
                    {
                        // Three rounds, 2 s apart. Each round queues 32 frames for addresses
                        // 0x00..0x1F and then a round-tag frame carrying the round number. Then the
                        // thread waits 1 s more and posts 122. The queue holds 128, and add throws
                        // IllegalStateException when it is full, so the 99 frames fit only if the
                        // sender drains it or little else is queued.
                        for (int k = 0; k < 3; k++)
                        {
                            for (int i = 0; i < 4; i++)
                            {
                                commandQueue.add(CommandFrames.buildFrame((byte) (0x00 + i * 8), (byte) 0xFF, (byte) 0xFF));
                                commandQueue.add(CommandFrames.buildFrame((byte) (0x01 + i * 8), (byte) 0xFF, (byte) 0xFF));
                                commandQueue.add(CommandFrames.buildFrame((byte) (0x02 + i * 8), (byte) 0xFF, (byte) 0xFF));
                                commandQueue.add(CommandFrames.buildFrame((byte) (0x03 + i * 8), (byte) 0xFF, (byte) 0xFF));
                                commandQueue.add(CommandFrames.buildFrame((byte) (0x04 + i * 8), (byte) 0xFF, (byte) 0xFF));
                                commandQueue.add(CommandFrames.buildFrame((byte) (0x05 + i * 8), (byte) 0xFF, (byte) 0xFF));
                                commandQueue.add(CommandFrames.buildFrame((byte) (0x06 + i * 8), (byte) 0xFF, (byte) 0xFF));
                                commandQueue.add(CommandFrames.buildFrame((byte) (0x07 + i * 8), (byte) 0xFF, (byte) 0xFF));
                            }
                            commandQueue.add(CommandFrames.buildRoundTagFrame((byte) k));
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.i("ContentValues", "----run4444: " + commandQueue.size());
                        }
                        try {
                            Thread.sleep(1000);
                            messageHandler.sendEmptyMessage(122);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }});
                    thread.start();
                    break;
                case 122:
                    Toast.makeText(ZiYouPeiQiActivity.this, "已完成初始化", Toast.LENGTH_LONG).show();
                    break;
                case 403:
                    // Starts MyKANE9506Service; initLayout and message 404 post this while
                    // GasTable.online is false.
                    startService(new Intent(getApplicationContext(), MyKANE9506Service.class));
                    break;
                case 404:
                {
                    // Keeps the device object from obj in GasTable.bleDevice, starts the service
                    // first when it is not online, and asks for confirmation. The confirm button
                    // carries code 120 with an action "88" intent holding the "启动" extra, which
                    // message 120 broadcasts.
                    GasTable.bleDevice = (b_2)message.obj;
                    if (!GasTable.online)
                    {
                        messageHandler.sendEmptyMessage(403);
                    }
                    confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, getResources().getString(R.string.LianJieTitle), GasTable.bleDevice.d(), messageHandler);
                    confirmDialog.setNegativeText(getResources().getString(R.string.QuXiao));
                    Intent intent1 = new Intent();
                    intent1.setAction("88");
                    intent1.putExtra("启动", "启动");
                    confirmDialog.setPositiveButtonWithData(getResources().getString(R.string.LianJie), 120, intent1);
                    confirmDialog.show();
                    break;
                }
            }
        }
    };
    private ConnectionStatusReceiver stateReceiver = new ConnectionStatusReceiver();
    public float flowTolerance = 0.02F;
    private float lastFlow = 0.0F;
    public JSONObject currentRecord = null;
    public boolean recording = false;
    public JSONObject lastRecord = null;
    private long startTime = 0L;
    private long lastTime = 0L;
    private int recordCount = 0;
    public boolean stopped = false;
    /**
     * Frames waiting to be sent, filled on the main thread by enqueueFrame and by message 121's
     * thread, and drained by the polling thread at the start of each normal cycle.
     * LinkedBlockingQueue is thread-safe, so no extra lock guards it.
     */
    private Queue<byte[]> commandQueue = new LinkedBlockingQueue<>(128);//待发送的指令帧

    /**
     * Logs each permission not yet granted, then asks for the whole list with request code 1 if
     * any is missing. The answer reaches EasyPermissions through onRequestPermissionsResult, which
     * calls onPermissionsGranted, where initAndCheckUpdate runs.
     */
    private void takePermissions()
    {
        for (int i = 0; i < requiredPermissions.length; i++)
        {
            if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED)
            {
                Log.i("ContentValues", "---erertakePermission: " + requiredPermissions[i]);
            }
        }
        if (EasyPermissions.hasPermissions(this, requiredPermissions))
        {
            Log.i("ContentValues", "------takePermission1: ");
        }
        else
        {
            Log.i("ContentValues", "-------takePermission2: ");
            EasyPermissions.requestPermissions(this, "请求获得设备使用权限", 1, requiredPermissions);
        }
    }

    // 仪器启动后记录数据：距上次记录超过1分钟或不足5秒时写入
    public static void addErrorRecord(JSONObject object)
    {
        Log.i("tag", "--------wwwHHee13e  StartState" + runState);
        // Example of the throttle: with writes at 0 s and 3 s, a call at 10 s is dropped (7 s
        // after the last write) and one at 70 s is written (67 s after). The method is static, so
        // code outside this activity can call it without an instance.
        if (runState == 1)
        {
            // Records are written when the last write was more than 60 s ago or less than 5 s ago.
            // A steady stream of calls less than 5 s apart is therefore written in full. A gap of
            // 5 to 60 s drops the call without changing lastRecordTime.
            Long elapsed = System.currentTimeMillis() - lastRecordTime;
            if (elapsed > 60000L || elapsed < 5000L)
            {
                lastRecordTime = System.currentTimeMillis();
                // The record is appended to the file cache first and then kept in memory.
                // errorRecords grows for the life of the process.
                FileCache.saveErrorLog(object);
                errorRecords.add(object);
            }
        }
    }
    public static int mode = 0;
    private TextView statusText;
    private LinearLayout controlButtonsLayout;
    private ScanWorkerThread workThread;
    /**
     * True while the next add-button tap should store the current settings as a row; while false,
     * that tap opens the new-group dialog instead.
     */
    private boolean isAddMode = false;
    /**
     * X position of the last ACTION_DOWN on the list, compared with the position at ACTION_UP to
     * detect a swipe.
     */
    private float touchDownX = 0.0F;

    /**
     * Wires every view of the free-mixing screen to its handler. Most handlers check the same
     * gates in the same order before doing anything: connected (GasTable.connectState ==
     * 1), no mixing in progress (runState != 1), not editing the plan group (planEditMode == 0),
     * and not in flow check (GasTable.checking). A handler that reorders these checks shows a
     * different toast for the same state.
     */
    private void setupListeners() {

        // A swipe to the right shows the saved plan group, a swipe to the left hides it
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            // Returns false in every case, so the list still scrolls and handles item clicks;
            // swipes are ignored while editing the group, mixing or checking flows.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (planEditMode > 0) {
                    return false;
                }
                if (runState == 1) {
                    return false;
                }
                if (GasTable.checking) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A swipe counts only when it travels more than a sixth of GasTable.screenWidth.
                    // For example, with screenWidth 1080 the finger must move more than 180 px. This
                    // is integer division if screenWidth is an int, and shorter moves fall through
                    // to the final else and return without saving.
                    if (event.getX() - touchDownX > GasTable.screenWidth / 6) {
                        Log.i("ContentValues", "--------onTouch: 1");
                        fangAnActive = true;
                        // Showing the group selects the row matching the current settings, or -1
                        // or -2 when none fits.
                        currentIndex = findRecordIndex();
                        adapter = new PlanItemAdapter(ZiYouPeiQiActivity.this, fangAnList, messageHandler);
                        listView.setAdapter(adapter);
                        fanganNameView.setText(fangAnName);
                        // -1 with a named group turns on add mode, so one tap of the add button
                        // stores the current settings as a new row.
                        if (currentIndex == -1 && fanganNameView.length() > 0) {
                            isAddMode = true;
                            addButton.setBackgroundResource(R.drawable.tianjia2);
                        }
                        // "isFangAn" is written here only when the group has rows; saveState below
                        // writes it again in either case.
                        if (fangAnList.size() > 0) {
                            prefs.writeBoolean("isFangAn", fangAnActive);
                        }
                    } else if (touchDownX - event.getX() > GasTable.screenWidth / 6) {
                        Log.i("ContentValues", "--------onTouch: 12");
                        // Hiding binds an empty list and clears the name, but leaves fangAnList
                        // itself untouched, so a right swipe shows the same rows again.
                        fangAnActive = false;
                        adapter = new PlanItemAdapter(ZiYouPeiQiActivity.this, new ArrayList<>(), messageHandler);
                        listView.setAdapter(adapter);
                        fanganNameView.setText("");
                        isAddMode = false;
                        addButton.setBackgroundResource(R.drawable.tianjia);
                        prefs.writeBoolean("isFangAn", fangAnActive);
                    } else {
                        return false;
                    }
                    saveState();
                }
                return false;
            }
        };

        listView.setOnTouchListener(touchListener);

        fanganNameView.setOnClickListener(v -> {
                    // Renaming is offered only while a group is shown.
                    if (fangAnActive) {
                        new PlanNameDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.XiuGaiFangAnZuMingCheng), messageHandler, false).showDialog();
                    }
                }
        );


        editButton.setOnClickListener(v -> {
                    // The edit button toggles between view and edit mode. planEditMode is 0 when
                    // viewing, 1 when editing and 2 when deleting.
                    if (GasTable.connectState != 1) {
                        Toast.makeText(this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (runState == 1) {
                        Toast.makeText(this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (GasTable.checking) {
                    } else {
                        // Leaving edit or delete mode hides the edit buttons, saves to prefs and
                        // to the group file, marks the group saved, then redraws the next button
                        // for the current row.
                        if (planEditMode == 1 || planEditMode == 2) {
                            controlButtonsLayout.setVisibility(View.GONE);
                            editButton.setBackgroundResource(R.drawable.bianji);
                            planEditMode = 0;
                            adapter.notifyDataSetChanged();
                            saveState();
                            saveFangAn();
                            prefs.writeBoolean("isFangAnSave", true);
                            if (GasTable.connectState == 1) {
                                if (currentIndex == fangAnList.size() - 1) {
                                    nextButton.setBackgroundResource(R.drawable.bt_next1);
                                } else if (currentIndex < fangAnList.size() - 1 && currentIndex > -1) {
                                    nextButton.setBackgroundResource(R.drawable.bt_next2);
                                } else if (currentIndex <= -1) {
                                    nextButton.setBackgroundResource(R.drawable.bt_next1);
                                }
                            } else {
                                nextButton.setBackgroundResource(R.drawable.bt_next);
                            }
                        } else if (this.fangAnActive && fangAnList.size() > 0) {
                            planEditMode = 1;
                            controlButtonsLayout.setVisibility(View.VISIBLE);
                            editButton.setBackgroundResource(R.drawable.bianji2);
                        }
                    }
                }
        );

        sourceChangeButton.setOnClickListener(v -> {
            if (planEditMode == 2) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuShanChuZhuangTai), Toast.LENGTH_SHORT).show();
            } else {
                new GasRatioDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.messageHandler).show();
            }
        });

        deleteButton.setOnClickListener(v -> {
            // Switches between edit (1) and delete (2) modes; message 93 sets mode 2 again and
            // selects every row. Switching back redraws the list in edit mode.
            if (planEditMode == 1) {
                planEditMode = 2;
                messageHandler.sendEmptyMessage(93);
                deleteButton.setBackgroundResource(R.drawable.delete2);
            } else {
                planEditMode = 1;
                adapter.notifyDataSetChanged();
                deleteButton.setBackgroundResource(R.drawable.delete);
            }
        });

        aSortButton.setOnClickListener(v -> {
            if (planEditMode == 2) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuShanChuZhuangTai), Toast.LENGTH_SHORT).show();
            } else {
                // Each tap flips the sort direction for channel A, sorts the shared plan list in
                // place and redraws it. currentIndex follows the current plan to its new row.
                if (ReadingSorter.aSortOrder == 0) {
                    ReadingSorter.aSortOrder = 1;
                    aSortButton.setBackgroundResource(R.drawable.asheng);
                } else {
                    ReadingSorter.aSortOrder = 0;
                    aSortButton.setBackgroundResource(R.drawable.ajiang);
                }
                // When no valid row is current, nothing is captured and currentIndex keeps its -1
                // or -2 after the sort.
                ReadingMap current = currentIndex >= 0 && currentIndex < fangAnList.size() ? fangAnList.get(currentIndex) : null;
                ReadingSorter.sortByA();
                if (current != null) currentIndex = fangAnList.indexOf(current);
                adapter.notifyDataSetChanged();
            }
        });


        bSortButton.setOnClickListener(v -> {
            if (planEditMode == 2) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuShanChuZhuangTai), Toast.LENGTH_SHORT).show();
            } else {
                if (ReadingSorter.bSortOrder == 0) {
                    ReadingSorter.bSortOrder = 1;
                    bSortButton.setBackgroundResource(R.drawable.bsheng);
                } else {
                    ReadingSorter.bSortOrder = 0;
                    bSortButton.setBackgroundResource(R.drawable.bjiang);
                }
                // Channel B's sort works the same way as A's: flip the order, sort the shared
                // list, keep currentIndex on the same row.
                ReadingMap current = currentIndex >= 0 && currentIndex < fangAnList.size() ? fangAnList.get(currentIndex) : null;
                ReadingSorter.sortByB();
                if (current != null) currentIndex = fangAnList.indexOf(current);
                adapter.notifyDataSetChanged();
            }
        });


        openPlanButton.setOnClickListener(v -> {
            if (GasTable.connectState != 1) {
                Toast.makeText(this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
            } else if (runState == 1) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
            } else if (planEditMode > 0) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
            } else if (GasTable.checking) {
            } else {
                // An unsaved group is written to its file before another group can be opened.
                if (!this.prefs.readBoolean("isFangAnSave") && saveFangAn()) {
                    this.prefs.writeBoolean("isFangAnSave", true);
                }
                // The earlier branch already ensured planEditMode is 0, so in practice only add mode
                // leads to the toast here.
                if (planEditMode == 0 && !this.isAddMode) {
                    new FileChooserDialog(this, this.messageHandler).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // The add button has two roles: in add mode it stores the current settings as a row after
        // checking that they can be mixed, otherwise it opens the dialog for a new group.
        addButton.setOnClickListener(v -> {
            if (GasTable.connectState != 1) {
                Toast.makeText(this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
            } else if (runState == 1) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
            } else if (planEditMode > 0) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
            } else if (GasTable.checking) {
            } else {
                if (isAddMode) {
                    // The output flow is multiplied by 1000 and must be at least 2% of nMax.
                    // For example, with nMax 5000 the limit is 100, so an output of 0.05 (which
                    // gives 50) is rejected. A rejection also leaves add mode.
                    if (gasN.getSettingConcentration() * 1000.0f < nMax * 0.02) {
                        Toast.makeText(this, getResources().getString(R.string.ShuChuLiuLiangTaiXiaoWuFaPeiZhi), Toast.LENGTH_SHORT).show();
                        isAddMode = false;
                        addButton.setBackgroundResource(R.drawable.tianjia);
                        return;
                    }
                    // This check uses aMax, bMax and nMax, the stored ranges, rather than the
                    // meter entries that message 96 reads.
                    Map<String, Float> calculateFlowSplit = calculateFlowSplit(channelA.getSettingConcentration(), channelA.getMeasuredConcentration(), channelB.getSettingConcentration(), channelB.getMeasuredConcentration(), aMax, bMax, nMax, gasN.getSettingConcentration());
                    Log.i("ContentValues", "-----initCache: " + aMax + "__" + bMax + "___" + nMax + "__" + calculateFlowSplit.get("Change"));
                    if (calculateFlowSplit.get("Change") < 1.0f) {
                        Toast.makeText(this, getResources().getString(R.string.PeiQiFangAnBuHeLiWuFaPeiZhi), Toast.LENGTH_SHORT).show();
                        isAddMode = false;
                        addButton.setBackgroundResource(R.drawable.tianjia);
                        return;
                    }
                    // A row already holding the same three setpoints and diluent index is selected
                    // instead of being added again; only when none matches is a new row appended
                    // and made current.
                    boolean isNew = true;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= fangAnList.size()) {
                            break;
                        }
                        ReadingMap item = fangAnList.get(i2);
                        if (item.getReading("A").getSettingConcentration() == channelA.getSettingConcentration() && item.getReading("B").getSettingConcentration() == channelB.getSettingConcentration() && item.getReading("N").getSettingConcentration() == gasN.getSettingConcentration() && item.getReading("N").getIndex() == gasN.getIndex()) {
                            isNew = false;
                            ZiYouPeiQiActivity.currentIndex = i2;
                            break;
                        }
                        i2++;
                    }
                    if (isNew) {
                        // The row is built from new ChannelReading objects with copied values, so
                        // later changes to channelA, channelB and gasN do not alter stored rows.
                        ReadingMap newItem = new ReadingMap();
                        ChannelReading readingA = new ChannelReading();
                        readingA.setUsed(channelA.isUsed());
                        readingA.setName(channelA.getName());
                        readingA.setIndex(channelA.getIndex());
                        readingA.setSettingConcentration(channelA.getSettingConcentration());
                        readingA.setMeasuredConcentration(channelA.getMeasuredConcentration());
                        readingA.setSourceUnit(channelA.getSourceUnit());
                        readingA.setFactor(channelA.getFactor());
                        readingA.setOutputUnit(channelA.getOutputUnit());
                        readingA.setShowUnitState(channelA.getShowUnitState());
                        ChannelReading readingB = new ChannelReading();
                        readingB.setUsed(channelB.isUsed());
                        readingB.setName(channelB.getName());
                        readingB.setIndex(channelB.getIndex());
                        readingB.setSettingConcentration(channelB.getSettingConcentration());
                        readingB.setMeasuredConcentration(channelB.getMeasuredConcentration());
                        readingB.setOutputUnit(channelB.getOutputUnit());
                        readingB.setShowUnitState(channelB.getShowUnitState());
                        readingB.setFactor(channelB.getFactor());
                        readingB.setSourceUnit(channelB.getSourceUnit());
                        ChannelReading readingN = new ChannelReading();
                        readingN.setName(gasN.getName());
                        readingN.setIndex(gasN.getIndex());
                        readingN.setSettingConcentration(gasN.getSettingConcentration());
                        readingN.setMeasuredConcentration(gasN.getMeasuredConcentration());
                        newItem.putReading("A", readingA);
                        newItem.putReading("B", readingB);
                        newItem.putReading("N", readingN);
                        fangAnList.add(newItem);
                        ZiYouPeiQiActivity.currentIndex = fangAnList.size() - 1;
                    }
                    saveState();
                    // Marks the group unsaved; the file is written when edit mode ends, a group is
                    // opened or a new group is started.
                    this.prefs.writeBoolean("isFangAnSave", false);
                    adapter.notifyDataSetChanged();
                    isAddMode = false;
                    addButton.setBackgroundResource(R.drawable.tianjia);
                    // After adding, the next button shows bt_next1 on the last row and bt_next2
                    // when the matched row has rows after it.
                    if (GasTable.connectState == 1) {
                        if (currentIndex == fangAnList.size() - 1) {
                            nextButton.setBackgroundResource(R.drawable.bt_next1);
                            return;
                        } else if (currentIndex >= fangAnList.size() - 1) {
                            return;
                        } else {
                            if (currentIndex <= -1) {
                                nextButton.setBackgroundResource(R.drawable.bt_next1);
                                return;
                            }
                        }
                        nextButton.setBackgroundResource(R.drawable.bt_next2);
                    } else {
                        nextButton.setBackgroundResource(R.drawable.bt_next);
                    }
                    return;
                }
                new PlanNameDialog(ZiYouPeiQiActivity.this, getResources().getString(R.string.XinJianFangAnZu), messageHandler, true).showDialog();
            }
        });
        // Tapping a row posts 81 with its position; the tap is refused while mixing or editing and
        // ignored during flow check.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            if (runState == 1) {
                Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
            } else if (planEditMode > 0) {
                Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
            } else if (GasTable.checking) {
            } else {
                Message obtainMessage = messageHandler.obtainMessage();
                obtainMessage.what = 81;
                obtainMessage.arg1 = position;
                messageHandler.sendMessage(obtainMessage);
            }
        });
        connectButton.setOnClickListener(v -> {
            // Missing permissions send the tap to the permission request. Otherwise
            // initAndCheckUpdate runs on every tap, then the tap opens the scan dialog when
            // disconnected, or a disconnect confirmation whose positive button carries 113 when
            // connected.
            if (!EasyPermissions.hasPermissions(ZiYouPeiQiActivity.this, requiredPermissions)) {
                messageHandler.sendEmptyMessage(2);
            } else {
                initAndCheckUpdate();
                if (planEditMode > 0) {
                    Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                } else if (GasTable.connectState == 0) {
                    new DeviceScanDialog(ZiYouPeiQiActivity.this, messageHandler).show();
                } else {
                    ConfirmDialog confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.DuanKaiLianJie), ZiYouPeiQiActivity.this.getResources().getString(R.string.QingQueRenShiFouDuanKaiLianJie), ZiYouPeiQiActivity.this.messageHandler);
                    confirmDialog.setNegativeText(ZiYouPeiQiActivity.this.getResources().getString(R.string.Fou));
                    confirmDialog.setPositiveButton(ZiYouPeiQiActivity.this.getResources().getString(R.string.Shi), 113);
                    confirmDialog.show();
                }
            }
        });
        // Start button. In flow check it drives only the selected meter; otherwise it recomputes
        // the gas factors and ranges and then starts (96) or stops (95) the mix.
        this.startButton.setOnClickListener(v -> {
            if (GasTable.connectState == 1) {
                if (ZiYouPeiQiActivity.planEditMode > 0) {
                    Toast.makeText(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                } else if (GasTable.checking) {
                    // In flow check a second tap stops the run through 95; a first tap queues
                    // setpoints for all three meters and marks the run as started.
                    if (ZiYouPeiQiActivity.runState != 0) {
                        ZiYouPeiQiActivity.this.messageHandler.sendEmptyMessage(95);
                        return;
                    }
                    // Only the selected channel gets a non-zero flow
                    if (GasTable.flowChannel == 0) {
                        // The target is divided by the ambient correction that message 111 applies
                        // to readings, so the corrected reading lands on the target. Example at
                        // 1013.25 and 25 °C: the factor is 298 / 273 ≈ 1.092, so a target of 100
                        // sends about 91.6.
                        double rawFlowA = GasTable.targetFlowA / (1013.25 / GasTable.ambientPressure * (GasTable.ambientTemperature + 273.0F) / 273.0);
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.gasNameToAddress("A"), (float) rawFlowA));
                    } else {
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.gasNameToAddress("A"), 0.0f));
                    }
                    if (GasTable.flowChannel == 1) {
                        double rawFlowB = GasTable.targetFlowB / (1013.25 / GasTable.ambientPressure * (GasTable.ambientTemperature + 273.0F) / 273.0);
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.gasNameToAddress("B"), (float) rawFlowB));
                    } else {
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.gasNameToAddress("B"), 0.0f));
                    }
                    if (GasTable.flowChannel == 2) {
                        double rawFlowN = GasTable.targetFlowN / (1013.25 / GasTable.ambientPressure * (GasTable.ambientTemperature + 273.0F) / 273.0);
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.gasNameToAddress("N"), (float) rawFlowN));
                    } else {
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.gasNameToAddress("N"), 0.0f));
                    }
                    ZiYouPeiQiActivity.runState = 1;
                    ZiYouPeiQiActivity.this.startButton.setBackgroundResource(R.drawable.bt_stop2);
                    Log.i("ContentValues", "------9999onClick: " + GasTable.flowChannel + "__" + GasTable.targetFlowA + "__" + GasTable.targetFlowB + "__" + GasTable.targetFlowN);
                } else {
                    String str = "请稍后";
                    // A normal start needs at least one chart point, which message 111 adds once
                    // per polling cycle; with none yet, the tap only shows a wait toast.
                    if (waveformChart.values.size() >= 1) {
                        // Correction factors of channel A (item 34), channel B (item 33) and N (item 32)
                        float sourceFractionA = channelA.getMeasuredConcentration() / 1000000.0f;
                        float gasFactorA;
                        // The gas factor divides a mixture term by a heat term whose constant pair
                        // is chosen by the channel index (0, 1 or other); the range becomes full
                        // scale × factor. Example: with a source fraction of 0 and index 0 the
                        // factor is 0.3106 / (0.249 × 1.25) ≈ 0.998, so the range stays close to
                        // the full scale.
                        if (channelA.getIndex() == 0) {
                            gasFactorA = (float) ((((1.0f - sourceFractionA) + (channelA.getStructureFactor() * sourceFractionA)) * 0.3106d) / (((1.0f - sourceFractionA) * 0.249d * 1.25d) + (sourceFractionA * channelA.getHeatCapacity() * channelA.getDensity())));
                        } else if (channelA.getIndex() == 1) {
                            gasFactorA = (float) ((((1.0f - sourceFractionA) + (channelA.getStructureFactor() * sourceFractionA)) * 0.3106d) / (((1.0f - sourceFractionA) * 0.125d * 1.784d) + (sourceFractionA * channelA.getHeatCapacity() * channelA.getDensity())));
                        } else {
                            gasFactorA = (float) ((((1.0f - sourceFractionA) + (channelA.getStructureFactor() * sourceFractionA)) * 0.3106d) / (((1.0f - sourceFractionA) * 1.242d * 0.179d) + (sourceFractionA * channelA.getHeatCapacity() * channelA.getDensity())));
                        }
                        GasTable.itemsById.get(34).setGasFactor(gasFactorA);
                        GasTable.itemsById.get(34).setRange(GasTable.itemsById.get(34).getFullScale() * gasFactorA);
                        // aMax keeps channel A's corrected range for the flow split check when
                        // adding a plan.
                        aMax = GasTable.itemsById.get(34).getRange();
                        float sourceFractionB = channelB.getMeasuredConcentration() / 1000000.0f;
                        float gasFactorB;
                        if (channelB.getIndex() == 0) {
                            gasFactorB = (float) (((1.0f - sourceFractionB) + (channelB.getStructureFactor() * sourceFractionB)) * 0.3106d / (((1.0f - sourceFractionB) * 0.249d * 1.25d) + (sourceFractionB * channelB.getHeatCapacity() * channelB.getDensity())));
                        } else if (channelB.getIndex() == 1) {
                            gasFactorB = (float) (((1.0f - sourceFractionB) + (channelB.getStructureFactor() * sourceFractionB)) * 0.3106d / (((1.0f - sourceFractionB) * 0.125d * 1.784d) + (sourceFractionB * channelB.getHeatCapacity() * channelB.getDensity())));
                        } else {
                            gasFactorB = (float) (((1.0f - sourceFractionB) + (channelB.getStructureFactor() * sourceFractionB)) * 0.3106d / (((1.0f - sourceFractionB) * 1.242d * 0.179d) + (sourceFractionB * channelB.getHeatCapacity() * channelB.getDensity())));
                        }
                        GasTable.itemsById.get(33).setGasFactor(gasFactorB);
                        GasTable.itemsById.get(33).setRange(GasTable.itemsById.get(33).getFullScale() * gasFactorB);
                        bMax = GasTable.itemsById.get(33).getRange();
                        // The diluent factor follows the diluent index: 1 for index 0, 1.42 for 1
                        // or 2, 1.001 otherwise, the same multipliers message 60 applies to the
                        // required diluent flow.
                        if (gasN.getIndex() == 0) {
                            GasTable.itemsById.get(32).setGasFactor(1.0f);
                            GasTable.itemsById.get(32).setRange(GasTable.itemsById.get(32).getFullScale() * 1.0f);
                        } else if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            GasTable.itemsById.get(32).setGasFactor(1.42f);
                            GasTable.itemsById.get(32).setRange((float) (GasTable.itemsById.get(32).getFullScale() * 1.42d));
                        } else {
                            GasTable.itemsById.get(32).setGasFactor(1.001f);
                            GasTable.itemsById.get(32).setRange((float) (GasTable.itemsById.get(32).getFullScale() * 1.001d));
                        }
                        nMax = GasTable.itemsById.get(32).getRange();
                        // With no run pending, message 96 starts mixing and the state is saved.
                        // With a run pending, the action is logged, message 95 stops it, and
                        // hasAlarm is cleared so that old readings are not reused.
                        if (ZiYouPeiQiActivity.runState == 0) {
                            ZiYouPeiQiActivity.this.messageHandler.sendEmptyMessage(96);
                            ZiYouPeiQiActivity.this.saveState();
                        } else {
                            logAction("配气");
                            messageHandler.sendEmptyMessage(95);
                            GasTable.hasAlarm = false;
                        }
                    } else {
                        Toast.makeText(ZiYouPeiQiActivity.this, str, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
            }
        });
        // Next button. It moves to the following row only while a mix runs, restarting the mix
        // with that row's setpoints.
        nextButton.setOnClickListener(v -> {
            if (GasTable.connectState != 1) {
                Toast.makeText(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.WeiLianJieYiQi), Toast.LENGTH_SHORT).show();
            } else if (planEditMode > 0) {
                Toast.makeText(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
            } else if (GasTable.checking) {
            } else {
                // Moves on only when a later row exists. A negative currentIndex or an idle run
                // makes the tap do nothing, and on the last row a toast says there is no next row.
                if (currentIndex < fangAnList.size() - 1) {
                    if (currentIndex < 0) {
                        return;
                    }
                    if (runState == 1) {
                        ZiYouPeiQiActivity.this.logAction("配气");
                        // The step is logged with the old row's values before currentIndex moves.
                        ZiYouPeiQiActivity.currentIndex++;
                        channelA.setSettingConcentration(fangAnList.get(currentIndex).getReading("A").getSettingConcentration());
                        channelB.setSettingConcentration(fangAnList.get(currentIndex).getReading("B").getSettingConcentration());
                        gasN.setSettingConcentration(fangAnList.get(currentIndex).getReading("N").getSettingConcentration());
                        adapter.notifyDataSetChanged();
                        StringBuilder sb = new StringBuilder();
                        sb.append(getResources().getString(R.string.Achu));
                        sb.append("：");
                        // A channel that is not used shows "- -" in place of its concentration.
                        if (channelA.isUsed()) {
                            sb.append(channelA.getSettingConcentration());
                            sb.append("ppm");
                        } else {
                            sb.append("- -");
                        }
                        aOutText.setText(sb.toString());
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(getResources().getString(R.string.Bchu));
                        sb2.append("：");
                        if (channelB.isUsed()) {
                            sb2.append(channelB.getSettingConcentration());
                            sb2.append("ppm");
                        } else {
                            sb2.append("- -");
                        }
                        bOutText.setText(sb2.toString());
                        outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang) + "：" + gasN.getSettingConcentration() + "SL/min");
                        // runState is cleared before message 96, because the start path sends
                        // 96 only when nothing is pending.
                        if (runState == 1) {
                            runState = 0;
                            messageHandler.sendEmptyMessage(96);
                        }
                        if (currentIndex == fangAnList.size() - 1) {
                            nextButton.setBackgroundResource(R.drawable.bt_next1);
                            return;
                        }
                        return;
                    }
                    return;
                }
                Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.MeiYouXiaYiGeLe), Toast.LENGTH_SHORT).show();
            }
        });
        // The instrument settings dialog opens only when connected, idle and not editing the
        // group.
        this.detailButton.setOnClickListener(v -> {
                    if (GasTable.connectState != 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (runState == 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (planEditMode > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else {
                        new InstrumentSetDialog(ZiYouPeiQiActivity.this, messageHandler).show();
                    }
                }
        );

        this.settingsButton.setOnClickListener(v -> {
                    // Same permission gate as the connect button; the settings dialog opens only
                    // outside group editing.
                    if (!EasyPermissions.hasPermissions(ZiYouPeiQiActivity.this, requiredPermissions)) {
                        ZiYouPeiQiActivity.this.messageHandler.sendEmptyMessage(2);
                    } else if (ZiYouPeiQiActivity.planEditMode > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else {
                        new SettingDialog(ZiYouPeiQiActivity.this, messageHandler).show();
                    }
                }
        );
        // The A, B and N areas each open the GasDialog for their channel. In flow-check mode they
        // instead set GasTable.flowChannel to choose the channel (0 = A, 1 = B, 2 = N) for the flow
        // dialog and the start button. The N area does not wait for waveform data.
        aLayout.setOnClickListener(v -> {
                    if (GasTable.connectState != 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (runState == 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (planEditMode > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else if (GasTable.checking) {
                        GasTable.flowChannel = 0;
                        new FlowDialog(ZiYouPeiQiActivity.this, messageHandler).show();
                    } else if (waveformChart.values.size() < 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, "请稍候", Toast.LENGTH_SHORT).show();
                    } else {
                        new GasDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.messageHandler, ZiYouPeiQiActivity.this.prefs, "A", ZiYouPeiQiActivity.this.fangAnActive).show();
                    }
                }
        );

        bLayout.setOnClickListener(v -> {
                    if (GasTable.connectState != 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (runState == 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (planEditMode > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else if (GasTable.checking) {
                        GasTable.flowChannel = 1;
                        new FlowDialog(ZiYouPeiQiActivity.this, messageHandler).show();
                    } else if (waveformChart.values.size() < 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, "请稍候", Toast.LENGTH_SHORT).show();
                    } else {
                        new GasDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.messageHandler, ZiYouPeiQiActivity.this.prefs, "B", ZiYouPeiQiActivity.this.fangAnActive).show();
                    }
                }
        );

        bottomLayout.setOnClickListener(v -> {
                    if (GasTable.connectState != 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (runState == 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (planEditMode > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else if (GasTable.checking) {
                        GasTable.flowChannel = 2;
                        new FlowDialog(ZiYouPeiQiActivity.this, messageHandler).show();
                    } else {
                        new GasDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.messageHandler, ZiYouPeiQiActivity.this.prefs, "N", ZiYouPeiQiActivity.this.fangAnActive).show();
                    }
                }
        );
    }
    public static List<File> recordFiles = new ArrayList<>();
    public static int counter = 0;
    public static int selectedIndex = 0;
    public static boolean active = false;
    private static int recordSequence = 0;
    public static Long timestamp = 0L;
    private TextView aInfoText;
    private TextView bInfoText;
    private TextView nInfoText;
    /**
     * Lower limit, as a fraction of a meter's range, that calculateFlowSplit's stepped searches
     * accept for each used flow; 0.02 with a 5000 mL/min range means at least 100 mL/min. The
     * full-range fallback there uses a literal 0.02 instead.
     */
    public float minRatio = 0.02F;

    private void initDevice() {
        initAndCheckUpdate();
        initLayout();
        initCache();
        recordFiles = FileCache.listSystemFiles();
    }

    /**
     * The Bluetooth, device library and update-check part of initDevice, without building the
     * views again. It runs from onCreate, the connect button, message 3 and the permission
     * callback, so it may run many times.
     */
    private void initAndCheckUpdate() {
        // Turns Bluetooth on every time this runs; the update check below runs on its own thread.
        BluetoothAdapter.getDefaultAdapter().enable();
        b.b.a.a_2.k().s(getApplication());
        b.b.a.a_2.k().e(true).C(1, 5000L).D(20).A(10000L).B(5000);
        // 后台检查是否有新版本
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread only builds the request and adds it to requestQueue; Volley sends it
                // and calls a listener later. A reply containing ".apk" sets GasTable.hasUpdate,
                // any other reply clears it, and a failed request leaves it as it was.
                Log.i("tag", "------wewe2wewe检查更新");
                Map map = new HashMap<>();
                map.put("leixing", "peiqiyi");
                AppVersionInfo versionInfo = new AppVersionInfo(ZiYouPeiQiActivity.this);
                versionInfo.loadPackageInfo();
                map.put("number", "" + versionInfo.getVersionCode());
                HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, GasTable.updateUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("tag", "------wewe3wewe" + response);
                        if (response.contains(".apk")) {
                            GasTable.hasUpdate = Boolean.TRUE;
                            Log.i("tag", "------wewe" + response);
                        } else {
                            GasTable.hasUpdate = Boolean.FALSE;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("tag", "------wewe2" + error);
                    }
                }, map);
                ZiYouPeiQiActivity.this.requestQueue.add(request);
            }
        }).start();
    }

    /**
     * Builds one upload record covering each channel in use. The record is written
     * through FileCache before it is queued in sendList, so if the save throws, nothing is queued.
     * The sequence number goes up only once the earlier puts have succeeded.
     */
    public static void addSendList() {
        // "Shuxing" takes the static recordSequence, which counts up for the life of the process
        // and is not stored. If neither channel is used, "Param" is an empty array.
        JSONObject object = new JSONObject();
        try {
            object.put("SN", GasTable.serialCode);
            object.put("ServCode", GasTable.servCode);
            object.put("Application", "配气仪");
            object.put("StartTime", dateFormat.format(new Date(GasTable.connectTime)));
            object.put("time", dateFormat.format(new Date()));
            object.put("Model", "GMX");
            object.put("Shuxing", recordSequence);
            recordSequence++;
            JSONArray array = new JSONArray();
            if (channelA.isUsed()) {
                JSONObject param = new JSONObject();
                param.put("DQcaozuo", "配气");
                param.put("DQfangan", "");
                param.put("Yuanqinongdu", channelA.getSourceConcentration());
                param.put("Qilubiaoshi", "气路标识A");
                param.put("Qiluqiti", "SO2");
                param.put("Qiluzhuangtai", "开启");
                param.put("Shezhinongdu", channelA.getSettingConcentration());
                param.put("Shezhiliuliang", channelA.getTheoryFlow());
                param.put("Shijinongdu", channelA.getSourceConcentration());
                param.put("Shijiliuliang", channelA.getMixFlow());
                // "Outliuliang" is the measured total in whole mL/min that message 111 keeps in
                // gasN, and "Outshezhi" the requested output converted from SL/min, so 1.5 becomes
                // 1500.
                param.put("Outliuliang", gasN.getSourceConcentration());
                param.put("Outshezhi", gasN.getSettingConcentration() * 1000.0F);
                param.put("GPSX", GasTable.gpsX);
                param.put("GPSY", GasTable.gpsY);
                // A diluent index outside 0 to 3 leaves "Lingqimingcheng" out of the entry.
                if (gasN.getIndex() == 0) {
                    param.put("Lingqimingcheng", "N2");
                } else if (gasN.getIndex() == 1) {
                    param.put("Lingqimingcheng", "Ar");
                } else if (gasN.getIndex() == 2) {
                    param.put("Lingqimingcheng", "He");
                } else if (gasN.getIndex() == 3) {
                    param.put("Lingqimingcheng", "空气");
                }
                param.put("Lingqishezhi", gasN.getTheoryFlow());
                // Entry 34 is the one gasNameToAddress gives for "A" and 32 the one for "N". Channel
                // B below uses 33.
                param.put("Liuliangbianhao", GasTable.itemsById.get(34).getNumber());
                param.put("Liuliangliangcheng", GasTable.itemsById.get(34).getRange());
                param.put("Lingqibianhao", GasTable.itemsById.get(32).getNumber());
                param.put("Lingqiliangcheng", GasTable.itemsById.get(32).getRange());
                array.put(param);
            }
            if (channelB.isUsed()) {
                JSONObject param = new JSONObject();
                param.put("DQcaozuo", "配气");
                param.put("DQfangan", "");
                param.put("Yuanqinongdu", channelB.getSourceConcentration());
                param.put("Qilubiaoshi", "气路标识B");
                param.put("Qiluqiti", "CO");
                param.put("Qiluzhuangtai", "开启");
                param.put("Shezhinongdu", channelB.getSettingConcentration());
                param.put("Shezhiliuliang", channelB.getTheoryFlow());
                param.put("Shijinongdu", channelB.getSourceConcentration());
                param.put("Shijiliuliang", channelB.getMixFlow());
                param.put("Outliuliang", gasN.getSourceConcentration());
                param.put("Outshezhi", gasN.getSettingConcentration() * 1000.0F);
                param.put("GPSX", GasTable.gpsX);
                param.put("GPSY", GasTable.gpsY);
                if (gasN.getIndex() == 0) {
                    param.put("Lingqimingcheng", "N2");
                } else if (gasN.getIndex() == 1) {
                    param.put("Lingqimingcheng", "Ar");
                } else if (gasN.getIndex() == 2) {
                    param.put("Lingqimingcheng", "He");
                } else if (gasN.getIndex() == 3) {
                    param.put("Lingqimingcheng", "空气");
                }
                param.put("Lingqishezhi", gasN.getTheoryFlow());
                param.put("Liuliangbianhao", GasTable.itemsById.get(33).getNumber());
                param.put("Liuliangliangcheng", GasTable.itemsById.get(33).getRange());
                param.put("Lingqibianhao", GasTable.itemsById.get(32).getNumber());
                param.put("Lingqiliangcheng", GasTable.itemsById.get(32).getRange());
                array.put(param);
            }
            object.put("Param", array);
            Log.i("ContentValues", "--------addSendList: " + object.toString());
            FileCache.saveCache(object);
            sendList.add(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out the A, B and diluent flows (mL/min) for one total output and returns them under
     * "AL", "BL", "NL" and "OutL". "Change" is 2 when a usable plan was found and 0 when none was.
     * Each source share is target concentration over source concentration, so the diluent share
     * is whatever is left of 1.
     */
    public Map<String, Float> calculateFlowSplit(float aTarget, float aSource,
                                                 float bTarget, float bSource, float aMaxFlow, float bMaxFlow,
                                                 float nMaxFlow, float outFlow) {

        // All flows come back in mL/min. The first pass below fills the result as if the requested
        // total fits, and later checks either return it or replace the values.
        Map<String, Float> result = new HashMap<>();
        // outFlow is given in litres per minute and everything after this works in mL/min. For
        // example, 1.5 becomes 1500.
        float totalSlm = outFlow * 1000;
        float aSLM = 0, bSLM = 0, nSlm = 0;
        if (channelA.isUsed()) {
            // Example: a ratio of 10 against 100 with a total of 1500 gives an A flow of 150. A
            // channel that is not used keeps a flow of 0, so it adds nothing to the diluent
            // remainder.
            aSLM = (aTarget / aSource) * totalSlm;
        }
        if (channelB.isUsed()) {
            bSLM = (bTarget / bSource) * totalSlm;
        }
        nSlm = totalSlm - aSLM - bSLM;
        result.put("AL", aSLM);
        result.put("BL", bSLM);
        result.put("NL", nSlm);
        result.put("OutL", totalSlm);
        result.put("Change", 2f);
        // Undiluted case with one source: when setting and source agree to three decimals
        // (compared as int of ×1000), the source alone supplies the output. Example: A at 50 from
        // 50 with a total of 800 and a range of 1000 gives A 800, N 0, returned as is. If the
        // total exceeds the range, the next check finds no room for diluent and reports no plan.
        if (channelA.isUsed() && !channelB.isUsed()) {
            if ((int) (aTarget * 1000) == (int) (aSource * 1000)) {
                Log.i("ContentValues", "------ChangeLiuLiang: " + aTarget + "__" + aSource);
                if (totalSlm <= aMaxFlow) {
                    return result;
                }
            }
        } else if (!channelA.isUsed() && channelB.isUsed()) {
            if ((int) (bTarget * 1000) == (int) (bSource * 1000)) {
                if (totalSlm <= bMaxFlow) {
                    return result;
                }
            }
        }
        // Source shares of the output; an unused channel contributes 0. Example: A at 10 from 100
        // and B at 20 from 100 give aN 0.1, bN 0.2 and nN 0.7.
        float aN = 0, bN = 0, nN = 0;
        if (channelA.isUsed()) {
            aN = ((aTarget / aSource));
        }
        if (channelB.isUsed()) {
            bN = ((bTarget / bSource));
        }
        nN = ((1 - aN - bN));
        Log.i("ContentValues", "-----ChangeLiuLiang: " + "Ashu" + aTarget + "Ayuan" + aSource + "Bshu" + bTarget + "Byuan" + bSource + "Amax" + aMaxFlow + "Bmax" + bMaxFlow + "nmax" + nMaxFlow + "nshu" + totalSlm + "AN" + aN + "BN" + bN);
        Log.i("ContentValues", "-----ChangeLiuLiang: " + "Aliuliang" + aSLM + "Bliuliang" + bSLM + "Nliuliang" + nSlm + "__" + aN + "__" + bN + "__" + nN);
        // No room for diluent: shares of 0.6 and 0.5 give nN -0.1, so no total can work and Change
        // is 0 with NL 0, while AL and BL keep the first-pass values.
        if (nN <= 0) {
            result.put("NL", 0f);
            result.put("Change", 0f);
            return result;
        }
        // When even a full diluent meter cannot make up the total, A and B are set to 100000 so
        // the next test takes the downward search. Example: a total of 6000 with A 100, B 100 and
        // an N range of 5000 gives 5200 < 6000.
        if (aSLM + bSLM + nMaxFlow < totalSlm) {
            aSLM = 100000;
            bSLM = 100000;
        }
        // Downward search in steps of 50 mL/min from the requested total while above 100 (the two
        // decrements add to 50): 1000, 950, ... 150. The first total where each used flow lies
        // between minRatio and 100% of its range is returned, the largest such total on that grid.
        if ((aSLM > aMaxFlow) || (bSLM > bMaxFlow)) {
            Log.i("ContentValues", "-----ChangeLiuLiang:调小总流量 ");

            //从当前流量开始向下递减50
            for (int i = (int) totalSlm; i > 100; i -= 49, i -= 1) {
                aSLM = i * aN;
                bSLM = i * bN;
                nSlm = i * nN;
                if (channelA.isUsed() && channelB.isUsed()) {
                    if (aSLM <= aMaxFlow && aSLM >= minRatio * aMaxFlow && bSLM <= bMaxFlow && bSLM >= minRatio * bMaxFlow && nSlm <= nMaxFlow && nSlm >= minRatio * nMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        return result;
                    }
                } else if (channelA.isUsed() && !channelB.isUsed()) {
                    if (aSLM <= aMaxFlow && aSLM >= minRatio * aMaxFlow && nSlm <= nMaxFlow && nSlm >= minRatio * nMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        return result;
                    }
                } else if (!channelA.isUsed() && channelB.isUsed()) {
                    if (bSLM <= bMaxFlow && bSLM >= minRatio * bMaxFlow && nSlm <= nMaxFlow && nSlm >= minRatio * nMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        return result;
                    }
                } else {
                    if (nSlm <= nMaxFlow && nSlm >= minRatio * nMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        return result;
                    }
                }
            }
            //当前总流量无法配出，请更改总流量！
            result.put("Change", 0f); //0无最优配气方案
            return result;
        } else if (aSLM < aMaxFlow * minRatio || bSLM < bMaxFlow * minRatio) {
            // Reached when a flow is below 2% of its range. An unused channel has a flow of 0,
            // which is below 2% of any positive range, so with a channel off this branch is
            // entered and the search tests only the channels in use.
            Log.i("ContentValues", "-----ChangeLiuLiang:调大总流量 ");

            // Upper limit of the upward search, which steps by 50 mL/min from the requested total:
            // the sum of the three ranges, or 4500 if a meter entry is missing and the lookup
            // throws.
            float maxFlow = 4500f;
            try {
                float temp1 = GasTable.itemsById.get(32).getRange() + GasTable.itemsById.get(33).getRange();
                maxFlow = GasTable.itemsById.get(34).getRange() + temp1;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i("ContentValues", "------ChangeLiuLiang最大输出流量: " + maxFlow);
            //从当前流量开始向上追加50
            for (int i = (int) totalSlm; i < maxFlow; i += 49, i++) {
                aSLM = i * aN;
                bSLM = i * bN;
                nSlm = i * nN;
                if (channelA.isUsed() && channelB.isUsed()) {
                    if (aSLM <= aMaxFlow && aSLM >= minRatio * aMaxFlow && bSLM <= bMaxFlow && bSLM >= minRatio * bMaxFlow && nSlm <= nMaxFlow && nSlm >= minRatio * nMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        Log.i("ContentValues", "-------ChangeLiuLiang12: ");
                        return result;
                    }
                } else if (channelA.isUsed() && !channelB.isUsed()) {
                    if (aSLM <= aMaxFlow && aSLM >= minRatio * aMaxFlow && nSlm <= nMaxFlow && nSlm >= minRatio * nMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        Log.i("ContentValues", "-------ChangeLiuLiang1: ");
                        return result;
                    }
                } else if (!channelA.isUsed() && channelB.isUsed()) {
                    if (bSLM <= bMaxFlow && bSLM >= minRatio * bMaxFlow && nSlm <= nMaxFlow && nSlm >= minRatio * nMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        Log.i("ContentValues", "-------ChangeLiuLiang13: ");
                        return result;
                    }
                } else {
                    if (nSlm <= nMaxFlow && nSlm >= minRatio * nMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        Log.i("ContentValues", "-------ChangeLiuLiang14: ");
                        return result;
                    }
                }
            }
            Log.i("ContentValues", "-------ChangeLiuLiang15: ");
            //按稀释气通道的量程反推总流量
            int qilu = gasNameToAddress("N");
            float Liuliang = GasTable.itemsById.get(qilu).getRange();
            // The diluent meter runs at its full range and the total follows from its share.
            // Example: a range of 5000 and nN 0.9 give a total of about 5556, and A = 0.1 × 5556 ≈
            // 556. This total is not limited by maxFlow.
            float OutLiuliang = Liuliang / nN;
            if (channelA.isUsed() && channelB.isUsed()) {
                aSLM = aN * OutLiuliang;
                bSLM = bN * OutLiuliang;
                if (aSLM <= aMaxFlow && aSLM >= aMaxFlow * 0.02 && bSLM <= bMaxFlow && bSLM >= bMaxFlow * 0.02) {
                    result.put("AL", aSLM);
                    result.put("BL", bSLM);
                    result.put("NL", Liuliang);
                    result.put("OutL", OutLiuliang);
                    result.put("Change", 2f);
                    Log.i("ContentValues", "-------ChangeLiuLiang14: ");
                    return result;
                }
            } else if (channelA.isUsed() && !channelB.isUsed()) {
                aSLM = aN * OutLiuliang;
                if (aSLM <= aMaxFlow && aSLM >= aMaxFlow * 0.02) {
                    result.put("AL", aSLM);
                    result.put("BL", 0f);
                    result.put("NL", Liuliang);
                    result.put("OutL", OutLiuliang);
                    result.put("Change", 2f);
                    Log.i("ContentValues", "-------ChangeLiuLiang14: ");
                    return result;
                }
            } else if (!channelA.isUsed() && channelB.isUsed()) {
                bSLM = bN * OutLiuliang;
                if (bSLM <= bMaxFlow && bSLM >= bMaxFlow * 0.02) {
                    result.put("AL", 0f);
                    result.put("BL", bSLM);
                    result.put("NL", Liuliang);
                    result.put("OutL", OutLiuliang);
                    result.put("Change", 2f);
                    Log.i("ContentValues", "-------ChangeLiuLiang14: ");
                    return result;
                }
            } else {
                // With neither source open, the current total is kept if it is at least 2% of
                // nMax.
                if (totalSlm >= nMax * 0.02) {
                    result.put("AL", 0f);
                    result.put("BL", 0f);
                    result.put("NL", totalSlm);
                    result.put("OutL", totalSlm);
                    result.put("Change", 2f);
                    Log.i("ContentValues", "-------ChangeLiuLiang14: ");
                    return result;
                }
            }
            // This is reached only when even the full-range fallback leaves a source outside 2% to
            // 100% of its range.
            result.put("Change", 0f); //0无最优配气方案
            return result;
        } else {
            //总流量合适
            return result;
        }
    }

    /**
     * 气体号码转index
     */
    public int gasNameToAddress(String gasName) {
        // Unknown names fall back to 32, the same as "N". The values 32 to 34 are the meter
        // addresses 0x20 to 0x22 that the polling thread reads, and also the keys of
        // GasTable.itemsById.
        int gas = 32;
        if (gasName.equals("A")) {
            gas = 34;
        } else if (gasName.equals("B")) {
            gas = 33;
        } else if (gasName.equals("N")) {
            gas = 32;
        }
        return gas;
    }

    public void updateFlowDisplay() {
        // While checking, every panel is blanked first. Then only the panel picked by
        // GasTable.flowChannel (0 A, 1 B, 2 output) gets the flow view; any other count leaves all
        // panels blank.
        if (GasTable.checking) {
            double fullScale = 0;
            aGasText.setText("- -");
            aGasText.setBackgroundResource(R.drawable.gasback2);
            aNowText.setText("- -");
            aSourceText.setText("");
            aOutText.setText("");
            aFlowText.setText("");
            bGasText.setText("- -");
            bGasText.setBackgroundResource(R.drawable.gasback2);
            bNowText.setText("- -");
            bSourceText.setText("");
            bOutText.setText("");
            bFlowText.setText("");
            flowLabel.setText("- -");
            flowLabel.setBackgroundResource(R.drawable.gasback2);
            nNowText.setText("- -");
            diluentText.setText("");
            outFlowText.setText("");
            nFlowText.setText("");
            // The N area's label reads "N" during flow check and "Out" otherwise.
            choiceView.setText("N");
            // 按当前气压和温度换算所选通道的最大流量
            if (GasTable.flowChannel == 0) {
                aGasText.setText("流量");
                aGasText.setBackgroundResource(R.drawable.gasback2);
                aNowText.setText("0.0mL/min");
                if (GasTable.targetFlowA > 0) {
                    aSourceText.setText("设置流量：" + GasTable.targetFlowA + "mL/min");
                } else {
                    aSourceText.setText("");
                }
                // Maximum flow at ambient conditions, with the same correction as the readings.
                // Example: aMax 1000 at 1013.25 and 25 °C shows 1000 × 298 / 273 ≈ 1092 mL/min.
                fullScale = aMax * (1013.25 / GasTable.ambientPressure) * (GasTable.ambientTemperature + 273) / 273;
                aOutText.setText("最大流量：" + Math.round(fullScale) + "mL/min");
                aFlowText.setText("");
            } else if (GasTable.flowChannel == 1) {
                bGasText.setText("流量");
                bGasText.setBackgroundResource(R.drawable.gasback2);
                bNowText.setText("0.0mL/min");
                if (GasTable.targetFlowB > 0) {
                    bSourceText.setText("设置流量：" + GasTable.targetFlowB + "mL/min");
                } else {
                    bSourceText.setText("");
                }
                fullScale = bMax * (1013.25 / GasTable.ambientPressure) * (GasTable.ambientTemperature + 273) / 273;
                bOutText.setText("最大流量：" + Math.round(fullScale) + "mL/min");
                bFlowText.setText("");
            } else if (GasTable.flowChannel == 2) {
                flowLabel.setText("流量");
                flowLabel.setBackgroundResource(R.drawable.gasback2);
                nNowText.setText("0.0mL/min");
                if (GasTable.targetFlowN > 0) {
                    diluentText.setText("设置流量：" + GasTable.targetFlowN + "mL/min");
                } else {
                    diluentText.setText("");
                }
                fullScale = nMax * (1013.25 / GasTable.ambientPressure) * (GasTable.ambientTemperature + 273) / 273;
                outFlowText.setText("最大流量：" + Math.round(fullScale) + "mL/min");
                nFlowText.setText("");
            }
            Log.i("ContentValues", "--------onTouch: 12");
            //取消设置
            fangAnActive = false;
            // Entering flow check hides the plan group with an empty adapter and leaves add mode,
            // as a left swipe does, then saves that state.
            adapter = new PlanItemAdapter(this, new ArrayList<ReadingMap>(), messageHandler);
            listView.setAdapter(adapter);
            //重置add按钮
            fanganNameView.setText("");
            isAddMode = false;
            addButton.setBackgroundResource(R.drawable.tianjia);
            prefs.writeBoolean("isFangAn", fangAnActive);
            saveState();
        } else {
            flowLabel.setText("流量");
            choiceView.setText("Out");
            // Outside flow check the three panels are rebuilt from the shared channels by message
            // 97.
            messageHandler.sendEmptyMessage(97);
        }
    }
	/**
	 * Oldest cached upload record from FileCache.readCacheJson(); the upload loop replaces it with
	 * the next one after each successful post.
	 */
	public JSONObject cachedRecord = null;
	/**
	 * Oldest cached error record, replaced by FileCache.readErrorJson() after each successful
	 * post.
	 */
	public JSONObject cachedErrorRecord = null;
	
	
	
	@Override
	public void onPermissionsGranted(int arg0, List<String> arg1) {
		Log.i("ContentValues", "---------onPermissionsGranted: " + arg1.toString());
		// Runs the Bluetooth and update setup once permissions arrive, the same call onCreate
		// makes when they were already granted.
		initAndCheckUpdate();
	}
	
	
	/* 读取配置A */
	public void loadCachedRecord() {
		try {
			// The record read here becomes the upload loop's cached record; null leaves that
			// upload step idle. If the read throws, cachedRecord keeps its earlier value.
			cachedRecord = FileCache.readCacheJson();
			if(cachedRecord != null) {
				// Clamps any negative uploadState to 0. It only runs when a config was read.
				if(GasTable.uploadState < 1) { // 小于1时归零
					GasTable.uploadState = 0;
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	

	@Override
	public void onPermissionsDenied(int arg0, List<String> arg1) {
		Log.i("ContentValues", "------onPermissionsDenied: " + arg1.toString());
		
	}
	
	
	/* 读取配置C */
	public void loadCachedErrorRecord() {
		try {
			// Same for ".ERROR" records: cachedErrorRecord feeds the error step of the upload
			// loop.
			cachedErrorRecord = FileCache.readErrorJson();
			if(cachedErrorRecord != null) {
				// Clamps any negative uploadState to 0, the same as in loadCachedRecord, and only
				// when the file gave a result.
				if(GasTable.uploadState < 1) { // 小于1时归零
					GasTable.uploadState = 0;
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/* 保存当前状态 */
	public void saveState() {
		if (fangAnActive) { // 方案模式
			prefs.writeBoolean("isFangAn", fangAnActive); // 方案激活
			// Plan mode stores the whole group as one JSON string under "FangAnObject", one object
			// per row with "A", "B" and "N". initCache reads it back with the same keys, as do
			// saveFangAn and loadFangAnFile for the file form, so a key renamed here must be
			// renamed in all of them.
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("FangAnName", fangAnName); // 方案名
				JSONArray jaArray = new JSONArray(); // 方案列表
				for(int i = 0; i < fangAnList.size(); i ++) {
					ReadingMap rmRmap = fangAnList.get(i);
					JSONObject rmJobject = new JSONObject(); // 读数Map
					JSONObject gasJobject = new JSONObject(); // A通道气体信息 
					ChannelReading readA = rmRmap.getReading("A");
					gasJobject.put("isUsed", readA.isUsed()); // A通道启用
					gasJobject.put("GasName", readA.getName()); // A通道选择的气体名
					gasJobject.put("PingHengQi", readA.getIndex()); // 平衡气编号
					gasJobject.put("NongDuShu", readA.getSettingConcentration()); // 配置浓度值(数)
					gasJobject.put("NongDuYuan", readA.getMeasuredConcentration()); // 配置浓度值(原)
					gasJobject.put("NongDuNow", readA.getSourceConcentration());
					gasJobject.put("UnitChange", readA.getFactor());
					gasJobject.put("UnitYuan", readA.getSourceUnit());
					gasJobject.put("UnitShu", readA.getOutputUnit());
					gasJobject.put("ShowUnitState", readA.getShowUnitState());
					rmJobject.put("A", gasJobject);
					
					gasJobject = new JSONObject(); // B通道气体信息 
					ChannelReading readB = rmRmap.getReading("B");
					gasJobject.put("isUsed", readB.isUsed()); // B通道启用
					gasJobject.put("GasName", readB.getName()); // B通道选择的气体名
					gasJobject.put("PingHengQi", readB.getIndex()); 
					gasJobject.put("NongDuShu", readB.getSettingConcentration()); // 配置浓度值(数)
					gasJobject.put("NongDuYuan", readB.getMeasuredConcentration()); // 配置浓度值(原)
					gasJobject.put("NongDuNow", readB.getSourceConcentration());
					gasJobject.put("UnitChange", readB.getFactor());
					gasJobject.put("UnitYuan", readB.getSourceUnit());
					gasJobject.put("UnitShu", readB.getOutputUnit());
					gasJobject.put("ShowUnitState", readB.getShowUnitState());
					rmJobject.put("B", gasJobject);
					
					gasJobject = new JSONObject(); // N通道气体流量
					ChannelReading readN = rmRmap.getReading("N");
					gasJobject.put("GasName", readN.getName()); // 气体名
					gasJobject.put("PingHengQi", readN.getIndex()); 
					gasJobject.put("NongDuShu", readN.getSettingConcentration()); // 配置浓度值(数)
					gasJobject.put("NongDuYuan", readN.getMeasuredConcentration()); // 配置浓度值(原)
					gasJobject.put("NongDuNow", readN.getSourceConcentration());
					rmJobject.put("N", gasJobject);
					jaArray.put(rmJobject);
				}
				jobj.put("FangAnList", jaArray);
				prefs.writeString("FangAnObject",jobj.toString());
				// The index may be -1 or -2 here; initCache turns any value outside the list into
				// 0.
				prefs.writeInt("FangAnIndex", currentIndex); // 当前执行的方案
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else { // 非方案模式
			// Outside plan mode only the three live channels are stored, under "Agas", "Bgas" and
			// "Ngas"; the stored plan string is left as it was.
			prefs.writeBoolean("isFangAn", fangAnActive);
			JSONObject agasobj = new JSONObject();
			try {
				agasobj.put("isUsed", channelA.isUsed()); // A是否启用
				agasobj.put("GasName", channelA.getName()); // 气体名
				agasobj.put("PingHengQi", channelA.getIndex()); 
				// "NongDuNow" is written as 0 here, so the live output is not restored on the next
				// start.
				agasobj.put("NongDuNow", 0.0);
				agasobj.put("NongDuShu", channelA.getSettingConcentration()); // 配置浓度值(数)
				agasobj.put("NongDuYuan", channelA.getMeasuredConcentration()); // 配置浓度值(原)
				agasobj.put("UnitChange", channelA.getFactor());
				agasobj.put("UnitYuan", channelA.getSourceUnit());
				agasobj.put("UnitShu", channelA.getOutputUnit());
				agasobj.put("ShowUnitState", channelA.getShowUnitState());
			} catch (Exception e) {
				e.printStackTrace();
			}
			prefs.writeString("Agas", agasobj.toString());
			
			JSONObject bgasobj = new JSONObject();
			try { // B
				bgasobj.put("isUsed", channelB.isUsed()); // B是否启用
				bgasobj.put("GasName", channelB.getName()); // 气体名
				bgasobj.put("PingHengQi", channelB.getIndex());
				bgasobj.put("NongDuNow", 0);
				bgasobj.put("NongDuShu", channelB.getSettingConcentration()); // 配置浓度值(数)
				bgasobj.put("NongDuYuan", channelB.getMeasuredConcentration()); // 配置浓度值(原)
				bgasobj.put("UnitChange", channelB.getFactor());
				bgasobj.put("UnitYuan", channelB.getSourceUnit());
				bgasobj.put("UnitShu", channelB.getOutputUnit());
				bgasobj.put("ShowUnitState", channelB.getShowUnitState());
			} catch (Exception e) {
				e.printStackTrace();
			}
			prefs.writeString("Bgas", bgasobj.toString());

			JSONObject ngasobj = new JSONObject();
			try { // N主流量
				// The N record stores the fixed name "流量", which initCache loads as gasN's name,
				// and 0 for the source value.
				ngasobj.put("GasName", "流量");// 气体名
				ngasobj.put("PingHengQi", gasN.getIndex());
				ngasobj.put("PingHengQi", gasN.getIndex()); 
				ngasobj.put("NongDuNow", 0);
				ngasobj.put("NongDuShu", gasN.getSettingConcentration()); // 配置浓度值(数)
				ngasobj.put("NongDuYuan", 0); // 配置浓度值(原)
			} catch (Exception e) {
				e.printStackTrace();
			}
			prefs.writeString("Ngas", ngasobj.toString());
		}

	}
	
	
	/** 日志记录
	 * @param action 动作名
	 * @return 是否写入成功
	 */
	public boolean logAction(String action) {
		// Builds one tab-separated line whose columns depend on the action, writes it with
		// LogWriter, then queues an upload record through addSendList. The upload record is queued
		// whether or not the write succeeded, and an unknown action passes an empty string to
		// LogWriter. The return value is the write result.
		StringBuffer logBuffer =  new StringBuffer();
		// Only the time of day goes into the row; the date is not written.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss"); // 时:分:秒
		
		if(action.equals("配气")) { // 配气动作
			logBuffer.append(GasTable.serialCode + "\t"); // 设备序号
			logBuffer.append(sdf.format(new Date())+ "\t"); // 时间
			logBuffer.append("配气" + "\t"); // 动作名
			// Mixing rows: serial, time, action, plan name (blank outside plan mode), then seven
			// columns per source channel: source, setting, theory flow, mix flow, output, gas name
			// and state. A closed channel writes six blanks and "关闭", so its columns still line
			// up.
			if(fangAnActive) { // 方案模式
				logBuffer.append(fangAnName.trim()+"\t"); // 方案名称
			} else {
				logBuffer.append("\t"); // 方案名
			}
			
			if(channelA.isUsed()) { // 开启
				logBuffer.append(channelA.getMeasuredConcentration() + "ppm\t"); // 配置浓度值(原)
				logBuffer.append(channelA.getSettingConcentration() + "ppm\t"); // 配置浓度值(数)
				logBuffer.append(channelA.getTheoryFlow() + "SmL/min\t"); // 理论流量
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t"); // 配气流量
				logBuffer.append(channelA.getSourceConcentration() + "ppm\t"); // 实际生成浓度
				logBuffer.append(channelA.getName() + "\t"); // 气体名
				logBuffer.append("开启" + "\t"); // 通道状态
			} else {
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭" + "\t"); // 通道状态
			}
			logBuffer.append("\t");  // 空白列
			
			if(channelB.isUsed()) { // 打开
				logBuffer.append(channelB.getMeasuredConcentration() + "ppm\t"); // 配置浓度值(原)
				logBuffer.append(channelB.getSettingConcentration() + "ppm\t"); // 配置浓度值(数)
				logBuffer.append(channelB.getTheoryFlow() + "SmL/min\t"); // 理论流量
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t"); // 配气流量
				logBuffer.append(channelB.getSourceConcentration() + "ppm\t");  // 实际生成浓度
				logBuffer.append(channelB.getName() + "\t"); // 气体名
				logBuffer.append("开启" + "\t"); // 通道状态
			} else { // 关闭
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭" + "\t"); // 通道状态
			}
			
			// Diluent columns: requested output, measured total, diluent name, theory flow and mix
			// flow, then the GPS position and each meter's number and flow.
			logBuffer.append(gasN.getSettingConcentration() + "SmL/min\t");
			logBuffer.append(gasN.getSourceConcentration() + "SmL/min\t");
			if(gasN.getIndex() == 0) {
				logBuffer.append("N2\t");
			} else if(gasN.getIndex() == 1) {
				logBuffer.append("Ar\t");
			} else if(gasN.getIndex() == 2) {
				logBuffer.append("He\t");
			} else if(gasN.getIndex() == 3) {
				logBuffer.append("空气\t");
			}
			logBuffer.append(gasN.getTheoryFlow() + "SmL/min\t"); // 平衡气理论流量
			logBuffer.append(gasN.getMixFlow() + "SmL/min\t"); // 平衡气配气流量
			logBuffer.append(GasTable.gpsX + "\t");
			logBuffer.append(GasTable.gpsY + "\t");
			
			// The table entry is looked up by the address gasNameToAddress returns for each channel
			// letter. The lookup result is dereferenced directly, so an index with no entry throws
			// and no log line is written.
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("A")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("A")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("B")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("B")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("N")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("N")).getFlow() + "SmL/min\t");
			
		} else if(action.equals("停止方案")) { // 停止动作
			// Stop rows use the same layout as mixing rows; only the action name differs.
			logBuffer.append(GasTable.serialCode + "\t"); // 设备序号
			logBuffer.append(sdf.format(new Date())+ "\t"); // 时间
			logBuffer.append("停止方案" + "\t"); // 动作名
			if(fangAnActive) { // 方案模式
				logBuffer.append(fangAnName.trim()+"\t"); // 方案名称
			} else {
				logBuffer.append("\t"); // 方案名
			}
			
			if(channelA.isUsed()) { // 开启
				logBuffer.append(channelA.getMeasuredConcentration() + "ppm\t");
				logBuffer.append(channelA.getSettingConcentration() + "ppm\t");
				logBuffer.append(channelA.getTheoryFlow() + "SmL/min\t");
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");
				logBuffer.append(channelA.getSourceConcentration() + "ppm\t");
				logBuffer.append(channelA.getName() + "\t");
				logBuffer.append("开启" + "\t");
			} else {
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭" + "\t");
			}
			logBuffer.append("\t");  // 空白列
			
			if(channelB.isUsed()) { // 打开
				logBuffer.append(channelB.getMeasuredConcentration() + "ppm\t");
				logBuffer.append(channelB.getSettingConcentration() + "ppm\t");
				logBuffer.append(channelB.getTheoryFlow() + "SmL/min\t");
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");
				logBuffer.append(channelB.getSourceConcentration() + "ppm\t");
				logBuffer.append(channelB.getName() + "\t");
				logBuffer.append("开启" + "\t");
			} else { // 关闭
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭" + "\t");
			}
			
			logBuffer.append(gasN.getSettingConcentration() + "SmL/min\t");
			logBuffer.append(gasN.getSourceConcentration() + "SmL/min\t");
			if(gasN.getIndex() == 0) {
				logBuffer.append("N2\t");
			} else if(gasN.getIndex() == 1) {
				logBuffer.append("Ar\t");
			} else if(gasN.getIndex() == 2) {
				logBuffer.append("He\t");
			} else if(gasN.getIndex() == 3) {
				logBuffer.append("空气\t");
			}
			logBuffer.append(gasN.getTheoryFlow() + "SmL/min\t"); // 平衡气理论流量
			logBuffer.append(gasN.getMixFlow() + "SmL/min\t"); // 平衡气配气流量
			logBuffer.append(GasTable.gpsX + "\t");
			logBuffer.append(GasTable.gpsY + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("A")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("A")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("B")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("B")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("N")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("N")).getFlow() + "SmL/min\t");
			
			
		} else if(action.equals("置零")) { // 置零动作
			// Zeroing rows leave the concentration columns blank and keep each meter's flow, with
			// the channel state after two blanks.
			logBuffer.append(GasTable.serialCode + "\t"); // 设备序号
			logBuffer.append(sdf.format(new Date())+ "\t"); // 时间
			logBuffer.append("置零" + "\t"); // 动作名
			
			if(fangAnActive) { // 方案模式
				logBuffer.append("\t"); // 方案名
			} else {
				logBuffer.append("\t"); // 方案名
			}
			
			logBuffer.append("\t");
			logBuffer.append("\t");
			logBuffer.append("\t");
			// Both branches write the mix flow; only the state word differs.
			if(channelA.isUsed()) {
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("开启\t");
			} else {
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭\t");
			}
			
			logBuffer.append("\t"); // 空白列
			logBuffer.append("\t");
			logBuffer.append("\t");
			logBuffer.append("\t");
			
			if(channelB.isUsed()) {
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("开启\t");
			} else {
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭\t");
			}
			
			logBuffer.append("\t");
			logBuffer.append("\t");

			if(gasN.getIndex() == 0) {
				logBuffer.append("N2\t");
			} else if(gasN.getIndex() == 1) {
				logBuffer.append("Ar\t");
			} else if(gasN.getIndex() == 2) {
				logBuffer.append("He\t");
			} else if(gasN.getIndex() == 3) {
				logBuffer.append("空气\t");
			}
			logBuffer.append("\t");
			logBuffer.append(gasN.getMixFlow() + "SmL/min\t");  // 平衡气配气流量
			
			logBuffer.append(GasTable.gpsX + "\t");
			logBuffer.append(GasTable.gpsY + "\t");
			
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("A")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("A")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("B")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("B")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("N")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("N")).getFlow() + "SmL/min\t");
			
			
		} else if(action.equals("清洗")) { // 清洗动作
			// Cleaning rows use the zeroing layout with their own action name.
			logBuffer.append(GasTable.serialCode + "\t"); // 设备序号
			logBuffer.append(sdf.format(new Date())+ "\t"); // 时间
			logBuffer.append("清洗" + "\t"); // 动作名
			
			if(fangAnActive) { // 方案模式
				logBuffer.append("\t"); // 方案名
			} else {
				logBuffer.append("\t"); // 方案名
			}
			
			logBuffer.append("\t");
			logBuffer.append("\t");
			logBuffer.append("\t");
			if(channelA.isUsed()) {
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("开启\t");
			} else {
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭\t");
			}
			
			logBuffer.append("\t"); // 空白列
			logBuffer.append("\t");
			logBuffer.append("\t");
			logBuffer.append("\t");
			
			if(channelB.isUsed()) {
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("开启\t");
			} else {
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭\t");
			}
			
			logBuffer.append("\t");
			logBuffer.append("\t");
			
			if(gasN.getIndex() == 0) {
				logBuffer.append("N2\t");
			} else if(gasN.getIndex() == 1) {
				logBuffer.append("Ar\t");
			} else if(gasN.getIndex() == 2) {
				logBuffer.append("He\t");
			} else if(gasN.getIndex() == 3) {
				logBuffer.append("空气\t");
			}
			logBuffer.append("\t");
			logBuffer.append(gasN.getMixFlow() + "SmL/min\t");  // 平衡气配气流量
			
			logBuffer.append(GasTable.gpsX + "\t");
			logBuffer.append(GasTable.gpsY + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("A")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("A")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("B")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("B")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("N")).getNumber() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToAddress("N")).getFlow() + "SmL/min\t");
			
			
			
		}
		
		// The row goes to the log first; addSendList then queues the upload record built from the
		// same channels.
		boolean retValue = LogWriter.writeLog(logBuffer.toString());
		addSendList();
		
		return retValue;
	}


	/* 保存方案到记录 */
	public boolean saveFangAn() {
		// Concatenating with "" turns a null name into "null", four characters long, so only an
		// empty name stops the save.
		String strFA = "" + fangAnName;
		if(strFA.length() == 0) {
			return false; // 方案名不能为空
		}
		boolean preservedSuccess = false;
		// Same row layout as saveState's plan JSON, written to a file by
		// FileCache.saveSystemRecord; loadFangAnFile reads it back from the file's first line.
		JSONObject faObject = new JSONObject();
		try {
			faObject.put("FangAnName", fangAnName); // 方案名
			JSONArray faArray = new JSONArray(); // 方案列表
			for(int i = 0; i < fangAnList.size(); i ++) {
				ReadingMap rmRmap = fangAnList.get(i);
				JSONObject rmJobject = new JSONObject(); // 读数Map
				JSONObject gasJobject = new JSONObject(); // A通道气体信息 
				ChannelReading readA = rmRmap.getReading("A");
				gasJobject.put("isUsed", readA.isUsed()); // A通道启用
				gasJobject.put("GasName", readA.getName());
				gasJobject.put("PingHengQi", readA.getIndex());
				gasJobject.put("UnitChange", readA.getFactor());
				gasJobject.put("NongDuShu", readA.getSettingConcentration());
				gasJobject.put("NongDuYuan", readA.getMeasuredConcentration());
				gasJobject.put("NongDuNow", readA.getSourceConcentration());
				gasJobject.put("UnitYuan", readA.getSourceUnit());
				gasJobject.put("UnitShu", readA.getOutputUnit());
				gasJobject.put("ShowUnitState", readA.getShowUnitState());
				rmJobject.put("A", gasJobject);
				
				gasJobject = new JSONObject();
				ChannelReading readB = rmRmap.getReading("B");
				gasJobject.put("isUsed", readB.isUsed()); // B通道启用
				gasJobject.put("GasName", readB.getName());
				gasJobject.put("PingHengQi", readB.getIndex());
				gasJobject.put("UnitChange", readB.getFactor());
				gasJobject.put("NongDuShu", readB.getSettingConcentration());
				gasJobject.put("NongDuYuan", readB.getMeasuredConcentration());
				gasJobject.put("NongDuNow", readB.getSourceConcentration());
				gasJobject.put("UnitYuan", readB.getSourceUnit());
				gasJobject.put("UnitShu", readB.getOutputUnit());
				gasJobject.put("ShowUnitState", readB.getShowUnitState());
				rmJobject.put("B", gasJobject);
				
				gasJobject = new JSONObject();
				ChannelReading readN = rmRmap.getReading("N");
				gasJobject.put("GasName", readN.getName()); // 气体名
				gasJobject.put("PingHengQi", readN.getIndex()); 
				gasJobject.put("NongDuShu", readN.getSettingConcentration()); // 配置浓度值(数)
				gasJobject.put("NongDuYuan", readN.getMeasuredConcentration()); // 配置浓度值(原)
				gasJobject.put("NongDuNow", readN.getSourceConcentration());
				rmJobject.put("N", gasJobject);
				faArray.put(rmJobject);
			}
			faObject.put("FangAnList", faArray);
			
			preservedSuccess = FileCache.saveSystemRecord(faObject); // 保存
		} catch (Exception e) {
			e.printStackTrace();
			// A JSON or save error returns false, so callers leave "isFangAnSave" unset and try
			// again at the next save point.
			return false;
		}
		return preservedSuccess;
	}
    private TextView choiceView, dianliangText;
    private ConnectionStatusReceiver connectionReceiver = new ConnectionStatusReceiver();
    public boolean uploadRunning = false;

    /**
     * Formats a number for display in one of three styles: "NOW" picks decimals by size, "SET"
     * uses a fixed precision per channel, and any other style, passed as "NOWL", takes its
     * precision from the channel's meter range.
     */
    public String nongduGeShi(float value, String channel, String style) {
        if (style.equals("NOW")){
            // "NOW" examples: 1234.4 shows 1234, 123.44 shows 123.4, 3.14159 shows 3.142. A
            // negative value falls to the three-decimal line.
            if (value >= 1000) return Math.round(value) + "";
            if (value >= 100) return Math.round(value * 10) / 10f + "";
            if (value >= 10) return Math.round(value * 100) / 100f + "";
            return Math.round(value * 1000) / 1000f + "";
        } else if (style.equals("SET")){
            // Settings keep three decimals for N and two for A and B, so 10.456 shows as 10.46 for
            // A.
            if (channel.equals("N")) return Math.round(value * 1000) / 1000f + "";
            else return Math.round(value * 100) / 100f + "";
        } else {
            float step = 0.1f;
            try {
                // Rounding precision follows the meter's range divided by 1000. A range of
                // 50 gives 0.05, so values get two decimals. If the lookup throws, the default of
                // 0.1 gives one decimal.
                step = GasTable.itemsById.get(gasNameToAddress(channel)).getRange() / 1000f;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A range of 5000 gives a step of 5, so that channel's flows show as whole numbers.
            if (step >= 1) return Math.round(value) + "";
            if (step >= 0.1) return Math.round(value * 10) / 10f + "";
            if (step >= 0.01) return Math.round(value * 100) / 100f + "";
            if (step >= 0.001) return Math.round(value * 1000) / 1000f + "";
            return Math.round(value * 10000) / 10000f + "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, restores the saved state, starts the upload loop and, when
        // permissions already exist, the Bluetooth and update setup.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ziyoupeiqi);
        char h = "0".charAt(0);
        for (int i = 0; i < 100; i++) {
            if (h == i) Log.i("ContentValues", "-------onCreate444: " + i);
        }
        Log.i("ContentValues", "----------onCreate: " + Checksum.jiaoyan("123456789", (short) -1));
        Log.i("ContentValues", "----------onCreate: " + Checksum.jiaoyan("052016320", (short) -1));
        // The queue must exist before initAndCheckUpdate, called at the end, and the upload thread
        // add requests to it.
        requestQueue = Volley.newRequestQueue(this);

        // initLayout must run first because it creates prefs and the views that initCache and
        // setupListeners use.
        initLayout();
        Log.i("ContentValues", "------onCreate:2 ");
        initCache();
        setupListeners();
        // Records which screen is active under "NowActivity".
        prefs.writeInt("NowActivity",GasTable.activeScreen);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN); //隐藏状态栏
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON); //常亮不锁屏幕

        // The progress dialog exists only from here on; message 99 is the one that shows it.
        progressDialog = new ProgressDialog(this);

        // uploadRunning starts false for each new activity, so the upload thread is created and
        // started here; the thread sets the flag itself once it runs.
        if (!uploadRunning) {
            if (uploadThread == null) {
                uploadThread = new ScanWorkerThread();
            }
            uploadThread.start();
        }

        // The privacy dialog appears at each start until the "yinsixieyi" preference is set.
        if (!prefs.readBoolean("yinsixieyi")) {
            PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, messageHandler, prefs);
            privacyPolicyDialog.show();
        }
        // Without permissions the Bluetooth and update setup waits for onPermissionsGranted.
        if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
            initAndCheckUpdate();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initLayout registered.
        unregisterReceiver(connectionReceiver);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back asks for confirmation instead of closing, and every
        // other key goes to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, keyEvent);
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getResources().getString(R.string.TuiChuRuanJian),
                getResources().getString(R.string.DianJiShiJiangTuiChuRuanJian), messageHandler);
        confirmDialog.setNegativeText(getResources().getString(R.string.Fou));
        // Confirming posts 50, which closes the link and finishes the activity 1 s later.
        confirmDialog.setPositiveButton(getResources().getString(R.string.Shi), 50);
        confirmDialog.show();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions route the result to onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // Returns the index of the last plan entry matching the current settings,
    // -1 if the plan is empty or has no matching entry, -2 if the plan does not fit the current channels.
    public int findRecordIndex() {
        if (!fangAnActive) return -2;
        if (fangAnList.size() == 0) return -1;

        ReadingMap templist = fangAnList.get(0);

        // The first plan entry alone decides whether the plan fits. If channel A or B differs in
        // its used flag, or N uses a different index, the plan is rejected with -2.
        if ((templist.getReading("A").isUsed() != channelA.isUsed())
                || (templist.getReading("B").isUsed() != channelB.isUsed())
                || (templist.getReading("N").getIndex() != gasN.getIndex())) {
            return -2;
        }

        // With both channels used, the first row's names and indexes must match. If its source
        // concentrations then match exactly (float ==), the loop returns the last row whose three
        // setpoints equal the current ones; rows with setpoints 10, 20 and 10 and a current
        // setting of 10 give 2. If only the sources differ, the method ends with -2.
        if (channelA.isUsed() && channelB.isUsed()) {
            if (templist.getReading("A").getName().equals(channelA.getName())
                    && templist.getReading("B").getName().equals(channelB.getName())
                    && templist.getReading("A").getIndex() == channelA.getIndex()
                    && templist.getReading("B").getIndex() == channelB.getIndex()
                    && templist.getReading("N").getIndex() == gasN.getIndex()) {
                if (templist.getReading("A").getMeasuredConcentration() == channelA.getMeasuredConcentration()
                        && templist.getReading("B").getMeasuredConcentration() == channelB.getMeasuredConcentration()) {
                    int tempIndex = -1;
                    for (int m = 0; m < fangAnList.size(); m++) {
                        ReadingMap templist2 = fangAnList.get(m);
                        if (templist2.getReading("A").getSettingConcentration() == channelA.getSettingConcentration()
                                && templist2.getReading("B").getSettingConcentration() == channelB.getSettingConcentration()
                                && templist2.getReading("N").getSettingConcentration() == gasN.getSettingConcentration()) {
                            tempIndex = m;
                        }
                    }
                    return tempIndex;
                }
            } else return -2;
        } else if (channelA.isUsed() && !channelB.isUsed()) {
            // With one channel used, only that channel's name and source are checked before the
            // setpoint search on it and on N.
            if (templist.getReading("A").getName().equals(channelA.getName())) {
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
        } else if (!channelA.isUsed() && channelB.isUsed()) {
            if (templist.getReading("B").getName().equals(channelB.getName())) {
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
            // With neither channel used, only the N setpoint is compared.
            int tempIndex = -1;
            for (int m = 0; m < fangAnList.size(); m++) {
                ReadingMap templist2 = fangAnList.get(m);
                if (templist2.getReading("N").getSettingConcentration() == gasN.getSettingConcentration()) {
                    tempIndex = m;
                }
            }
            return tempIndex;
        }
        // Reached when the names match but the sources do not.
        return -2;
    }

    public void initLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Display metrics go into GasTable so other code can scale to this screen.
        GasTable.density = displayMetrics.density;
        GasTable.densityDpi = displayMetrics.densityDpi;
        GasTable.xdpi = displayMetrics.xdpi;
        GasTable.ydpi = displayMetrics.ydpi;
        int heightPixels = displayMetrics.heightPixels;
        GasTable.screenHeight = heightPixels;
        int widthPixels = displayMetrics.widthPixels;
        GasTable.screenWidth = widthPixels;
        // screenHeight holds the shorter screen side, screenWidth the longer one
        if (heightPixels > widthPixels) {//如果最大高度大于最大宽度
            GasTable.screenHeight = widthPixels;
            GasTable.screenWidth = heightPixels;
        } else {
            GasTable.screenHeight = heightPixels;
            GasTable.screenWidth = widthPixels;
        }
        Log.i("ContentValues", "-----Init2: " + GasTable.screenHeight + "_" + GasTable.screenWidth);
        // All preferences of this screen live in the "PeiQiYi" store; prefs must exist before
        // initCache and the listeners run.
        prefs = new PreferenceStore(this, "PeiQiYi");

        connectButton = this.findViewById(R.id.connect);
        startButton = this.findViewById(R.id.StartOrStop);
        nextButton = this.findViewById(R.id.Next);
        detailButton = this.findViewById(R.id.YiQi_set);
        settingsButton = this.findViewById(R.id.set);
        aNowText = this.findViewById(R.id.Anongdu_now);
        bNowText = this.findViewById(R.id.Bnongdu_now);
        nNowText = this.findViewById(R.id.Flow_now);
        waveformChart = new WaveformChart(this);
        controlButtonsLayout = this.findViewById(R.id.bianjiButtons);
        controlButtonsLayout.setVisibility(LinearLayout.GONE);
        sourceChangeButton = this.findViewById(R.id.yuanqiChange);
        deleteButton = this.findViewById(R.id.delete);
        aSortButton = this.findViewById(R.id.Achange);
        bSortButton = this.findViewById(R.id.Bchange);

        // Sizes come from screenHeight, the shorter side: on a 1080 px side the sort buttons are
        // 54 px, delete 63 px, the gas labels 135 px, the main buttons 180 px and the group
        // buttons 108 px.
        ViewGroup.LayoutParams layoutParams = sourceChangeButton.getLayoutParams();
        layoutParams.height = GasTable.screenHeight / 20;
        layoutParams.width = GasTable.screenHeight / 20;
        sourceChangeButton.setLayoutParams(layoutParams);
        // One LayoutParams object is shared by the three small buttons, so they take the same
        // size.
        aSortButton.setLayoutParams(layoutParams);
        bSortButton.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams layoutParams6 = deleteButton.getLayoutParams();
        layoutParams6.height = GasTable.screenHeight / 17;
        layoutParams6.width = GasTable.screenHeight / 17;
        deleteButton.setLayoutParams(layoutParams6);

        if (ReadingSorter.aSortOrder == 0) aSortButton.setBackgroundResource(R.drawable.ajiang);
        else aSortButton.setBackgroundResource(R.drawable.asheng);
        if (ReadingSorter.bSortOrder == 0) bSortButton.setBackgroundResource(R.drawable.bjiang);
        else bSortButton.setBackgroundResource(R.drawable.bsheng);

        aGasText = this.findViewById(R.id.Aname);
        bGasText = this.findViewById(R.id.Bname);
        flowLabel = this.findViewById(R.id.Nname);
        choiceView = this.findViewById(R.id.out);
        aOutText = this.findViewById(R.id.AnameShu);
        bOutText = this.findViewById(R.id.BnameShu);
        outFlowText = this.findViewById(R.id.NnameShu);
        aSourceText = this.findViewById(R.id.AnameYuan);
        bSourceText = this.findViewById(R.id.BnameYuan);
        diluentText = this.findViewById(R.id.NnameYuan);
        aFlowText = this.findViewById(R.id.AShuL);
        bFlowText = this.findViewById(R.id.BShuL);
        nFlowText = this.findViewById(R.id.CShuL);
        baojingText = this.findViewById(R.id.baojing);
        dianliangText = this.findViewById(R.id.dianliang);
        aLayout = this.findViewById(R.id.Alayout);
        bLayout = this.findViewById(R.id.Blayout);
        bottomLayout = this.findViewById(R.id.Nlayout);
        alarmLayout = this.findViewById(R.id.alarmBack);
        // Text sizes pass through ScaleUtil.scaleForDensity: 25 for the large values and 18 for
        // the secondary lines.
        aNowText.setTextSize(ScaleUtil.scaleForDensity(25));
        aGasText.setTextSize(ScaleUtil.scaleForDensity(25));
        bGasText.setTextSize(ScaleUtil.scaleForDensity(25));
        bNowText.setTextSize(ScaleUtil.scaleForDensity(25));
        nNowText.setTextSize(ScaleUtil.scaleForDensity(25));
        flowLabel.setTextSize(ScaleUtil.scaleForDensity(25));
        aOutText.setTextSize(ScaleUtil.scaleForDensity(18));
        bOutText.setTextSize(ScaleUtil.scaleForDensity(18));
        outFlowText.setTextSize(ScaleUtil.scaleForDensity(18));
        aSourceText.setTextSize(ScaleUtil.scaleForDensity(18));
        bSourceText.setTextSize(ScaleUtil.scaleForDensity(18));
        diluentText.setTextSize(ScaleUtil.scaleForDensity(18));
        aFlowText.setTextSize(ScaleUtil.scaleForDensity(18));
        bFlowText.setTextSize(ScaleUtil.scaleForDensity(18));
        nFlowText.setTextSize(ScaleUtil.scaleForDensity(18));
        ViewGroup.LayoutParams layoutParams2 = dianliangText.getLayoutParams();
        // The battery icon is a fifteenth of the long side wide, 128 px on 1920.
        layoutParams2.width = GasTable.screenWidth / 15;
        dianliangText.setLayoutParams(layoutParams2);

        ViewGroup.LayoutParams layoutParams3 = aGasText.getLayoutParams();
        layoutParams3.height = GasTable.screenHeight / 8;
        layoutParams3.width = GasTable.screenHeight / 8;
        aGasText.setLayoutParams(layoutParams3);
        bGasText.setLayoutParams(layoutParams3);
        flowLabel.setLayoutParams(layoutParams3);
        ViewGroup.LayoutParams layoutParams4 = connectButton.getLayoutParams();
        layoutParams4.height = GasTable.screenHeight / 6;
        layoutParams4.width = GasTable.screenHeight / 6;
        connectButton.setLayoutParams(layoutParams4);
        startButton.setLayoutParams(layoutParams4);
        nextButton.setLayoutParams(layoutParams4);
        detailButton.setLayoutParams(layoutParams4);
        settingsButton.setLayoutParams(layoutParams4);
        contentLayout = this.findViewById(R.id.drawLayout);
        waveformChart = new WaveformChart(this);
        contentLayout.addView(waveformChart);

        // The list starts bound to the shared fangAnList, so rows still held in the static list
        // show at once.
        adapter = new PlanItemAdapter(this, fangAnList, messageHandler);
        listView = this.findViewById(R.id.listView);
        listView.setLongClickable(true);
        listView.setAdapter(adapter);
        fanganNameView = this.findViewById(R.id.msg);
        editButton = this.findViewById(R.id.bianji);
        openPlanButton = this.findViewById(R.id.caidan);
        addButton = this.findViewById(R.id.tianjia);
        // The handler, initCache and updateFlowDisplay write these same views under other names.
        ViewGroup.LayoutParams layoutParams5 = editButton.getLayoutParams();
        layoutParams5.width = GasTable.screenHeight / 10;
        layoutParams5.height = GasTable.screenHeight / 10;
        editButton.setLayoutParams(layoutParams5);
        openPlanButton.setLayoutParams(layoutParams5);
        addButton.setLayoutParams(layoutParams5);
        if (!GasTable.online) {
            messageHandler.sendEmptyMessage(403);
        }
        // The receiver gets connection text and data on "888"; "Auto650" is only logged.
        intentFilter = new IntentFilter();
        intentFilter.addAction("888");
        intentFilter.addAction("Auto650");
        registerReceiver(connectionReceiver, intentFilter);
    }
    public static int index = 0;
    public static int indexT = 0;
    public static boolean yiqi = false;
    private boolean fangan = false;
    private TextView fanganNameView;

    public void initCache() {
        // Meter ranges come from prefs only when an earlier connection stored them; otherwise
        // aMax, bMax and nMax keep their current values.
        yiQiLoaded = prefs.readBoolean("getYiQi");
        // 设置配气仪配置
        if (yiQiLoaded) {
            GasTable.serialCode = prefs.readString("YiQiHao");
            aMax = prefs.readFloat(GasTable.serialCode + "Amax");
            bMax = prefs.readFloat(GasTable.serialCode + "Bmax");
            nMax = prefs.readFloat(GasTable.serialCode + "Nmax");
            // Channels 32, 33 and 34 hold N, B and A in that order. Each one takes its stored
            // maximum as both range and full scale, and put replaces any earlier entry with the same id.
            ChannelSettings settingsN = new ChannelSettings();
            settingsN.setIndex(32);
            settingsN.setRange(nMax);
            settingsN.setFullScale(nMax);
            GasTable.itemsById.put(32, settingsN);
            ChannelSettings settingsB = new ChannelSettings();
            settingsB.setIndex(33);
            settingsB.setRange(bMax);
            settingsB.setFullScale(bMax);
            GasTable.itemsById.put(33, settingsB);
            ChannelSettings settingsA = new ChannelSettings();
            settingsA.setIndex(34);
            settingsA.setRange(aMax);
            settingsA.setFullScale(aMax);
            GasTable.itemsById.put(34, settingsA);
            Log.i("ContentValues", "-----initCache: " + aMax + "__" + bMax + "___" + nMax);
            // The cached upload records are loaded only when the instrument is known.
            loadCachedRecord();
            loadCachedErrorRecord();
        }

        // 方案
        fangAnActive = prefs.readBoolean("isFangAn");
        // In plan mode, every plan is rebuilt from the stored plan JSON. Any JSON error here goes
        // to the outer catch, which skips the rest of the block while fangAnActive stays true, so the
        // A/B/N defaults below are not loaded in that case.
        if (fangAnActive) {
            fangAnList.clear();
            String fanganjson = prefs.readString("FangAnObject");
            try {
                JSONObject fanganObj = new JSONObject(fanganjson);
                fangAnName = fanganObj.getString("FangAnName");
                Log.i("ContentValues", "---------saveS26D: " + fangAnName);
                fanganNameView.setText(fangAnName);
                // 子方案集合
                JSONArray fangan_list = fanganObj.getJSONArray("FangAnList");
                // 解析子方案 A; B; N
                for (int i = 0; i < fangan_list.length(); i++) {
                    JSONObject fangan_item = fangan_list.getJSONObject(i);
                    ReadingMap map = new ReadingMap();
                    // A gas
                    JSONObject jsonobjA = fangan_item.getJSONObject("A");
                    Log.i("ContentValues", "---------saveS27D: " + fangAnName);
                    ChannelReading readingA = new ChannelReading();
                    readingA.setUsed(jsonobjA.getBoolean("isUsed"));
                    readingA.setName(jsonobjA.getString("GasName"));
                    readingA.setIndex(jsonobjA.getInt("PingHengQi"));
                    readingA.setSettingConcentration((float) jsonobjA.getDouble("NongDuShu"));
                    readingA.setMeasuredConcentration((float) jsonobjA.getDouble("NongDuYuan"));
                    readingA.setFactor((float) jsonobjA.getDouble("UnitChange"));
                    readingA.setOutputUnit(jsonobjA.getInt("UnitShu"));
                    // ShowUnitState is read separately so that an entry without this key still
                    // loads. In that case showUnitState keeps its earlier value instead of
                    // failing the whole plan.
                    try {
                        readingA.setShowUnitState(jsonobjA.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    readingA.setSourceUnit(jsonobjA.getInt("UnitYuan"));
                    map.putReading("A", readingA);

                    // B gas
                    JSONObject jsonobjB = fangan_item.getJSONObject("B");
                    ChannelReading readingB = new ChannelReading();
                    readingB.setUsed(jsonobjB.getBoolean("isUsed"));
                    readingB.setName(jsonobjB.getString("GasName"));
                    readingB.setIndex(jsonobjB.getInt("PingHengQi"));
                    readingB.setSettingConcentration((float) jsonobjB.getDouble("NongDuShu"));
                    readingB.setMeasuredConcentration((float) jsonobjB.getDouble("NongDuYuan"));
                    readingB.setFactor((float) jsonobjB.getDouble("UnitChange"));
                    readingB.setSourceUnit(jsonobjB.getInt("UnitYuan"));
                    readingB.setOutputUnit(jsonobjB.getInt("UnitShu"));
                    try {
                        readingB.setShowUnitState(jsonobjB.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.putReading("B", readingB);

                    // N gas
                    JSONObject jsonobjN = fangan_item.getJSONObject("N");
                    ChannelReading readingN = new ChannelReading();
                    readingN.setName(jsonobjN.getString("GasName"));
                    readingN.setIndex(jsonobjN.getInt("PingHengQi"));
                    readingN.setSettingConcentration((float) jsonobjN.getDouble("NongDuShu"));
                    readingN.setMeasuredConcentration((float) jsonobjN.getDouble("NongDuYuan"));
                    try {
                        readingB.setIndex(jsonobjB.getInt("PingHengQi"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.putReading("N", readingN);

                    fangAnList.add(map);
                }

                Log.i("ContentValues", "---------saveS29D: " + fangan_list.toString());

                currentIndex = prefs.readInt("FangAnIndex");
                Log.i("ContentValues", "---------saveS28D: " + currentIndex + "__" + fangAnList.size());
                if (fangAnList.size() > 0) {
                    if (currentIndex >= fangAnList.size() || currentIndex < 0) {
                        currentIndex = 0;
                    }
                    // The fields of the selected plan are copied into the shared channelA/channelB/gasN
                    // objects rather than replacing those objects, so other classes that hold a
                    // reference to them see the new values.
                    ZiYouPeiQiActivity.channelA.setUsed(fangAnList.get(currentIndex).getReading("A").isUsed());
                    ZiYouPeiQiActivity.channelA.setName(fangAnList.get(currentIndex).getReading("A").getName());
                    ZiYouPeiQiActivity.channelA.setIndex(fangAnList.get(currentIndex).getReading("A").getIndex());
                    ZiYouPeiQiActivity.channelA.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("A").getMeasuredConcentration());
                    ZiYouPeiQiActivity.channelA.setSettingConcentration(fangAnList.get(currentIndex).getReading("A").getSettingConcentration());
                    ZiYouPeiQiActivity.channelA.setFactor(fangAnList.get(currentIndex).getReading("A").getFactor());
                    ZiYouPeiQiActivity.channelA.setOutputUnit(fangAnList.get(currentIndex).getReading("A").getOutputUnit());
                    ZiYouPeiQiActivity.channelA.setShowUnitState(fangAnList.get(currentIndex).getReading("A").getShowUnitState());
                    ZiYouPeiQiActivity.channelA.setSourceUnit(fangAnList.get(currentIndex).getReading("A").getSourceUnit());

                    ZiYouPeiQiActivity.channelB.setUsed(fangAnList.get(currentIndex).getReading("B").isUsed());
                    ZiYouPeiQiActivity.channelB.setName(fangAnList.get(currentIndex).getReading("B").getName());
                    ZiYouPeiQiActivity.channelB.setIndex(fangAnList.get(currentIndex).getReading("B").getIndex());
                    ZiYouPeiQiActivity.channelB.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("B").getMeasuredConcentration());
                    ZiYouPeiQiActivity.channelB.setSettingConcentration(fangAnList.get(currentIndex).getReading("B").getSettingConcentration());
                    ZiYouPeiQiActivity.channelB.setFactor(fangAnList.get(currentIndex).getReading("B").getFactor());
                    ZiYouPeiQiActivity.channelB.setOutputUnit(fangAnList.get(currentIndex).getReading("B").getOutputUnit());
                    ZiYouPeiQiActivity.channelB.setShowUnitState(fangAnList.get(currentIndex).getReading("B").getShowUnitState());
                    ZiYouPeiQiActivity.channelB.setSourceUnit(fangAnList.get(currentIndex).getReading("B").getSourceUnit());

                    ZiYouPeiQiActivity.gasN.setName(fangAnList.get(currentIndex).getReading("N").getName());
                    ZiYouPeiQiActivity.gasN.setIndex(fangAnList.get(currentIndex).getReading("N").getIndex());
                    ZiYouPeiQiActivity.gasN.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("N").getMeasuredConcentration());
                    ZiYouPeiQiActivity.gasN.setSettingConcentration(fangAnList.get(currentIndex).getReading("N").getSettingConcentration());
                    ZiYouPeiQiActivity.gasN.setIndex(fangAnList.get(currentIndex).getReading("N").getIndex());
                    adapter.notifyDataSetChanged();

                    // A group restored from prefs but never written to a file is saved now.
                    if (!prefs.readBoolean("isFangAnSave")) {
                        boolean isSetSave = saveFangAn();
                        if (isSetSave) {
                            prefs.writeBoolean("isFangAnSave", true);
                        }
                    }
                } else {
                    fangAnActive = false;
                    // 以前是方案，但被删後置为false
                    prefs.writeBoolean("isFangAn", false);
                    fanganNameView.setText("");
                    fangAnName = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This also runs when the plan list was empty above, because fangAnActive was reset to false
        // there.
        if (!fangAnActive) {
            // 系统配置：记录A系列状态
            String aGasJson = prefs.readString("Agas");
            // A stored string shorter than 10 characters counts as missing and is replaced by
            // defaults: A used, SO₂, setting 10 from a 100 source, factor 2.857 and ppm units. The
            // defaults are saved and then parsed the same way as a stored value.
            if (aGasJson.length() < 10) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("isUsed", true);
                    obj.put("GasName", "SO₂");
                    obj.put("PingHengQi", 0);
                    obj.put("NongDuNow", (double) 0);
                    obj.put("NongDuShu", (double) 10);
                    obj.put("NongDuYuan", (double) 100);
                    obj.put("UnitChange", (double) 2.857f);
                    obj.put("UnitYuan", 0);
                    obj.put("UnitShu", 0);
                    obj.put("ShowUnitState", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                aGasJson = obj.toString();
                prefs.writeString("Agas", aGasJson);
                try {
                    JSONObject jsonobjA = new JSONObject(aGasJson);
                    channelA.setUsed(jsonobjA.getBoolean("isUsed"));
                    channelA.setName(jsonobjA.getString("GasName"));
                    channelA.setIndex(jsonobjA.getInt("PingHengQi"));
                    channelA.setSettingConcentration((float) jsonobjA.getDouble("NongDuShu"));
                    channelA.setMeasuredConcentration((float) jsonobjA.getDouble("NongDuYuan"));
                    channelA.setFactor((float) jsonobjA.getDouble("UnitChange"));
                    channelA.setSourceUnit(jsonobjA.getInt("UnitYuan"));
                    channelA.setOutputUnit(jsonobjA.getInt("UnitShu"));
                    try {
                        channelA.setShowUnitState(jsonobjA.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    JSONObject jsonobjA = new JSONObject(aGasJson);
                    channelA.setUsed(jsonobjA.getBoolean("isUsed"));
                    channelA.setName(jsonobjA.getString("GasName"));
                    channelA.setIndex(jsonobjA.getInt("PingHengQi"));
                    channelA.setSettingConcentration((float) jsonobjA.getDouble("NongDuShu"));
                    channelA.setMeasuredConcentration((float) jsonobjA.getDouble("NongDuYuan"));
                    channelA.setFactor((float) jsonobjA.getDouble("UnitChange"));
                    channelA.setSourceUnit(jsonobjA.getInt("UnitYuan"));
                    channelA.setOutputUnit(jsonobjA.getInt("UnitShu"));
                    try {
                        channelA.setShowUnitState(jsonobjA.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 系统配置：记录B系列状态
            String bGasJson = prefs.readString("Bgas");
            // Defaults for B: used, CO, setting 10 from a 100 source, factor 1.25 and ppm units.
            if (bGasJson.length() < 10) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("isUsed", true);
                    obj.put("GasName", "CO");
                    obj.put("PingHengQi", 0);
                    obj.put("NongDuNow", 0);
                    obj.put("NongDuShu", 10);
                    obj.put("NongDuYuan", 100);
                    obj.put("UnitChange", 1.25);
                    obj.put("UnitYuan", 0);
                    obj.put("UnitShu", 0);
                    obj.put("ShowUnitState", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bGasJson = obj.toString();
                prefs.writeString("Bgas", bGasJson);
                try {
                    JSONObject jsonobjB = new JSONObject(bGasJson);
                    channelB.setUsed(jsonobjB.getBoolean("isUsed"));
                    channelB.setName(jsonobjB.getString("GasName"));
                    channelB.setIndex(jsonobjB.getInt("PingHengQi"));
                    channelB.setSettingConcentration((float) jsonobjB.getDouble("NongDuShu"));
                    channelB.setMeasuredConcentration((float) jsonobjB.getDouble("NongDuYuan"));
                    channelB.setFactor((float) jsonobjB.getDouble("UnitChange"));
                    channelB.setOutputUnit(jsonobjB.getInt("UnitShu"));
                    try {
                        channelB.setShowUnitState(jsonobjB.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    channelB.setSourceUnit(jsonobjB.getInt("UnitYuan"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject jsonobjB = new JSONObject(bGasJson);
                    channelB.setUsed(jsonobjB.getBoolean("isUsed"));
                    channelB.setName(jsonobjB.getString("GasName"));
                    channelB.setIndex(jsonobjB.getInt("PingHengQi"));
                    channelB.setSettingConcentration((float) jsonobjB.getDouble("NongDuShu"));
                    channelB.setMeasuredConcentration((float) jsonobjB.getDouble("NongDuYuan"));
                    channelB.setFactor((float) jsonobjB.getDouble("UnitChange"));
                    channelB.setOutputUnit(jsonobjB.getInt("UnitShu"));
                    try {
                        channelB.setShowUnitState(jsonobjB.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    channelB.setSourceUnit(jsonobjB.getInt("UnitYuan"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 系统配置：记录N系列状态
            String nGasJson = prefs.readString("Ngas");
            // Defaults for N: the LiuLiang string as name, diluent index 0 and an output of 0.
            if (nGasJson.length() < 10) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("GasName", getResources().getString(R.string.LiuLiang));
                    obj.put("PingHengQi", 0);
                    obj.put("NongDuNow", 0);
                    obj.put("NongDuShu", 0);
                    obj.put("NongDuYuan", 0);
                    obj.put("PingHengQi", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nGasJson = obj.toString();
                prefs.writeString("Ngas", nGasJson);
                try {
                    JSONObject jsonobjN = new JSONObject(nGasJson);
                    gasN.setName(jsonobjN.getString("GasName"));
                    gasN.setIndex(jsonobjN.getInt("PingHengQi"));
                    gasN.setSettingConcentration((float) jsonobjN.getDouble("NongDuShu"));
                    gasN.setMeasuredConcentration((float) jsonobjN.getDouble("NongDuYuan"));
                    gasN.setIndex(jsonobjN.getInt("PingHengQi"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject jsonobjN = new JSONObject(nGasJson);
                    gasN.setName(jsonobjN.getString("GasName"));
                    gasN.setIndex(jsonobjN.getInt("PingHengQi"));
                    gasN.setSettingConcentration((float) jsonobjN.getDouble("NongDuShu"));
                    gasN.setMeasuredConcentration((float) jsonobjN.getDouble("NongDuYuan"));
                    gasN.setIndex(jsonobjN.getInt("PingHengQi"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 配气浓度显示 Display concentration
        if (ZiYouPeiQiActivity.channelA.isUsed()) {
            // showUnitState 0 shows the gas name in stacked form. States 1 and 2 clear the text
            // and rely only on the background. Any other value leaves the text and background as
            // they were.
            if (channelA.getShowUnitState() == 0) {
                aGasText.setText(StackedTextBuilder.buildSpannable(channelA.getName()));
                aGasText.setBackgroundResource(R.drawable.gasback2);
            } else if (channelA.getShowUnitState() == 1) {
                aGasText.setText("");
                aGasText.setBackgroundResource(R.drawable.gasback4);
            } else if (channelA.getShowUnitState() == 2) {
                aGasText.setText("");
                aGasText.setBackgroundResource(R.drawable.gasback5);
            }

            // outputUnit chooses the unit for the source and setting values: 1 is mg/m³ (or mgc/m³
            // when showUnitState is not 0), 2 is ppb, and anything else is ppm. Only the mg
            // variants use the factor.
            if (channelA.getOutputUnit() == 1) {
                if (channelA.getShowUnitState() == 0) {
                    aNowText.setText(Math.round(channelA.getSourceConcentration() * channelA.getFactor() * 10) / 10.0f + "mg/m³");
                    aOutText.setText(getResources().getString(R.string.Achu) + "：" + Math.round(channelA.getSettingConcentration() * channelA.getFactor() * 10) / 10.0f + "mg/m³");
                } else {
                    aNowText.setText(Math.round(channelA.getSourceConcentration() * channelA.getFactor() * 10) / 10.0f + "mgc/m³");
                    aOutText.setText(getResources().getString(R.string.Achu) + "：" + Math.round(channelA.getSettingConcentration() * channelA.getFactor() * 10) / 10.0f + "mgc/m³");
                }
            } else if (channelA.getOutputUnit() == 2) {
                // Channel A's ppb values keep two decimals: ×100000 then ÷100, so 0.0125 ppm shows
                // 12.5 ppb.
                aNowText.setText(Math.round(channelA.getSourceConcentration() * 100000) / 100.0f + "ppb");
                aOutText.setText(getResources().getString(R.string.Achu) + "：" + Math.round(channelA.getSettingConcentration() * 100000) / 100.0f + "ppb");
            } else {
                aNowText.setText(Math.round(channelA.getSourceConcentration() * 10) / 10.0f + "ppm");
                aOutText.setText(getResources().getString(R.string.Achu) + "：" + Math.round(channelA.getSettingConcentration() * 10) / 10.0f + "ppm");
            }

            // sourceUnit applies the same unit rule to the measured value that outputUnit applies above.
            if (channelA.getSourceUnit() == 1) {
                if (channelA.getShowUnitState() == 0) {
                    aSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + Math.round(channelA.getMeasuredConcentration() * channelA.getFactor() * 10) / 10.0f + "mg/m³");
                } else {
                    aSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + Math.round(channelA.getMeasuredConcentration() * channelA.getFactor() * 10) / 10.0f + "mgc/m³");
                }
            } else if (channelA.getSourceUnit() == 2) {
                aSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + Math.round(channelA.getMeasuredConcentration() * 100000) / 100.0f + "ppb");
            } else {
                aSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + Math.round(channelA.getMeasuredConcentration() * 10) / 10.0f + "ppm");
            }
        } else {
            aGasText.setText("- -");
            aGasText.setBackgroundResource(R.drawable.gasback2);
            aNowText.setText("- -");
            aSourceText.setText(getResources().getString(R.string.Ayuan) + "：- -");
            aOutText.setText(getResources().getString(R.string.Achu) + "：- -");
        }

        if (ZiYouPeiQiActivity.channelB.isUsed()) {
            if (channelB.getShowUnitState() == 0) {
                bGasText.setText(StackedTextBuilder.buildSpannable(channelB.getName()));
                bGasText.setBackgroundResource(R.drawable.gasback2);
            } else if (channelB.getShowUnitState() == 1) {
                bGasText.setText("");
                bGasText.setBackgroundResource(R.drawable.gasback4);
            } else if (channelB.getShowUnitState() == 2) {
                bGasText.setText("");
                bGasText.setBackgroundResource(R.drawable.gasback5);
            }

            if (channelB.getOutputUnit() == 1) {
                if (channelB.getShowUnitState() == 0) {
                    bNowText.setText(Math.round(channelB.getSourceConcentration() * channelB.getFactor() * 10) / 10.0f + "mg/m³");
                    bOutText.setText(getResources().getString(R.string.Bchu) + "："
                            + Math.round(channelB.getSettingConcentration() * channelB.getFactor() * 10) / 10.0f + "mg/m³");
                } else {
                    bNowText.setText(Math.round(channelB.getSourceConcentration() * channelB.getFactor() * 10) / 10.0f + "mgc/m³");
                    bOutText.setText(getResources().getString(R.string.Bchu) + "："
                            + Math.round(channelB.getSettingConcentration() * channelB.getFactor() * 10) / 10.0f + "mgc/m³");
                }
            } else if (channelB.getOutputUnit() == 2) {
                // Channel B's ppb values keep one decimal: ×10000 then ÷10, so 0.0125 ppm also
                // shows 12.5 ppb.
                bNowText.setText(Math.round(channelB.getSourceConcentration() * 10000) / 10.0f + "ppb");
                bOutText.setText(getResources().getString(R.string.Bchu) + "："
                        + Math.round(channelB.getSettingConcentration() * 10000) / 10.0f + "ppb");
            } else {
                bNowText.setText(Math.round(channelB.getSourceConcentration() * 10) / 10.0f + "ppm");
                bOutText.setText(getResources().getString(R.string.Bchu) + "："
                        + Math.round(channelB.getSettingConcentration() * 10) / 10.0f + "ppm");
            }

            if (channelB.getSourceUnit() == 1) {
                if (channelB.getShowUnitState() == 0) {
                    bSourceText.setText(getResources().getString(R.string.Byuan) + "："
                            + Math.round(channelB.getMeasuredConcentration() * channelB.getFactor() * 10) / 10.0f + "mg/m³");
                } else {
                    bSourceText.setText(getResources().getString(R.string.Byuan) + "："
                            + Math.round(channelB.getMeasuredConcentration() * channelB.getFactor() * 10) / 10.0f + "mgc/m³");
                }
            } else if (channelB.getSourceUnit() == 2) {
                bSourceText.setText(getResources().getString(R.string.Byuan) + "："
                        + Math.round(channelB.getMeasuredConcentration() * 10000) / 10.0f + "ppb");
            } else {
                bSourceText.setText(getResources().getString(R.string.Byuan) + "："
                        + Math.round(channelB.getMeasuredConcentration() * 10) / 10.0f + "ppm");
            }
        } else {
            bGasText.setText("- -");
            bNowText.setText("- -");
            bSourceText.setText(getResources().getString(R.string.Byuan) + "：- -");
            bOutText.setText(getResources().getString(R.string.Bchu) + "：- -");
        }

        flowLabel.setText(getResources().getString(R.string.LiuLiang));
        // Shows gasN's source concentration, the measured total that message 111 keeps, with an
        // SL/min suffix.
        nNowText.setText(gasN.getSourceConcentration() + "SL/min");

        // gasN index 0 to 3 selects N₂, Ar, He or air. Any other index leaves diluentText
        // unchanged.
        if (gasN.getIndex() == 0) {
            diluentText.setText(getResources().getString(R.string.LingQi) + "：N₂");
        } else if (gasN.getIndex() == 1) {
            diluentText.setText(getResources().getString(R.string.LingQi) + "：Ar");
        } else if (gasN.getIndex() == 2) {
            diluentText.setText(getResources().getString(R.string.LingQi) + "：He");
        } else if (gasN.getIndex() == 3) {
            diluentText.setText(getResources().getString(R.string.LingQi) + "："
                    + getResources().getString(R.string.KongQi));
        }

        outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang) + "："
                + gasN.getSettingConcentration() + "SL/min");

    }
    private int pendingSends = 0;

    /**
     * Loads a plan group from a file, makes its first row current, binds a new adapter and redraws
     * the panels; every failure is printed and stops the load at that point.
     */
    public void loadFangAnFile(File file) {
        // The plan JSON sits on the file's first line.
        String fileText = FileCache.readFirstLine(file);
        try {
            JSONObject planJson = new JSONObject(fileText);
            // If the text does not parse, the method stops before this line and the old list
            // stays. Once the list is cleared, a row that fails partway leaves the earlier rows in
            // the list and the channels unchanged.
            fangAnList.clear();
            fangAnName = planJson.getString("FangAnName");
            Log.i("ContentValues", "---------saveS25D: " + fangAnName);
            this.fanganNameView.setText(fangAnName);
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
                aReading.setUsed(aJson.getBoolean("isUsed"));

                aReading.setName(aJson.getString("GasName"));
                aReading.setSettingConcentration((float) aJson.getDouble("NongDuShu"));
                aReading.setMeasuredConcentration((float) aJson.getDouble("NongDuYuan"));
                aReading.setFactor((float) aJson.getDouble("UnitChange"));
                aReading.setSourceUnit(aJson.getInt("UnitYuan"));
                aReading.setOutputUnit(aJson.getInt("UnitShu"));
                // ShowUnitState and PingHengQi share one try, so a row without ShowUnitState also
                // skips reading its gas index.
                try {
                    aReading.setShowUnitState(aJson.getInt("ShowUnitState"));
                    aReading.setIndex(aJson.getInt("PingHengQi"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                readingMap.putReading("A", aReading);
                JSONObject bJson = itemJson.getJSONObject("B");
                bReading = new ChannelReading();
                bReading.setUsed(bJson.getBoolean("isUsed"));
                bReading.setName(bJson.getString("GasName"));
                bReading.setSettingConcentration((float) bJson.getDouble("NongDuShu"));
                bReading.setMeasuredConcentration((float) bJson.getDouble("NongDuYuan"));
                bReading.setFactor((float) bJson.getDouble("UnitChange"));
                bReading.setSourceUnit(bJson.getInt("UnitYuan"));
                bReading.setOutputUnit(bJson.getInt("UnitShu"));
                try {
                    bReading.setShowUnitState(bJson.getInt("ShowUnitState"));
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
            // An empty "FangAnList" makes get(0) throw here; the catch leaves the list empty and
            // the channels as they were.
            currentIndex = 0;
            channelA.setUsed(fangAnList.get(0).getReading("A").isUsed());
            channelA.setName(fangAnList.get(currentIndex).getReading("A").getName());

            channelA.setIndex(fangAnList.get(currentIndex).getReading("A").getIndex());
            channelA.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("A").getMeasuredConcentration());
            channelA.setSettingConcentration(fangAnList.get(currentIndex).getReading("A").getSettingConcentration());
            channelA.setFactor(fangAnList.get(currentIndex).getReading("A").getFactor());
            channelA.setOutputUnit(fangAnList.get(currentIndex).getReading("A").getOutputUnit());
            channelA.setShowUnitState(fangAnList.get(currentIndex).getReading("A").getShowUnitState());
            channelA.setSourceUnit(fangAnList.get(currentIndex).getReading("A").getSourceUnit());
            channelB.setUsed(fangAnList.get(currentIndex).getReading("B").isUsed());
            channelB.setName(fangAnList.get(currentIndex).getReading("B").getName());

            channelB.setIndex(fangAnList.get(currentIndex).getReading("B").getIndex());
            channelB.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("B").getMeasuredConcentration());
            channelB.setSettingConcentration(fangAnList.get(currentIndex).getReading("B").getSettingConcentration());
            channelB.setFactor(fangAnList.get(currentIndex).getReading("B").getFactor());
            channelB.setOutputUnit(fangAnList.get(currentIndex).getReading("B").getOutputUnit());
            channelB.setShowUnitState(fangAnList.get(currentIndex).getReading("B").getShowUnitState());
            channelB.setSourceUnit(fangAnList.get(currentIndex).getReading("B").getSourceUnit());
            gasN.setName(fangAnList.get(currentIndex).getReading("N").getName());

            gasN.setIndex(fangAnList.get(currentIndex).getReading("N").getIndex());
            gasN.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("N").getMeasuredConcentration());
            gasN.setSettingConcentration(fangAnList.get(currentIndex).getReading("N").getSettingConcentration());
            this.adapter = new PlanItemAdapter(this, fangAnList, this.messageHandler);
            this.listView.setAdapter(this.adapter);
            // A group opened from a file is written back only when prefs mark it unsaved.
            if (!this.prefs.readBoolean("isFangAnSave") && saveFangAn()) {
                this.prefs.writeBoolean("isFangAnSave", true);
            }
            if (channelA.isUsed()) {
                this.aGasText.setText(StackedTextBuilder.buildSpannable(channelA.getName()));
                // When outputUnit is 1, the concentration is multiplied by factor and shown to one
                // decimal place. For example, 12.34 × 2.0 = 24.68, × 10 = 246.8, rounds to 247,
                // and ÷ 10 gives "24.7mg/m³". showUnitState 0 picks mg/m³ and any other value
                // picks mgc/m³. Other outputUnit values show raw ppm.
                if (channelA.getOutputUnit() == 1) {
                    if (channelA.getShowUnitState() == 0) {
                        float tenths = (float) Math.round((channelA.getSourceConcentration() * channelA.getFactor()) * 10.0f);
                        this.aNowText.setText((tenths / 10.0f) + "mg/m³");
                        this.aOutText.setText(getResources().getString(R.string.Achu) + "：" + ((((float) Math.round((channelA.getSettingConcentration() * channelA.getFactor()) * 10.0f)) / 10.0f) + "mg/m³"));
                    } else {
                        float tenths = (float) Math.round((channelA.getSourceConcentration() * channelA.getFactor()) * 10.0f);
                        this.aNowText.setText((tenths / 10.0f) + "mgc/m³");
                        this.aOutText.setText(getResources().getString(R.string.Achu) + "：" + ((((float) Math.round((channelA.getSettingConcentration() * channelA.getFactor()) * 10.0f)) / 10.0f) + "mgc/m³"));
                    }
                } else {
                    // Units other than 1 show the stored ppm value without rounding.
                    this.aNowText.setText(channelA.getSourceConcentration() + "ppm");
                    this.aOutText.setText(getResources().getString(R.string.Achu) + "：" + channelA.getSettingConcentration() + "ppm");
                }
                // The source line uses sourceUnit and measuredConcentration with the same rounding rule
                // as the setting line. The live line uses getSourceConcentration.
                if (channelA.getSourceUnit() == 1) {
                    if (channelA.getShowUnitState() == 0) {
                        this.aSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + ((((float) Math.round((channelA.getMeasuredConcentration() * channelA.getFactor()) * 10.0f)) / 10.0f) + "mg/m³"));
                    } else {
                        this.aSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + ((((float) Math.round((channelA.getMeasuredConcentration() * channelA.getFactor()) * 10.0f)) / 10.0f) + "mgc/m³"));
                    }
                } else {
                    this.aSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + channelA.getMeasuredConcentration() + "ppm");
                }
            } else {

                this.aGasText.setText("- -");
                this.aNowText.setText("- -");
                this.aSourceText.setText(getResources().getString(R.string.Ayuan) + "：- -");
                this.aOutText.setText(getResources().getString(R.string.Achu) + "：- -");
            }
            if (channelB.isUsed()) {
                this.bGasText.setText(StackedTextBuilder.buildSpannable(channelB.getName()));
                if (channelB.getOutputUnit() == 1) {
                    if (channelB.getShowUnitState() == 0) {
                        float tenths = (float) Math.round((channelB.getSourceConcentration() * channelB.getFactor()) * 10.0f);
                        this.bNowText.setText((tenths / 10.0f) + "mg/m³");
                        this.bOutText.setText(getResources().getString(R.string.Achu) + "：" + ((((float) Math.round((channelB.getSettingConcentration() * channelB.getFactor()) * 10.0f)) / 10.0f) + "mg/m³"));
                    } else {
                        float tenths = (float) Math.round((channelB.getSourceConcentration() * channelB.getFactor()) * 10.0f);
                        this.bNowText.setText((tenths / 10.0f) + "mgc/m³");
                        this.bOutText.setText(getResources().getString(R.string.Achu) + "：" + ((((float) Math.round((channelB.getSettingConcentration() * channelB.getFactor()) * 10.0f)) / 10.0f) + "mgc/m³"));
                    }
                } else {
                    this.bNowText.setText(channelB.getSourceConcentration() + "ppm");
                    this.bOutText.setText(getResources().getString(R.string.Achu) + "：" + channelB.getSettingConcentration() + "ppm");
                }
                if (channelB.getSourceUnit() == 1) {
                    if (channelB.getShowUnitState() == 0) {
                        this.bSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + ((((float) Math.round((channelB.getMeasuredConcentration() * channelB.getFactor()) * 10.0f)) / 10.0f) + "mg/m³"));
                    } else {
                        this.bSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + (((float) Math.round((channelB.getMeasuredConcentration() * channelB.getFactor()) * 10.0f)) / 10.0f) + "mgc/m³");
                    }
                } else {
                    this.bSourceText.setText(getResources().getString(R.string.Ayuan) + "：" + channelB.getMeasuredConcentration() + "ppm");
                }
            } else {
                this.bGasText.setText("- -");
                this.bNowText.setText("- -");
                this.bSourceText.setText(getResources().getString(R.string.Byuan) + "：- -");
                this.bOutText.setText(getResources().getString(R.string.Bchu) + "：- -");
            }

            flowLabel.setText(getResources().getString(R.string.LiuLiang));
            nNowText.setText(gasN.getSourceConcentration() + "SL/min");
            if (gasN.getIndex() == 0) {
                diluentText.setText(getResources().getString(R.string.LingQi) + "：N₂");
            } else if (gasN.getIndex() == 1) {
                diluentText.setText(getResources().getString(R.string.LingQi) + "：Ar");
            } else if (gasN.getIndex() == 2) {
                diluentText.setText(getResources().getString(R.string.LingQi) + "：He");
            } else if (gasN.getIndex() == 3) {
                diluentText.setText(getResources().getString(R.string.LingQi) + "：" + getResources().getString(R.string.KongQi));
            }
            outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang) + "：" + gasN.getSettingConcentration() + "SL/min");
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Sends one frame and waits for its reply. It runs on the polling thread and blocks it for up
     * to a little over a second per frame.
     */
    public void sendCommand(byte[] data) {
        // awaitingReply stays true until the wait loop below clears it or other code clears it when the
        // device replies. lastSendTime marks when the frame went out.
        GasTable.awaitingReply = true;
        // The frame goes out as the "命令" extra of an action "88" broadcast.
        Intent intent = new Intent();
        intent.setAction("88");
        intent.putExtra("命令", data);
        // The slave address is byte 3 when byte 0 is below 32, else byte 0. Java bytes are signed,
        // so a first byte of 0x80 or more is negative and also takes byte 3.
        if (data[0] < 32) {
            int i = data[3];
            FrameParser.slaveAddress = i;
        } else {
            int i2 = data[0];
            FrameParser.slaveAddress = i2;
        }
        sendBroadcast(intent);
        GasTable.lastSendTime = System.currentTimeMillis();
        // Wait while pollRunning; resend once if still pending after a second
        while (pollRunning && GasTable.awaitingReply) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Resend fires at most once per call: clearing awaitingReply here ends the loop on its next
            // check. With pollRunning false the loop never runs and nothing is resent.
            if (GasTable.awaitingReply && System.currentTimeMillis() - GasTable.lastSendTime > 1000) {
                if (GasTable.distributed) {
                    if (data[0] < 32) {
                        int i3 = data[3];
                        FrameParser.slaveAddress = i3;
                    } else {
                        int i4 = data[0];
                        FrameParser.slaveAddress = i4;
                    }
                }
                sendBroadcast(intent);
                GasTable.lastSendTime = System.currentTimeMillis();
                GasTable.awaitingReply = false;
            }
        }
        // pendingSends goes back to 0 after every send.
        this.pendingSends = 0;
    }

    /**
     * Queues a frame for the polling thread.
     */
    public void enqueueFrame(byte[] frame) {
        // More than 40 waiting frames are dropped before the new one is added, so 41 pending
        // become 1. Calls through this method alone keep the queue at 41 frames or fewer, under
        // its capacity of 128.
        if (commandQueue.size() > 40) {
            commandQueue.clear();
        }
        commandQueue.add(frame);
    }

    /**
     * Receives connection text and raw frames; initLayout registers it for "888" and "Auto650",
     * and onDestroy unregisters it.
     */
    class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        @SuppressLint("SimpleDateFormat")
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless GasTable.activeScreen is exactly 2.
            if (GasTable.activeScreen == 2) {
                // Status text arrives in the "888" extra. Substrings pick the toast, while exact
                // texts change state: the failure text posts 113 and the connected text posts 112.
                if ("888".equals(intent.getAction())) {
                    if (intent.getStringExtra("888") != null) {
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
                        // connectTime and clears the cached items.
                        if (intent.getStringExtra("888").equals("已连接,可以操作仪器了")) {
                            Log.i("tag", "-----yilianjie");
                            ZiYouPeiQiActivity.this.messageHandler.sendEmptyMessage(112);
                            GasTable.connectTime = System.currentTimeMillis();
                            ZiYouPeiQiActivity.reconnectCount = 0;
                            // itemsById is emptied so the setup pass fills new meter entries for
                            // this connection.
                            GasTable.itemsById.clear();
                        }
                    }

                    // Raw bytes in the "999" extra go to FrameParser; a parse error is printed and
                    // those bytes are dropped.
                    if (intent.getByteArrayExtra("999") != null) {
                        byte[] datas = intent.getByteArrayExtra("999");
                        try {
                            FrameParser.onBytesReceived(datas);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (intent.getAction().equals("Auto650")) {
                    Log.i("ContentValues", "-------onReceive: Auto650" + intent.getExtras().getString("Mean"));
                }
            }
        }
    }
    /**
     * True once the start message for cachedRecord has succeeded; reset after that record is
     * posted or the endpoints are fetched again.
     */
    public boolean cachedStartPosted = false;

    /**
     * Polling loop driven by GasTable.uploadState. Every pass sleeps at least 2 s, and requests
     * are queued without waiting for replies, so the same head record can be posted again before
     * its callback removes it.
     */
    class ScanWorkerThread extends Thread {


        @Override
        public void run() {
            super.run();
            // Setting uploadRunning to false from outside stops the loop at the next check; the flag is
            // cleared again on exit.
            uploadRunning = true;
            while (uploadRunning) {
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // -1: wait, 0: request the upload endpoints, 1: upload pending records
                int state = GasTable.uploadState;
                if (state == -1) {
                    try {
                        Thread.sleep(10000L);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                } else if (state == 0) {
                    Log.i("tag", "--------wwwee12e");
                    // Asks the server, by model and serial, for the start, post and error
                    // endpoints. A good reply sets uploadState to 1 and clears both start flags,
                    // so the next pass begins with a start message. An unparsable reply sets 2,
                    // which no branch handles, so the loop only sleeps until uploadState changes
                    // elsewhere.
                    Map<String, String> params = new HashMap<>();
                    params.put("Model", "GMX");
                    params.put("SN", GasTable.serialCode);
                    params.put("FactCode", "99");
                    HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, GasTable.ipUrl,
                            response -> {
                                Log.i("tag", "--------wwwee1e" + response);
                                try {
                                    JSONObject json = new JSONObject(response);
                                    GasTable.startPath = json.getString("StartPath").trim();
                                    GasTable.postPath = json.getString("PostPath").trim();
                                    GasTable.servCode = json.getString("ServCode");
                                    GasTable.errorMsgPath = json.getString("ErrorMsg");
                                    GasTable.uploadState = 1;
                                    GasTable.startPosted = false;
                                    cachedStartPosted = false;

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    GasTable.uploadState = 2;
                                    Log.i("tag", "--------wwwee21e" + response);
                                }
                            }, error -> {
                        Log.i("tag", "--------wwwee212e" + error);

                    }, params);
                    requestQueue.add(stringRequest);
                    // Waits 10 s more so the reply can arrive before the next pass checks
                    // uploadState again.
                    try {
                        Thread.sleep(10000L);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }

                } else if (state == 1) {
                    // A pass in state 1 handles up to four sources in turn: the head of sendList,
                    // the head of errorRecords, cachedRecord and cachedErrorRecord.
                    if (sendList.size() > 0) {
                        // GasTable.startPosted is set only after a start message to GasTable.startPath
                        // succeeds. Until then each pass sends that start message instead of the
                        // queued record.
                        if (GasTable.startPosted) {
                            try {
                                JSONObject json = sendList.get(0);
                                // ServCode is overwritten with the latest value, because a record
                                // may have been queued before the endpoints were fetched.
                                json.put("ServCode", GasTable.servCode);
                                Map<String, String> params = new HashMap<>();
                                params.put("BodyValue", json.toString());
                                HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, GasTable.postPath,
                                        response -> {
                                            Log.i("tag", "--------wwwee177e" + response);
                                            try {
                                                // Only the record this reply answers is removed:
                                                // a late reply to a record posted again finds it
                                                // gone. The file name comes from its "time" field,
                                                // so two records with the same timestamp share one
                                                // file.
                                                if (sendList.remove(json)) {
                                                    File sdCard = Environment.getExternalStorageDirectory();
                                                    File INFfile = new File(sdCard.getAbsolutePath() + "/GMX/Cache/" + GasTable.serialCode + "/ZiYou/" + json.getString("time").trim() + ".txt");
                                                    FileCache.deleteFile(INFfile);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }, error -> {
                                    Log.i("tag", "--------wwwee177e" + error);

                                }, params);
                                requestQueue.add(stringRequest);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // A 5 s pause follows each record post.
                            try {
                                Thread.sleep(5000L);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }

                        } else {
                            // Start message with serial, ServCode, times and GPS; only its success
                            // callback sets startPosted.
                            Map<String, String> params = new HashMap<>();
                            JSONObject json = new JSONObject();

                            try {
                                json.put("SN", GasTable.serialCode);
                                json.put("ServCode", GasTable.servCode);
                                // "time" is when this start message is sent; "StartTime" comes
                                // from GasTable.connectTime, in epoch milliseconds, e.g. 0 formats as
                                // 1970-01-01 plus the device's UTC offset.
                                json.put("time", dateFormat.format(new Date()));
                                json.put("StartTime", dateFormat.format(new Date(GasTable.connectTime)));

                                json.put("gpsx", GasTable.gpsX);
                                json.put("gpsy", GasTable.gpsY);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            params.put("BodyValue", json.toString());


                            HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, GasTable.startPath,
                                    response -> {
                                        Log.i("tag", "--------wwwee188155e" + response);

                                        GasTable.startPosted = true;

                                    }, error -> {
                                Log.i("tag", "--------wwwee1882e" + error + GasTable.startPath);
                                Log.i("tag", "--------wwwee1881e" + error + json.toString());

                            }, params);
                            requestQueue.add(stringRequest);

                        }
                    }
                    // The error step waits 5 s before and after its post.
                    if (errorRecords.size() > 0) {
                        try {
                            Thread.sleep(5000L);
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                        Log.i("tag", "--------wwwHHee1666e  JSONerrorUrl" + GasTable.errorMsgPath);
                        try {
                            JSONObject json = errorRecords.get(0);
                            json.put("ServCode", GasTable.servCode);
                            Map<String, String> params = new HashMap<>();
                            params.put("BodyValue", json.toString());
                            HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, GasTable.errorMsgPath,
                                    response -> {
                                        Log.i("tag", "--------wwwHHe5551e1e" + response + errorRecords.size());
                                        try {
                                            if (errorRecords.remove(json)) {
                                                Log.i("tag", "--------wwwHHe555e12e" + response);
                                                File sdCard = Environment.getExternalStorageDirectory();
                                                File INFfile = new File(sdCard.getAbsolutePath() + "/GMX/Cache/" + GasTable.serialCode + "/ZiYou/" + json.getString("time").trim() + ".ERROR");
                                                Log.i("tag", "--------wwwHHe5552e1e" + response);

                                                FileCache.deleteFile(INFfile);
                                                Log.i("tag", "--------wwwHHe5553e1e" + response);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }, error -> {
                                Log.i("tag", "--------wwwHHee1e" + error);

                            }, params);
                            requestQueue.add(stringRequest);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            Thread.sleep(5000L);
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }

                    }

                    // Single cached record uploaded in two steps. When cachedStartPosted is false a
                    // start message built from its fields goes to GasTable.startPath; after that
                    // succeeds, the full record goes to GasTable.postPath.
                    if (cachedRecord != null) {
                        if (cachedStartPosted) {
                            try {
                                JSONObject json2 = cachedRecord;
                                json2.put("ServCode", GasTable.servCode);
                                Map<String, String> params = new HashMap<>();
                                params.put("BodyValue", json2.toString());
                                HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, GasTable.postPath,
                                        response -> {
                                            Log.i("tag", "--------wwwee188e" + response);
                                            try {
                                                File sdCard = Environment.getExternalStorageDirectory();
                                                // The file name is read from the record this reply
                                                // answers, so a late reply to one posted again
                                                // deletes no other; cachedRecord is then replaced
                                                // by the next record from FileCache.readCacheJson().
                                                // If that returns null, this upload step stops.
                                                File INFfile = new File(sdCard.getAbsolutePath() + "/GMX/Cache/" + GasTable.serialCode + "/ZiYou/" + json2.getString("time").trim() + ".txt");
                                                FileCache.deleteFile(INFfile);
                                                cachedRecord = FileCache.readCacheJson();
                                                cachedStartPosted = false;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }, error -> {
                                    Log.i("tag", "--------wwwee1e" + error);

                                }, params);
                                requestQueue.add(stringRequest);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // The start message copies "time" and "StartTime" from the record and
                            // GPS from its first "Param" entry. A record whose "Param" is empty
                            // throws here, so no start message is sent for it.
                            try {
                                JSONObject json2 = new JSONObject();
                                json2.put("SN", GasTable.serialCode);
                                json2.put("time", cachedRecord.getString("time"));
                                json2.put("StartTime", cachedRecord.getString("StartTime"));
                                json2.put("gpsx", cachedRecord.getJSONArray("Param").getJSONObject(0).getDouble("GPSX"));
                                json2.put("gpsy", cachedRecord.getJSONArray("Param").getJSONObject(0).getDouble("GPSY"));

                                json2.put("ServCode", GasTable.servCode);
                                Map<String, String> params = new HashMap<>();
                                params.put("BodyValue", json2.toString());
                                HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, GasTable.startPath,
                                        response -> {
                                            Log.i("tag", "--------wwwee199e" + response);
                                            cachedStartPosted = true;

                                        }, error -> {
                                    Log.i("tag", "--------wwwee1e" + error);

                                }, params);
                                requestQueue.add(stringRequest);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    }
                    // Unlike cachedRecord, this record is posted without a start handshake and is
                    // replaced by FileCache.readErrorJson() once its ".ERROR" file is deleted.
                    if (cachedErrorRecord != null) {
                        try {
                            JSONObject json2 = cachedErrorRecord;
                            json2.put("ServCode", GasTable.servCode);
                            Map<String, String> params = new HashMap<>();
                            params.put("BodyValue", json2.toString());
                            HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, GasTable.errorMsgPath,
                                    response -> {
                                        Log.i("tag", "--------wwwQQee13e" + response);
                                        try {
                                            File sdCard = Environment.getExternalStorageDirectory();
                                            File INFfile = new File(sdCard.getAbsolutePath() + "/GMX/Cache/" + GasTable.serialCode + "/ZiYou/" + json2.getString("time").trim() + ".ERROR");
                                            FileCache.deleteFile(INFfile);
                                            cachedErrorRecord = FileCache.readErrorJson();

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }, error -> {
                                Log.i("tag", "--------wwwQQee14e" + error);

                            }, params);
                            requestQueue.add(stringRequest);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            }
            // Cleared on exit so a later start can tell the loop has stopped.
            uploadRunning = false;
        }
    }

    private static final String TAG = "ContentValues";

    /**
     * Polling loop for the meters. Until meterSetupDone is set it runs the setup pass; after that
     * each cycle sends queued frames, reads flows and, in rotation, battery, alarms and status,
     * then posts 111 for the UI.
     */
    class PendingWorkerThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Set here, on the new thread, so message 112 does not start a second loop while this
            // one runs.
            pollRunning = true;
            while (pollRunning) {
                try {
                    SimpleDateFormat sd;
                    // Any exception in a pass is printed and the loop simply tries again on the
                    // next pass.
                    if (meterSetupDone) {
                        if (commandQueue.size() > 0) {
                            // Queued commands are sent before this cycle's own reads, each taken
                            // off the queue as it goes. The queue holds at most 128 entries.
                            for (byte[] bytes; (bytes = commandQueue.poll()) != null; ) {
                                sendCommand(bytes);
                            }
                        }

                        //获取流量计瞬时流量
                        cycleStartMillis = System.currentTimeMillis();
                        Log.i(TAG, "-------run: 获取流量计瞬时流量");
                        Log.i(TAG, "-------run987: 获取流量计瞬时流量" + cycleCounter);
                        // Flow reads for 0x20, 0x21 and 0x22. Each sendCommand waits for its
                        // reply, so a silent meter costs a little over a second.
                        sendCommand(CommandFrames.buildReadFlowFrame((byte) 0x20));
                        sendCommand(CommandFrames.buildReadFlowFrame((byte) 0x21));
                        sendCommand(CommandFrames.buildReadFlowFrame((byte) 0x22));
                        //获取电池电量
                        if (cycleCounter % 10 == 1) {
                            Log.i(TAG, "-------run: 读电池电量");
                            sendCommand(CommandFrames.buildReadBatteryFrame());
                        }

                        //读取报警状态
                        if (cycleCounter % 10 == 2) {
                            Log.i(TAG, "-------run: 读取报警状态");
                            // Alarm reads go to every address from 0x20 up to GasTable.maxAddress
                            // inclusive.
                            for (int i = 0x20; i <= GasTable.maxAddress; i++) {
                                sendCommand(CommandFrames.buildReadAlarmFrame((byte) i));
                            }
                        }
                        //保存错误码记录
                        if (cycleCounter % 10 == 3) {
                            // One JSON object and formatter serve all three channels; each save
                            // overwrites the same keys first, so each channel with alarm text is
                            // written as its own record.
                            JSONObject jsonObject = new JSONObject();
                            sd = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
                            if (GasTable.alarmsA.length() > 0) {
                                jsonObject.put("时间", sd.format(new Date()));
                                jsonObject.put("仪器号", GasTable.serialCode);
                                // Assumes gasNameToAddress returns a key present in itemsById;
                                // otherwise get returns null and this line throws. The catch below
                                // then drops the rest of this cycle.
                                jsonObject.put("流量计编号", GasTable.itemsById.get(Integer.valueOf(gasNameToAddress("A"))).getNumber());
                                jsonObject.put("错误码", GasTable.alarmsA);
                                SdLogWriter.saveToSdCard(jsonObject);
                            }
                            if (GasTable.alarmsB.length() > 0) {
                                jsonObject.put("时间", sd.format(new Date()));
                                jsonObject.put("仪器号", GasTable.serialCode);
                                jsonObject.put("流量计编号", GasTable.itemsById.get(Integer.valueOf(gasNameToAddress("B"))).getNumber());
                                jsonObject.put("错误码", GasTable.alarmsB);
                                SdLogWriter.saveToSdCard(jsonObject);
                            }
                            if (GasTable.alarmsN.length() > 0) {
                                jsonObject.put("时间", sd.format(new Date()));
                                jsonObject.put("仪器号", GasTable.serialCode);
                                jsonObject.put("流量计编号", GasTable.itemsById.get(Integer.valueOf(gasNameToAddress("N"))).getNumber());
                                jsonObject.put("错误码", GasTable.alarmsN);
                                SdLogWriter.saveToSdCard(jsonObject);
                            }
                        }
                        //读取所有状态信息并控制风扇
                        if (cycleCounter % 10 == 4) {
                            if (GasTable.loaded) {
                                Log.i(TAG, "-------run: 读取所有状态信息");
                                sendCommand(CommandFrames.buildReadBoardStatusFrame());//读取所有状态信息
                                Log.i(TAG, "-------run: 读取是否是分布式");

                                //控制风扇
                                Log.i(TAG, "---------run:isAlar3m ");
                                // The fan uses hysteresis: it opens above 38 and closes only below
                                // 29. Between those values it keeps its state, so it does not
                                // toggle on small changes. fanState records the last fan command
                                // so that each command is sent only once per change.
                                if (GasTable.sensorTemperature > 38) {
                                    if (GasTable.fanState == 0) {
                                        Log.i(TAG, "-------run: 打开风扇");
                                        sendCommand(CommandFrames.buildFanOnFrame((byte) 0xFF));
                                        GasTable.fanState = 1;
                                    }
                                } else if (GasTable.sensorTemperature < 29) {
                                    // The fan is closed only when fanRequest is 0. While it is 1, the
                                    // check below reopens the fan even if the temperature is low.
                                    if (GasTable.fanState == 1 && GasTable.fanRequest == 0) {
                                        Log.i(TAG, "-------run: 关闭风扇");
                                        sendCommand(CommandFrames.buildFanOffFrame());
                                        GasTable.fanState = 0;
                                    }
                                }
                                if (GasTable.fanState == 0 && GasTable.fanRequest == 1) {
                                    Log.i(TAG, "-------run: 打开风扇");
                                    sendCommand(CommandFrames.buildFanOnFrame((byte) 0xFF));
                                    GasTable.fanState = 1;
                                }
                            }
                        }
                        // The extra steps rotate on this counter modulo 10: 1 battery, 2 alarms, 3
                        // error logging, 4 status and fan, so cycles 1, 11 and 21 read the
                        // battery.
                        cycleCounter++;


                        cycleElapsedMillis = System.currentTimeMillis() - cycleStartMillis;
                        // Pads the cycle to one second: 300 ms of sends leaves a 700 ms sleep, and
                        // a cycle longer than a second goes straight on.
                        if (cycleElapsedMillis < 1000) {
                            Thread.sleep(1000 - cycleElapsedMillis);
                        }

                        // Requests one alarm blink per cycle while hasAlarm is set.
                        if (GasTable.hasAlarm) {
                            messageHandler.sendEmptyMessage(55);
                        }
                        Log.i(TAG, "---------run:isAlarm " + GasTable.hasAlarm + cycleElapsedMillis);

                        // 111 redraws the readings from the replies just received.
                        messageHandler.sendEmptyMessage(111);


                    } else {

                        // Setup branch: runs until meterSetupDone is set. The 250 ms pause spaces out
                        // retries after a failure.
                        Thread.sleep(1000 / 4);
                        //读取电池电量
                        Log.i(TAG, "-------run: 获取电池电量");
                        // Setup reads the battery, the board status, the distributed status when
                        // that mode is reported, and the three meter numbers.
                        sendCommand(CommandFrames.buildReadBatteryFrame());
                        sendCommand(CommandFrames.buildReadBoardStatusFrame());//读取所有状态信息
                        if (GasTable.distributed) {
                            sendCommand(CommandFrames.buildReadDistributedStatusFrame());
                        }

                        Log.i(TAG, "-------run: 获取流量计编号");
                        for (int i = 0x20; i < 0x23; i++) {
                            sendCommand(CommandFrames.buildReadNumberFrame((byte) i));
                        }
                        Log.i(TAG, "-----run2: " + GasTable.itemsById.size() + "---" + GasTable.maxAddress);
                        int meterNumberChecksum = 0;

                        // 流量计编号末两位之和作为校验值
                        for (int i = 0x20; i <= 0x22; i++) {
                            // Reads the meter numbers right after sending the meter-number read
                            // commands, so it relies on itemsById already holding entries for 0x20
                            // to 0x22.
                            String bianhao = GasTable.itemsById.get(i).getNumber().trim();
                            // Example: numbers ending in 12, 34 and 56 add to 102, and 102 % 100 =
                            // 2. A number shorter than two characters or ending in non-digits
                            // throws, and setup runs again on the next pass.
                            meterNumberChecksum += Integer.parseInt(bianhao.substring(bianhao.length() - 2));
                            Log.i(TAG, "-----run3: " + bianhao);
                        }
                        meterNumberChecksum = meterNumberChecksum % 100;
                        Log.i(TAG, "-----run88: " + GasTable.variant + "---" + meterNumberChecksum);
                        GasTable.applyVariantFromCode();
                        Log.i(TAG, "-----run88: " + GasTable.variant + "---" + meterNumberChecksum);

                        // The sum is compared with GasTable.variant, refreshed just before by
                        // applyVariantFromCode; a mismatch posts 113.
                        if (meterNumberChecksum != GasTable.variant) {
                            messageHandler.sendEmptyMessage(113);
                            //弹提示：异常 请联系厂方
                            Toast.makeText(ZiYouPeiQiActivity.this, "流量计异常，请联系厂家", Toast.LENGTH_SHORT).show();
                        }


                        Log.i(TAG, "-------run: 获取流量计量程");
                        // Full-scale reads for each meter, followed by their control-mode reads.
                        sendCommand(CommandFrames.buildReadFullScaleFrame((byte) 0x20));
                        sendCommand(CommandFrames.buildReadFullScaleFrame((byte) 0x21));
                        sendCommand(CommandFrames.buildReadFullScaleFrame((byte) 0x22));

                        Log.i(TAG, "-------run: 获取流量计控制模式");
                        sendCommand(CommandFrames.buildReadControlModeFrame((byte) 0x20));
                        sendCommand(CommandFrames.buildReadControlModeFrame((byte) 0x21));
                        sendCommand(CommandFrames.buildReadControlModeFrame((byte) 0x22));

                        // When controlMode is greater than 1, it is reset and all three meters are
                        // switched to digital control mode.
                        if (GasTable.controlMode > 1) {
                            GasTable.controlMode = 0;
                            Log.i(TAG, "-------run: 设置流量计控制模式为数字模式");
                            sendCommand(CommandFrames.buildModeFrame((byte) 0x20));
                            sendCommand(CommandFrames.buildModeFrame((byte) 0x21));
                            sendCommand(CommandFrames.buildModeFrame((byte) 0x22));
                        }

                        // 78 stores the ranges read during setup.
                        messageHandler.sendEmptyMessage(78);
                        // Setup ends here. From the next loop on, the thread runs the one-second
                        // polling branch. If setup throws, meterSetupDone stays false and setup is
                        // retried.
                        meterSetupDone = true;
                        // 100 sets all three flows to 0 once setup has finished.
                        messageHandler.sendEmptyMessage(100);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        }
    }
    /**
     * Cycle timing, written and read only by the polling thread.
     */
    private long cycleStartMillis = 0;
    private long cycleElapsedMillis = 0;
}
