package com.selmeria.peiqiyi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import b.b.a.d.b_2;

import com.selmeria.peiqiyi.adapter.PlanItemAdapter;
import com.selmeria.peiqiyi.chart.DeviationChartView;
import com.selmeria.peiqiyi.dialog.CollocateDialog;
import com.selmeria.peiqiyi.dialog.ConfirmDialog;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.FileCache;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.StackedTextBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 配气仪APP主界面，负责蓝牙数据采集、通道配置与流量分配。
 */
public class ZiYouPeiQiActivity extends Activity implements EasyPermissions.PermissionCallbacks
{
    /**
     * Static state is shared with other screens and outlives this activity instance, so values
     * survive a recreated activity.
     */
    public static List<File> fileList=new ArrayList<>();//系统的文件
    public static int startState=0;//仪器是否已启动,0没启动,1已启动
    public static int currentIndex=0;//当前运行的方案
    public static String fangAnName="";//当前运行的方案名
    public static List<ReadingMap> fangAnList=new ArrayList<>();
    public static int dataIndex=0;
    /**
     * Row numbers stored here are 1-based.
     */
    public static List<Integer> fangAnSel =new ArrayList<>();//勾选的行号
    public static boolean yiQiLoaded=false;//是否已读取仪器的最大流量
    /**
     * These stay 0 until the instrument limits are read in message 78. density holds the N channel
     * maximum.
     */
    public static float aMax=0,bMax=0,density=0;//A、B、N通道的最大流量

    //动态权限
    static final String[] requiredPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN"
    };

    /**
     * Time of the last written record, in epoch milliseconds. It is 0 at first, so the first
     * record is always written.
     */
    public static Long lastSendTime=0L;
    public static ChannelReading channelA = new ChannelReading();
    public static ChannelReading channelB = new ChannelReading();
    public static ChannelReading gasN = new ChannelReading();
    public static int cycleCounter = 0;
    static List<JSONObject> currentCache = new ArrayList<>();
    public static List<JSONObject> jsonRecords = new ArrayList<>();// 存储所有数据记录
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TextView connectButton;//连接
    private TextView startButton;//开始
    private TextView nextButton;//下一通道
    private TextView detailButton;//仪器设置
    private TextView lastButton;
    private TextView aNowText;//A实时
    private TextView bNowText;//B实时
    private TextView nNowText;//N实时
    private TextView aGasText;//A气体名
    private TextView bGasText;//B气体名
    private TextView flowLabel;//流量
    private TextView aOutText;//A出气浓度
    private TextView bOutText;//B出气浓度
    private TextView outFlowText;//输出流量
    private TextView aSourceText;//A源浓度
    private TextView bSourceText;//B源浓度
    private TextView diluentText;//零气
    private TextView aFlowText;
    private TextView bFlowText;
    private TextView nFlowText;
    private TextView dianliangText;//电量
    private TextView baojingText;//报警
    private LinearLayout topLayout;
    private PlanItemAdapter adapter;
    private ListView listView;
    private LinearLayout listLayout;
    private TextView titleText;
    private TextView editButton;
    private TextView immediateButton;
    private TextView fangAnText;
    private DeviationChartView bluetoothHelper;
    private LinearLayout alarmLayout;
    private PreferenceStore prefs;
    private IntentFilter intentFilter;
    private ProgressDialog progressDialog;
    private b.a.a.m requestQueue;
    private DataThread dataThread;
    private boolean busy = false;
    private boolean isBusy = false;
    private boolean fangXianQQ = false;
    private boolean isAddSe = false;
    private PeriodicWorkerThread pollThread = new PeriodicWorkerThread();
    /**
     * All UI updates and instrument commands go through this handler on the main thread.
     * Background threads only sleep and post message codes back to it.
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
                case 4:
                    confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, "APP权限申请","APP使用低功耗蓝牙连接仪器，需要使用定位权限。APP存储测试数据需要读写权限。", messageHandler);
                    confirmDialog.setNegativeText("不同意");
                    confirmDialog.setPositiveButton("同意", 2);
                    confirmDialog.showDialog();
                    break;
                case 50:
                    // Message 113 resets the connection state and buttons first. The activity
                    // finishes 1 s later through message 51, so the reset is shown before closing.
                    messageHandler.sendEmptyMessage(113);
                    // Runs on its own thread so the main thread is not blocked during the 1 s
                    // delay.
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
                case 55:
                    // Shows the alarm background for 500 ms, then message 56 restores the normal
                    // one. This gives a single flash.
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
                case 60:
                {
                    // 检查各路流量是否超出量程（或低于量程的2%）
                    float setSetA = channelA.getSettingConcentration()/channelA.getMeasuredConcentration()*gasN.getSettingConcentration()*1000;
                    float setSetB = channelB.getSettingConcentration()/channelB.getMeasuredConcentration()*gasN.getSettingConcentration()*1000;
                    float st;
                    boolean outOfRange;
                    if (channelA.isPassed() && channelB.isPassed()) {
                        // The diluent flow is what remains of the total. Diluent index 1 or 2
                        // multiplies it by 1.42, any index other than 0 by 1.001, and index 0
                        // leaves it unchanged.
                        st = gasN.getSettingConcentration() * 1000 - setSetA - setSetB;
                        if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            st = (float) (st * 1.42);
                        } else if (gasN.getIndex() != 0) {
                            st = (float) (st * 1.001);
                        }
                        // Each flow must lie between 2% and 100% of its channel's maximum.
                        // Example: with aMax 100, A must be within 2..100 mL/min. A maximum of 0,
                        // before the instrument limits are loaded, makes any positive flow out of
                        // range.
                        outOfRange = setSetA > aMax || setSetA < aMax * 0.02 || setSetB > bMax || setSetB < bMax * 0.02 || st > density || st < density * 0.02;
                    } else if (channelA.isPassed() && !channelB.isPassed()) {
                        st = gasN.getSettingConcentration()*1000 - setSetA;
                        if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            st = (float) (st * 1.42);
                        } else if (gasN.getIndex() != 0) {
                            st = (float) (st * 1.001);
                        }
                        outOfRange = setSetA > aMax || setSetA < aMax * 0.02 || st > density || st < density * 0.02;
                    } else if (!channelA.isPassed() && channelB.isPassed()) {
                        st = gasN.getSettingConcentration()*1000 - setSetB;
                        if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            st = (float) (st * 1.42);
                        } else if (gasN.getIndex() != 0) {
                            st = (float) (st * 1.001);
                        }
                        outOfRange = setSetB > bMax || setSetB < bMax * 0.02 || st > density || st < density * 0.02;
                    } else {
                        st = gasN.getSettingConcentration()*1000;
                        if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            st = (float) (st * 1.42);
                        } else if (gasN.getIndex() != 0) {
                            st = (float) (st * 1.001);
                        }
                        outOfRange = st > density || st < density * 0.02;
                    }
                    // hasData is set true when a flow is out of range and false otherwise. The
                    // alarm background follows the same result.
                    if (outOfRange) {
                        alarmLayout.setBackgroundResource(R.drawable.gridback4);
                        GasTable.hasData = true;
                    } else {
                        alarmLayout.setBackgroundResource(R.drawable.gridback);
                        GasTable.hasData = false;
                    }
                    break;
                }
                case 78:
                    prefs.writeBoolean("getYiQi", true);
                    prefs.writeString("YiQiHao", GasTable.serialCode);
                    // The limits are stored under keys prefixed with the instrument serial, so
                    // each instrument keeps its own maxima. Table slots 34, 33 and 32 hold A, B
                    // and N.
                    prefs.writeFloat(GasTable.serialCode + "Amax", GasTable.itemsById.get(34).getUpperLimit());
                    prefs.writeFloat(GasTable.serialCode + "Bmax", GasTable.itemsById.get(33).getUpperLimit());
                    prefs.writeFloat(GasTable.serialCode + "Nmax", GasTable.itemsById.get(32).getUpperLimit());
                    yiQiLoaded=true;
                    // Until this runs, aMax, bMax and density are 0, and the range checks treat
                    // every flow as out of range.
                    aMax = GasTable.itemsById.get(34).getUpperLimit();
                    bMax = GasTable.itemsById.get(33).getUpperLimit();
                    density = GasTable.itemsById.get(32).getUpperLimit();
                    break;
                case 79:
                {
                    // Clears the queue and busy flag before handing over to GanRaoActivity. The
                    // broadcast is sent 1 s later, only if still connected, after this activity
                    // has finished.
                    GasTable.retries=1;
                    Intent ganRao = new Intent(ZiYouPeiQiActivity.this, GanRaoActivity.class);
                    startActivity(ganRao);
                    busy=false;
                    commandQueue.clear();
                    new Thread(new Runnable()
                    {public void run()
                    {
                        try
                        {
                            Thread.sleep(1000L);
                            if (GasTable.startX ==1)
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
                    String readStr = (String)message.obj;
                    // message.obj must be the plan file path as a String.
                    loadFangAnFile(new File(readStr));
                    fangXianQQ=true;
                    if (GasTable.startX ==1)
                    {
                        currentIndex=0;
                        // currentIndex was just set to 0, so only the list size decides here.
                        // Fewer than two plans shows the "no next" image.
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
                    // An empty plan list returns before any indexing. The display and saved state
                    // keep their previous values.
                    if (fangAnList.size() == 0)
                    {
                        return;
                    }
                    Log.i("ContentValues", "-----HHHhandleMessage: " + currentIndex +"__"+fangAnList.size());
                    // Every field of the current plan row is copied into the shared channel
                    // objects. The isPassed flags are set both before and after the other fields.
                    channelA.setPassed(fangAnList.get(currentIndex).getReading("A").isPassed());
                    channelA.setName(fangAnList.get(currentIndex).getReading("A").getName2());
                    channelA.setIndex(fangAnList.get(currentIndex).getReading("A").getIndex());
                    channelA.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("A").getMeasuredConcentration());
                    channelA.setSettingConcentration(fangAnList.get(currentIndex).getReading("A").getSettingConcentration());
                    channelA.setMixConcentration(fangAnList.get(currentIndex).getReading("A").getMixConcentration());
                    channelA.setFactor(fangAnList.get(currentIndex).getReading("A").getFactor());
                    channelA.setRoute(fangAnList.get(currentIndex).getReading("A").getRoute());
                    channelA.setFlowIndex(fangAnList.get(currentIndex).getReading("A").getFlowIndex());
                    channelA.setPassed(fangAnList.get(currentIndex).getReading("A").isPassed());
                    channelB.setPassed(fangAnList.get(currentIndex).getReading("B").isPassed());
                    channelB.setName(fangAnList.get(currentIndex).getReading("B").getName2());
                    channelB.setIndex(fangAnList.get(currentIndex).getReading("B").getIndex());
                    channelB.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("B").getMeasuredConcentration());
                    channelB.setSettingConcentration(fangAnList.get(currentIndex).getReading("B").getSettingConcentration());
                    channelB.setMixConcentration(fangAnList.get(currentIndex).getReading("B").getMixConcentration());
                    channelB.setFactor(fangAnList.get(currentIndex).getReading("B").getFactor());
                    channelB.setRoute(fangAnList.get(currentIndex).getReading("B").getRoute());
                    channelB.setFlowIndex(fangAnList.get(currentIndex).getReading("B").getFlowIndex());
                    channelB.setPassed(fangAnList.get(currentIndex).getReading("B").isPassed());
                    gasN.setName(fangAnList.get(currentIndex).getReading("N").getName2());
                    gasN.setIndex(fangAnList.get(currentIndex).getReading("N").getIndex());
                    gasN.setMeasuredConcentration(fangAnList.get(currentIndex).getReading("N").getMeasuredConcentration());
                    gasN.setSettingConcentration(fangAnList.get(currentIndex).getReading("N").getSettingConcentration());
                    if (channelA.isPassed()) {
                        if (channelA.getMixConcentration() == 0) {
                            aGasText.setText(StackedTextBuilder.build(channelA.getName2()));
                            aGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelA.getMixConcentration() == 1) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelA.getMixConcentration() == 2) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelA.getFlowIndex() == 1 ) {
                            if (channelA.getMixConcentration() == 0) {
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+channelA.getSettingConcentration()+"mg/m³");
                                aNowText.setText(channelA.getSourceConcentration() + "mg/m³");
                            } else {
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+channelA.getSettingConcentration()+"mgc/m³");
                                aNowText.setText(channelA.getSourceConcentration() + "mgc/m³");
                            }
                        } else if (channelA.getFlowIndex() == 2) {
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+channelA.getSettingConcentration()+"ppb");
                            aNowText.setText(channelA.getSourceConcentration() + "ppb");
                        } else {
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+channelA.getSettingConcentration()+"ppm");
                            aNowText.setText(channelA.getSourceConcentration() + "ppm");
                        }

                        if (channelA.getRoute() == 1) {
                            if (channelA.getMixConcentration() == 0) {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+channelA.getMeasuredConcentration()+"mg/m³");
                            } else {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+channelA.getMeasuredConcentration()+"mgc/m³");
                            }
                        } else if (channelA.getRoute() == 2) {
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

                    if (channelB.isPassed()) {
                        if (channelB.getMixConcentration() == 0) {
                            bGasText.setText(StackedTextBuilder.build(channelB.getName2()));
                            bGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelB.getMixConcentration() == 1) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelB.getMixConcentration() == 2) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelB.getFlowIndex() == 1) {
                            if (channelB.getMixConcentration() == 0) {
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+channelB.getSettingConcentration()+"mg/m³");
                                bNowText.setText(channelB.getSourceConcentration() + "mg/m³");
                            } else {
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+channelB.getSettingConcentration()+"mgc/m³");
                                bNowText.setText(channelB.getSourceConcentration() + "mgc/m³");
                            }
                        } else if (channelB.getFlowIndex() == 2) {
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+channelB.getSettingConcentration()+"ppb");
                            bNowText.setText(channelB.getSourceConcentration() + "ppb");
                        } else {
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+channelB.getSettingConcentration()+"ppm");
                            bNowText.setText(channelB.getSourceConcentration() + "ppm");
                        }

                        if (channelB.getRoute() == 1) {
                            if (channelB.getMixConcentration() == 0) {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+channelB.getMeasuredConcentration()+"mg/m³");
                            } else {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+channelB.getMeasuredConcentration()+"mgc/m³");
                            }
                        } else if (channelB.getRoute() == 2) {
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

                    // The diluent index selects its label: 0 N₂, 1 Ar, 2 He, 3 air. Other values
                    // leave the old text.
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
                    saveState();
                    break;
                }
                case 81:
                {
                    // arg1 is the selected row and must be a valid index into fangAnList.
                    currentIndex = message.arg1;
                    ReadingMap item = fangAnList.get(currentIndex);
                    channelA.setSettingConcentration(item.getReading("A").getSettingConcentration());
                    channelB.setSettingConcentration(item.getReading("B").getSettingConcentration());
                    gasN.setSettingConcentration(item.getReading("N").getSettingConcentration());
                    channelA.setName(item.getReading("A").getName2());
                    channelB.setName(item.getReading("B").getName2());
                    gasN.setIndex(item.getReading("N").getIndex());
                    channelA.setMeasuredConcentration(item.getReading("A").getMeasuredConcentration());
                    channelB.setMeasuredConcentration(item.getReading("B").getMeasuredConcentration());
                    channelA.setPassed(item.getReading("A").isPassed());
                    channelB.setPassed(item.getReading("B").isPassed());
                    channelA.setRoute(item.getReading("A").getRoute());
                    channelB.setRoute(item.getReading("B").getRoute());
                    channelA.setFlowIndex(item.getReading("A").getFlowIndex());
                    channelB.setFlowIndex(item.getReading("B").getFlowIndex());
                    channelA.setMixConcentration(item.getReading("A").getMixConcentration());
                    channelB.setMixConcentration(item.getReading("B").getMixConcentration());
                    channelA.setFactor(item.getReading("A").getFactor());
                    channelB.setFactor(item.getReading("B").getFactor());
                    if (channelA.isPassed()) {
                        if (channelA.getMixConcentration() == 0) {
                            aGasText.setText(StackedTextBuilder.build(channelA.getName2()));
                            aGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelA.getMixConcentration() == 1) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelA.getMixConcentration() == 2) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        // FlowIndex picks the output unit: 1 is mg/m³ (mgc/m³ for mixed gas,
                        // scaled by the factor), 2 is ppb (value × 1000), anything else is ppm.
                        // The live value starts at 0.0 until the next reading.
                        if (channelA.getFlowIndex() == 1) {
                            if (channelA.getMixConcentration() == 0) {
                                aNowText.setText("0.0" + "mg/m³");
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+ formatValue(channelA.getSettingConcentration() * channelA.getFactor(), "A", "SET") + "mg/m³");
                            } else {
                                aNowText.setText("0.0" + "mgc/m³");
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+formatValue(channelA.getSettingConcentration() * channelA.getFactor(), "A", "SET") + "mgc/m³");
                            }
                        } else if (channelA.getFlowIndex() == 2) {
                            aNowText.setText("0.0" + "ppb");
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+ formatValue(channelA.getSettingConcentration() * 1000, "A", "SET") + "ppb");
                        } else {
                            aNowText.setText("0.0" + "ppm");
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+ formatValue(channelA.getSettingConcentration(), "A", "SET") + "ppm");
                        }

                        // Route picks the source unit with the same rule as FlowIndex.
                        if (channelA.getRoute() == 1) {
                            if (channelA.getMixConcentration() == 0) {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ formatValue(channelA.getMeasuredConcentration() * channelA.getFactor(), "A", "SET") + "mg/m³");
                            } else {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ formatValue(channelA.getMeasuredConcentration() * channelA.getFactor(), "A", "SET") + "mgc/m³");
                            }
                        } else if (channelA.getRoute() == 2) {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ formatValue(channelA.getMeasuredConcentration() * 1000, "A", "SET") + "ppb");
                        } else {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ formatValue(channelA.getMeasuredConcentration(), "A", "SET") + "ppm");
                        }

                    } else {
                        aGasText.setText("- -");
                        aGasText.setBackgroundResource(R.drawable.gasback2);
                        aNowText.setText("- -");
                        aSourceText.setText(getResources().getString(R.string.Ayuan) + "：- -");
                        aOutText.setText(getResources().getString(R.string.Achu) + "：- -");
                    }

                    if (channelB.isPassed()) {
                        if (channelB.getMixConcentration() == 0) {
                            bGasText.setText(StackedTextBuilder.build(channelB.getName2()));
                            bGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelB.getMixConcentration() == 1) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelB.getMixConcentration() == 2) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelB.getFlowIndex() == 1) {
                            if (channelB.getMixConcentration() == 0) {
                                bNowText.setText("0.0" + "mg/m³");
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+ formatValue(channelB.getSettingConcentration() * channelB.getFactor(), "B", "SET") + "mg/m³");
                            } else {
                                bNowText.setText("0.0" + "mgc/m³");
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+ formatValue(channelB.getSettingConcentration() * channelB.getFactor(), "B", "SET") + "mgc/m³");
                            }
                        } else if (channelB.getFlowIndex() == 2) {
                            bNowText.setText("0.0" + "ppb");
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+ formatValue(channelB.getSettingConcentration() * 1000, "B", "SET") + "ppb");
                        } else {
                            bNowText.setText("0.0" + "ppm");
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+ formatValue(channelB.getSettingConcentration(), "B", "SET") + "ppm");
                        }

                        if (channelB.getRoute() == 1) {
                            if (channelB.getMixConcentration() == 0) {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ formatValue(channelB.getMeasuredConcentration() * channelB.getFactor(), "B", "SET") + "mg/m³");
                            } else {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ formatValue(channelB.getMeasuredConcentration() * channelB.getFactor(), "B", "SET") + "mgc/m³");
                            }
                        } else if (channelB.getRoute() == 2) {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ formatValue(channelB.getMeasuredConcentration() * 1000, "B", "SET") + "ppb");
                        } else {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ formatValue(channelB.getMeasuredConcentration(), "B", "SET") + "ppm");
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
                    // The next button is active only while connected and when a later row exists.
                    if (GasTable.startX ==1)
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
                    // The previous plan is saved once before switching. The flag prevents saving
                    // again until it is cleared.
                    if (!prefs.readBoolean("isFangAnSave") && saveFangAn())
                    {
                        prefs.writeBoolean("isFangAnSave", true);
                    }
                    fangAnName = (String)message.obj;
                    fangAnText.setText(fangAnName);
                    // Starts an empty plan list under the new name. A fresh adapter is attached so
                    // the view shows the emptied list.
                    fangAnList.clear();
                    adapter = new PlanItemAdapter(ZiYouPeiQiActivity.this, fangAnList, messageHandler);
                    listView.setAdapter(adapter);
                    currentIndex = 0;
                    fangXianQQ = true;
                    immediateButton.setBackgroundResource(R.drawable.tianjia2);
                    isAddSe =true;
                    nextButton.setBackgroundResource(R.drawable.bt_next);
                    break;
                case 90:
                {
                    Map map = (Map)message.obj;
                    // Source concentrations are overwritten only on enabled channels. Every row
                    // gets the new diluent flow and type. PingHengQi arrives as a Float and is
                    // truncated to an int index.
                    for(int i=0; i<fangAnList.size();i++)
                    {
                        if(fangAnList.get(i).getReading("A").isPassed())
                            fangAnList.get(i).getReading("A").setMeasuredConcentration((Float)map.get("Ayuan"));
                        if(fangAnList.get(i).getReading("B").isPassed())
                            fangAnList.get(i).getReading("B").setMeasuredConcentration((Float)map.get("Byuan"));
                        fangAnList.get(i).getReading("N").setSettingConcentration((Float)map.get("Nshu"));
                        float nNow=(Float)map.get("PingHengQi");
                        fangAnList.get(i).getReading("N").setIndex((int)nNow);
                    }
                    saveState();
                    saveFangAn();
                    if(channelA.isPassed())
                    {
                        channelA.setMeasuredConcentration((Float)map.get("Ayuan"));
                        aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+ (channelA.getMeasuredConcentration())+ "ppm");
                    }
                    if(channelB.isPassed())
                    {
                        channelB.setMeasuredConcentration((Float)map.get("Byuan"));
                        bSourceText.setText(getResources().getString(R.string.Byuan) + "："+ (channelB.getMeasuredConcentration())+ "ppm");
                    }
                    gasN.setSettingConcentration((Float)map.get("Nshu"));
                    float nNow=(Float)map.get("PingHengQi");
                    gasN.setIndex((int)nNow);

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
                    // dataIndex is 1 here and 2 for message 93. The two actions select rows the
                    // same way.
                    dataIndex =1;
                    fangAnSel.clear();
                    for(int i=0;i<fangAnList.size();i++)
                    {
                        // Selected rows are stored 1-based, so the row at index 0 is recorded as
                        // 1.
                        fangAnSel.add(i + 1);
                    }
                    adapter.notifyDataSetChanged();
                    editButton.setBackgroundResource(R.drawable.bianji2);
                    break;
                case 92:
                {
                    File fangAnFile;
                    File systemDir = Environment.getExternalStorageDirectory();
                    // The file under the old plan name is deleted before the name changes. The
                    // save flag is then cleared, so the plan is written again under the new name.
                    fangAnFile=new File(systemDir.getAbsolutePath()+"/GMX/System/"+GasTable.serialCode+"/"+fangAnName+".txt");
                    FileCache.deleteFile(fangAnFile);
                    fangAnName =	(String)message.obj;
                    fangAnText.setText(fangAnName);
                    saveState();
                    prefs.writeBoolean("isFangAnSave", false);
                    fileList = FileCache.listSystemFiles();
                    break;
                }
                case 93:
                    dataIndex =2;
                    fangAnSel.clear();
                    for(int i=0;i<fangAnList.size();i++)
                    {
                        fangAnSel.add(i + 1);
                    }
                    adapter.notifyDataSetChanged();
                    editButton.setBackgroundResource(R.drawable.bianji2);
                    break;
                case 94:
                    // Does nothing on an empty list. The units are always shown as ppm here,
                    // whatever FlowIndex is.
                    if(fangAnList.size()>0)
                    {
                        channelA.setSettingConcentration(fangAnList.get(currentIndex).getReading("A").getSettingConcentration());
                        channelB.setSettingConcentration(fangAnList.get(currentIndex).getReading("B").getSettingConcentration());
                        gasN.setSettingConcentration(fangAnList.get(currentIndex).getReading("N").getSettingConcentration());
                        if (channelA.isPassed())
                        {
                            aOutText.setText(getResources().getString(R.string.Achu)+"："+channelA.getSettingConcentration()+"ppm");
                        }
                        if (channelB.isPassed())
                        {
                            bOutText.setText(getResources().getString(R.string.Bchu)+"："+channelB.getSettingConcentration()+"ppm");
                        }
                        outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang)+"："+gasN.getSettingConcentration()+"SL/min");
                        if (GasTable.startX ==1)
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
                    // All three channels are zeroed before the run state toggles, whichever way it
                    // toggles.
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("A"), 0));
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("B"), 0));
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("N"), 0));
                    // startState only alternates between 0 and 1. The button image follows the new
                    // value.
                    startState =startState==0?1:0;
                    if (startState ==0)
                    {
                        startButton.setBackgroundResource(R.drawable.bt_start2);//等待
                    }
                    else
                    {
                        startButton.setBackgroundResource(R.drawable.bt_stop2);//暂停
                    }
                    if (GasTable.loaded && GasTable.locked)
                    {
                        if (gasN.getIndex() == 3)
                        {
                            enqueueFrame(CommandFrames.buildAltFrame());
                        }
                        else
                        {
                            enqueueFrame(CommandFrames.buildAltFrame());
                        }
                    }
                    break;
                case 96:
                {
                    // The map values are boxed Floats. Casting and unboxing a missing key throws
                    // NullPointerException, so "AL", "BL", "NL", "Change" and "OutL" must all be
                    // present.
                    Map rs = calculateFlowSplit(channelA.getSettingConcentration(),
                            channelA.getMeasuredConcentration(), channelB.getSettingConcentration(),
                            channelB.getMeasuredConcentration(), GasTable.itemsById.get(channelIndex("A")).getDeviation(),
                            GasTable.itemsById.get(channelIndex("B")).getDeviation(), GasTable.itemsById.get(channelIndex("N")).getDeviation(),
                            gasN.getSettingConcentration());
                    Log.i("ContentValues", "---------RERERhandleMessage: " + rs.get("AL")+"___"+rs.get("BL")+"__"+rs.get("NL"));
                    // A disabled channel is still sent an explicit flow of 0, so it cannot keep a
                    // flow from an earlier plan.
                    if (channelA.isPassed())
                    {
                        float worken = (Float) rs.get("AL");
                        enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("A"), worken));
                        channelA.setTestConcentration(worken);
                    }
                    else
                    {
                        enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("A"), 0));
                    }
                    if (channelB.isPassed())
                    {
                        float workenb = (Float) rs.get("BL");
                        enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("B"), workenb));
                        channelB.setTestConcentration(workenb);
                    }
                    else
                    {
                        enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("B"), 0));
                    }
                    float workenc = (Float) rs.get("NL");
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("N"), workenc));
                    gasN.setTestConcentration(workenc);
                    // Toggles the run state in the same way as message 95. Sending 96 twice
                    // therefore flips it back.
                    startState =startState==0?1:0;
                    if (startState ==0)
                    {
                        startButton.setBackgroundResource(R.drawable.bt_start2);//等待
                    }
                    else
                    {
                        startButton.setBackgroundResource(R.drawable.bt_stop2);//暂停
                    }
                    Log.i("ContentValues", "-------handleMessage1: " + rs.get("Change"));
                    Log.i("ContentValues", "------handleMessage12: " + rs.get("OutL"));
                    // A "Change" value below 1 from calculateFlowSplit means the split could not
                    // be met. The alarm shows and no output-flow check follows.
                    if ((Float) rs.get("Change") <  1)
                    {
                        alarmLayout.setBackgroundResource(R.drawable.gridback4);
                        GasTable.hasData = true;
                    }
                    else
                    {
                        // The achieved total is compared with the requested total after both are
                        // truncated to whole mL/min. Example: 999.7 and 1.0 × 1000 both become 999
                        // and 1000, which do not match.
                        if ((int) ((Float) rs.get("OutL")).floatValue() == (int) (gasN.getSettingConcentration() * 1000) )
                        {
                            alarmLayout.setBackgroundResource(R.drawable.gridback);
                            GasTable.hasData = false;
                            outFlowText.setTextColor(Color.rgb(89,89,105));
                        }
                        else
                        {
                            boolean noData;
                            // The alarm shows only when the shortfall exceeds the smoothing
                            // fraction. Example: 1 SL/min with smoothing 0.02 alarms below 980
                            // mL/min. A total above the request is shown in red without an alarm.
                            if ((Float) rs.get("OutL") < gasN.getSettingConcentration() * 1000* (1 - GasTable.smoothing))
                            {
                                alarmLayout.setBackgroundResource(R.drawable.gridback4);
                                noData = true;
                            }
                            else
                            {
                                alarmLayout.setBackgroundResource(R.drawable.gridback);
                                noData = false;
                            }
                            GasTable.hasData = noData;
                            // Rounds to whole mL/min and then converts, so the display has at most
                            // three decimals in SL/min. Example: 987.6 becomes 988 and shows as
                            // 0.988.
                            float out = Math.round(((Float) rs.get("OutL")).floatValue()) / 1000.0F;
                            outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang)+"："+out+"SL/min");
                            outFlowText.setTextColor(Color.RED);
                        }
                        // After a split is sent, and only when the table is loaded and locked, one
                        // more frame follows. It is a config frame with 0xFF when the diluent
                        // index is 3, otherwise the alt frame.
                        if (GasTable.loaded && GasTable.locked)
                        {
                            if (gasN.getIndex() == 3)
                            {
                                enqueueFrame(CommandFrames.buildConfigFrame((byte)0xFF));
                            }
                            else
                            {
                                enqueueFrame(CommandFrames.buildAltFrame());
                            }
                        }
                        Log.i("ContentValues", "---DDhandleMessage2: " + GasTable.locked);
                    }
                    Log.i("ContentValues", "---DDhandleMessage3: " + GasTable.locked);
                    break;
                }
                case 97:
                {
                    if (channelA.isPassed())
                    {
                        if (channelA.getMixConcentration() == 0) {
                            aGasText.setText(StackedTextBuilder.build(channelA.getName2()));
                            aGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelA.getMixConcentration() == 1) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelA.getMixConcentration() == 2) {
                            aGasText.setText("");
                            aGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelA.getRoute() == 1) {
                            if (channelA.getMixConcentration() == 0) {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+formatValue(channelA.getMeasuredConcentration() * channelA.getFactor(), "A", "SET") + "mg/m³");
                            } else {
                                aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+formatValue(channelA.getMeasuredConcentration() * channelA.getFactor(), "A", "SET") + "mgc/m³");
                            }
                        } else if (channelA.getRoute() == 2) {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+formatValue(channelA.getMeasuredConcentration() * 1000, "A", "SET") + "ppb");
                        } else {
                            aSourceText.setText(getResources().getString(R.string.Ayuan) + "："+formatValue(channelA.getMeasuredConcentration(), "A", "SET") + "ppm");
                        }

                        if (channelA.getFlowIndex() == 1) {
                            if (channelA.getMixConcentration() == 0) {
                                aNowText.setText(formatValue(channelA.getSourceConcentration() * channelA.getFactor(), "A", "NOW") + "mg/m³");
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+formatValue(channelA.getSettingConcentration() * channelA.getFactor(), "A", "SET") + "mg/m³");
                            } else {
                                aNowText.setText(formatValue(channelA.getSourceConcentration() * channelA.getFactor(), "A", "NOW") + "mgc/m³");
                                aOutText.setText(getResources().getString(R.string.Achu) + "："+formatValue(channelA.getSettingConcentration() * channelA.getFactor(), "A", "SET") + "mgc/m³");
                            }
                        } else if (channelA.getFlowIndex() == 2) {
                            aNowText.setText(formatValue(channelA.getSourceConcentration() * 1000, "A", "NOW") + "ppb");
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+formatValue(channelA.getSettingConcentration() * 1000, "A", "SET") + "ppb");
                        } else {
                            aNowText.setText(formatValue(channelA.getSourceConcentration(), "A", "NOW") + "ppm");
                            aOutText.setText(getResources().getString(R.string.Achu) + "："+formatValue(channelA.getSettingConcentration(), "A", "SET") + "ppm");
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
                    if (channelB.isPassed())
                    {
                        if (channelB.getMixConcentration() == 0) {
                            bGasText.setText(StackedTextBuilder.build(channelB.getName2()));
                            bGasText.setBackgroundResource(R.drawable.gasback2);
                        } else if (channelB.getMixConcentration() == 1) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback4);
                        } else if (channelB.getMixConcentration() == 2) {
                            bGasText.setText("");
                            bGasText.setBackgroundResource(R.drawable.gasback5);
                        }

                        if (channelB.getRoute() == 1) {
                            if (channelB.getMixConcentration() == 0) {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+formatValue(channelB.getMeasuredConcentration() * channelB.getFactor(), "B", "SET") + "mg/m³");
                            } else {
                                bSourceText.setText(getResources().getString(R.string.Byuan) + "："+formatValue(channelB.getMeasuredConcentration() * channelB.getFactor(), "B", "SET") + "mgc/m³");
                            }
                        } else if (channelB.getRoute() == 2) {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "："+formatValue(channelB.getMeasuredConcentration() * 1000, "B", "SET") + "ppb");
                        } else {
                            bSourceText.setText(getResources().getString(R.string.Byuan) + "：" + formatValue(channelB.getMeasuredConcentration(), "B", "SET") + "ppm");
                        }

                        if (channelB.getFlowIndex() == 1) {
                            if (channelB.getMixConcentration() == 0) {
                                bNowText.setText(formatValue(channelB.getSourceConcentration() * channelB.getFactor(), "B", "NOW") + "mg/m³");
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+formatValue(channelB.getSettingConcentration() * channelB.getFactor(), "B", "SET") + "mg/m³");
                            } else {
                                bNowText.setText(formatValue(channelB.getSourceConcentration() * channelB.getFactor(), "B", "NOW") + "mgc/m³");
                                bOutText.setText(getResources().getString(R.string.Bchu) + "："+formatValue(channelB.getSettingConcentration() * channelB.getFactor(), "B", "SET") + "mgc/m³");
                            }
                        } else if (channelB.getFlowIndex() == 2) {
                            bNowText.setText(formatValue(channelB.getSourceConcentration() * 1000, "B", "NOW") + "ppb");
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+formatValue(channelB.getSettingConcentration() * 1000, "B", "SET") + "ppb");
                        } else {
                            bNowText.setText(formatValue(channelB.getSourceConcentration(), "A", "NOW") + "ppm");
                            bOutText.setText(getResources().getString(R.string.Bchu) + "："+formatValue(channelB.getSettingConcentration(), "B", "NOW") + "ppm");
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
                    outFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang)+"：" + formatValue(gasN.getSettingConcentration(), "N", "SET") + "SL/min");
                    outFlowText.setTextColor(Color.rgb(89,89,105));
                    saveState();
                    // findRecordIndex gives −1 or −2 when no plan row matches. With −1 the add
                    // button is enabled and with −2 it is not. Any index of 0 or more leaves the
                    // buttons as they were.
                    currentIndex = findRecordIndex();
                    if (!fangXianQQ)
                    {
                        isAddSe=false;
                        immediateButton.setBackgroundResource(R.drawable.tianjia);
                        nextButton.setBackgroundResource(R.drawable.bt_next);
                    }
                    else
                    {
                        if(currentIndex== -1)
                        {
                            isAddSe=true;
                            immediateButton.setBackgroundResource(R.drawable.tianjia2);
                            nextButton.setBackgroundResource(R.drawable.bt_next);
                        }
                        else if(currentIndex== -2)
                        {
                            isAddSe=false;
                            immediateButton.setBackgroundResource(R.drawable.tianjia);
                            nextButton.setBackgroundResource(R.drawable.bt_next);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    // The same range check as message 96, recomputed for the updated display
                    // without sending any frames.
                    Map<String, Float> rs1 = calculateFlowSplit(channelA.getSettingConcentration(),
                            channelA.getMeasuredConcentration(), channelB.getSettingConcentration(),
                            channelB.getMeasuredConcentration(), GasTable.itemsById.get(channelIndex("A")).getDeviation(),
                            GasTable.itemsById.get(channelIndex("B")).getDeviation(), GasTable.itemsById.get(channelIndex("N")).getDeviation(),
                            gasN.getSettingConcentration());
                    if (rs1.get("Change").floatValue() <  1)
                    {
                        alarmLayout.setBackgroundResource(R.drawable.gridback4);
                        GasTable.hasData = true;
                        // This break leaves out the text-colour reset at the end of this case.
                        break;
                    }
                    else if ((int) rs1.get("OutL").floatValue() == (int) (gasN.getSettingConcentration()  * 1000) )
                    {
                        alarmLayout.setBackgroundResource(R.drawable.gridback);
                        GasTable.hasData = false;
                    }
                    else
                    {
                        boolean noData;
                        if (rs1.get("OutL").floatValue() < gasN.getSettingConcentration()  * 1000 * (1 - GasTable.smoothing))
                        {
                            alarmLayout.setBackgroundResource(R.drawable.gridback4);
                            noData = true;
                        }
                        else
                        {
                            alarmLayout.setBackgroundResource(R.drawable.gridback);
                            noData = false;
                        }
                        GasTable.hasData = noData;
                    }
                    outFlowText.setTextColor(Color.rgb(89,89,105));
                    break;
                }
                case 98:
                    // All three channels are stopped before the configuration dialog opens.
                    enqueueFrame(CommandFrames.buildStopFrame((byte)channelIndex("A")));
                    enqueueFrame(CommandFrames.buildStopFrame((byte)channelIndex("B")));
                    enqueueFrame(CommandFrames.buildStopFrame((byte)channelIndex("N")));
                    new CollocateDialog(ZiYouPeiQiActivity.this, messageHandler).showDialog();
                    break;
                case 99:
                    enqueueFrame(CommandFrames.buildCleanFrame((byte)channelIndex("A")));
                    enqueueFrame(CommandFrames.buildCleanFrame((byte)channelIndex("B")));
                    enqueueFrame(CommandFrames.buildCleanFrame((byte)channelIndex("N")));
                    // The dialog cannot be cancelled. Message 102 closes it 5 s later, whether or
                    // not the instrument has answered.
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
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("A"), 0));
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("B"), 0));
                    enqueueFrame(CommandFrames.buildFlowFrame((byte)channelIndex("N"), 0));
                    if (GasTable.loaded && GasTable.locked)
                    {
                        if (gasN.getIndex() == 3)
                        {
                            enqueueFrame(CommandFrames.buildAltFrame());
                        }
                        else
                        {
                            enqueueFrame(CommandFrames.buildAltFrame());
                        }
                    }
                    break;
                case 101:
                    logAction("清洗");
                    break;
                case 102:
                    // Guarded because the dialog may already be gone when the delayed message
                    // arrives.
                    if (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                    logAction("置零");
                    break;
                case 111:
                {
                    Log.i("ContentValues", "-----run987e: " + cycleCounter);
                    if (GasTable.checking)
                    {
                        // When the chart buffer holds more than 50 points, the 20 oldest are
                        // dropped at once. The series length therefore moves between about 31 and
                        // 51 instead of growing without bound.
                        if(bluetoothHelper.values.size()>50)
                        {
                            for (int i = 0; i < 20; i++)
                            {
                                bluetoothHelper.values.poll();
                            }
                        }
                        // 按气压与温度换算当前通道的实际流量，并计算其与目标流量的偏差
                        float rm=0;
                        // Any exception while reading the table or formatting is only printed. rm
                        // then keeps whatever value it had reached, usually 0.
                        try
                        {
                            // GasTable.count selects which channel is being checked: 0 is A, 1 is
                            // B, 2 is N. Any other value leaves rm at 0, so a 0 point is charted.
                            if(GasTable.count==0)
                            {
                                // Corrects channel A's reading to 1013.25 hPa and 0 °C. Example:
                                // at 1013.25 hPa and 27.3 °C the factor is 1 × 300.3 / 273 = 1.1,
                                // so a reading of 100 becomes 110 mL/min.
                                double mm1 = GasTable.itemsById.get(34).getName() * (1013.25 / GasTable.pressure) * (GasTable.temperature + 273.0F) / 273.0;
                                float maxA = aMax;
                                // The number of decimals shown depends on the channel's maximum
                                // flow. Above 1000 one decimal is kept, above 100 two, otherwise
                                // three. For example, 12.3456 shows as 12.346 on a 50 mL/min
                                // channel.
                                if(maxA > 1000)
                                    aNowText.setText(Math.round(10.0 * mm1)/10.0F + "mL/min");
                                else if(maxA > 100)
                                    aNowText.setText(Math.round(100.0 * mm1)/100.0F + "mL/min");
                                else
                                    aNowText.setText(Math.round(1000.0 * mm1)/1000.0F + "mL/min");
                                // Below 1% of full scale no deviation is computed and rm stays 0.
                                // This keeps a near-zero flow from turning into a huge relative
                                // error.
                                if(mm1 >= aMax*0.01)
                                {
                                    float target = GasTable.targetFlowA;
                                    // Relative error against the target flow: (target − actual) /
                                    // target. Example: target 50 and actual 45 gives 0.1. A target
                                    // of 0 would divide by zero and give Infinity or NaN.
                                    rm = (float) ((target - mm1) / target);
                                }
                            }
                            else if(GasTable.count==1)
                            {
                                // Same pressure and temperature correction as for A, applied to
                                // channel B. B and N have only two display precisions, not three.
                                double mm2 = GasTable.itemsById.get(33).getName() * (1013.25 / GasTable.pressure) * (GasTable.temperature + 273.0F) / 273.0;
                                if(bMax > 1000)
                                    bNowText.setText(Math.round(10.0 * mm2)/10.0F + "mL/min");
                                else
                                    bNowText.setText(Math.round(100.0 * mm2)/100.0F + "mL/min");
                                if(mm2 >= bMax*0.01)
                                {
                                    float target = GasTable.targetFlowB;
                                    rm = (float) ((target - mm2) / target);
                                }
                            }
                            else if(GasTable.count==2){
                                // Same correction for the diluent channel N, which is compared
                                // against the N maximum held in density.
                                double mm3 = GasTable.itemsById.get(32).getName() * (1013.25 / GasTable.pressure) * (GasTable.temperature + 273.0F) / 273.0;
                                if(density > 1000)
                                    nNowText.setText(Math.round(10.0 * mm3)/10.0F + "mL/min");
                                else
                                    nNowText.setText(Math.round(100.0 * mm3)/100.0F + "mL/min");
                                if(mm3 >= density*0.01)
                                {
                                    float target = GasTable.targetFlowN;
                                    // Unlike A and B, this cast applies to (target − mm3) only.
                                    // The division then runs in double and the result is narrowed
                                    // when assigned to the float.
                                    rm = (float) (target - mm3) / target;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        float rmb = Math.abs(rm);
                        // The deviation is capped at 0.6 and then scaled by 100, so every chart
                        // point lies between 0 and 60. A flow that is 80% off target plots as 60,
                        // the same as one 60% off.
                        if(rmb>0.6)
                        {
                            rmb=0.6F;
                        }
                        bluetoothHelper.values.add(rmb * 100);
                    }
                    else
                    {
                        // Live flows of N, A and B, read from the table slots that channelIndex
                        // maps each channel to.
                        float setSetN = GasTable.itemsById.get(channelIndex("N")).getName();
                        float setSetA = GasTable.itemsById.get(channelIndex("A")).getName();
                        float setSetB = GasTable.itemsById.get(channelIndex("B")).getName();
                        float st;
                        // The total flow used as denominator depends on which channels are
                        // enabled. Both enabled uses N + A + B. With one channel, N is counted
                        // only when dilution is needed.
                        if(channelA.isPassed()&&channelB.isPassed())
                        {
                            st = setSetN +setSetA+setSetB;
                        }
                        else if(channelA.isPassed()&&!channelB.isPassed())
                        {
                            // With only A enabled, N is counted only when the source is more than
                            // about 0.1% above the setting. A setting equal to the source means
                            // undiluted gas, so A's flow alone is the total.
                            st = channelA.getMeasuredConcentration()*0.999 > channelA.getSettingConcentration()? (setSetN +setSetA):setSetA;
                        }
                        else if(!channelA.isPassed()&&channelB.isPassed())
                        {
                            st = channelB.getMeasuredConcentration()*0.999 > channelB.getSettingConcentration()? (setSetN +setSetB):setSetB;
                        }
                        else if(!channelA.isPassed()&&!channelB.isPassed())
                        {
                            st = setSetN;
                        }
                        else {
                            // This branch cannot be reached, because the four cases above cover
                            // every pair of booleans. It only gives st a definite value.
                            st = 0;
                        }
                        // A zero total is replaced by 1 so the divisions below cannot divide by
                        // zero. It is turned back to 0 for display further down.
                        float sourceN = st == 0 ? 1 : st;
                        float sourceA, sourceB;
                        if(startState==1)
                        {
                            if(channelA.isPassed())
                            {
                                // The output concentration is the source concentration times the
                                // channel's share of total flow. Example: A 10 mL/min, N 990
                                // mL/min, source 1000 ppm gives 10 / 1000 × 1000 = 10 ppm.
                                sourceA = setSetA / sourceN * channelA.getMeasuredConcentration();
                            }
                            else
                            {
                                sourceA=0;
                            }
                            if(channelB.isPassed())
                            {
                                sourceB = setSetB / sourceN * channelB.getMeasuredConcentration();
                            }
                            else
                            {
                                sourceB=0;
                            }
                            if (sourceN == 1)
                            {
                                sourceN = 0;
                            }
                        }
                        else
                        {
                            sourceA=0;
                            sourceB=0;
                            sourceN=0;
                        }
                        // The total flow is stored rounded to whole mL/min. It is divided by 1000
                        // only when shown as SL/min.
                        gasN.setSourceConcentration(Math.round(sourceN));
                        gasN.setDeviation(Math.round(setSetN));
                        if(channelA.isPassed())
                        {
                            channelA.setSourceConcentration(sourceA);
                            aFlowText.setText("A:" + formatValue(setSetA, "A", "NOWL") +"SmL/min");
                            channelA.setDeviation(setSetA);
                            if (channelA.getFlowIndex() == 1) {
                                if (channelA.getMixConcentration() == 0) {
                                    aNowText.setText(formatValue(channelA.getSourceConcentration() * channelA.getFactor(), "A", "NOW") + "mg/m³");
                                } else {
                                    aNowText.setText(formatValue(channelA.getSourceConcentration() * channelA.getFactor(), "A", "NOW") + "mgc/m³");
                                }
                            } else if (channelA.getFlowIndex() == 2) {
                                aNowText.setText(formatValue(channelA.getSourceConcentration() * 1000, "A", "NOW") + "ppb");
                            } else {
                                aNowText.setText(formatValue(channelA.getSourceConcentration(), "A", "NOW") + "ppm");
                            }
                        }
                        else
                        {
                            aNowText.setText("- -");
                            aFlowText.setText("");
                        }
                        if(channelB.isPassed())
                        {
                            channelB.setSourceConcentration(sourceB);
                            bFlowText.setText("B:" + formatValue(setSetB, "B", "NOWL") +"SmL/min");
                            channelB.setDeviation(setSetB);

                            if (channelB.getFlowIndex() == 1) {
                                if (channelB.getMixConcentration() == 0) {
                                    bNowText.setText(formatValue(channelB.getSourceConcentration() * channelB.getFactor(), "B", "NOW") + "mg/m³");
                                } else {
                                    bNowText.setText(formatValue(channelB.getSourceConcentration() * channelB.getFactor(), "B", "NOW") + "mgc/m³");
                                }
                            } else if (channelB.getFlowIndex() == 2) {
                                bNowText.setText(formatValue(channelB.getSourceConcentration() * 1000, "B", "NOW") + "ppb");
                            } else {
                                bNowText.setText(formatValue(channelB.getSourceConcentration(), "B", "NOW") + "ppm");
                            }
                        }
                        else
                        {
                            bNowText.setText("- -");
                            bFlowText.setText("");
                        }
                        // sourceN is in mL/min, so dividing by 1000 shows SL/min. Example: 1000
                        // mL/min shows as 1 SL/min.
                        nNowText.setText(formatValue(sourceN / 1000, "N", "NOW") +"SL/min");
                        // The N flow is shown in SmL/min next to the total in SL/min.
                        nFlowText.setText("N:" + formatValue(setSetN, "N", "NOWL") +"SmL/min");
                        gasN.setDeviation(setSetN);
                        // 电量显示，相邻档位之间带回差
                        if (GasTable.alpha > 0.2){
                            dianliangText.setBackgroundResource(R.drawable.voltage6);
                            GasTable.stepSize=6;
                        }
                        else if(GasTable.zoom>1)
                        {
                            // The battery level has hysteresis. A reading in the band just above
                            // the current level keeps the current icon, so the level never rises
                            // by exactly one step. A drop into any lower band takes effect at
                            // once. Example: at level 4 a zoom of 12.0 still shows level 4, but at
                            // level 5 a zoom of 11.5 drops to level 4.
                            if(GasTable.zoom>11.85&&GasTable.stepSize!=4)
                            {
                                GasTable.stepSize=5;
                                dianliangText.setBackgroundResource(R.drawable.voltage5);
                            }
                            else if(GasTable.zoom<=11.85&&GasTable.zoom>11.25&&GasTable.stepSize!=3)
                            {
                                GasTable.stepSize=4;
                                dianliangText.setBackgroundResource(R.drawable.voltage4);
                            }
                            else if(GasTable.zoom<=11.25&&GasTable.zoom>10.65&&GasTable.stepSize!=2)
                            {
                                GasTable.stepSize=3;
                                dianliangText.setBackgroundResource(R.drawable.voltage3);
                            }
                            else if(GasTable.zoom<=10.65&&GasTable.zoom>10.05&&GasTable.stepSize!=1)
                            {
                                GasTable.stepSize=2;
                                dianliangText.setBackgroundResource(R.drawable.voltage2);
                            }
                            else if(GasTable.zoom<=10.05)
                            {
                                GasTable.stepSize=1;
                                dianliangText.setBackgroundResource(R.drawable.voltage1);
                            }
                            else if(GasTable.stepSize==1)
                            {
                                dianliangText.setBackgroundResource(R.drawable.voltage1);
                            }
                            else if(GasTable.stepSize==2)
                            {
                                dianliangText.setBackgroundResource(R.drawable.voltage2);
                            }
                            else if(GasTable.stepSize==3)
                            {
                                dianliangText.setBackgroundResource(R.drawable.voltage3);
                            }
                            else if(GasTable.stepSize==4)
                            {
                                dianliangText.setBackgroundResource(R.drawable.voltage4);
                            }
                            else if(GasTable.stepSize==5)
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
                        // Both channels check mode, state and level. A alone checks mode and
                        // level. B alone checks state and level. Neither checks only level.
                        // Non-empty text in unit, format or prefix gives a yellow "OK" instead of
                        // green.
                        if (channelA.isPassed() && channelB.isPassed())
                        {
                            if(GasTable.mode>0||GasTable.state>0||GasTable.level>0)
                            {
                                baojingText.setText("ER");
                                alarmColor = Color.RED;
                            }
                            else if(GasTable.unit.length()>0||GasTable.format.length()>0||GasTable.prefix.length()>0)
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
                        else if (channelA.isPassed() && !channelB.isPassed())
                        {
                            if(GasTable.mode>0||GasTable.level>0)
                            {
                                baojingText.setText("ER");
                                alarmColor = Color.RED;
                            }
                            else if(GasTable.unit.length()>0||GasTable.prefix.length()>0)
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
                        else if (!channelA.isPassed() && channelB.isPassed())
                        {
                            if(GasTable.state>0||GasTable.level>0)
                            {
                                baojingText.setText("ER");
                                alarmColor = Color.RED;
                            }
                            else if(GasTable.format.length()>0||GasTable.prefix.length()>0)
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
                            if(GasTable.level>0)
                            {
                                baojingText.setText("ER");
                                alarmColor = Color.RED;
                            }
                            else if(GasTable.prefix.length()>0)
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

                        float setSetA1, setSetB1;
                        // The relative error of each output concentration against its setting. A
                        // setting of 0 is skipped to avoid dividing by zero.
                        if(startState ==1)
                        {
                            if (channelA.isPassed() && channelA.getSettingConcentration() != 0)
                            {
                                setSetA1 = (sourceA - channelA.getSettingConcentration()) / channelA.getSettingConcentration();
                            }
                            else
                            {
                                setSetA1 = 0;
                            }
                            if (channelB.isPassed() && channelB.getSettingConcentration() != 0)
                            {
                                setSetB1 = (sourceB - channelB.getSettingConcentration()) / channelB.getSettingConcentration();
                            }
                            else
                            {
                                setSetB1 = 0;
                            }
                        }
                        else
                        {
                            setSetA1 =0;
                            setSetB1 =0;
                        }

                        if (bluetoothHelper.values.size() > 50)
                        {
                            for (int i = 0; i < 20; i++)
                            {
                                bluetoothHelper.values.poll();
                            }
                        }
                        float absA = Math.abs(setSetA1);
                        float absB = Math.abs(setSetB1);
                        // Only the larger of the two channel errors is charted. It is capped at
                        // 0.6 and scaled by 100, so the result falls in 0..60.
                        if (absA > absB)
                        {
                            float shown = absA > 0.6 ? 0.6F : absA;
                            // The chart stores percent, in the range 0..60.
                            bluetoothHelper.values.add(shown * 100);
                        }
                        else
                        {
                            float shown = absB > 0.6 ? 0.6F : absB;
                            bluetoothHelper.values.add(shown * 100);
                        }
                    }
                    break;
                }
                case 112:
                    GasTable.startX =1;
                    isBusy =false;
                    startState =0;
                    // On connect, the queue is emptied and the run state reset. The polling thread
                    // is replaced with a fresh one only when not busy.
                    GasTable.timeout=32;
                    commandQueue.clear();
                    connectButton.setBackgroundResource(R.drawable.bt_lianjie2);
                    startButton.setBackgroundResource(R.drawable.bt_start2);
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
                    if (!busy)
                    {
                        // The old thread is interrupted and a new one is started, because a
                        // finished Thread cannot be started again.
                        pollThread.interrupt();
                        pollThread = null;
                        pollThread = new PeriodicWorkerThread();
                        thread = pollThread;
                        thread.start();
                    }
                    break;
                case 113:
                    // Clears every connection and run flag, and resets the buttons, battery icon
                    // and alarm text to the disconnected look.
                    busy =false;
                    GasTable.startX =0;
                    startState =0;
                    isBusy =false;
                    connectButton.setBackgroundResource(R.drawable.bt_lianjie);
                    startButton.setBackgroundResource(R.drawable.bt_start);
                    nextButton.setBackgroundResource(R.drawable.bt_next);
                    detailButton.setBackgroundResource(R.drawable.bt_yiqiset);
                    dianliangText.setBackgroundResource(R.drawable.voltage0);
                    baojingText.setText("");
                    break;
                case 114:
                    if (message.arg1 == 1)
                    {
                        // Both branches build the same dialog. Confirming posts 99, which starts
                        // the zeroing.
                        confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, getResources().getString(R.string.ZhiLing), getResources().getString(R.string.QingJiangGeQiLuZhiKongZaiDianJiQueDing), messageHandler);
                    }
                    else
                    {
                        confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, getResources().getString(R.string.ZhiLing), getResources().getString(R.string.QingJiangGeQiLuZhiKongZaiDianJiQueDing), messageHandler);
                    }
                    confirmDialog.setNegativeText(getResources().getString(R.string.QuXiao));
                    confirmDialog.setPositiveButton(getResources().getString(R.string.QueDing), 99);
                    confirmDialog.showDialog();
                    break;

                case 115:
                    updateFlowDisplay();
                    break;
                case 120:
                    // message.obj must be an Intent. It is broadcast without change.
                    sendBroadcast((Intent)message.obj);
                    break;
                case 121:
                    thread = new Thread(new Runnable()
                    {public void run()
                    {
                        // Three rounds, 2 s apart. Each round queues 32 frames for addresses
                        // 0x00..0x1F and then an idle frame carrying the round number. Then the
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
                            commandQueue.add(CommandFrames.buildIdleFrame((byte) k));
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
                    startService(new Intent(getApplicationContext(), MyKANE9506Service.class));
                    break;
                case 404:
                {
                    // message.obj must be a b_2. The service is started first when GasTable
                    // reports offline. Confirming broadcasts an "88" intent through message 120.
                    GasTable.dataSource = (b_2)message.obj;
                    if (!GasTable.online)
                    {
                        messageHandler.sendEmptyMessage(403);
                    }
                    confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, getResources().getString(R.string.LianJieTitle), GasTable.dataSource.d(), messageHandler);
                    confirmDialog.setNegativeText(getResources().getString(R.string.QuXiao));
                    Intent intent1 = new Intent();
                    intent1.setAction("88");
                    intent1.putExtra("启动", "启动");
                    confirmDialog.setPositiveButtonWithData(getResources().getString(R.string.LianJie), 120, intent1);
                    confirmDialog.showDialog();
                    break;
                }
            }
        }
    };
    /**
     * The receiver is created with the activity. The fields below hold the state of a recording
     * session.
     */
    private StateReceiver stateReceiver = new StateReceiver();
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
     * A bounded queue of frames waiting to be sent. add throws when 128 frames are already
     * waiting, so every producer depends on the sender keeping up.
     */
    private Queue<byte[]> commandQueue = new LinkedBlockingQueue<>(128);//待发送的指令帧

    private void takePermissions()
    {
        for (int i = 0; i < permissions.length; i++)
        {
            // Only logs the permissions that are missing. The request below covers the whole list.
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != 0)
            {
                Log.i("ContentValues", "---erertakePermission: " + permissions[i]);
            }
        }
        // The permission request is made only when any listed permission is missing. Results
        // arrive through the EasyPermissions callbacks.
        if (EasyPermissions.hasPermissions(this, permissions))
        {
            Log.i("ContentValues", "------takePermission1: ");
        }
        else
        {
            Log.i("ContentValues", "-------takePermission2: ");
            EasyPermissions.requestPermissions(this, "请求获得设备使用权限", 1, permissions);
        }
    }

    // 仪器启动后记录数据：距上次记录超过1分钟或不足5秒时写入
    public static void addRecord(JSONObject object)
    {
        Log.i("tag", "--------wwwHHee13e  StartState" + startState);
        // Nothing is recorded unless the run state is 1. Callers may pass records freely while
        // stopped.
        if (startState == 1)
        {
            // Records are written when the last write was more than 60 s ago or less than 5 s ago.
            // A steady stream of calls less than 5 s apart is therefore written in full. A gap of
            // 5 to 60 s drops the call without changing lastSendTime.
            Long elapsed = System.currentTimeMillis() - lastSendTime;
            if (elapsed > 60000L || elapsed < 5000L)
            {
                lastSendTime = System.currentTimeMillis();
                // The record is appended to the file cache first and then kept in memory.
                // jsonRecords grows for the life of the process.
                FileCache.appendRecord(object);
                jsonRecords.add(object);
            }
        }
    }
}
