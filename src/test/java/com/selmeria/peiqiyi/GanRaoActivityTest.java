package com.selmeria.peiqiyi;

import static com.selmeria.peiqiyi.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.selmeria.peiqiyi.chart.CO2InterferenceChart;
import com.selmeria.peiqiyi.chart.FlowChartView;
import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.ChannelSettings;
import com.selmeria.peiqiyi.model.GasRecord;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GanRaoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInInstrument gmx;
    private GanRaoActivity screen;

    /**
     * Statics survive between tests in one JVM, so freshStart must run before anything reads
     * GasTable. The permissions granted are the set the main screen requires.
     */
    @Before
    public void setUp() {
        freshStart();
        shadowOf(app).grantPermissions(ZiYouPeiQiActivity.requiredPermissions);
        gmx = StandInInstrument.putInRange();
    }

    @After
    public void stopSampling() throws InterruptedException {
        if (screen != null) {
            endWorker(screen, "threadRunning", "samplingThread");
        }
        b.b.a.a_2.k().c();
    }

    /** Opens the screen the way message 79 leaves things: FastBle set up by the main screen. */
    private void open() {
        b.b.a.a_2.k().s(app);
        // Setting 1 mirrors what the main screen's menu does before it starts this screen, as the
        // first test checks.
        GasTable.activeScreen = 1;
        screen = launch(GanRaoActivity.class);
    }

    /** Connect button, scan dialog, pick the instrument, confirm; waits for the set-up pass. */
    private void connect() {
        pickInstrument(screen, gmx);
        waitFor(() -> screen.hasYiQi);
    }

    /** 仪器 → 气体配置: SO2 source 1000, CO source 20000, SO2 FS 500, CO FS 1000, 2 SL/min. */
    private void plan() throws InterruptedException {
        tap(screen, R.id.YiQi_set);
        tap(inLatestDialog(R.id.qiTiPeiZhi));
        enter("1000", "20000", "500", "1000", "2");
        // The flow table opens as a popup once the set-up is confirmed. Tapping its 确定 before it
        // shows would find no content view.
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        tap(latestPopup().getContentView().findViewById(R.id.queding));
    }

    /** Fills the gas set-up's five boxes and confirms. */
    private static void enter(String... values) {
        // Takes the latest alert dialog, so it must be called right after the set-up dialog
        // opened. values needs at least five entries, or the loop throws.
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.SO2yuan, R.id.COyuan, R.id.SO2max, R.id.COmax, R.id.LiuLiang};
        for (int n = 0; n < ids.length; n++) {
            ((EditText) setup.findViewById(ids[n])).setText(values[n]);
        }
        tap(setup.findViewById(R.id.queding));
    }

    private PopupWindow latestPopup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Waits until the sampling thread has emptied its queue and gone on to read the live flows. */
    private void queueSent() throws InterruptedException {
        // The count is taken before waiting, so only frames sent after this call can end the wait.
        // A frame with 0x80 at index 2 and 0xB9 at index 6 is the marker looked for.
        int seen = gmx.frames.size();
        waitFor(() -> gmx.frames.subList(seen, gmx.frames.size()).stream()
                .anyMatch(f -> (f[2] & 0xFF) == 0x80 && (f[6] & 0xFF) == 0xB9));
    }

    /** The set-point code last written to a meter (attribute 0xA4): 16384 is zero, 49152 full scale. */
    private int setPointCode(int meter) {
        // Scans from the newest frame back, so a later write wins over an earlier one. The code
        // sits in bytes 7 and 8, low byte first: bytes 0xA4 and 0x70 give 164 + 112 × 256 = 28836.
        // A result of -1 means no write has happened yet, which keeps waitFor polling.
        for (int n = gmx.frames.size() - 1; n >= 0; n--) {
            byte[] frame = gmx.frames.get(n);
            if ((frame[0] & 0xFF) == meter && (frame[2] & 0xFF) == 0x81 && (frame[6] & 0xFF) == 0xA4) {
                return (frame[7] & 0xFF) + (frame[8] & 0xFF) * 256;
            }
        }
        return -1;
    }

    @Test
    public void reachedFromTheMainScreenAndLeftThroughSettingsOrBack() throws InterruptedException {
        // Starting from 2 shows that the menu switch itself sets 1, rather than the value already
        // being there.
        GasTable.activeScreen = 2;
        ZiYouPeiQiActivity main = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        idle();
        tap(main, R.id.set);
        tap(inLatestDialog(R.id.ziyoupeiqi));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GanRaoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, GasTable.activeScreen);
        assertTrue(main.isFinishing());

        // Built from the started intent, so this screen gets exactly what the main screen sent.
        screen = Robolectric.buildActivity(GanRaoActivity.class, started).setup().get();
        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.ziyoupeiqi));
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ZiYouPeiQiActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, GasTable.activeScreen);
        assertTrue(screen.isFinishing());

        GasTable.activeScreen = 1;
        // Built without open() or the service, so the back-key path runs with no connection.
        GanRaoActivity again = Robolectric.buildActivity(GanRaoActivity.class).setup().get();
        // onKeyDown is called directly, and the exit question only appears after the main thread
        // idles.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出软件", text(ask.findViewById(R.id.title)));
        tap(ask.findViewById(R.id.queding));
        waitFor(again::isFinishing);
    }

    @Test
    public void gasSetupRefusesBadNumbersThenShowsTheFlowTableAndStartsThePlan() throws InterruptedException {
        open();
        connect();
        tap(screen, R.id.YiQi_set);
        tap(inLatestDialog(R.id.qiTiPeiZhi));
        // A flow of 0 is refused with a toast instead of opening the flow table.
        enter("1000", "20000", "500", "1000", "0");
        assertEquals("请输入正确的数据", ShadowToast.getTextOfLatestToast());

        plan();
        // 返回 from the flow table reopens the set-up with the numbers entered.
        tap(screen, R.id.YiQi_set);
        tap(inLatestDialog(R.id.qiTiPeiZhi));
        // Confirming the kept values opens the flow table again. operationLocked is 1 while the
        // table shows and drops to 0 on 返回.
        tap(inLatestDialog(R.id.queding));
        waitFor(() -> GanRaoActivity.operationLocked == 1);
        View table = latestPopup().getContentView();
        assertTrue(((ViewGroup) table.findViewById(R.id.form)).getChildAt(0)
                instanceof FlowChartView);
        tap(table.findViewById(R.id.fanhui));
        assertEquals(0, GanRaoActivity.operationLocked);
        // The box shows 1000.0, the stored float, not the text that was typed.
        assertEquals("1000.0", text(inLatestDialog(R.id.SO2yuan)));
        // 确定 on the table started the plan at its first step: 10 % of SO2 full scale, no CO.
        assertEquals("50.0ppm", text(screen, R.id.SO2now_set));
        assertEquals("0.0ppm", text(screen, R.id.COnow_set));
        // COnext_set already shows the next step's CO, 100 ppm, which is 10 % of the 1000 CO full
        // scale.
        assertEquals("100.0ppm", text(screen, R.id.COnext_set));
        assertFalse(GasTable.stopped);
    }

    @Test
    public void connectsThroughTheScanDialogAndKeepsTheMeterRanges() throws InterruptedException {
        open();
        connect();
        // connectState 1 marks the connection. The serial and both meter ranges end up stored
        // under keys that begin with the serial, e.g. 2306015Amax = 500 and 2306015Nmax = 5000.
        assertEquals(1, GasTable.connectState);
        assertEquals(gmx.name, GasTable.bleDevice.d());
        assertEquals("2306015", GasTable.serialCode);
        PreferenceStore prefs = new PreferenceStore(app, "PeiQiYi");
        assertEquals("2306015", prefs.readString("YiQiHao"));
        assertEquals(500f, prefs.readFloat("2306015Amax"), 0f);
        assertEquals(5000f, prefs.readFloat("2306015Nmax"), 0f);
    }

    @Test
    public void everyConnectionChecksTheMetersBelongToTheInstrument() throws InterruptedException {
        open();
        connect();
        // On a connected screen the connect button asks first, and 确定 disconnects, dropping the
        // state to 0.
        tap(screen, R.id.connect);
        tap(inLatestDialog(R.id.queding));
        assertEquals(0, GasTable.connectState);
        // Joining samplingThread lets the old thread end before the meter number is changed.
        join(screen, "samplingThread");
        // Connected again with a meter whose number does not add up to the name's check digits.
        gmx.setMeterNumber(0x22, "20230100");
        // hasYiQi is cleared so that connect()'s wait can end only on the new set-up pass. That
        // pass still sets it, yet connectState stays 0.
        screen.hasYiQi = false;
        connect();
        assertEquals(0, GasTable.connectState);
    }

    @Test
    public void startSendsTheStepsSetPointsStopZeroesThemAndAFinishedPlanStartsAgain() throws InterruptedException {
        open();
        connect();
        plan();
        tap(screen, R.id.StartOrStop);
        // Step 1: 100 SmL/min SO2 of 500, no CO, 1900 SmL/min N2 of 5000.
        waitFor(() -> setPointCode(0x20) == 28836);
        // queueSent waits out the rest of the queue, so the other two meters' writes have arrived
        // before they are read.
        queueSent();
        // The three codes fit a straight line from 16384 at zero to 49152 at full scale. N2 (0x20)
        // is 16384 + 32768 × 1900/5000 ≈ 28836, SO2 (0x21) is 16384 + 32768 × 100/500 ≈ 22938, and
        // CO (0x22) is at zero.
        assertEquals(22938, setPointCode(0x21));
        assertEquals(16384, setPointCode(0x22));
        assertEquals(1, GanRaoActivity.dispensingState);
        // B's label carries the SO2 concentration, 50 ppm, since on this screen channel B is SO2.
        assertEquals("B出：50.0ppm", text(screen, R.id.BnameShu));

        // A second tap stops dispensing, and both live meters go back to the zero code 16384.
        tap(screen, R.id.StartOrStop);
        waitFor(() -> setPointCode(0x20) == 16384 && setPointCode(0x21) == 16384);
        queueSent();
        assertEquals(0, GanRaoActivity.dispensingState);

        // A recorded result plus stopped = true stand in for a finished plan. Start then asks
        // before restarting, and 确定 clears both the result and the flag before dispensing resumes.
        GasTable.cells[0][0].setResult(1);
        GasTable.stopped = true;
        tap(screen, R.id.StartOrStop);
        tap(inLatestDialog(R.id.queding));
        assertEquals(0, GasTable.cells[0][0].getResult());
        assertFalse(GasTable.stopped);
        waitFor(() -> GanRaoActivity.dispensingState == 1);
    }

    /** Next → 合格 with the analyser's readings. */
    private void pass(String so2, String co) {
        tap(screen, R.id.Next);
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) next.findViewById(R.id.radio1)).setChecked(true);
        ((EditText) next.findViewById(R.id.SO2measure)).setText(so2);
        ((EditText) next.findViewById(R.id.COmeasure)).setText(co);
        tap(next.findViewById(R.id.next));
    }

    @Test
    public void nextStoresTheReadingsLogsTheStepAndSendsTheNextSetPoints() throws Exception {
        open();
        connect();
        plan();
        // Set up again after a save: the last SO2 level is now 95 % of full scale.
        plan();
        tap(screen, R.id.StartOrStop);
        // Waits until GasTable's B concentration passes 49, so the real value stored for the step
        // is within 0.1 of 50.
        waitFor(() -> GasTable.actualConcB > 49);
        pass("49.5", "0.2");
        GasRecord step = GasTable.cells[0][0];
        assertEquals(1, step.getResult());
        assertEquals(49.5f, step.getSo2Measured(), 0f);
        assertEquals(50f, step.getSo2Real(), 0.1f);
        assertEquals(1, GasTable.coStep);
        // Step 2 adds 100 ppm CO: 10 SmL/min through the 500 CO meter.
        waitFor(() -> setPointCode(0x22) == 17039);
        // The log is named by today's date, a year-month folder and a year-month-day file, so the
        // test builds the same path with SimpleDateFormat.
        File log = new File(Environment.getExternalStorageDirectory(), "GMX/Log/"
                + new SimpleDateFormat("yyyy年MM月/yyyy年MM月dd日").format(new Date()) + ".txt");
        assertTrue(log.exists());
        // The step's record names this screen's channels: A is CO, B is SO2.
        File[] records = new File(Environment.getExternalStorageDirectory(), "GMX/Cache/2306015/GanRao").listFiles();
        // Param's entries are read by index: 0 for channel A and 1 for channel B.
        JSONArray channels = new JSONObject(new String(Files.readAllBytes(records[0].toPath()))).getJSONArray("Param");
        assertEquals("CO", channels.getJSONObject(0).getString("Qiluqiti"));
        assertEquals("SO2", channels.getJSONObject(1).getString("Qiluqiti"));

        // Past the first step of the last level, the labels show that level's 95 %.
        GasTable.so2Level = 5;
        // so2Level 5 with coStep 0 is the first step of the last level, and 475 is 95 % of the 500
        // SO2 full scale.
        GasTable.coStep = 0;
        pass("470", "0");
        assertEquals("475.0ppm", text(screen, R.id.SO2now_set));
    }

    @Test
    public void resultsAreSavedAsAWorkbookAndAPictureUnderTheInstrumentsFolder() throws Exception {
        open();
        connect();
        plan();
        tap(screen, R.id.StartOrStop);
        waitFor(() -> GasTable.actualConcB > 49);
        pass("49.5", "0.2");
        // biaoge opens the results popup, whose drawView holds the chart as its first child.
        tap(screen, R.id.biaoge);
        View results = latestPopup().getContentView();
        View chart = ((ViewGroup) results.findViewById(R.id.drawView)).getChildAt(0);
        assertTrue(chart instanceof CO2InterferenceChart);
        // On the phone the chart is redrawn every half second while it is shown.
        for (int n = 0; n < 2; n++) {
            // Drawing into a 64 × 64 bitmap twice stands in for the repeated redraws before
            // saving.
            chart.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        }
        tap(results.findViewById(R.id.saveButton));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // The suggested file name is the name box's hint. Confirming with the box left empty saves
        // under it, as the files checked below show.
        String name = ((EditText) save.findViewById(R.id.name)).getHint().toString();
        tap(save.findViewById(R.id.queding));
        // The folder is built from the serial and today's year and month, the same way the app
        // names it.
        File folder = new File(Environment.getExternalStorageDirectory(), "GMX/CO干扰实验原始数据/2306015/"
                + new SimpleDateFormat("yyyy年MM月").format(new Date()));
        // saveFormState reaches 4 when saving is done, so the files are checked only after that.
        waitFor(() -> GasTable.saveFormState == 4);
        assertTrue(new File(folder, name + ".jpg").exists());
        Sheet sheet = Workbook.getWorkbook(new File(folder, name + ".xls")).getSheet("CO干扰实验原始数据");
        // Column 1 holds the passed step, with rows 4, 5 and 8 giving its SO2 and CO readings and
        // its verdict. Column 2 stays empty because no second step passed, and the sheet has 9
        // rows in all.
        assertEquals("GMX 2306015", sheet.getCell(1, 0).getContents());
        // The step passed through Next: its readings, and 通过 (the chart's redraws keep it).
        assertEquals("49.5", sheet.getCell(1, 4).getContents());
        assertEquals("0.2", sheet.getCell(1, 5).getContents());
        assertEquals("通过", sheet.getCell(1, 8).getContents());
        assertEquals("", sheet.getCell(2, 4).getContents());
        assertEquals(9, sheet.getRows());
    }

    @Test
    public void zeroCleanResetAboutAndInstrumentInformation() throws InterruptedException {
        open();
        // Reset before connecting: its three rounds wait in the queue and it still ends.
        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.More));
        tap(inLatestDialog(R.id.textView1));
        tap(inLatestDialog(R.id.queding));
        waitFor(() -> "已完成初始化".equals(ShadowToast.getTextOfLatestToast()));
        connect();
        tap(screen, R.id.YiQi_set);
        tap(inLatestDialog(R.id.zhiLing));
        tap(inLatestDialog(R.id.queding));
        // Zero: the live-flow attribute of each meter is written with its zero code.
        waitFor(() -> gmx.frames.stream().filter(f -> (f[2] & 0xFF) == 0x81 && (f[6] & 0xFF) == 0xB9).count() == 3);
        queueSent();
        // Zeroing leaves a progress dialog open, which is dismissed here so it does not sit over
        // the next steps.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ShadowDialog.getLatestDialog().dismiss();

        tap(screen, R.id.YiQi_set);
        tap(inLatestDialog(R.id.qingXi));
        // Clean: every meter runs at full scale until 结束, which zeroes them.
        waitFor(() -> setPointCode(0x20) == 49152 && setPointCode(0x22) == 49152);
        queueSent();
        tap(inLatestDialog(R.id.tuichu));
        waitFor(() -> setPointCode(0x20) == 16384 && setPointCode(0x22) == 16384);
        queueSent();
        // Ending cleaning brings dispensingState back to 0, as a normal stop does.
        assertEquals(0, GanRaoActivity.dispensingState);

        // After connecting, the reset reaches the instrument. The wait looks for a frame to
        // address 2 whose byte 1 is 6, the Modbus write-single-register function, with 0x87 in
        // byte 3.
        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.More));
        tap(inLatestDialog(R.id.textView1));
        tap(inLatestDialog(R.id.queding));
        // Reset: board 2's calibration registers 0x68 on are written with 0xFFFF.
        waitFor(() -> gmx.frames.stream().anyMatch(f -> f[0] == 2 && f[1] == 6 && (f[3] & 0xFF) == 0x87));

        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.More));
        tap(inLatestDialog(R.id.textView2));
        // Only that the version field exists is checked, not its text.
        assertNotNull(inLatestDialog(R.id.banbenhao));

        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.yiqiCollocate));
        String info = text(inLatestDialog(R.id.text));
        // The info text must list both stored ranges formatted as floats, 500.0 and 5000.0. info
        // doubles as the failure message.
        assertTrue(info, info.contains("：500.0ml/min") && info.contains("：5000.0ml/min"));
    }

    @Test
    public void everySecondTheLiveFlowsConcentrationsStatusAndBatteryAreShown() throws InterruptedException {
        open();
        connect();
        plan();
        tap(screen, R.id.StartOrStop);
        // The wait needs both the B label at the step's 100 SmL/min and a battery value over 12
        // before the other labels are compared.
        waitFor(() -> text(screen, R.id.BShuL).equals("B:100.0SmL/min") && GasTable.batteryVoltage > 12);
        // 2.000 SL/min is the step's total: 100 SO2 + 0 CO + 1900 N2 SmL/min.
        waitFor(() -> text(screen, R.id.Flow_now).equals("2.000SL/min"));
        assertEquals("50.0ppm", text(screen, R.id.SO2nongdu_now));
        assertEquals("0.0ppm", text(screen, R.id.COnongdu_now));
        assertEquals("N:1900.0SmL/min", text(screen, R.id.CShuL));
        assertEquals("OK", text(screen, R.id.baojing));
        assertEquals(R.drawable.voltage5, background(screen.findViewById(R.id.dianliang)));
    }

    @Test
    public void computeFlowSplitAcceptsASplitOnlyWhenAllThreeMetersCanRunIt() {
        // 50 of 500 ppm SO2 and 100 of 1000 ppm CO at 1000 SmL/min: 100 + 100 + 800 N2.
        Map<String, Float> split = GanRaoActivity.computeFlowSplit(50, 500, 100, 1000, 500, 500, 1000, 1000);
        // Change 1 means the split was accepted as asked. SUM is the total in SL/min, so 1000
        // SmL/min gives 1.
        assertEquals(1f, split.get("Change"), 0f);
        assertEquals(100f, split.get("SO2"), 0.01f);
        assertEquals(100f, split.get("CO"), 0.01f);
        assertEquals(800f, split.get("N"), 0.01f);
        assertEquals(1f, split.get("SUM"), 0f);
        // At 2000 SmL/min the N2 flow (1700) is over its 1000 meter: refused.
        assertEquals(0f, GanRaoActivity.computeFlowSplit(50, 500, 50, 1000, 500, 500, 1000, 2000).get("Change"), 0f);
    }

    @Test
    public void computeFlowSplitMovesTheTotalInStepsOf50UntilTheMetersFit() {
        // SO2 at half its source would need 1000 SmL/min through a 500 meter: lowered to 1000 total.
        Map<String, Float> lowered = GanRaoActivity.computeFlowSplit(250, 500, 20, 1000, 500, 500, 5000, 2000);
        // Change 2 marks a lowered total. SO2 takes 250/500 of the total, and that must fit its
        // 500 meter, so the total drops from 2000 in steps of 50 to 1000, where SO2 is 500.
        assertEquals(2f, lowered.get("Change"), 0f);
        assertEquals(500f, lowered.get("SO2"), 0.01f);
        assertEquals(1f, lowered.get("SUM"), 0.001f);
        // 5.5 SmL/min SO2 is under 2 % of its 500 meter: raised to 950 total (10.45 SmL/min),
        // below the N2 and SO2 meters' sum.
        GasTable.itemsById.put(32, new ChannelSettings());
        GasTable.itemsById.put(33, new ChannelSettings());
        // Ids 32 and 33 are 0x20 and 0x21, the N2 and SO2 meter addresses used by setPointCode.
        // Their ranges, 5000 and 500, set the ceiling the raised total must stay under.
        GasTable.itemsById.get(32).setRange(5000);
        GasTable.itemsById.get(33).setRange(500);
        Map<String, Float> raised = GanRaoActivity.computeFlowSplit(11, 1000, 50, 1000, 500, 500, 5000, 500);
        // Change 3 marks a raised total. At 950 SmL/min SO2 is 11/1000 × 950 = 10.45, over 2 % of
        // 500 = 10, whereas 900 would give only 9.9.
        assertEquals(3f, raised.get("Change"), 0f);
        assertEquals(10.45f, raised.get("SO2"), 0.01f);
        assertEquals(0.95f, raised.get("SUM"), 0.001f);
    }
}
