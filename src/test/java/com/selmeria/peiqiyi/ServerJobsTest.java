package com.selmeria.peiqiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.server.MakerServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs with the maker's server (its stand-in): update check, registration, record upload. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final String SERIAL = "2306015";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MakerServer server = new MakerServer();
    private String base;
    private ZiYouPeiQiActivity screen;

    @Before
    public void setUp() throws Exception {
        base = server.start(13); // the number the app sends: no update
        GasTable.updateUrl = server.updateUrl();
        GasTable.ipUrl = server.registrationUrl();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the state of a fresh start (other tests in this process may have left theirs)
        GasTable.selectedIndex = -1;
        GasTable.hidden = false;
        GasTable.hasUpdate = false;
        GasTable.serialCode = "";
        GasTable.retries = 2;
        GasTable.online = false;
        GasTable.startX = 0;
        GasTable.checking = false;
        GasTable.count = 0;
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
        shadowOf(app).grantPermissions(ZiYouPeiQiActivity.requiredPermissions);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (screen != null) {
            screen.isPaused = false; // ends the upload loop
            ReflectionHelpers.setField(screen, "busy", false);
            ReflectionHelpers.<Thread>getField(screen, "pollThread").join(5000);
            idle();
        }
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread, where Volley delivers, until the condition holds; the upload loop runs in real time. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000;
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

    private void click(View view) {
        view.performClick();
        idle();
    }

    private void launch() {
        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        idle();
        Robolectric.buildService(MyKANE9506Service.class, shadowOf(app).getNextStartedService()).create();
    }

    /** Picks the stand-in instrument as the user does and waits until a poll cycle has run. */
    private StandInInstrument connect() {
        StandInInstrument gmx = StandInInstrument.putInRange(SERIAL, 27);
        click(screen.findViewById(R.id.connect));
        ListView found = (ListView) inLatestDialog(R.id.list);
        waitFor(() -> found.getAdapter().getCount() > 0);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        idle();
        click(inLatestDialog(R.id.queding));
        waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "isBusy")
                && ((TextView) screen.findViewById(R.id.baojing)).length() > 0);
        return gmx;
    }

    private static File cache(String name) {
        return new File(Environment.getExternalStorageDirectory(), "GMX/Cache/" + SERIAL + "/ZiYou/" + name);
    }

    private static boolean anyHas(List<String> bodies, String key, String value) throws Exception {
        for (String body : bodies) {
            if (new JSONObject(body).optString(key).equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anOlderNumberIsOfferedTheUpgradeAndTheCurrentOneIsNot() throws Exception {
        MakerServer newer = new MakerServer();
        newer.start(14);
        GasTable.updateUrl = newer.updateUrl();
        launch(); // permissions granted: the start checks for an update
        waitFor(() -> GasTable.hasUpdate);
        newer.stop();
        click(screen.findViewById(R.id.set));
        View upgrade = inLatestDialog(R.id.shengji);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        click(upgrade);
        click(inLatestDialog(R.id.queding)); // 升级软件
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith(".apk"));

        // the connect button checks again, now against a server at the app's own version
        GasTable.updateUrl = server.updateUrl();
        click(screen.findViewById(R.id.connect));
        waitFor(() -> !GasTable.hasUpdate);
        click(screen.findViewById(R.id.set));
        assertEquals(View.GONE, inLatestDialog(R.id.shengji).getVisibility());
    }

    @Test
    public void pickingTheInstrumentRegistersItAndKeepsTheServersPathsAndServCode() {
        launch();
        assertEquals(-1, GasTable.selectedIndex); // no instrument yet: nothing is registered
        connect();
        waitFor(() -> GasTable.selectedIndex == 1);
        assertEquals(base + "/start", GasTable.title);
        assertEquals(base + "/post", GasTable.label);
        assertEquals(base + "/error", GasTable.note);
        assertEquals(server.servCode(SERIAL), GasTable.tag);
    }

    @Test
    public void actionAndAlarmRecordsReachTheServerAndLeaveTheirQueues() throws Exception {
        // an earlier run knew the instrument and left one record of each kind in the cache
        PreferenceStore prefs = new PreferenceStore(app, "PeiQiYi");
        prefs.writeBoolean("getYiQi", true);
        prefs.writeString("YiQiHao", SERIAL);
        JSONObject param = new JSONObject().put("GPSX", 0.0).put("GPSY", 0.0);
        JSONObject oldAction = new JSONObject().put("SN", SERIAL).put("time", "2024-01-02 03:04:05")
                .put("StartTime", "2024-01-02 03:00:00").put("Param", new JSONArray().put(param));
        JSONObject oldAlarm = new JSONObject().put("SN", SERIAL).put("time", "2024-01-02 03:04:06")
                .put("ErrorMsg", "A路：环境温度过高报警;");
        cache("").mkdirs();
        Files.write(cache("2024-01-02 03:04:05.txt").toPath(), oldAction.toString().getBytes("UTF-8"));
        Files.write(cache("2024-01-02 03:04:06.ERROR").toPath(), oldAlarm.toString().getBytes("UTF-8"));
        launch();

        // this run: mixing with an alarm, then stopped
        StandInInstrument gmx = connect();
        click(screen.findViewById(R.id.StartOrStop));
        gmx.setAlarms(0x22, 0, 0x01);
        waitFor(() -> !ZiYouPeiQiActivity.jsonRecords.isEmpty());
        gmx.setAlarms(0x22, 0, 0);
        click(screen.findViewById(R.id.StartOrStop));
        assertEquals(1, ZiYouPeiQiActivity.sendList.size());
        String action = ZiYouPeiQiActivity.sendList.get(0).getString("time");
        String alarm = ZiYouPeiQiActivity.jsonRecords.get(0).getString("time");

        waitFor(() -> ZiYouPeiQiActivity.sendList.isEmpty() && ZiYouPeiQiActivity.jsonRecords.isEmpty()
                && screen.cachedConfigA == null && screen.cachedConfigC == null);
        List<String> posted = server.bodies("post", SERIAL);
        List<String> errors = server.bodies("error", SERIAL);
        assertTrue(anyHas(posted, "time", action));
        assertTrue(anyHas(posted, "time", "2024-01-02 03:04:05"));
        assertTrue(anyHas(errors, "time", alarm));
        assertTrue(anyHas(errors, "time", "2024-01-02 03:04:06"));
        assertTrue(anyHas(posted, "ServCode", server.servCode(SERIAL)));
        assertFalse(server.bodies("start", SERIAL).isEmpty());
        assertEquals(0, cache("").list().length);
    }
}
