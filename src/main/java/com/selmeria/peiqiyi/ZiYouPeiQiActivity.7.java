package com.selmeria.peiqiyi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.TextView;

import com.selmeria.peiqiyi.adapter.PlanItemAdapter;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.ChannelSettings;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.StackedTextBuilder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.c_2;

/**
 * 自由配气
 */
public class ZiYouPeiQiActivity extends Activity implements c_2.a_2
{
    private ProgressDialog progressDialog;
    // 系统配置(保存参数)
    private PreferenceStore prefs;
    /**
     * These static fields are shared by every instance of the activity and are visible to other
     * classes. They keep their values after the activity is closed.
     */
    public static int index = 0;
    public static String fangAnName = "";
    public static List<ReadingMap> list_fangan = new ArrayList<>();
    public static int indexT = 0;
    public static boolean yiqi = false;
    public static float aMax = 0;
    public static float bMax = 0;
    public static float Nmax = 0;
    private boolean fangan = false;
    public static ChannelReading gasA = new ChannelReading();
    public static ChannelReading gasB = new ChannelReading();
    public static ChannelReading gasN = new ChannelReading();
    private TextView aNongduNowText;
    private TextView bNongduNowText;
    private TextView flowNongduNowText;
    private TextView aNameText;
    private TextView bNameText;
    private TextView flowNameText;
    private TextView aNameShuText;
    private TextView bNameShuText;
    private TextView flowNongduShuText;
    private TextView aNameYuanText;
    private TextView bNameYuanText;
    private TextView gasTypeText;
    private PlanItemAdapter adapter;
    private TextView fanganNameView;

    /**
     * Loads the instrument limits, then either the active plan or the single A/B/N setup, and
     * writes everything to the views. fanganNameView, adapter and all the TextViews must already
     * be assigned before this is called, and it must run on the UI thread.
     */
    public void initCache() {
        yiqi = prefs.a("getYiQi");
        // 设置配气仪配置
        if (yiqi) {
            // The serial code is set before the maximums are read, because it is used as the
            // prefix of each key, for example serialCode + "Amax".
            GasTable.serialCode = prefs.e("YiQiHao");
            aMax = prefs.b(GasTable.serialCode + "Amax");
            bMax = prefs.b(GasTable.serialCode + "Bmax");
            Nmax = prefs.b(GasTable.serialCode + "Nmax");
            // Channels 32, 33 and 34 hold N, B and A in that order. Each one takes its stored
            // maximum as both ratio and gain, and put replaces any earlier entry with the same id.
            ChannelSettings channelN = new ChannelSettings();
            channelN.setIndex(32);
            channelN.setRatio(Nmax);
            channelN.setGain(Nmax);
            GasTable.itemsById.put(32, channelN);
            ChannelSettings channelB = new ChannelSettings();
            channelB.setIndex(33);
            channelB.setRatio(bMax);
            channelB.setGain(bMax);
            GasTable.itemsById.put(33, channelB);
            ChannelSettings channelA = new ChannelSettings();
            channelA.setIndex(34);
            channelA.setRatio(aMax);
            channelA.setGain(aMax);
            GasTable.itemsById.put(34, channelA);
            Log.i("ContentValues", "-----initCache: " + aMax + "__" + bMax + "___" + Nmax);
        }

        // 方案
        fangan = prefs.a("isFangAn");
        // In plan mode, every plan is rebuilt from the stored plan JSON. Any JSON error here goes
        // to the outer catch, which skips the rest of the block while fangan stays true, so the
        // A/B/N defaults below are not loaded in that case.
        if (fangan) {
            // The list is cleared before parsing so that calling initCache again does not add the
            // same plans twice to the shared static list.
            list_fangan.clear();
            String fanganjson = prefs.e("FangAnObject");
            try {
                JSONObject fanganObj = new JSONObject(fanganjson);
                fangAnName = fanganObj.getString("FangAnName");
                Log.i("ContentValues", "---------saveS26D: " + fangAnName);
                fanganNameView.setText(fangAnName);
                // 子方案集合
                JSONArray fangan_list = fanganObj.getJSONArray("FangAnList");
                // 解析子方案 A; B; N
                for (int i = 0; i < fangan_list.length(); i++) {
                    // Each plan item must contain "A", "B" and "N" objects. If any key is missing,
                    // getJSONObject throws and parsing of all remaining plans stops.
                    JSONObject fangan_item = fangan_list.getJSONObject(i);
                    ReadingMap map = new ReadingMap();
                    // A gas
                    JSONObject jsonobjA = fangan_item.getJSONObject("A");
                    Log.i("ContentValues", "---------saveS27D: " + fangAnName);
                    ChannelReading channelA = new ChannelReading();
                    channelA.setPassed(jsonobjA.getBoolean("isUsed"));
                    channelA.setName(jsonobjA.getString("GasName"));
                    channelA.setIndex(jsonobjA.getInt("PingHengQi"));
                    channelA.setSettingConcentration((float) jsonobjA.getDouble("NongDuShu"));
                    channelA.setMeasuredConcentration((float) jsonobjA.getDouble("NongDuYuan"));
                    channelA.setFactor((float) jsonobjA.getDouble("UnitChange"));
                    channelA.setFlowIndex(jsonobjA.getInt("UnitShu"));
                    // ShowUnitState is read separately so that an entry without this key still
                    // loads. In that case mixConcentration keeps its earlier value instead of
                    // failing the whole plan.
                    try {
                        channelA.setMixConcentration(jsonobjA.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    channelA.setRoute(jsonobjA.getInt("UnitYuan"));
                    map.putReading("A", channelA);

                    // B gas
                    JSONObject jsonobjB = fangan_item.getJSONObject("B");
                    ChannelReading channelB = new ChannelReading();
                    channelB.setPassed(jsonobjB.getBoolean("isUsed"));
                    channelB.setName(jsonobjB.getString("GasName"));
                    channelB.setIndex(jsonobjB.getInt("PingHengQi"));
                    channelB.setSettingConcentration((float) jsonobjB.getDouble("NongDuShu"));
                    channelB.setMeasuredConcentration((float) jsonobjB.getDouble("NongDuYuan"));
                    channelB.setFactor((float) jsonobjB.getDouble("UnitChange"));
                    channelB.setRoute(jsonobjB.getInt("UnitYuan"));
                    channelB.setFlowIndex(jsonobjB.getInt("UnitShu"));
                    try {
                        channelB.setMixConcentration(jsonobjB.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.putReading("B", channelB);

                    // N gas
                    JSONObject jsonobjN = fangan_item.getJSONObject("N");
                    ChannelReading channelN = new ChannelReading();
                    channelN.setName(jsonobjN.getString("GasName"));
                    channelN.setIndex(jsonobjN.getInt("PingHengQi"));
                    channelN.setSettingConcentration((float) jsonobjN.getDouble("NongDuShu"));
                    channelN.setMeasuredConcentration((float) jsonobjN.getDouble("NongDuYuan"));
                    try {
                        channelB.setIndex(jsonobjB.getInt("PingHengQi"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.putReading("N", channelN);

                    // Plans keep their order from the JSON array, and FangAnIndex is a position
                    // within that order.
                    list_fangan.add(map);
                }

                Log.i("ContentValues", "---------saveS29D: " + fangan_list.toString());

                index = prefs.c("FangAnIndex");
                Log.i("ContentValues", "---------saveS28D: " + index + "__" + list_fangan.size());
                if (list_fangan.size() > 0) {
                    // A stored plan index outside 0..size-1 falls back to the first plan, so the
                    // get(index) calls below never go out of range. For example, with 3 plans and
                    // a stored index of 5, plan 0 is used.
                    if (index >= list_fangan.size() || index < 0) {
                        index = 0;
                    }
                    // The fields of the selected plan are copied into the shared gasA/gasB/gasN
                    // objects rather than replacing those objects, so other classes that hold a
                    // reference to them see the new values.
                    ZiYouPeiQiActivity.gasA.setPassed(list_fangan.get(index).getReading("A").isPassed());
                    ZiYouPeiQiActivity.gasA.setName(list_fangan.get(index).getReading("A").getName2());
                    ZiYouPeiQiActivity.gasA.setIndex(list_fangan.get(index).getReading("A").getIndex());
                    ZiYouPeiQiActivity.gasA.setMeasuredConcentration(list_fangan.get(index).getReading("A").getMeasuredConcentration());
                    ZiYouPeiQiActivity.gasA.setSettingConcentration(list_fangan.get(index).getReading("A").getSettingConcentration());
                    ZiYouPeiQiActivity.gasA.setFactor(list_fangan.get(index).getReading("A").getFactor());
                    ZiYouPeiQiActivity.gasA.setFlowIndex(list_fangan.get(index).getReading("A").getFlowIndex());
                    ZiYouPeiQiActivity.gasA.setMixConcentration(list_fangan.get(index).getReading("A").getMixConcentration());
                    ZiYouPeiQiActivity.gasA.setRoute(list_fangan.get(index).getReading("A").getRoute());

                    ZiYouPeiQiActivity.gasB.setPassed(list_fangan.get(index).getReading("B").isPassed());
                    ZiYouPeiQiActivity.gasB.setName(list_fangan.get(index).getReading("B").getName2());
                    ZiYouPeiQiActivity.gasB.setIndex(list_fangan.get(index).getReading("B").getIndex());
                    ZiYouPeiQiActivity.gasB.setMeasuredConcentration(list_fangan.get(index).getReading("B").getMeasuredConcentration());
                    ZiYouPeiQiActivity.gasB.setSettingConcentration(list_fangan.get(index).getReading("B").getSettingConcentration());
                    ZiYouPeiQiActivity.gasB.setFactor(list_fangan.get(index).getReading("B").getFactor());
                    ZiYouPeiQiActivity.gasB.setFlowIndex(list_fangan.get(index).getReading("B").getFlowIndex());
                    ZiYouPeiQiActivity.gasB.setMixConcentration(list_fangan.get(index).getReading("B").getMixConcentration());
                    ZiYouPeiQiActivity.gasB.setRoute(list_fangan.get(index).getReading("B").getRoute());

                    ZiYouPeiQiActivity.gasN.setName(list_fangan.get(index).getReading("N").getName2());
                    ZiYouPeiQiActivity.gasN.setIndex(list_fangan.get(index).getReading("N").getIndex());
                    ZiYouPeiQiActivity.gasN.setMeasuredConcentration(list_fangan.get(index).getReading("N").getMeasuredConcentration());
                    ZiYouPeiQiActivity.gasN.setSettingConcentration(list_fangan.get(index).getReading("N").getSettingConcentration());
                    ZiYouPeiQiActivity.gasN.setIndex(list_fangan.get(index).getReading("N").getIndex());
                    // The adapter is notified only once the shared readings hold the selected
                    // plan.
                    adapter.notifyDataSetChanged();

                    // The flag is set only when saveFangAn returns true, so a failed save is tried
                    // again on the next call.
                    if (!prefs.a("isFangAnSave")) {
                        boolean isSetSave = saveFangAn();
                        if (isSetSave) {
                            prefs.i("isFangAnSave", true);
                        }
                    }
                } else {
                    // The plan flag is on but no plans were parsed. Plan mode is turned off and
                    // stored as off, so the default A/B/N setup below runs in this same call.
                    fangan = false;
                    // 以前是方案，但被删後置为false
                    prefs.i("isFangAn", false);
                    fanganNameView.setText("");
                    fangAnName = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This also runs when the plan list was empty above, because fangan was reset to false
        // there.
        if (!fangan) {
            // 系统配置：记录A系列状态
            String aPasge = prefs.e("Agas");
            // Any stored A string shorter than 10 characters is treated as absent, and a default A
            // entry is built, stored and loaded. Because an empty string or a truncated value also
            // counts as absent, the real JSON for an entry must be at least 10 characters long.
            if (aPasge.length() < 10) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("isUsed", true);
                    obj.put("GasName", "SO₂");
                    obj.put("PingHengQi", 0);
                    obj.put("NongDuNow", (double) 0);
                    obj.put("NongDuShu", (double) 10);
                    obj.put("NongDuYuan", (double) 100);
                    // The default A factor 2.857f is widened from float to double, so the stored
                    // JSON may hold a value slightly different from 2.857 written as a decimal.
                    obj.put("UnitChange", (double) 2.857f);
                    obj.put("UnitYuan", 0);
                    obj.put("UnitShu", 0);
                    obj.put("ShowUnitState", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If a put above fails, whatever fields were already added are still stored, and
                // the later getX calls throw into the catch.
                aPasge = obj.toString();
                prefs.h("Agas", aPasge);
                try {
                    JSONObject jsonobjA = new JSONObject(aPasge);
                    gasA.setPassed(jsonobjA.getBoolean("isUsed"));
                    gasA.setName(jsonobjA.getString("GasName"));
                    gasA.setIndex(jsonobjA.getInt("PingHengQi"));
                    gasA.setSettingConcentration((float) jsonobjA.getDouble("NongDuShu"));
                    gasA.setMeasuredConcentration((float) jsonobjA.getDouble("NongDuYuan"));
                    gasA.setFactor((float) jsonobjA.getDouble("UnitChange"));
                    gasA.setRoute(jsonobjA.getInt("UnitYuan"));
                    gasA.setFlowIndex(jsonobjA.getInt("UnitShu"));
                    try {
                        gasA.setMixConcentration(jsonobjA.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    JSONObject jsonobjA = new JSONObject(aPasge);
                    gasA.setPassed(jsonobjA.getBoolean("isUsed"));
                    gasA.setName(jsonobjA.getString("GasName"));
                    gasA.setIndex(jsonobjA.getInt("PingHengQi"));
                    gasA.setSettingConcentration((float) jsonobjA.getDouble("NongDuShu"));
                    gasA.setMeasuredConcentration((float) jsonobjA.getDouble("NongDuYuan"));
                    gasA.setFactor((float) jsonobjA.getDouble("UnitChange"));
                    gasA.setRoute(jsonobjA.getInt("UnitYuan"));
                    gasA.setFlowIndex(jsonobjA.getInt("UnitShu"));
                    try {
                        gasA.setMixConcentration(jsonobjA.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 系统配置：记录B系列状态
            String bPasge = prefs.e("Bgas");
            if (bPasge.length() < 10) {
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

                bPasge = obj.toString();
                prefs.h("Bgas", bPasge);
                try {
                    JSONObject jsonobjB = new JSONObject(bPasge);
                    gasB.setPassed(jsonobjB.getBoolean("isUsed"));
                    gasB.setName(jsonobjB.getString("GasName"));
                    gasB.setIndex(jsonobjB.getInt("PingHengQi"));
                    gasB.setSettingConcentration((float) jsonobjB.getDouble("NongDuShu"));
                    gasB.setMeasuredConcentration((float) jsonobjB.getDouble("NongDuYuan"));
                    gasB.setFactor((float) jsonobjB.getDouble("UnitChange"));
                    gasB.setFlowIndex(jsonobjB.getInt("UnitShu"));
                    try {
                        gasB.setMixConcentration(jsonobjB.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gasB.setRoute(jsonobjB.getInt("UnitYuan"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject jsonobjB = new JSONObject(bPasge);
                    gasB.setPassed(jsonobjB.getBoolean("isUsed"));
                    gasB.setName(jsonobjB.getString("GasName"));
                    gasB.setIndex(jsonobjB.getInt("PingHengQi"));
                    gasB.setSettingConcentration((float) jsonobjB.getDouble("NongDuShu"));
                    gasB.setMeasuredConcentration((float) jsonobjB.getDouble("NongDuYuan"));
                    gasB.setFactor((float) jsonobjB.getDouble("UnitChange"));
                    gasB.setFlowIndex(jsonobjB.getInt("UnitShu"));
                    try {
                        gasB.setMixConcentration(jsonobjB.getInt("ShowUnitState"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gasB.setRoute(jsonobjB.getInt("UnitYuan"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 系统配置：记录N系列状态
            String nPasge = prefs.e("Ngas");
            if (nPasge.length() < 10) {
                JSONObject obj = new JSONObject();
                try {
                    // The default N name is the localized flow label, so it depends on the device
                    // language at the moment it is first stored.
                    obj.put("GasName", getResources().getString(R.string.LiuLiang));
                    obj.put("PingHengQi", 0);
                    obj.put("NongDuNow", 0);
                    obj.put("NongDuShu", 0);
                    obj.put("NongDuYuan", 0);
                    // PingHengQi is put a second time with the same value, so the object still has
                    // one key.
                    obj.put("PingHengQi", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nPasge = obj.toString();
                prefs.h("Ngas", nPasge);
                try {
                    JSONObject jsonobjN = new JSONObject(nPasge);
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
                    JSONObject jsonobjN = new JSONObject(nPasge);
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
        if (ZiYouPeiQiActivity.gasA.isPassed()) {
            // mixConcentration 0 shows the gas name in stacked form. States 1 and 2 clear the text
            // and rely only on the background. Any other value leaves the text and background as
            // they were.
            if (gasA.getMixConcentration() == 0) {
                aNameText.setText(StackedTextBuilder.buildSpannable(gasA.getName2()));
                aNameText.setBackgroundResource(R.drawable.gasback2);
            } else if (gasA.getMixConcentration() == 1) {
                aNameText.setText("");
                aNameText.setBackgroundResource(R.drawable.gasback4);
            } else if (gasA.getMixConcentration() == 2) {
                aNameText.setText("");
                aNameText.setBackgroundResource(R.drawable.gasback5);
            }

            // flowIndex chooses the unit for the source and setting values: 1 is mg/m³ (or mgc/m³
            // when mixConcentration is not 0), 2 is ppb, and anything else is ppm. Only the mg
            // variants use the factor.
            if (gasA.getFlowIndex() == 1) {
                if (gasA.getMixConcentration() == 0) {
                    // Rounds to one decimal place by scaling by 10, calling Math.round and
                    // dividing by 10.0f. For example, a source value of 3.5 with a factor of 2.857
                    // gives 9.9995, which becomes 100.0 after scaling and rounding, so the text
                    // shows "10.0mg/m³".
                    aNongduNowText.setText(Math.round(gasA.getSourceConcentration() * gasA.getFactor() * 10) / 10.0f + "mg/m³");
                    aNameShuText.setText(getResources().getString(R.string.Achu) + "：" + Math.round(gasA.getSettingConcentration() * gasA.getFactor() * 10) / 10.0f + "mg/m³");
                } else {
                    aNongduNowText.setText(Math.round(gasA.getSourceConcentration() * gasA.getFactor() * 10) / 10.0f + "mgc/m³");
                    aNameShuText.setText(getResources().getString(R.string.Achu) + "：" + Math.round(gasA.getSettingConcentration() * gasA.getFactor() * 10) / 10.0f + "mgc/m³");
                }
            } else if (gasA.getFlowIndex() == 2) {
                // ppb is the ppm value times 1000, kept to two decimals. For example, 0.01234 ppm
                // becomes 1234 after scaling by 100000, and dividing by 100 gives "12.34ppb".
                aNongduNowText.setText(Math.round(gasA.getSourceConcentration() * 100000) / 100.0f + "ppb");
                aNameShuText.setText(getResources().getString(R.string.Achu) + "：" + Math.round(gasA.getSettingConcentration() * 100000) / 100.0f + "ppb");
            } else {
                aNongduNowText.setText(Math.round(gasA.getSourceConcentration() * 10) / 10.0f + "ppm");
                aNameShuText.setText(getResources().getString(R.string.Achu) + "：" + Math.round(gasA.getSettingConcentration() * 10) / 10.0f + "ppm");
            }

            // route applies the same unit rule to the measured value that flowIndex applies above.
            if (gasA.getRoute() == 1) {
                if (gasA.getMixConcentration() == 0) {
                    aNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + Math.round(gasA.getMeasuredConcentration() * gasA.getFactor() * 10) / 10.0f + "mg/m³");
                } else {
                    aNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + Math.round(gasA.getMeasuredConcentration() * gasA.getFactor() * 10) / 10.0f + "mgc/m³");
                }
            } else if (gasA.getRoute() == 2) {
                aNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + Math.round(gasA.getMeasuredConcentration() * 100000) / 100.0f + "ppb");
            } else {
                aNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：" + Math.round(gasA.getMeasuredConcentration() * 10) / 10.0f + "ppm");
            }
        } else {
            // A disabled A channel also resets its background to gasback2.
            aNameText.setText("- -");
            aNameText.setBackgroundResource(R.drawable.gasback2);
            aNongduNowText.setText("- -");
            aNameYuanText.setText(getResources().getString(R.string.Ayuan) + "：- -");
            aNameShuText.setText(getResources().getString(R.string.Achu) + "：- -");
        }

        if (ZiYouPeiQiActivity.gasB.isPassed()) {
            if (gasB.getMixConcentration() == 0) {
                bNameText.setText(StackedTextBuilder.buildSpannable(gasB.getName2()));
                bNameText.setBackgroundResource(R.drawable.gasback2);
            } else if (gasB.getMixConcentration() == 1) {
                bNameText.setText("");
                bNameText.setBackgroundResource(R.drawable.gasback4);
            } else if (gasB.getMixConcentration() == 2) {
                bNameText.setText("");
                bNameText.setBackgroundResource(R.drawable.gasback5);
            }

            if (gasB.getFlowIndex() == 1) {
                if (gasB.getMixConcentration() == 0) {
                    bNongduNowText.setText(Math.round(gasB.getSourceConcentration() * gasB.getFactor() * 10) / 10.0f + "mg/m³");
                    bNameShuText.setText(getResources().getString(R.string.Bchu) + "："
                            + Math.round(gasB.getSettingConcentration() * gasB.getFactor() * 10) / 10.0f + "mg/m³");
                } else {
                    bNongduNowText.setText(Math.round(gasB.getSourceConcentration() * gasB.getFactor() * 10) / 10.0f + "mgc/m³");
                    bNameShuText.setText(getResources().getString(R.string.Bchu) + "："
                            + Math.round(gasB.getSettingConcentration() * gasB.getFactor() * 10) / 10.0f + "mgc/m³");
                }
            } else if (gasB.getFlowIndex() == 2) {
                // B also converts ppm to ppb by 1000 but keeps only one decimal. For example,
                // 0.01234 ppm becomes 123 after scaling by 10000, and dividing by 10 gives
                // "12.3ppb". A, for the same value, shows "12.34ppb".
                bNongduNowText.setText(Math.round(gasB.getSourceConcentration() * 10000) / 10.0f + "ppb");
                bNameShuText.setText(getResources().getString(R.string.Bchu) + "："
                        + Math.round(gasB.getSettingConcentration() * 10000) / 10.0f + "ppb");
            } else {
                bNongduNowText.setText(Math.round(gasB.getSourceConcentration() * 10) / 10.0f + "ppm");
                bNameShuText.setText(getResources().getString(R.string.Bchu) + "："
                        + Math.round(gasB.getSettingConcentration() * 10) / 10.0f + "ppm");
            }

            if (gasB.getRoute() == 1) {
                if (gasB.getMixConcentration() == 0) {
                    bNameYuanText.setText(getResources().getString(R.string.Byuan) + "："
                            + Math.round(gasB.getMeasuredConcentration() * gasB.getFactor() * 10) / 10.0f + "mg/m³");
                } else {
                    bNameYuanText.setText(getResources().getString(R.string.Byuan) + "："
                            + Math.round(gasB.getMeasuredConcentration() * gasB.getFactor() * 10) / 10.0f + "mgc/m³");
                }
            } else if (gasB.getRoute() == 2) {
                bNameYuanText.setText(getResources().getString(R.string.Byuan) + "："
                        + Math.round(gasB.getMeasuredConcentration() * 10000) / 10.0f + "ppb");
            } else {
                bNameYuanText.setText(getResources().getString(R.string.Byuan) + "："
                        + Math.round(gasB.getMeasuredConcentration() * 10) / 10.0f + "ppm");
            }
        } else {
            // Unlike the A branch, a disabled B channel keeps whatever background was set before.
            bNameText.setText("- -");
            bNongduNowText.setText("- -");
            bNameYuanText.setText(getResources().getString(R.string.Byuan) + "：- -");
            bNameShuText.setText(getResources().getString(R.string.Bchu) + "：- -");
        }

        flowNameText.setText(getResources().getString(R.string.LiuLiang));
        // The flow value is shown without rounding, so the full float text appears, for example
        // "1.5SL/min".
        flowNongduNowText.setText(gasN.getSourceConcentration() + "SL/min");

        // gasN index 0 to 3 selects N₂, Ar, He or air. Any other index leaves gasTypeText
        // unchanged.
        if (gasN.getIndex() == 0) {
            gasTypeText.setText(getResources().getString(R.string.LingQi) + "：N₂");
        } else if (gasN.getIndex() == 1) {
            gasTypeText.setText(getResources().getString(R.string.LingQi) + "：Ar");
        } else if (gasN.getIndex() == 2) {
            gasTypeText.setText(getResources().getString(R.string.LingQi) + "：He");
        } else if (gasN.getIndex() == 3) {
            gasTypeText.setText(getResources().getString(R.string.LingQi) + "："
                    + getResources().getString(R.string.KongQi));
        }

        flowNongduShuText.setText(getResources().getString(R.string.ShuChuLiuLiang) + "："
                + gasN.getSettingConcentration() + "SL/min");

    }


}
