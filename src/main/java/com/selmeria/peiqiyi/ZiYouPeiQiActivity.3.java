package com.selmeria.peiqiyi;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.peiqiyi.adapter.PlanItemAdapter;
import com.selmeria.peiqiyi.chart.WaveformChart;
import com.selmeria.peiqiyi.dialog.ConfirmDialog;
import com.selmeria.peiqiyi.dialog.FileChooserDialog;
import com.selmeria.peiqiyi.dialog.FlowDialog;
import com.selmeria.peiqiyi.dialog.GasDialog;
import com.selmeria.peiqiyi.dialog.GasRatioDialog;
import com.selmeria.peiqiyi.dialog.InstrumentSetDialog;
import com.selmeria.peiqiyi.dialog.PlanNameDialog;
import com.selmeria.peiqiyi.dialog.SettingDialog;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.ReadingSorter;
import com.selmeria.peiqiyi.scan.DeviceScanDialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class ZiYouPeiQiActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    public static int pendingCount = 0;
    public static int currentIndex = 0;
    public static String fangAnName = "";
    public static List<ReadingMap> fangAnList = new ArrayList<>();
    public static int dataIndex = 0;
    public static boolean isRunning = false;
    public static float aMax = 0.0F;
    public static float bMax = 0.0F;
    public static float density = 0.0F;
    static final String[] requiredPermissions2 = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN"};
    public static ChannelReading channelA = new ChannelReading();
    public static ChannelReading channelB = new ChannelReading();
    public static ChannelReading gasN = new ChannelReading();
    public static int mode = 0;
    public static List<JSONObject> jsonRecords = new ArrayList<>();
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TextView connectButton;
    private TextView startButton;
    private TextView nextButton;
    private TextView detailView;
    private TextView gasUnitText;
    private TextView aNameShuText;
    private TextView bNameShuText;
    private TextView outputFlowText;
    private TextView statusText;
    private LinearLayout aLayout;
    private LinearLayout bLayout;
    private LinearLayout bottomLayout;
    private PlanItemAdapter adapter;
    private ListView listView;
    private LinearLayout controlButtonsLayout;
    private TextView alarmText;
    private TextView deleteButton;
    private TextView aAdjustButton;
    private TextView bAdjustButton;
    private TextView editButton;
    private TextView applyButton;
    private TextView addButton;
    private TextView eighthLabelView;
    private WaveformChart bluetoothHelper;
    private PreferenceStore prefs;
    private IntentFilter intentFilter;
    private WorkThread workThread;
    private boolean isBusy = false;
    private boolean fangAnActive = false;
    private boolean isAddMode = false;
    private float offset = 0.0F;

    /**
     * Wires every view of the free-mixing screen to its handler. Most handlers check the same
     * gates in the same order before doing anything: connected (isRunning or GasTable.startX ==
     * 1), no mixing in progress (pendingCount != 1), not editing the plan group (dataIndex == 0),
     * and not in flow check (GasTable.checking). A handler that reorders these checks shows a
     * different toast for the same state.
     */
    private void setupListeners() {

        // A swipe to the right shows the saved plan group, a swipe to the left hides it
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swipes are ignored while the plan group is being edited, while mixing runs, and
                // during flow check, so the list cannot be swapped under those states. Returning
                // false lets the ListView still handle the same events for scrolling and item
                // clicks.
                if (dataIndex > 0) {
                    return false;
                }
                if (pendingCount == 1) {
                    return false;
                }
                if (GasTable.checking) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The press position is kept so that the release can measure the horizontal
                    // travel of the swipe.
                    offset = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A swipe counts only when it travels more than a sixth of GasTable.precision.
                    // For example, with precision 1080 the finger must move more than 180 px. This
                    // is integer division if precision is an int, and shorter moves fall through
                    // to the final else and return without saving.
                    if (event.getX() - offset > GasTable.precision / 6) {
                        Log.i("ContentValues", "--------onTouch: 1");
                        fangAnActive = true;
                        // Finds which saved plan matches the current settings. A result of -1
                        // means none matches.
                        currentIndex = findRecordIndex();
                        adapter = new PlanItemAdapter(ZiYouPeiQiActivity.this, fangAnList, messageHandler);
                        listView.setAdapter(adapter);
                        eighthLabelView.setText(fangAnName);
                        // When the current settings match no saved plan and a group name exists,
                        // the screen enters add mode, so the next tap on the add button stores
                        // them as a new plan.
                        if (currentIndex == -1 && eighthLabelView.length() > 0) {
                            isAddMode = true;
                            addButton.setBackgroundResource(R.drawable.tianjia2);
                        }
                        // The shown state is persisted only when the group has plans, so an empty
                        // group does not come back as shown on the next start.
                        if (fangAnList.size() > 0) {
                            prefs.writeBoolean("isFangAn", fangAnActive);
                        }
                    } else if (offset - event.getX() > GasTable.precision / 6) {
                        Log.i("ContentValues", "--------onTouch: 12");
                        fangAnActive = false;
                        // Hiding the group gives the list a new empty list, not fangAnList, so the
                        // saved plans are left untouched.
                        adapter = new PlanItemAdapter(ZiYouPeiQiActivity.this, new ArrayList<>(), messageHandler);
                        listView.setAdapter(adapter);
                        eighthLabelView.setText("");
                        isAddMode = false;
                        addButton.setBackgroundResource(R.drawable.tianjia);
                        prefs.writeBoolean("isFangAn", fangAnActive);
                    } else {
                        return false;
                    }
                    // Reached only after a real swipe. A short move has already returned above, so
                    // it never saves.
                    saveState();
                }
                return false;
            }
        };

        listView.setOnTouchListener(touchListener);

        eighthLabelView.setOnClickListener(v -> {
                    if (fangAnActive) {
                        new PlanNameDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.XiuGaiFangAnZuMingCheng), messageHandler, false).showDialog();
                    }
                }
        );


        editButton.setOnClickListener(v -> {
                    // The edit button toggles between view and edit mode. dataIndex is 0 when
                    // viewing, 1 when editing and 2 when deleting.
                    if (!isRunning) {
                        Toast.makeText(this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (pendingCount == 1) {
                        Toast.makeText(this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (GasTable.checking) {
                    } else {
                        // Leaving edit or delete mode saves the group and marks it as saved. The
                        // next button is then redrawn because edits may have moved currentIndex or
                        // changed the list size.
                        if (dataIndex == 1 || dataIndex == 2) {
                            controlButtonsLayout.setVisibility(View.GONE);
                            editButton.setBackgroundResource(R.drawable.bianji);
                            dataIndex = 0;
                            adapter.notifyDataSetChanged();
                            saveState();
                            saveFangAn();
                            prefs.writeBoolean("isFangAnSave", true);
                            if (GasTable.startX == 1) {
                                // bt_next1 is shown when there is no next plan, either because the
                                // current plan is the last one or because none is selected.
                                // bt_next2 is shown when a later plan exists. bt_next is shown
                                // while not connected.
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
                            dataIndex = 1;
                            controlButtonsLayout.setVisibility(View.VISIBLE);
                            editButton.setBackgroundResource(R.drawable.bianji2);
                        }
                    }
                }
        );

        alarmText.setOnClickListener(v -> {
            if (dataIndex == 2) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuShanChuZhuangTai), Toast.LENGTH_SHORT).show();
            } else {
                new GasRatioDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.messageHandler).show();
            }
        });

        deleteButton.setOnClickListener(v -> {
            // Switches between edit (1) and delete (2). Entering delete mode goes through the
            // handler with message 93, while leaving it only refreshes the rows.
            if (dataIndex == 1) {
                dataIndex = 2;
                messageHandler.sendEmptyMessage(93);
                deleteButton.setBackgroundResource(R.drawable.delete2);
            } else {
                dataIndex = 1;
                adapter.notifyDataSetChanged();
                deleteButton.setBackgroundResource(R.drawable.delete);
            }
        });

        aAdjustButton.setOnClickListener(v -> {
            if (dataIndex == 2) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuShanChuZhuangTai), Toast.LENGTH_SHORT).show();
            } else {
                // Each tap flips the sort direction for channel A, sorts the shared plan list in
                // place and redraws it. Because the list is reordered, the index stored in
                // currentIndex may point to a different plan afterwards.
                if (ReadingSorter.sortAFirst == 0) {
                    ReadingSorter.sortAFirst = 1;
                    aAdjustButton.setBackgroundResource(R.drawable.asheng);
                } else {
                    ReadingSorter.sortAFirst = 0;
                    aAdjustButton.setBackgroundResource(R.drawable.ajiang);
                }
                ReadingSorter.sortByA();
                adapter.notifyDataSetChanged();
            }
        });


        bAdjustButton.setOnClickListener(v -> {
            if (dataIndex == 2) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuShanChuZhuangTai), Toast.LENGTH_SHORT).show();
            } else {
                if (ReadingSorter.sortBFirst == 0) {
                    ReadingSorter.sortBFirst = 1;
                    bAdjustButton.setBackgroundResource(R.drawable.bsheng);
                } else {
                    ReadingSorter.sortBFirst = 0;
                    bAdjustButton.setBackgroundResource(R.drawable.bjiang);
                }
                ReadingSorter.sortByB();
                adapter.notifyDataSetChanged();
            }
        });


        applyButton.setOnClickListener(v -> {
            if (!isRunning) {
                Toast.makeText(this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
            } else if (pendingCount == 1) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
            } else if (dataIndex > 0) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
            } else if (GasTable.checking) {
            } else {
                // An unsaved group is written to storage before the file chooser opens. The saved
                // flag is set only when the save reports success.
                if (!this.prefs.readBoolean("isFangAnSave") && saveFangAn()) {
                    this.prefs.writeBoolean("isFangAnSave", true);
                }
                // The earlier branch already ensured dataIndex is 0, so in practice only add mode
                // leads to the toast here.
                if (dataIndex == 0 && !this.isAddMode) {
                    new FileChooserDialog(this, this.messageHandler).show2();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                }
            }
        });


        addButton.setOnClickListener(v -> {
            if (!isRunning) {
                Toast.makeText(this, getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
            } else if (pendingCount == 1) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
            } else if (dataIndex > 0) {
                Toast.makeText(this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
            } else if (GasTable.checking) {
            } else {
                // In add mode, a tap stores the current A/B/N settings as a plan. Outside add
                // mode, a tap opens the dialog for naming a new group.
                if (isAddMode) {
                    // The output flow is multiplied by 1000 and must be at least 2% of density.
                    // For example, with density 5000 the limit is 100, so an output of 0.05 (which
                    // gives 50) is rejected. A rejection also leaves add mode.
                    if (gasN.getSettingConcentration() * 1000.0f < density * 0.02) {
                        Toast.makeText(this, getResources().getString(R.string.ShuChuLiuLiangTaiXiaoWuFaPeiZhi), Toast.LENGTH_SHORT).show();
                        isAddMode = false;
                        addButton.setBackgroundResource(R.drawable.tianjia);
                        return;
                    }
                    Map<String, Float> calculateFlowSplit = calculateFlowSplit(channelA.getSettingConcentration(), channelA.getMeasuredConcentration(), channelB.getSettingConcentration(), channelB.getMeasuredConcentration(), aMax, bMax, density, gasN.getSettingConcentration());
                    Log.i("ContentValues", "-----initCache: " + aMax + "__" + bMax + "___" + density + "__" + calculateFlowSplit.get("Change"));
                    // A "Change" value below 1 from the flow split means the requested mix cannot
                    // be produced. A missing "Change" key would throw here when the Float is
                    // unboxed.
                    if (calculateFlowSplit.get("Change") < 1.0f) {
                        Toast.makeText(this, getResources().getString(R.string.PeiQiFangAnBuHeLiWuFaPeiZhi), Toast.LENGTH_SHORT).show();
                        isAddMode = false;
                        addButton.setBackgroundResource(R.drawable.tianjia);
                        return;
                    }
                    boolean isNew = true;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= fangAnList.size()) {
                            break;
                        }
                        ReadingMap item = fangAnList.get(i2);
                        // A plan counts as a duplicate when the A, B and N settings and the N gas
                        // index are all equal, compared with exact float ==. A duplicate is not
                        // added again; it only becomes the current plan.
                        if (item.getReading("A").getSettingConcentration() == channelA.getSettingConcentration() && item.getReading("B").getSettingConcentration() == channelB.getSettingConcentration() && item.getReading("N").getSettingConcentration() == gasN.getSettingConcentration() && item.getReading("N").getIndex() == gasN.getIndex()) {
                            isNew = false;
                            ZiYouPeiQiActivity.currentIndex = i2;
                            break;
                        }
                        i2++;
                    }
                    if (isNew) {
                        // The plan stores field-by-field copies of the channels, not references to
                        // them. Later changes to channelA, channelB or gasN therefore do not alter
                        // saved plans. Only name, index, setting and measured values are copied
                        // for N.
                        ReadingMap newItem = new ReadingMap();
                        ChannelReading readingA = new ChannelReading();
                        readingA.setPassed(channelA.isPassed());
                        readingA.setName(channelA.getName2());
                        readingA.setIndex(channelA.getIndex());
                        readingA.setSettingConcentration(channelA.getSettingConcentration());
                        readingA.setMeasuredConcentration(channelA.getMeasuredConcentration());
                        readingA.setRoute(channelA.getRoute());
                        readingA.setFactor(channelA.getFactor());
                        readingA.setFlowIndex(channelA.getFlowIndex());
                        readingA.setMixConcentration(channelA.getMixConcentration());
                        ChannelReading readingB = new ChannelReading();
                        readingB.setPassed(channelB.isPassed());
                        readingB.setName(channelB.getName2());
                        readingB.setIndex(channelB.getIndex());
                        readingB.setSettingConcentration(channelB.getSettingConcentration());
                        readingB.setMeasuredConcentration(channelB.getMeasuredConcentration());
                        readingB.setFlowIndex(channelB.getFlowIndex());
                        readingB.setMixConcentration(channelB.getMixConcentration());
                        readingB.setFactor(channelB.getFactor());
                        readingB.setRoute(channelB.getRoute());
                        ChannelReading readingC = new ChannelReading();
                        readingC.setName(gasN.getName2());
                        readingC.setIndex(gasN.getIndex());
                        readingC.setSettingConcentration(gasN.getSettingConcentration());
                        readingC.setMeasuredConcentration(gasN.getMeasuredConcentration());
                        newItem.putReading("A", readingA);
                        newItem.putReading("B", readingB);
                        newItem.putReading("N", readingC);
                        fangAnList.add(newItem);
                        ZiYouPeiQiActivity.currentIndex = fangAnList.size() - 1;
                    }
                    saveState();
                    // The plan is only kept in memory and in state here. The group is marked as
                    // unsaved so that apply or leaving edit mode writes it to storage.
                    this.prefs.writeBoolean("isFangAnSave", false);
                    adapter.notifyDataSetChanged();
                    isAddMode = false;
                    addButton.setBackgroundResource(R.drawable.tianjia);
                    if (GasTable.startX == 1) {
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
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // A tap on a row selects that plan through handler message 81, with the row position
            // in arg1.
            if (pendingCount == 1) {
                Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
            } else if (dataIndex > 0) {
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
            // Without the required permissions, message 2 is sent to the handler in place of
            // connecting.
            if (!EasyPermissions.hasPermissions(ZiYouPeiQiActivity.this, requiredPermissions)) {
                messageHandler.sendEmptyMessage(2);
            } else {
                initAndCheckUpdate();
                if (dataIndex > 0) {
                    Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                } else if (GasTable.startX == 0) {
                    new DeviceScanDialog(ZiYouPeiQiActivity.this, messageHandler).show();
                } else {
                    ConfirmDialog confirmDialog = new ConfirmDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.DuanKaiLianJie), ZiYouPeiQiActivity.this.getResources().getString(R.string.QingQueRenShiFouDuanKaiLianJie), ZiYouPeiQiActivity.this.messageHandler);
                    confirmDialog.setNegativeText(ZiYouPeiQiActivity.this.getResources().getString(R.string.Fou));
                    confirmDialog.setPositiveButton(ZiYouPeiQiActivity.this.getResources().getString(R.string.Shi), 113);
                    confirmDialog.show();
                }
            }
        });
        this.startButton.setOnClickListener(v -> {
            if (GasTable.startX == 1) {
                if (ZiYouPeiQiActivity.dataIndex > 0) {
                    Toast.makeText(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                } else if (GasTable.checking) {
                    if (ZiYouPeiQiActivity.pendingCount != 0) {
                        ZiYouPeiQiActivity.this.messageHandler.sendEmptyMessage(95);
                        return;
                    }
                    // Only the selected channel gets a non-zero flow
                    if (GasTable.count == 0) {
                        double flowIndex = GasTable.zoomLevel / (1013.25 / GasTable.brightness * (GasTable.rotation + 273.0F) / 273.0);
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.getChannelId("A"), (float) flowIndex));
                    } else {
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.getChannelId("A"), 0.0f));
                    }
                    if (GasTable.count == 1) {
                        double flowIndex2 = GasTable.panX / (1013.25 / GasTable.brightness * (GasTable.rotation + 273.0F) / 273.0);
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.getChannelId("B"), (float) flowIndex2));
                    } else {
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.getChannelId("B"), 0.0f));
                    }
                    if (GasTable.count == 2) {
                        double flowIndex3 = GasTable.panY / (1013.25 / GasTable.brightness * (GasTable.rotation + 273.0F) / 273.0);
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.getChannelId("N"), (float) flowIndex3));
                    } else {
                        ZiYouPeiQiActivity.this.enqueueFrame(CommandFrames.buildFlowFrame((byte) ZiYouPeiQiActivity.this.getChannelId("N"), 0.0f));
                    }
                    ZiYouPeiQiActivity.pendingCount = 1;
                    ZiYouPeiQiActivity.this.startButton.setBackgroundResource(R.drawable.bt_stop2);
                    Log.i("ContentValues", "------9999onClick: " + GasTable.count + "__" + GasTable.zoomLevel + "__" + GasTable.panX + "__" + GasTable.panY);
                } else {
                    String str = "请稍后";
                    // Mixing starts only after at least one waveform value has arrived. Until then
                    // it shows a "please wait" toast.
                    if (bluetoothHelper.values.size() >= 1) {
                        // Correction factors of channel A (item 34), channel B (item 33) and N (item 32)
                        float measuredConcentration = channelA.getMeasuredConcentration() / 1000000.0f;
                        float ratioA;
                        if (channelA.getIndex() == 0) {
                            ratioA = (float) ((((1.0f - measuredConcentration) + (channelA.getReference() * measuredConcentration)) * 0.3106d) / (((1.0f - measuredConcentration) * 0.249d * 1.25d) + (measuredConcentration * channelA.getName() * channelA.getUpperLimit())));
                        } else if (channelA.getIndex() == 1) {
                            ratioA = (float) ((((1.0f - measuredConcentration) + (channelA.getReference() * measuredConcentration)) * 0.3106d) / (((1.0f - measuredConcentration) * 0.125d * 1.784d) + (measuredConcentration * channelA.getName() * channelA.getUpperLimit())));
                        } else {
                            ratioA = (float) ((((1.0f - measuredConcentration) + (channelA.getReference() * measuredConcentration)) * 0.3106d) / (((1.0f - measuredConcentration) * 1.242d * 0.179d) + (measuredConcentration * channelA.getName() * channelA.getUpperLimit())));
                        }
                        GasTable.itemsById.get(34).setScale(ratioA);
                        GasTable.itemsById.get(34).setRatio(GasTable.itemsById.get(34).getGain() * ratioA);
                        // aMax keeps channel A's corrected ratio for the flow split check when
                        // adding a plan.
                        aMax = GasTable.itemsById.get(34).getRatio();
                        float measuredConcentration2 = channelB.getMeasuredConcentration() / 1000000.0f;
                        float ratioB;
                        if (channelB.getIndex() == 0) {
                            ratioB = (float) (((1.0f - measuredConcentration2) + (channelB.getReference() * measuredConcentration2)) * 0.3106d / (((1.0f - measuredConcentration2) * 0.249d * 1.25d) + (measuredConcentration2 * channelB.getName() * channelB.getUpperLimit())));
                        } else if (channelB.getIndex() == 1) {
                            ratioB = (float) (((1.0f - measuredConcentration2) + (channelB.getReference() * measuredConcentration2)) * 0.3106d / (((1.0f - measuredConcentration2) * 0.125d * 1.784d) + (measuredConcentration2 * channelB.getName() * channelB.getUpperLimit())));
                        } else {
                            ratioB = (float) (((1.0f - measuredConcentration2) + (channelB.getReference() * measuredConcentration2)) * 0.3106d / (((1.0f - measuredConcentration2) * 1.242d * 0.179d) + (measuredConcentration2 * channelB.getName() * channelB.getUpperLimit())));
                        }
                        GasTable.itemsById.get(33).setScale(ratioB);
                        GasTable.itemsById.get(33).setRatio(GasTable.itemsById.get(33).getGain() * ratioB);
                        bMax = GasTable.itemsById.get(33).getRatio();
                        // The correction for N is a constant chosen by its index: 1.0 for index 0,
                        // 1.42 for index 1 or 2, and 1.001 for any other index.
                        if (gasN.getIndex() == 0) {
                            GasTable.itemsById.get(32).setScale(1.0f);
                            GasTable.itemsById.get(32).setRatio(GasTable.itemsById.get(32).getGain() * 1.0f);
                        } else if (gasN.getIndex() == 1 || gasN.getIndex() == 2) {
                            GasTable.itemsById.get(32).setScale(1.42f);
                            GasTable.itemsById.get(32).setRatio((float) (GasTable.itemsById.get(32).getGain() * 1.42d));
                        } else {
                            GasTable.itemsById.get(32).setScale(1.001f);
                            GasTable.itemsById.get(32).setRatio((float) (GasTable.itemsById.get(32).getGain() * 1.001d));
                        }
                        // bMax is overwritten here with the ratio of item 32. The value computed
                        // from item 33 above is therefore not what calculateFlowSplit receives as
                        // bMax.
                        bMax = GasTable.itemsById.get(32).getRatio();
                        // With no run pending, message 96 starts mixing and the state is saved.
                        // With a run pending, the action is logged, message 95 stops it, and
                        // hasData is cleared so that old readings are not reused.
                        if (ZiYouPeiQiActivity.pendingCount == 0) {
                            ZiYouPeiQiActivity.this.messageHandler.sendEmptyMessage(96);
                            ZiYouPeiQiActivity.this.saveState();
                        } else {
                            logAction("配气");
                            messageHandler.sendEmptyMessage(95);
                            GasTable.hasData = false;
                        }
                    } else {
                        Toast.makeText(ZiYouPeiQiActivity.this, str, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Activity activity = ZiYouPeiQiActivity.this;
                Toast.makeText(activity, activity.getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
            }
        });
        nextButton.setOnClickListener(v -> {
            if (GasTable.startX != 1) {
                Toast.makeText(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.WeiLianJieYiQi), Toast.LENGTH_SHORT).show();
            } else if (dataIndex > 0) {
                Toast.makeText(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
            } else if (GasTable.checking) {
            } else {
                // The next button steps to the following plan only while a run is active. It loads
                // that plan's A, B and N settings into the live channels and restarts the run
                // through message 96. When no plan is selected (index -1), the tap does nothing.
                // When the current plan is the last one, a toast says there is no next plan.
                if (currentIndex < fangAnList.size() - 1) {
                    if (currentIndex < 0) {
                        return;
                    }
                    if (pendingCount == 1) {
                        ZiYouPeiQiActivity.this.logAction("配气");
                        ZiYouPeiQiActivity.currentIndex++;
                        channelA.setSettingConcentration(fangAnList.get(currentIndex).getReading("A").getSettingConcentration());
                        channelB.setSettingConcentration(fangAnList.get(currentIndex).getReading("B").getSettingConcentration());
                        gasN.setSettingConcentration(fangAnList.get(currentIndex).getReading("N").getSettingConcentration());
                        adapter.notifyDataSetChanged();
                        TextView textView = aNameShuText;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getResources().getString(R.string.Achu));
                        sb.append("：");
                        // A channel that has not passed shows "- -" in place of its concentration.
                        if (channelA.isPassed()) {
                            sb.append(channelA.getSettingConcentration());
                            sb.append("ppm");
                        } else {
                            sb.append("- -");
                        }
                        textView.setText(sb.toString());
                        TextView textView2 = bNameShuText;
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(getResources().getString(R.string.Bchu));
                        sb2.append("：");
                        if (channelB.isPassed()) {
                            sb2.append(channelB.getSettingConcentration());
                            sb2.append("ppm");
                        } else {
                            sb2.append("- -");
                        }
                        textView2.setText(sb2.toString());
                        outputFlowText.setText(getResources().getString(R.string.ShuChuLiuLiang) + "：" + gasN.getSettingConcentration() + "SL/min");
                        // pendingCount is cleared before message 96, because the start path sends
                        // 96 only when nothing is pending.
                        if (pendingCount == 1) {
                            pendingCount = 0;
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
        this.detailView.setOnClickListener(v -> {
                    if (GasTable.startX != 1) {
                        Activity activity = ZiYouPeiQiActivity.this;
                        Toast.makeText(activity, activity.getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (pendingCount == 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (dataIndex > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else {
                        new InstrumentSetDialog(ZiYouPeiQiActivity.this, messageHandler).show();
                    }
                }
        );

        this.gasUnitText.setOnClickListener(v -> {
                    if (!EasyPermissions.hasPermissions(ZiYouPeiQiActivity.this, requiredPermissions)) {
                        ZiYouPeiQiActivity.this.messageHandler.sendEmptyMessage(2);
                    } else if (ZiYouPeiQiActivity.dataIndex > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else {
                        new SettingDialog(ZiYouPeiQiActivity.this, messageHandler).show6();
                    }
                }
        );
        // The A, B and N areas each open the GasDialog for their channel. In flow-check mode they
        // instead set GasTable.count to choose the channel (0 = A, 1 = B, 2 = N) for the flow
        // dialog and the start button. The N area does not wait for waveform data.
        aLayout.setOnClickListener(v -> {
                    if (!isRunning) {
                        Activity activity = ZiYouPeiQiActivity.this;
                        Toast.makeText(activity, activity.getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (pendingCount == 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (dataIndex > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else if (GasTable.checking) {
                        GasTable.count = 0;
                        new FlowDialog(ZiYouPeiQiActivity.this, messageHandler).show5();
                    } else if (bluetoothHelper.values.size() < 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, "请稍候", Toast.LENGTH_SHORT).show();
                    } else {
                        new GasDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.messageHandler, ZiYouPeiQiActivity.this.prefs, "A", ZiYouPeiQiActivity.this.fangAnActive).show4();
                    }
                }
        );

        bLayout.setOnClickListener(v -> {
                    if (!isRunning) {
                        Activity activity = ZiYouPeiQiActivity.this;
                        Toast.makeText(activity, activity.getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (pendingCount == 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (dataIndex > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else if (GasTable.checking) {
                        GasTable.count = 1;
                        new FlowDialog(ZiYouPeiQiActivity.this, messageHandler).show5();
                    } else if (bluetoothHelper.values.size() < 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, "请稍候", Toast.LENGTH_SHORT).show();
                    } else {
                        new GasDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.messageHandler, ZiYouPeiQiActivity.this.prefs, "B", ZiYouPeiQiActivity.this.fangAnActive).show4();
                    }
                }
        );

        bottomLayout.setOnClickListener(v -> {
                    if (!isRunning) {
                        Activity activity = ZiYouPeiQiActivity.this;
                        Toast.makeText(activity, activity.getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                    } else if (pendingCount == 1) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTingZhiPieQi), Toast.LENGTH_SHORT).show();
                    } else if (dataIndex > 0) {
                        Toast.makeText(ZiYouPeiQiActivity.this, getResources().getString(R.string.QingXianTuiChuFangAnZuBianJi), Toast.LENGTH_SHORT).show();
                    } else if (GasTable.checking) {
                        GasTable.count = 2;
                        new FlowDialog(ZiYouPeiQiActivity.this, messageHandler).show5();
                    } else {
                        new GasDialog(ZiYouPeiQiActivity.this, ZiYouPeiQiActivity.this.messageHandler, ZiYouPeiQiActivity.this.prefs, "N", ZiYouPeiQiActivity.this.fangAnActive).show4();
                    }
                }
        );
    }
}
