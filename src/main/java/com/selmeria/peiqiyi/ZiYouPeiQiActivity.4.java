package com.selmeria.peiqiyi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import b.a.a.n;

import com.selmeria.peiqiyi.adapter.PlanItemAdapter;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.AppVersionInfo;
import com.selmeria.peiqiyi.model.FileCache;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.HeaderStringRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.c_2;

/**
 * Screen for free gas mixing with two source channels, A and B, plus a diluent output. Readings,
 * limits and the upload queue are held in static fields that the whole process shares.
 */
public class ZiYouPeiQiActivity extends Activity implements c_2.a_2 {
    public static List<File> recordFiles = new ArrayList<>();
    public static int counter = 0;
    public static String statusText = "";
    public static int selectedIndex = 0;
    public static boolean active = false;
    public static float aMax = 0.0F;
    public static float bMax = 0.0F;
    public static float density = 0.0F;
    private static int recordSequence = 0;
    public static Long timestamp = 0L;
    public static ChannelReading channelA = new ChannelReading();
    public static ChannelReading channelB = new ChannelReading();
    public static ChannelReading channelOut = new ChannelReading();
    /**
     * Records are added here only after they have been saved through FileCache.
     */
    static List<JSONObject> sendList = new ArrayList<>();
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TextView aInfoText;
    private TextView bInfoText;
    private TextView nInfoText;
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
    private TextView flowSetText;
    private TextView aRateText;
    private TextView actionView;
    private TextView cShuLText;
    private TextView choiceView;
    private PlanItemAdapter adapter;
    private ListView listView;
    private TextView addButton;
    private TextView eighthLabelView;
    private PreferenceStore prefs;
    private b.a.a.m requestQueue;
    private boolean isBusy = false;
    private boolean fangAnActive = false;
    private boolean isAddMode = false;
    /**
     * The smallest share of a channel's range that a plan may use. The search loops apply it to
     * every open channel and to the diluent.
     */
    public float minRatio = 0.02F;

    /**
     * Sets up Bluetooth and the device library before the views and data, then loads the cached
     * record files. The update check runs on its own thread so the request does not block the UI;
     * it only sets GasTable.hasUpdate.
     */
    private void initDevice() {
        BluetoothAdapter.getDefaultAdapter().enable();
        b.b.a.a_2.k().s(getApplication());
        b.b.a.a_2.k().e(true).C(1, 5000L).D(20).A(10000L).B(5000);
        initViews();
        initData();
        recordFiles = FileCache.loadFiles();
        // 后台检查是否有新版本
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("tag", "------wewe2wewe检查更新");
                Map map = new HashMap<>();
                map.put("leixing", "peiqiyi");
                AppVersionInfo versionInfo = new AppVersionInfo(ZiYouPeiQiActivity.this);
                versionInfo.load();
                map.put("number", "" + versionInfo.getVersionCode());
                map.put("number", "13");
                HeaderStringRequest request = new HeaderStringRequest(1, GasTable.updateUrl, new n.b_2<String>() {
                    @Override
                    public void a(String response) {
                        Log.i("tag", "------wewe3wewe" + response);
                        // Any response that contains ".apk" counts as a new version available;
                        // every other reply clears the flag.
                        if (response.contains(".apk")) {
                            GasTable.hasUpdate = Boolean.TRUE;
                            Log.i("tag", "------wewe" + response);
                        } else {
                            GasTable.hasUpdate = Boolean.FALSE;
                        }
                    }
                }, new n.a_2() {
                    @Override
                    public void a(b.a.a.s error) {
                        Log.i("tag", "------wewe2" + error);
                    }
                }, map);
                // The request queue must already exist when this thread runs, or this call fails.
                ZiYouPeiQiActivity.this.requestQueue.a(request);
            }
        }).start();
    }

    /**
     * Builds one upload record covering each channel that has passed. The record is written
     * through FileCache before it is queued in sendList, so if the save throws, nothing is queued.
     * The sequence number goes up only once the earlier puts have succeeded.
     */
    public static void addSendList() {
        JSONObject object = new JSONObject();
        try {
            object.put("SN", GasTable.serialNumber);
            object.put("ServCode", GasTable.servCode);
            object.put("Application", "配气仪");
            // GasTable.startTime is unboxed here, so a null value throws and the record is dropped
            // by the catch below.
            object.put("StartTime", dateFormat.format(new Date(GasTable.startTime.longValue())));
            object.put("time", dateFormat.format(new Date()));
            object.put("Model", "GMX");
            object.put("Shuxing", recordSequence);
            recordSequence++;
            JSONArray array = new JSONArray();
            if (channelA.isPassed()) {
                JSONObject param = new JSONObject();
                param.put("DQcaozuo", "配气");
                param.put("DQfangan", "");
                param.put("Yuanqinongdu", channelA.getSourceConcentration());
                param.put("Qilubiaoshi", "气路标识A");
                param.put("Qiluqiti", "SO2");
                param.put("Qiluzhuangtai", "开启");
                param.put("Shezhinongdu", channelA.getSettingConcentration());
                param.put("Shezhiliuliang", channelA.getSettingFlow());
                param.put("Shijinongdu", channelA.getActualConcentration());
                param.put("Shijiliuliang", channelA.getActualFlow());
                param.put("Outliuliang", channelOut.getActualConcentration());
                // The output setting is multiplied by 1000 before it is sent, while Outliuliang
                // carries the actual output concentration as it is.
                param.put("Outshezhi", channelOut.getSettingConcentration() * 1000.0F);
                param.put("GPSX", GasTable.gpsX);
                param.put("GPSY", GasTable.gpsY);
                // Only diluent types 0 to 3 are mapped. Any other value leaves Lingqimingcheng out
                // of the entry.
                if (channelOut.getDiluentType() == 0) {
                    param.put("Lingqimingcheng", "N2");
                } else if (channelOut.getDiluentType() == 1) {
                    param.put("Lingqimingcheng", "Ar");
                } else if (channelOut.getDiluentType() == 2) {
                    param.put("Lingqimingcheng", "He");
                } else if (channelOut.getDiluentType() == 3) {
                    param.put("Lingqimingcheng", "空气");
                }
                param.put("Lingqishezhi", channelOut.getSettingFlow());
                // Entry 34 is the one gasNameToIndex gives for "A" and 32 the one for "N". Channel
                // B below uses 33.
                param.put("Liuliangbianhao", GasTable.itemsById.get(34).getSerialNumber());
                param.put("Liuliangliangcheng", GasTable.itemsById.get(34).getDeviation());
                param.put("Lingqibianhao", GasTable.itemsById.get(32).getSerialNumber());
                param.put("Lingqiliangcheng", GasTable.itemsById.get(32).getDeviation());
                array.put(param);
            }
            if (channelB.isPassed()) {
                JSONObject param = new JSONObject();
                param.put("DQcaozuo", "配气");
                param.put("DQfangan", "");
                param.put("Yuanqinongdu", channelB.getSourceConcentration());
                param.put("Qilubiaoshi", "气路标识B");
                param.put("Qiluqiti", "CO");
                param.put("Qiluzhuangtai", "开启");
                param.put("Shezhinongdu", channelB.getSettingConcentration());
                param.put("Shezhiliuliang", channelB.getSettingFlow());
                param.put("Shijinongdu", channelB.getActualConcentration());
                param.put("Shijiliuliang", channelB.getActualFlow());
                param.put("Outliuliang", channelOut.getActualConcentration());
                param.put("Outshezhi", channelOut.getSettingConcentration() * 1000.0F);
                param.put("GPSX", GasTable.gpsX);
                param.put("GPSY", GasTable.gpsY);
                if (channelOut.getDiluentType() == 0) {
                    param.put("Lingqimingcheng", "N2");
                } else if (channelOut.getDiluentType() == 1) {
                    param.put("Lingqimingcheng", "Ar");
                } else if (channelOut.getDiluentType() == 2) {
                    param.put("Lingqimingcheng", "He");
                } else if (channelOut.getDiluentType() == 3) {
                    param.put("Lingqimingcheng", "空气");
                }
                param.put("Lingqishezhi", channelOut.getSettingFlow());
                param.put("Liuliangbianhao", GasTable.itemsById.get(33).getSerialNumber());
                param.put("Liuliangliangcheng", GasTable.itemsById.get(33).getDeviation());
                param.put("Lingqibianhao", GasTable.itemsById.get(32).getSerialNumber());
                param.put("Lingqiliangcheng", GasTable.itemsById.get(32).getDeviation());
                array.put(param);
            }
            object.put("Param", array);
            Log.i("ContentValues", "--------addSendList: " + object.toString());
            FileCache.saveRecord(object);
            sendList.add(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out the A, B and diluent flows (mL/min) for one total output and returns them under
     * "AL", "BL", "NL" and "OutL". "Change" is 2 when a usable plan was found and 0 when none was.
     * Each source share is source concentration over setting concentration, so the diluent share
     * is whatever is left of 1.
     */
    public Map<String, Float> calculateFlowSplit(float aConcentration, float aSettingConcentration,
                                                 float bConcentration, float bSettingConcentration, float aMaxFlow, float bMaxFlow,
                                                 float outMaxFlow, float capacity) {

        Map<String, Float> result = new HashMap<>();
        // Capacity is given in litres per minute and everything after this works in mL/min. For
        // example, 1.5 becomes 1500.
        float totalSlm = capacity * 1000;
        float aSLM = 0, bSLM = 0, nSlm = 0;
        if (channelA.isPassed()) {
            // Example: a ratio of 10 against 100 with a total of 1500 gives an A flow of 150. A
            // channel that has not passed keeps a flow of 0, so it adds nothing to the diluent
            // remainder.
            aSLM = (aConcentration / aSettingConcentration) * totalSlm;
        }
        if (channelB.isPassed()) {
            bSLM = (bConcentration / bSettingConcentration) * totalSlm;
        }
        // The diluent takes the rest of the total. It can go negative here, and that case is
        // caught later through nN.
        nSlm = totalSlm - aSLM - bSLM;
        result.put("AL", aSLM);
        result.put("BL", bSLM);
        result.put("NL", nSlm);
        result.put("OutL", totalSlm);
        result.put("Change", 2f);
        if (channelA.isPassed() && !channelB.isPassed()) {
            // Both values are compared after truncating to thousandths. When they match, the
            // single open channel needs no dilution, so the first split is returned as long as the
            // whole total fits within that channel's maximum.
            if ((int) (aConcentration * 1000) == (int) (aSettingConcentration * 1000)) {
                Log.i("ContentValues", "------ChangeLiuLiang: " + aConcentration + "__" + aSettingConcentration);
                if (totalSlm <= aMaxFlow) {
                    return result;
                }
            }
        } else if (!channelA.isPassed() && channelB.isPassed()) {
            if ((int) (bConcentration * 1000) == (int) (bSettingConcentration * 1000)) {
                if (totalSlm <= bMaxFlow) {
                    return result;
                }
            }
        }
        float aN = 0, bN = 0, nN = 0;
        if (channelA.isPassed()) {
            aN = ((aConcentration / aSettingConcentration));
        }
        if (channelB.isPassed()) {
            bN = ((bConcentration / bSettingConcentration));
        }
        // This is the diluent's fraction of the mix. Example: aN 0.1 and bN 0.1 give nN 0.8. If it
        // is zero or below, the sources alone already reach or exceed the target, so no total can
        // work: NL is forced to 0 and Change to 0.
        nN = ((1 - aN - bN));
        Log.i("ContentValues", "-----ChangeLiuLiang: " + "Ashu" + aConcentration + "Ayuan" + aSettingConcentration + "Bshu" + bConcentration + "Byuan" + bSettingConcentration + "Amax" + aMaxFlow + "Bmax" + bMaxFlow + "nmax" + outMaxFlow + "nshu" + totalSlm + "AN" + aN + "BN" + bN);
        Log.i("ContentValues", "-----ChangeLiuLiang: " + "Aliuliang" + aSLM + "Bliuliang" + bSLM + "Nliuliang" + nSlm + "__" + aN + "__" + bN + "__" + nN);
        if (nN <= 0) {
            result.put("NL", 0f);
            result.put("Change", 0f);
            return result;
        }
        // If even the diluent at its full range cannot make up the total, both source flows are
        // pushed to a huge value. This always sends the code into the step-down branch below.
        if (aSLM + bSLM + outMaxFlow < totalSlm) {
            aSLM = 100000;
            bSLM = 100000;
        }
        // At least one source would be over its maximum, so the total is lowered. The search tries
        // totals from the current one down to just above 100, in steps of 50 (49 plus 1). Because
        // the first total that fits returns at once, the result is the largest workable total
        // under the current one.
        if ((aSLM > aMaxFlow) || (bSLM > bMaxFlow)) {
            Log.i("ContentValues", "-----ChangeLiuLiang:调小总流量 ");

            //从当前流量开始向下递减50
            for (int i = (int) totalSlm; i > 100; i -= 49, i -= 1) {
                aSLM = i * aN;
                bSLM = i * bN;
                nSlm = i * nN;
                if (channelA.isPassed() && channelB.isPassed()) {
                    // A flow counts as usable only between minRatio of its maximum and the maximum
                    // itself. Only the channels that are open, plus the diluent, are checked.
                    if (aSLM <= aMaxFlow && aSLM >= minRatio * aMaxFlow && bSLM <= bMaxFlow && bSLM >= minRatio * bMaxFlow && nSlm <= outMaxFlow && nSlm >= minRatio * outMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        return result;
                    }
                } else if (channelA.isPassed() && !channelB.isPassed()) {
                    if (aSLM <= aMaxFlow && aSLM >= minRatio * aMaxFlow && nSlm <= outMaxFlow && nSlm >= minRatio * outMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        return result;
                    }
                } else if (!channelA.isPassed() && channelB.isPassed()) {
                    if (bSLM <= bMaxFlow && bSLM >= minRatio * bMaxFlow && nSlm <= outMaxFlow && nSlm >= minRatio * outMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        return result;
                    }
                } else {
                    // With neither source open, only the diluent limits are checked.
                    if (nSlm <= outMaxFlow && nSlm >= minRatio * outMaxFlow) {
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
            Log.i("ContentValues", "-----ChangeLiuLiang:调大总流量 ");

            // 4500 is used only if reading the three channel ranges throws. Otherwise the upper
            // bound is the sum of the ranges for entries 32, 33 and 34.
            float maxFlow = 4500f;
            try {
                float temp1 = GasTable.itemsById.get(32).getDeviation() + GasTable.itemsById.get(33).getDeviation();
                maxFlow = GasTable.itemsById.get(34).getDeviation() + temp1;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i("ContentValues", "------ChangeLiuLiang最大输出流量: " + maxFlow);
            //从当前流量开始向上追加50
            for (int i = (int) totalSlm; i < maxFlow; i += 49, i++) {
                aSLM = i * aN;
                bSLM = i * bN;
                nSlm = i * nN;
                if (channelA.isPassed() && channelB.isPassed()) {
                    if (aSLM <= aMaxFlow && aSLM >= minRatio * aMaxFlow && bSLM <= bMaxFlow && bSLM >= minRatio * bMaxFlow && nSlm <= outMaxFlow && nSlm >= minRatio * outMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        Log.i("ContentValues", "-------ChangeLiuLiang12: ");
                        return result;
                    }
                } else if (channelA.isPassed() && !channelB.isPassed()) {
                    if (aSLM <= aMaxFlow && aSLM >= minRatio * aMaxFlow && nSlm <= outMaxFlow && nSlm >= minRatio * outMaxFlow) {
                        //获取最佳配气方案
                        result.put("AL", aSLM);
                        result.put("BL", bSLM);
                        result.put("NL", nSlm);
                        result.put("OutL", (float) i);
                        result.put("Change", 2f);
                        Log.i("ContentValues", "-------ChangeLiuLiang1: ");
                        return result;
                    }
                } else if (!channelA.isPassed() && channelB.isPassed()) {
                    if (bSLM <= bMaxFlow && bSLM >= minRatio * bMaxFlow && nSlm <= outMaxFlow && nSlm >= minRatio * outMaxFlow) {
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
                    if (nSlm <= outMaxFlow && nSlm >= minRatio * outMaxFlow) {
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
            int qilu = gasNameToIndex("N");
            float Liuliang = GasTable.itemsById.get(qilu).getDeviation();
            float OutLiuliang = Liuliang / nN;
            if (channelA.isPassed() && channelB.isPassed()) {
                aSLM = aN * OutLiuliang;
                bSLM = bN * OutLiuliang;
                if (aSLM >= aMaxFlow * 0.02 && bSLM >= bMaxFlow * 0.02) {
                    result.put("AL", aSLM);
                    result.put("BL", bSLM);
                    result.put("NL", Liuliang);
                    result.put("OutL", OutLiuliang);
                    result.put("Change", 2f);
                    Log.i("ContentValues", "-------ChangeLiuLiang14: ");
                    return result;
                }
            } else if (channelA.isPassed() && !channelB.isPassed()) {
                aSLM = aN * OutLiuliang;
                if (aSLM >= aMaxFlow * 0.02) {
                    result.put("AL", aSLM);
                    result.put("BL", 0f);
                    result.put("NL", Liuliang);
                    result.put("OutL", OutLiuliang);
                    result.put("Change", 2f);
                    Log.i("ContentValues", "-------ChangeLiuLiang14: ");
                    return result;
                }
            } else if (!channelA.isPassed() && channelB.isPassed()) {
                bSLM = bN * OutLiuliang;
                if (bSLM >= bMaxFlow * 0.02) {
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
                // density.
                if (totalSlm >= density * 0.02) {
                    result.put("AL", 0f);
                    result.put("BL", 0f);
                    result.put("NL", totalSlm);
                    result.put("OutL", totalSlm);
                    result.put("Change", 2f);
                    Log.i("ContentValues", "-------ChangeLiuLiang14: ");
                    return result;
                }
            }
            // This is reached only when even the full-range fallback leaves a source below 2% of
            // its range.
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
    public int gasNameToIndex(String gasName) {
        // Any name other than "A" or "B" falls back to 32, the same as "N".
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
        // GasTable.count (0 A, 1 B, 2 output) gets the flow view; any other count leaves all
        // panels blank.
        if (GasTable.checking) {
            double fullScale = 0;
            aNameText.setText("- -");
            aNameText.setBackgroundResource(R.drawable.gasback2);
            aNongduNowText.setText("- -");
            aNameYuanText.setText("");
            aNameShuText.setText("");
            aRateText.setText("");
            bNameText.setText("- -");
            bNameText.setBackgroundResource(R.drawable.gasback2);
            bNongduNowText.setText("- -");
            bNameYuanText.setText("");
            bNameShuText.setText("");
            actionView.setText("");
            flowLabel.setText("- -");
            flowLabel.setBackgroundResource(R.drawable.gasback2);
            flowNowText.setText("- -");
            flowSetText.setText("");
            outputFlowText.setText("");
            cShuLText.setText("");
            choiceView.setText("N");
            // 按当前气压和温度换算所选通道的最大流量
            if (GasTable.count == 0) {
                aNameText.setText("流量");
                aNameText.setBackgroundResource(R.drawable.gasback2);
                aNongduNowText.setText("0.0mL/min");
                if (GasTable.zoomLevel > 0) {
                    aNameYuanText.setText("设置流量：" + GasTable.zoomLevel + "mL/min");
                } else {
                    aNameYuanText.setText("");
                }
                // Scales the rated maximum flow by standard pressure over the current pressure and
                // by absolute temperature over 273. Example: at 1013.25 and 20 the factor is
                // 293/273, about 1.073, so a maximum of 1000 shows as 1073.
                fullScale = aMax * (1013.25 / GasTable.brightness) * (GasTable.rotation + 273) / 273;
                aNameShuText.setText("最大流量：" + Math.round(fullScale) + "mL/min");
                aRateText.setText("");
            } else if (GasTable.count == 1) {
                bNameText.setText("流量");
                bNameText.setBackgroundResource(R.drawable.gasback2);
                bNongduNowText.setText("0.0mL/min");
                if (GasTable.panX > 0) {
                    bNameYuanText.setText("设置流量：" + GasTable.panX + "mL/min");
                } else {
                    bNameYuanText.setText("");
                }
                fullScale = bMax * (1013.25 / GasTable.brightness) * (GasTable.rotation + 273) / 273;
                bNameShuText.setText("最大流量：" + Math.round(fullScale) + "mL/min");
                actionView.setText("");
            } else if (GasTable.count == 2) {
                flowLabel.setText("流量");
                flowLabel.setBackgroundResource(R.drawable.gasback2);
                flowNowText.setText("0.0mL/min");
                if (GasTable.panY > 0) {
                    flowSetText.setText("设置流量：" + GasTable.panY + "mL/min");
                } else {
                    flowSetText.setText("");
                }
                fullScale = density * (1013.25 / GasTable.brightness) * (GasTable.rotation + 273) / 273;
                outputFlowText.setText("最大流量：" + Math.round(fullScale) + "mL/min");
                cShuLText.setText("");
            }
            Log.i("ContentValues", "--------onTouch: 12");
            //取消设置
            fangAnActive = false;
            // A new empty adapter drops every plan row from the list. The flag is then saved as
            // false before saveState, so a restart does not bring the plan back.
            adapter = new PlanItemAdapter(this, new ArrayList<ReadingMap>(), messageHandler);
            listView.setAdapter(adapter);
            //重置add按钮
            eighthLabelView.setText("");
            isAddMode = false;
            addButton.setBackgroundResource(R.drawable.tianjia);
            prefs.writeBoolean("isFangAn", fangAnActive);
            saveState();
        } else {
            flowLabel.setText("流量");
            choiceView.setText("Out");
            // The output view is refreshed through message 97 on messageHandler rather than
            // directly here.
            messageHandler.sendEmptyMessage(97);
        }
    }

}
