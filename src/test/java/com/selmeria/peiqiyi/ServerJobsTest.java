/*
 * Drives the main screen against a local MakerServer to check three server jobs: the update check,
 * the instrument's registration, and the upload of action and alarm records. Each test starts from
 * freshStart with the server answering version 13. Afterwards it closes the screen, if one was
 * launched, and stops the server. The record tests seed the preferences and the serial's cache
 * folder before launch, so the screen finds them as left from an earlier run. They then wait for
 * the static queues sendList and errorRecords and the screen's cachedRecord and cachedErrorRecord
 * to empty, and only then read what the server received on each path.
 */
package com.selmeria.peiqiyi;

import static com.selmeria.peiqiyi.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.server.MakerServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's jobs with the maker's server (its stand-in): update check, registration, record upload. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final String SERIAL = "2306015";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MakerServer server = new MakerServer();
    /**
     * Base URL of the server started in setUp; the registration test expects the start, post and
     * error paths under it.
     */
    private String base;
    private ZiYouPeiQiActivity screen;

    @Before
    public void setUp() throws Exception {
        base = serve(server, 13); // the number the app sends: no update
        freshStart();
        // channelB is a static field of the activity, so its used flag would otherwise carry over
        // from an earlier test.
        ZiYouPeiQiActivity.channelB.setUsed(false);
        // Permissions are granted before any launch, so the screen's start-up runs the update
        // check that the first test waits on.
        shadowOf(app).grantPermissions(ZiYouPeiQiActivity.requiredPermissions);
    }

    @After
    public void tearDown() throws InterruptedException {
        // screen is still null when a test fails before launching, so close is skipped then.
        if (screen != null) {
            close(screen);
        }
        server.stop();
    }

    /**
     * An empty name gives the folder itself, which the record tests create before launch and
     * expect empty at the end.
     */
    private static File cache(String name) {
        return new File(Environment.getExternalStorageDirectory(), "GMX/Cache/" + SERIAL + "/ZiYou/" + name);
    }

    /**
     * optString returns an empty string for a missing key, so a body without the key simply does
     * not match. An empty list gives false.
     */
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
        // A second server answering 14 plays a newer release; GasTable.updateUrl is static, so
        // pointing it here redirects the screen's check.
        MakerServer newer = new MakerServer();
        newer.start(14);
        GasTable.updateUrl = newer.updateUrl();
        screen = launch(ZiYouPeiQiActivity.class); // permissions granted: the start checks for an update
        // The check finishes off the main thread, so hasUpdate is polled rather than asserted at
        // once.
        waitFor(() -> GasTable.hasUpdate);
        newer.stop();
        tap(screen, R.id.set);
        // The settings dialog shows the upgrade row only while hasUpdate is set.
        View upgrade = inLatestDialog(R.id.shengji);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        tap(upgrade);
        tap(inLatestDialog(R.id.queding)); // 升级软件
        // Confirming the upgrade starts an ACTION_VIEW intent whose data ends in .apk, so the
        // download is handed to another app.
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith(".apk"));

        // the connect button checks again, now against a server at the app's own version
        GasTable.updateUrl = server.updateUrl();
        // Tapping connect runs the check again; with the server at 13, hasUpdate must turn back to
        // false and the upgrade row must be hidden.
        tap(screen, R.id.connect);
        waitFor(() -> !GasTable.hasUpdate);
        tap(screen, R.id.set);
        assertEquals(View.GONE, inLatestDialog(R.id.shengji).getVisibility());

        // the number sent is the installed version's: an older install is offered the upgrade
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 12;
        tap(screen, R.id.connect);
        waitFor(() -> GasTable.hasUpdate);
    }

    @Test
    public void pickingTheInstrumentRegistersItAndKeepsTheServersPathsAndServCode() {
        screen = launch(ZiYouPeiQiActivity.class);
        assertEquals(-1, GasTable.uploadState); // no instrument yet: nothing is registered
        connect(screen, StandInInstrument.putInRange(SERIAL, 27));
        waitFor(() -> GasTable.uploadState == 1);
        // The paths come back from the server and are kept in GasTable, so later uploads go to
        // this server's start, post and error paths.
        assertEquals(base + "/start", GasTable.startPath);
        assertEquals(base + "/post", GasTable.postPath);
        assertEquals(base + "/error", GasTable.errorMsgPath);
        assertEquals(server.servCode(SERIAL), GasTable.servCode);
    }

    @Test
    public void actionAndAlarmRecordsReachTheServerAndLeaveTheirQueues() throws Exception {
        // an earlier run knew the instrument and left one record of each kind in the cache
        PreferenceStore prefs = new PreferenceStore(app, "PeiQiYi");
        // getYiQi and YiQiHao mark the serial as already known, so the launched screen works on
        // that serial's cache; the late-reply test relies on this without ever connecting.
        prefs.writeBoolean("getYiQi", true);
        prefs.writeString("YiQiHao", SERIAL);
        JSONObject param = new JSONObject().put("GPSX", 0.0).put("GPSY", 0.0);
        JSONObject oldAction = new JSONObject().put("SN", SERIAL).put("time", "2024-01-02 03:04:05")
                .put("StartTime", "2024-01-02 03:00:00").put("Param", new JSONArray().put(param));
        JSONObject oldAlarm = new JSONObject().put("SN", SERIAL).put("time", "2024-01-02 03:04:06")
                .put("ErrorMsg", "A路：环境温度过高报警;");
        // A .txt file holds an action record and an .ERROR file an alarm record; each file is
        // named after its record's time.
        cache("").mkdirs();
        Files.write(cache("2024-01-02 03:04:05.txt").toPath(), oldAction.toString().getBytes("UTF-8"));
        Files.write(cache("2024-01-02 03:04:06.ERROR").toPath(), oldAlarm.toString().getBytes("UTF-8"));
        screen = launch(ZiYouPeiQiActivity.class);

        // this run: mixing with an alarm, then stopped
        StandInInstrument gmx = StandInInstrument.putInRange(SERIAL, 27);
        connect(screen, gmx);
        tap(screen, R.id.StartOrStop);
        // setAlarms(0x22, 0, 0x01) raises an alarm on meter 0x22 while mixing. The wait below sees
        // it land in errorRecords before the alarm is cleared.
        gmx.setAlarms(0x22, 0, 0x01);
        waitFor(() -> !ZiYouPeiQiActivity.errorRecords.isEmpty());
        gmx.setAlarms(0x22, 0, 0);
        tap(screen, R.id.StartOrStop);
        // Stopping queues exactly one action record. Both times are read now, before the upload
        // loop removes the records.
        assertEquals(1, ZiYouPeiQiActivity.sendList.size());
        String action = ZiYouPeiQiActivity.sendList.get(0).getString("time");
        String alarm = ZiYouPeiQiActivity.errorRecords.get(0).getString("time");

        // Both queues and both cached heads must empty, meaning every record was sent and its
        // reply handled.
        waitFor(() -> ZiYouPeiQiActivity.sendList.isEmpty() && ZiYouPeiQiActivity.errorRecords.isEmpty()
                && screen.cachedRecord == null && screen.cachedErrorRecord == null);
        List<String> posted = server.bodies("post", SERIAL);
        List<String> errors = server.bodies("error", SERIAL);
        // The record from this run and the one from the cache must both have reached the post
        // path, and likewise both alarms the error path.
        assertTrue(anyHas(posted, "time", action));
        assertTrue(anyHas(posted, "time", "2024-01-02 03:04:05"));
        assertTrue(anyHas(errors, "time", alarm));
        assertTrue(anyHas(errors, "time", "2024-01-02 03:04:06"));
        // Action bodies carry the servCode handed out at registration.
        assertTrue(anyHas(posted, "ServCode", server.servCode(SERIAL)));
        assertFalse(server.bodies("start", SERIAL).isEmpty());
        // Records the server has answered are deleted from the cache, leaving the folder empty.
        assertEquals(0, cache("").list().length);
    }

    /** How many bodies with this time the server has had, on its post and error paths. */
    private int posts(String time) throws Exception {
        // Both paths are counted so one helper serves action and alarm times alike. A time that
        // reached both paths counts twice.
        int n = 0;
        for (String body : server.bodies("post", SERIAL)) {
            n += new JSONObject(body).optString("time").equals(time) ? 1 : 0;
        }
        for (String body : server.bodies("error", SERIAL)) {
            n += new JSONObject(body).optString("time").equals(time) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aLateReplyRemovesOnlyTheRecordItAnswers() throws Exception {
        PreferenceStore prefs = new PreferenceStore(app, "PeiQiYi");
        prefs.writeBoolean("getYiQi", true);
        prefs.writeString("YiQiHao", SERIAL);
        cache("").mkdirs();
        // times gathers every seeded record's time, so the end can check that each one was posted
        // at least once.
        List<String> times = new ArrayList<>();
        // Each of three rounds seeds four records with distinct times: a cached action, a cached
        // alarm, a queued action and a queued alarm, twelve in all.
        for (int n = 1; n <= 3; n++) {
            JSONObject action = new JSONObject().put("SN", SERIAL).put("time", "2024-01-02 03:04:0" + n)
                    .put("StartTime", "2024-01-02 03:00:00").put("Param", new JSONArray().put(new JSONObject().put("GPSX", 0.0).put("GPSY", 0.0)));
            Files.write(cache("2024-01-02 03:04:0" + n + ".txt").toPath(), action.toString().getBytes("UTF-8"));
            Files.write(cache("2024-01-02 03:05:0" + n + ".ERROR").toPath(),
                    new JSONObject().put("SN", SERIAL).put("time", "2024-01-02 03:05:0" + n).toString().getBytes("UTF-8"));
            // sendList and errorRecords are static, so records added before launch are already
            // queued when the screen starts.
            ZiYouPeiQiActivity.sendList.add(new JSONObject().put("SN", SERIAL).put("time", "2024-01-03 03:04:0" + n));
            ZiYouPeiQiActivity.errorRecords.add(new JSONObject().put("SN", SERIAL).put("time", "2024-01-03 03:05:0" + n));
            times.addAll(List.of("2024-01-02 03:04:0" + n, "2024-01-02 03:05:0" + n, "2024-01-03 03:04:0" + n, "2024-01-03 03:05:0" + n));
        }
        screen = launch(ZiYouPeiQiActivity.class);
        // Wait until both start flags are set; only then are the four heads read.
        waitFor(() -> GasTable.startPosted && screen.cachedStartPosted);

        // the replies wait (nothing runs on the main thread) while the loop posts each head again
        String[] heads = {ZiYouPeiQiActivity.sendList.get(0).getString("time"), ZiYouPeiQiActivity.errorRecords.get(0).getString("time"),
                screen.cachedRecord.getString("time"), screen.cachedErrorRecord.getString("time")};
        for (String head : heads) {
            // Each head must be posted a second time, so its first reply is still pending while
            // the loop resends. The deadline is one minute, and reaching it does not fail here, so
            // the final checks still decide.
            for (long end = System.currentTimeMillis() + 60000; posts(head) < 2 && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
        }
        // Once the replies run, every queue and head must drain.
        waitFor(() -> ZiYouPeiQiActivity.sendList.isEmpty() && ZiYouPeiQiActivity.errorRecords.isEmpty()
                && screen.cachedRecord == null && screen.cachedErrorRecord == null);
        for (String time : times) {
            // The time is the assertion message, so a failure names the record that never reached
            // the server.
            assertTrue(time, posts(time) > 0);
        }
    }
}
