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
import java.util.List;
import org.json.JSONObject;

import pub.devrel.easypermissions.c_2;

/**
 * Screen state lives largely in public static fields, so it outlives any single instance and is
 * shared with other classes; a recreated activity sees the values the previous one left behind.
 */
public class ZiYouPeiQiActivity extends Activity implements c_2.a_2 {
    /**
     * Static list: entries accumulate across activity instances unless something clears it.
     */
    public static List<File> fileList=new ArrayList<File>();
    private TextView connectButton;
    private TextView startButton;
    private PendingWorkerThread pollThread=new PendingWorkerThread();
    public static int pendingCount=0;
    public static int currentIndex=0;
    public static String fangAnName="";
    public static List<ReadingMap> fangAnList=new ArrayList<ReadingMap>();
    public static int dataIndex=0;
    private ScanWorkerThread workerThread;
    private TextView nextButton;
    private TextView aNameText;
    private TextView aNameShuText;
    private TextView aNameYuanText;
    private TextView bNameText;
    private TextView bNameShuText;
    private TextView bNameYuanText;
    private TextView outputFlowText;
    private TextView flowLabel;
    private TextView gasUnitText;
    private TextView dianliangText;
    private TextView aNongduNowText;
    private TextView bNongduNowText;
    private TextView flowNowText;
    private TextView baojingText;
    private TextView bRateText;
    private TextView bAdjustButton;
    private LinearLayout aLayout;
    private LinearLayout bLayout;
    private LinearLayout bottomLayout;
    private TextView aAdjustButton;
    private PlanItemAdapter planAdapter;
    public static List<Integer> selectedIndices=new ArrayList<Integer>();
    private ListView listView;
    private boolean fangAnActive=false;
    private boolean deviceConnected=false;
    private boolean aAdjustMode=false;
    private boolean bAdjustMode=false;
    public static boolean isRunning=false;
    private b.a.a.m requestQueue;

    private TextView editButton;
    private TextView applyButton;
    private TextView addButton;
    private TextView actionView;
    private TextView cShuLText;
    private TextView choiceView;
    public static float aMax=0;
    public static float bMax=0;
    public static float density=0;
    private PreferenceStore prefs;
    /**
     * Passed at runtime as a group; the INTERNET entry is a normal permission and is granted at
     * install, so only the others can be refused.
     */
    public static String[] requiredPermissions =  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.INTERNET
    };
    /**
     * Holds the same entries as requiredPermissions but is a separate array, so editing one does
     * not change the other.
     */
    public static String[] permissionsCopy = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.INTERNET    };
    private static int reconnectCount=0;

    /**
     * Shorter set without the location and network permissions; not final-visible outside the
     * package.
     */
    static final String[] requiredPermissions2 =
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN };

    /**
     * Boxed Long starting at 0L; compare with equals or unbox it, since == on Long compares
     * references for large values.
     */
    public static Long lastSendTime=0L;
    public static ChannelReading channelA =new ChannelReading();
    public static ChannelReading channelB =new ChannelReading();
    public static ChannelReading gasN =new ChannelReading();
    public static int cycleCounter =0;
    private TextView aNongduText;
    private TextView bNongduText;

    private TextView alarmText;
    /**
     * Plain ArrayList with no synchronization; adding from a worker thread while the UI reads it
     * can throw ConcurrentModificationException.
     */
    static List<JSONObject> alarmMessages = new ArrayList<>();
    public  static List<JSONObject> jsonRecords=new ArrayList<JSONObject>();
    /**
     * SimpleDateFormat is not thread-safe, and this single static instance is shared, so
     * formatting from the worker threads and the UI thread at once can corrupt results.
     */
    public static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private TextView deleteButton;
    private TextView detailView;
    private WaveformChart waveformChart;
    private LinearLayout contentLayout;
    private LinearLayout alarmLayout;
    private LinearLayout chartLayout;
    private IntentFilter intentFilter;
    private ProgressDialog progressDialog;
}
