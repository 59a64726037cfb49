package com.selmeria.peiqiyi;

import static com.selmeria.peiqiyi.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.server.MakerServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.IntFunction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's maintenance jobs: zero, clean, factory reset, about, calibration, instrument info, back, first start, records. */
@RunWith(RobolectricTestRunner.class)
public class ZiYouMaintenanceTest {

    /**
     * The serial names the log rows, the alarm log folder and the cache folder that the file
     * checks read.
     */
    private static final String SERIAL = "2306015";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MakerServer server = new MakerServer();
    private ZiYouPeiQiActivity screen;
    private StandInInstrument gmx;

    @Before
    public void setUp() throws Exception {
        serve(server, 14); // newer than the app: an update is offered
        freshStart(); // the upload loop waits (uploadState -1) until an instrument is picked
        // channelB is static on the activity and would otherwise keep its used flag from an
        // earlier test.
        ZiYouPeiQiActivity.channelB.setUsed(false);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (screen != null) {
            close(screen);
        }
        server.stop();
    }

    /** The screen as the app starts it, with its service, the permissions and the instrument in range. */
    private void launch() {
        screen = ScreenDriver.launch(ZiYouPeiQiActivity.class);
        shadowOf(app).grantPermissions(ZiYouPeiQiActivity.requiredPermissions);
        // The instrument is only put in range, not connected, so tests can check the screen's
        // answers before a connection and then connect when they choose.
        gmx = StandInInstrument.putInRange(SERIAL, 27);
    }

    /**
     * The same command is built for meters 0x22, 0x21 and 0x20, in that order.
     */
    private static byte[][] toEachMeter(IntFunction<byte[]> frame) {
        return new byte[][]{frame.apply(0x22), frame.apply(0x21), frame.apply(0x20)};
    }

    /**
     * Arrays.equals compares contents; equals on arrays would compare identity and never match a
     * freshly built frame.
     */
    private static int count(List<byte[]> frames, byte[] frame) {
        int found = 0;
        for (byte[] sent : frames) {
            found += Arrays.equals(sent, frame) ? 1 : 0;
        }
        return found;
    }

    private static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * The day's file sits in a month folder, and both names are built from the current date with
     * the patterns shown.
     */
    private static File daily(String folder) {
        Date now = new Date();
        return external(folder + "/" + new SimpleDateFormat("yyyy年MM月").format(now) + "/"
                + new SimpleDateFormat("yyyy年MM月dd日").format(now) + ".txt");
    }

    /** Whether the operation log of the day has a row of this instrument for the action. */
    private static boolean logged(String action) throws IOException {
        // A missing log gives false rather than an exception. A row matches only when it starts
        // with the serial and a tab and holds the action as a whole tab-separated field.
        File log = daily("GMX/Log");
        return log.exists() && Files.readAllLines(log.toPath()).stream()
                .anyMatch(row -> row.startsWith(SERIAL + "\t") && row.contains("\t" + action + "\t"));
    }

    private static File[] cached(String suffix) {
        // listFiles returns null when the folder does not exist, so that case becomes an empty
        // array.
        File[] files = external("GMX/Cache/" + SERIAL + "/ZiYou").listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    @Test
    public void zeroAsksThenSendsTheZeroFramesAndLogsItFiveSecondsLater() throws IOException {
        launch();
        connect(screen, gmx);
        // Frames already received during connect are skipped by starting the search at this index.
        int before = gmx.frames.size();

        tap(screen, R.id.YiQi_set);
        tap(inLatestDialog(R.id.zhiLing));
        assertEquals(app.getString(R.string.QingJiangGeQiLuZhiKongZaiDianJiQueDing), text(inLatestDialog(R.id.say)));
        tap(inLatestDialog(R.id.queding));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Confirming puts up a ProgressDialog while the zero frames go out.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitForFrames(gmx, before, toEachMeter(meter -> CommandFrames.buildZeroFrame((byte) meter)));
        // Right after the frames the log has no zero row yet; the row is written only once the
        // progress dialog closes.
        assertFalse(logged("置零"));

        waitFor(() -> !progress.isShowing());
        assertTrue(logged("置零"));
    }

    @Test
    public void cleanSendsTheCleanFramesAndItsEndLogsItAndZeroesTheFlows() throws IOException {
        launch();
        connect(screen, gmx);
        int before = gmx.frames.size();

        tap(screen, R.id.YiQi_set);
        tap(inLatestDialog(R.id.qingXi));
        // While cleaning, the dialog shows the cleaning text followed by six dots.
        assertEquals(app.getString(R.string.QingXiZhong) + "......", text(inLatestDialog(R.id.text)));
        waitForFrames(gmx, before, toEachMeter(meter -> CommandFrames.buildCleanFrame((byte) meter)));
        int cleaning = gmx.frames.size();

        // Leaving the clean dialog logs the clean and sends zero set points to all three meters.
        // It also returns runState to 0 and the start button to its idle image.
        tap(inLatestDialog(R.id.tuichu));
        assertTrue(logged("清洗"));
        waitForFrames(gmx, cleaning, flows(0, 0, 0));
        assertEquals(0, ZiYouPeiQiActivity.runState);
        assertEquals(R.drawable.bt_start2, background(screen.findViewById(R.id.StartOrStop)));
    }

    @Test
    public void factoryResetWritesTheRegistersInThreeRoundsThenSaysSo() {
        launch();
        connect(screen, gmx);
        int before = gmx.frames.size();

        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.More));
        tap(inLatestDialog(R.id.textView1));
        tap(inLatestDialog(R.id.queding));
        // The toast can come before the last round, so the single round-2 tag is awaited before
        // counting.
        waitFor(() -> "已完成初始化".equals(ShadowToast.getTextOfLatestToast()));

        waitFor(() -> count(gmx.frames.subList(before, gmx.frames.size()), CommandFrames.buildRoundTagFrame((byte) 2)) == 1);
        List<byte[]> sent = gmx.frames.subList(before, gmx.frames.size());
        // Each of the 32 registers, 0 to 31, must get the 0xFF, 0xFF write exactly three times,
        // one per round. Tags 0, 1 and 2 are each sent once.
        for (int register = 0; register < 32; register++) {
            assertEquals(3, count(sent, CommandFrames.buildFrame((byte) register, (byte) 0xFF, (byte) 0xFF)));
        }
        assertEquals(1, count(sent, CommandFrames.buildRoundTagFrame((byte) 0)));
        assertEquals(1, count(sent, CommandFrames.buildRoundTagFrame((byte) 1)));
    }

    @Test
    public void aboutShowsTheVersionOfTheApp() {
        launch();

        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.More));
        tap(inLatestDialog(R.id.textView2));
        // The about dialog shows the version label, a colon and V1.0.
        assertEquals(app.getString(R.string.BanBenHao) + ":V1.0", text(inLatestDialog(R.id.banbenhao)));
    }

    /** A meter's range (mL/min at 0 °C) as the volume of air it is at 20 °C and 1013.25 hPa. */
    private static long atTwentyDegrees(int meter) {
        // The range is scaled by 293/273. For example, a 500 mL/min range gives 500·293/273 =
        // 536.6, rounded to 537.
        return Math.round(GasTable.itemsById.get(meter).getRange() * 293 / 273.0);
    }

    @Test
    public void calibrationSendsOneMetersSetPointCorrectedForTheAirUntilLeft() {
        launch();
        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.JianDingMoShiLayout));
        // Before a connection, calibration only answers with a toast.
        assertEquals("请先连接仪器", ShadowToast.getTextOfLatestToast());
        tap(inLatestDialog(R.id.tuichu));
        connect(screen, gmx);
        tap(screen, R.id.StartOrStop); // a mix first: its start corrects the meters' ranges for the gases
        tap(screen, R.id.StartOrStop);

        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.JianDingMoShiLayout));
        Dialog environment = ShadowDialog.getLatestDialog();
        EditText temperature = environment.findViewById(R.id.huanjingwendu);
        // Only the class bits are compared, so extra flags such as decimal do not affect the
        // check.
        assertEquals(InputType.TYPE_CLASS_NUMBER, temperature.getInputType() & InputType.TYPE_MASK_CLASS);
        temperature.setText("20");
        tap(environment.findViewById(R.id.queding));
        // With only the temperature filled in, the dialog stays open; a lone "." as pressure is
        // refused the same way.
        assertTrue(environment.isShowing());
        ((EditText) environment.findViewById(R.id.huanjingyali)).setText(".");
        tap(environment.findViewById(R.id.queding));
        assertTrue(environment.isShowing());
        ((EditText) environment.findViewById(R.id.huanjingyali)).setText("1013.25");
        tap(environment.findViewById(R.id.queding));
        // With 20 and 1013.25 accepted the dialog closes, and the A and B outputs show each
        // meter's range converted by atTwentyDegrees.
        assertFalse(environment.isShowing());
        assertEquals("最大流量：" + atTwentyDegrees(0x22) + "mL/min", text(screen, R.id.AnameShu));
        tap(screen, R.id.Blayout);
        tap(inLatestDialog(R.id.queding)); // the proposed tenth of the range
        assertEquals("最大流量：" + atTwentyDegrees(0x21) + "mL/min", text(screen, R.id.BnameShu));

        tap(screen, R.id.Alayout);
        ((EditText) inLatestDialog(R.id.value)).setText("100");
        tap(inLatestDialog(R.id.queding));
        assertEquals("设置流量：100.0mL/min", text(screen, R.id.AnameYuan));
        int before = gmx.frames.size();
        tap(screen, R.id.StartOrStop);
        // The frame carries the set point corrected back: 100·273/293 ≈ 93.17 mL/min for A, with B
        // and N at zero.
        waitForFrames(gmx, before, flows(100 * 273 / 293f, 0, 0));
        int running = gmx.frames.size();
        tap(screen, R.id.StartOrStop);
        waitForFrames(gmx, running, flows(0, 0, 0));

        tap(screen, R.id.set);
        // Tapping the calibration row again leaves the mode: checking is cleared and the A output
        // label goes back to its normal text.
        tap(inLatestDialog(R.id.JianDingMoShiLayout));
        assertFalse(GasTable.checking);
        assertTrue(text(screen, R.id.AnameShu).startsWith(app.getString(R.string.Achu)));
    }

    @Test
    public void instrumentInfoShowsTheMetersAndTheInstrumentsAirOnceConnected() {
        launch();
        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.yiqiCollocate));
        // Instrument info also refuses before a connection, with a toast.
        assertEquals(app.getString(R.string.QingXianLianJieYiQi), ShadowToast.getTextOfLatestToast());
        tap(inLatestDialog(R.id.tuichu));
        gmx.setTemperature(31.5f);
        gmx.setPressure(1002.5f);
        connect(screen, gmx);

        tap(screen, R.id.set);
        tap(inLatestDialog(R.id.yiqiCollocate));
        String info = text(inLatestDialog(R.id.text));
        assertTrue(info, info.contains(app.getString(R.string.ALuN2LiangCheng) + "：500.0ml/min"));
        assertTrue(info, info.contains(app.getString(R.string.NLuN2LiangCheng) + "：5000.0ml/min"));
        // The "：OK" entries are counted by splitting the text; three are expected.
        assertEquals(info, 3, info.split("：OK").length - 1);
        assertTrue(info, info.contains(app.getString(R.string.HuanJingWenDu) + "：31.5℃"));
        assertTrue(info, info.contains(app.getString(R.string.DaQiYaLi) + ":1002.5hPa"));
    }

    @Test
    public void backAsksThenDisconnectsAndClosesTheScreen() throws InterruptedException {
        launch();
        connect(screen, gmx);

        // The key event goes through dispatchKeyEvent and idle lets the screen show its dialog;
        // nothing finishes before the confirmation.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(app.getString(R.string.DianJiShiJiangTuiChuRuanJian), text(inLatestDialog(R.id.say)));
        assertFalse(screen.isFinishing());
        tap(inLatestDialog(R.id.queding));
        assertEquals(0, GasTable.connectState);
        // pollThread is private and read by reflection; join waits up to five seconds for the poll
        // loop to end after the disconnect.
        Thread poll = ReflectionHelpers.getField(screen, "pollThread");
        poll.join(5000);
        assertFalse(poll.isAlive());
        waitFor(screen::isFinishing);
    }

    @Test
    public void firstStartAsksForConsentOnceAndForPermissionsBeforeCheckingForAnUpdate() {
        // The screen is built directly, with no launch helper and no granted permissions, so the
        // first start shows the consent notice.
        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        idle();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertNotNull(privacy.findViewById(R.id.yinsi));
        tap(privacy.findViewById(R.id.tongyi));
        assertFalse(privacy.isShowing());
        // A second screen built after consent adds no dialog: the latest one is still the first
        // notice.
        Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup();
        idle();
        assertSame(privacy, ShadowDialog.getLatestDialog());

        tap(screen, R.id.connect);
        // Connect without permissions requests exactly requiredPermissions, in order. The update
        // check waits until they are allowed.
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(ZiYouPeiQiActivity.requiredPermissions), Arrays.asList(asked.requestedPermissions));
        assertFalse(GasTable.hasUpdate);
        allow(screen);
        waitFor(() -> GasTable.hasUpdate);
        tap(screen, R.id.set);
        assertEquals(View.VISIBLE, inLatestDialog(R.id.shengji).getVisibility());

        // withdrawn in the system settings meanwhile: the settings explain before asking again
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Opening the ziyoupeiqi entry and confirming requests the permissions again, seen as a
        // new request object.
        tap(inLatestDialog(R.id.ziyoupeiqi));
        tap(inLatestDialog(R.id.queding));
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void exitOnTheConsentNoticeClosesTheAppWithoutConsenting() {
        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        idle();
        // Exit finishes the screen and leaves yinsixieyi unset, which reads back as false.
        tap(inLatestDialog(R.id.tuichu));
        assertTrue(screen.isFinishing());
        assertFalse(new PreferenceStore(app, "PeiQiYi").readBoolean("yinsixieyi"));
    }

    @Test
    public void alarmsWhileMixingAndEachLoggedActionAreRecorded() throws Exception {
        launch();
        connect(screen, gmx);
        tap(screen, R.id.StartOrStop);
        assertEquals(1, ZiYouPeiQiActivity.runState);

        // An alarm on meter 0x22 while mixing is written three ways: a cached .ERROR record, the
        // day's alarm log and the errorRecords queue.
        gmx.setAlarms(0x22, 0, 0x01);
        File alarmLog = daily("GMX/AlarmLog/" + SERIAL);
        // Both files must exist before either is read.
        waitFor(() -> cached(".ERROR").length > 0 && alarmLog.exists());
        JSONObject record = new JSONObject(new String(Files.readAllBytes(cached(".ERROR")[0].toPath())));
        assertEquals("A路：环境温度过高报警;", record.getString("ErrorMsg"));
        // The cached file and the queued record hold the same JSON.
        assertEquals(record.toString(), ZiYouPeiQiActivity.errorRecords.get(0).toString());
        // The alarm log's first line is JSON whose 错误码 field is H for this alarm.
        assertEquals("H", new JSONObject(Files.readAllLines(alarmLog.toPath()).get(0).trim()).getString("错误码"));

        // Stopping writes the 配气 log row, one cached .txt record and one queued action record
        // carrying the serial.
        tap(screen, R.id.StartOrStop);
        assertTrue(logged("配气"));
        assertEquals(1, cached(".txt").length);
        assertEquals(1, ZiYouPeiQiActivity.sendList.size());
        assertEquals(SERIAL, ZiYouPeiQiActivity.sendList.get(0).getString("SN"));
        System.out.println("records written under " + external("GMX"));
    }
}
