package com.selmeria.peiqiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.server.MakerServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's maintenance jobs: zero, clean, factory reset, about, calibration, instrument info, back, first start, records. */
@RunWith(RobolectricTestRunner.class)
public class ZiYouMaintenanceTest {

    private static final String SERIAL = "2306015";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MakerServer server = new MakerServer();
    private ZiYouPeiQiActivity screen;
    private StandInInstrument gmx;

    @Before
    public void setUp() throws Exception {
        server.start(14); // newer than the app: an update is offered
        GasTable.updateUrl = server.updateUrl();
        GasTable.ipUrl = server.registrationUrl();
        GasTable.selectedIndex = -1; // the upload loop waits, so the records stay where they were written
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GasTable.retries = 2;
        GasTable.online = false;
        GasTable.startX = 0;
        GasTable.checking = false;
        GasTable.count = 0;
        GasTable.hasUpdate = false;
        GasTable.unit = "";
        GasTable.format = "";
        GasTable.prefix = "";
        GasTable.itemsById.clear();
        ZiYouPeiQiActivity.fangAnList.clear();
        ZiYouPeiQiActivity.pendingCount = 0;
        ZiYouPeiQiActivity.currentIndex = 0;
        ZiYouPeiQiActivity.dataIndex = 0;
        ZiYouPeiQiActivity.lastSendTime = 0L;
        ZiYouPeiQiActivity.jsonRecords.clear();
        ZiYouPeiQiActivity.sendList.clear();
        ZiYouPeiQiActivity.channelA.setPassed(true);
        ZiYouPeiQiActivity.channelB.setPassed(false);
        ZiYouPeiQiActivity.gasN.setIndex(0);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (screen != null) {
            ReflectionHelpers.setField(screen, "busy", false);
            ReflectionHelpers.<Thread>getField(screen, "pollThread").join(5000);
            idle();
        }
        server.stop();
        GasTable.selectedIndex = 0;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds; the app's threads run in real time. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    private static View inLatestDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    private void click(int id) {
        tap(screen.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The screen as the app starts it, with its service, the permissions and the instrument in range. */
    private void launch() {
        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        idle();
        Robolectric.buildService(MyKANE9506Service.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(app).grantPermissions(ZiYouPeiQiActivity.requiredPermissions);
        gmx = StandInInstrument.putInRange(SERIAL, 27);
    }

    /** Connects as the user does and waits until the setup has zeroed the flows and a poll cycle has run. */
    private void connect() {
        click(R.id.connect);
        ListView found = (ListView) inLatestDialog(R.id.list);
        waitFor(() -> found.getAdapter().getCount() > 0);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        idle();
        tap(inLatestDialog(R.id.queding));
        waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "isBusy")
                && ((TextView) screen.findViewById(R.id.baojing)).length() > 0);
        waitForFrames(0, flows(0, 0, 0));
    }

    /** Set-points of the A (0x22), B (0x21) and N (0x20) meters. */
    private static byte[][] flows(float a, float b, float n) {
        return new byte[][]{CommandFrames.buildFlowFrame((byte) 0x22, a),
                CommandFrames.buildFlowFrame((byte) 0x21, b), CommandFrames.buildFlowFrame((byte) 0x20, n)};
    }

    private static byte[][] toEachMeter(IntFunction<byte[]> frame) {
        return new byte[][]{frame.apply(0x22), frame.apply(0x21), frame.apply(0x20)};
    }

    private static int count(List<byte[]> frames, byte[] frame) {
        int found = 0;
        for (byte[] sent : frames) {
            found += Arrays.equals(sent, frame) ? 1 : 0;
        }
        return found;
    }

    /** Waits until the frames reached the instrument and the poll loop has gone on to read the live flows. */
    private void waitForFrames(int from, byte[]... expected) {
        waitFor(() -> {
            List<byte[]> frames = gmx.frames.subList(from, gmx.frames.size());
            int last = -1;
            for (byte[] frame : expected) {
                int at = -1;
                for (int i = 0; i < frames.size() && at < 0; i++) {
                    at = Arrays.equals(frames.get(i), frame) ? i : -1;
                }
                if (at < 0) {
                    return false;
                }
                last = Math.max(last, at);
            }
            for (byte[] later : frames.subList(last + 1, frames.size())) {
                if ((later[6] & 0xFF) == 0xB9) {
                    return true;
                }
            }
            return false;
        });
    }

    private static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static File daily(String folder) {
        Date now = new Date();
        return external(folder + "/" + new SimpleDateFormat("yyyy年MM月").format(now) + "/"
                + new SimpleDateFormat("yyyy年MM月dd日").format(now) + ".txt");
    }

    /** Whether the operation log of the day has a row of this instrument for the action. */
    private static boolean logged(String action) throws IOException {
        File log = daily("GMX/Log");
        return log.exists() && Files.readAllLines(log.toPath()).stream()
                .anyMatch(row -> row.startsWith(SERIAL + "\t") && row.contains("\t" + action + "\t"));
    }

    private static File[] cached(String suffix) {
        File[] files = external("GMX/Cache/" + SERIAL + "/ZiYou").listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    @Test
    public void zeroAsksThenSendsTheZeroFramesAndLogsItFiveSecondsLater() throws IOException {
        launch();
        connect();
        int before = gmx.frames.size();

        click(R.id.YiQi_set);
        tap(inLatestDialog(R.id.zhiLing));
        assertEquals(app.getString(R.string.QingJiangGeQiLuZhiKongZaiDianJiQueDing), text(inLatestDialog(R.id.say)));
        tap(inLatestDialog(R.id.queding));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitForFrames(before, toEachMeter(meter -> CommandFrames.buildStartFrame((byte) meter)));
        assertFalse(logged("置零"));

        waitFor(() -> !progress.isShowing());
        assertTrue(logged("置零"));
    }

    @Test
    public void cleanSendsTheCleanFramesAndItsEndLogsItAndZeroesTheFlows() throws IOException {
        launch();
        connect();
        int before = gmx.frames.size();

        click(R.id.YiQi_set);
        tap(inLatestDialog(R.id.qingXi));
        assertEquals(app.getString(R.string.QingXiZhong) + "......", text(inLatestDialog(R.id.text)));
        waitForFrames(before, toEachMeter(meter -> CommandFrames.buildCleanFrame((byte) meter)));
        int cleaning = gmx.frames.size();

        tap(inLatestDialog(R.id.tuichu));
        assertTrue(logged("清洗"));
        waitForFrames(cleaning, flows(0, 0, 0));
        assertEquals(0, ZiYouPeiQiActivity.pendingCount);
        assertEquals(R.drawable.bt_start2, shadowOf(screen.findViewById(R.id.StartOrStop).getBackground()).getCreatedFromResId());
    }

    @Test
    public void factoryResetWritesTheRegistersInThreeRoundsThenSaysSo() {
        launch();
        connect();
        int before = gmx.frames.size();

        click(R.id.set);
        tap(inLatestDialog(R.id.More));
        tap(inLatestDialog(R.id.textView1));
        tap(inLatestDialog(R.id.queding));
        waitFor(() -> "已完成初始化".equals(ShadowToast.getTextOfLatestToast()));

        waitFor(() -> count(gmx.frames.subList(before, gmx.frames.size()), CommandFrames.buildEmptyFrame((byte) 2)) == 1);
        List<byte[]> sent = gmx.frames.subList(before, gmx.frames.size());
        for (int register = 0; register < 32; register++) {
            assertEquals(3, count(sent, CommandFrames.buildFrame((byte) register, (byte) 0xFF, (byte) 0xFF)));
        }
        assertEquals(1, count(sent, CommandFrames.buildEmptyFrame((byte) 0)));
        assertEquals(1, count(sent, CommandFrames.buildEmptyFrame((byte) 1)));
    }

    @Test
    public void aboutShowsTheVersionOfTheApp() {
        launch();

        click(R.id.set);
        tap(inLatestDialog(R.id.More));
        tap(inLatestDialog(R.id.textView2));
        assertEquals(app.getString(R.string.BanBenHao) + ":V1.0", text(inLatestDialog(R.id.banbenhao)));
    }

    /** A meter's range (mL/min at 0 °C) as the volume of air it is at 20 °C and 1013.25 hPa. */
    private static long atTwentyDegrees(int meter) {
        return Math.round(GasTable.itemsById.get(meter).getRatio() * 293 / 273.0);
    }

    @Test
    public void calibrationSendsOneMetersSetPointCorrectedForTheAirUntilLeft() {
        launch();
        click(R.id.set);
        tap(inLatestDialog(R.id.JianDingMoShiLayout));
        assertEquals("请先连接仪器", ShadowToast.getTextOfLatestToast());
        tap(inLatestDialog(R.id.tuichu));
        connect();
        click(R.id.StartOrStop); // a mix first: its start corrects the meters' ranges for the gases
        click(R.id.StartOrStop);

        click(R.id.set);
        tap(inLatestDialog(R.id.JianDingMoShiLayout));
        Dialog environment = ShadowDialog.getLatestDialog();
        EditText temperature = environment.findViewById(R.id.huanjingwendu);
        assertEquals(InputType.TYPE_CLASS_NUMBER, temperature.getInputType() & InputType.TYPE_MASK_CLASS);
        temperature.setText("20");
        tap(environment.findViewById(R.id.queding));
        assertTrue(environment.isShowing());
        ((EditText) environment.findViewById(R.id.huanjingyali)).setText("1013.25");
        tap(environment.findViewById(R.id.queding));
        assertFalse(environment.isShowing());
        assertEquals("最大流量：" + atTwentyDegrees(0x22) + "mL/min", text(screen.findViewById(R.id.AnameShu)));
        click(R.id.Blayout);
        tap(inLatestDialog(R.id.queding)); // the proposed tenth of the range
        assertEquals("最大流量：" + atTwentyDegrees(0x21) + "mL/min", text(screen.findViewById(R.id.BnameShu)));

        click(R.id.Alayout);
        ((EditText) inLatestDialog(R.id.value)).setText("100");
        tap(inLatestDialog(R.id.queding));
        assertEquals("设置流量：100.0mL/min", text(screen.findViewById(R.id.AnameYuan)));
        int before = gmx.frames.size();
        click(R.id.StartOrStop);
        waitForFrames(before, flows(100 * 273 / 293f, 0, 0));
        int running = gmx.frames.size();
        click(R.id.StartOrStop);
        waitForFrames(running, flows(0, 0, 0));

        click(R.id.set);
        tap(inLatestDialog(R.id.JianDingMoShiLayout));
        assertFalse(GasTable.checking);
        assertTrue(text(screen.findViewById(R.id.AnameShu)).startsWith(app.getString(R.string.Achu)));
    }

    @Test
    public void instrumentInfoShowsTheMetersAndTheInstrumentsAirOnceConnected() {
        launch();
        click(R.id.set);
        tap(inLatestDialog(R.id.yiqiCollocate));
        assertEquals(app.getString(R.string.QingXianLianJieYiQi), ShadowToast.getTextOfLatestToast());
        tap(inLatestDialog(R.id.tuichu));
        gmx.setTemperature(31.5f);
        gmx.setPressure(1002.5f);
        connect();

        click(R.id.set);
        tap(inLatestDialog(R.id.yiqiCollocate));
        String info = text(inLatestDialog(R.id.text));
        assertTrue(info, info.contains(app.getString(R.string.ALuN2LiangCheng) + "：500.0ml/min"));
        assertTrue(info, info.contains(app.getString(R.string.NLuN2LiangCheng) + "：5000.0ml/min"));
        assertEquals(info, 3, info.split("：OK").length - 1);
        assertTrue(info, info.contains(app.getString(R.string.HuanJingWenDu) + "：31.5℃"));
        assertTrue(info, info.contains(app.getString(R.string.DaQiYaLi) + ":1002.5hPa"));
    }

    @Test
    public void backAsksThenDisconnectsAndClosesTheScreen() throws InterruptedException {
        launch();
        connect();

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(app.getString(R.string.DianJiShiJiangTuiChuRuanJian), text(inLatestDialog(R.id.say)));
        assertFalse(screen.isFinishing());
        tap(inLatestDialog(R.id.queding));
        assertEquals(0, GasTable.startX);
        Thread poll = ReflectionHelpers.getField(screen, "pollThread");
        poll.join(5000);
        assertFalse(poll.isAlive());
        waitFor(screen::isFinishing);
    }

    private void allow(PermissionsRequest asked) {
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    @Test
    public void firstStartAsksForConsentOnceAndForPermissionsBeforeCheckingForAnUpdate() {
        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        idle();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertNotNull(privacy.findViewById(R.id.yinsi));
        tap(privacy.findViewById(R.id.tongyi));
        assertFalse(privacy.isShowing());
        Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup();
        idle();
        assertSame(privacy, ShadowDialog.getLatestDialog());

        click(R.id.connect);
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(ZiYouPeiQiActivity.requiredPermissions), Arrays.asList(asked.requestedPermissions));
        assertFalse(GasTable.hasUpdate);
        allow(asked);
        waitFor(() -> GasTable.hasUpdate);
        click(R.id.set);
        assertEquals(View.VISIBLE, inLatestDialog(R.id.shengji).getVisibility());

        // withdrawn in the system settings meanwhile: the settings explain before asking again
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(inLatestDialog(R.id.ziyoupeiqi));
        tap(inLatestDialog(R.id.queding));
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void alarmsWhileMixingAndEachLoggedActionAreRecorded() throws Exception {
        launch();
        connect();
        click(R.id.StartOrStop);
        assertEquals(1, ZiYouPeiQiActivity.pendingCount);

        gmx.setAlarms(0x22, 0, 0x01);
        File alarmLog = daily("GMX/AlarmLog/" + SERIAL);
        waitFor(() -> cached(".ERROR").length > 0 && alarmLog.exists());
        JSONObject record = new JSONObject(new String(Files.readAllBytes(cached(".ERROR")[0].toPath())));
        assertEquals("A路：环境温度过高报警;", record.getString("ErrorMsg"));
        assertEquals(record.toString(), ZiYouPeiQiActivity.jsonRecords.get(0).toString());
        assertEquals("H", new JSONObject(Files.readAllLines(alarmLog.toPath()).get(0).trim()).getString("错误码"));

        click(R.id.StartOrStop);
        assertTrue(logged("配气"));
        assertEquals(1, cached(".txt").length);
        assertEquals(1, ZiYouPeiQiActivity.sendList.size());
        assertEquals(SERIAL, ZiYouPeiQiActivity.sendList.get(0).getString("SN"));
        System.out.println("records written under " + external("GMX"));
    }
}
