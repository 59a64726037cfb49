package com.selmeria.peiqiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.FrameParser;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.ReadingSorter;
import com.selmeria.peiqiyi.server.MakerServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the screens under Robolectric as a user does, for the activity tests and StartApp (not a
 * test): the main thread is run by hand, the app's own threads run in real time.
 */
final class ScreenDriver {

    private ScreenDriver() {
    }

    static void idle() {
        // Runs only what is due now on the main looper; delayed posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds; fails after 90 s. */
    static void waitFor(BooleanSupplier condition) {
        // Generous, since the app's threads run in real time.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The main thread runs on each pass so posts from the app's threads are handled; the
            // sleep gives those threads time.
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last run handles what the final step posted.
        idle();
    }

    static View inLatestDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static void tap(View view) {
        view.performClick();
        // Click handlers often post work; running it here lets the caller check the result at
        // once.
        idle();
    }

    static void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    static void pick(ListView list, int position) {
        // The row is built through the adapter, so a listener that reads the clicked view gets
        // one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    static int background(View view) {
        // Drawables cannot be compared directly, so the resource they were made from is compared.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** A plan row for the screen's default gases (A SO₂ and B CO, both from 100 ppm sources, N₂ diluent). */
    static ReadingMap planRow(float a, float b, float n) {
        ChannelReading ra = new ChannelReading();
        ra.setUsed(true);
        ra.setName("SO₂");
        ra.setMeasuredConcentration(100);
        ra.setSettingConcentration(a);
        ChannelReading rb = new ChannelReading();
        rb.setUsed(true);
        rb.setName("CO");
        rb.setMeasuredConcentration(100);
        rb.setSettingConcentration(b);
        ChannelReading rn = new ChannelReading();
        rn.setSettingConcentration(n);
        ReadingMap map = new ReadingMap();
        map.putReading("A", ra);
        map.putReading("B", rb);
        map.putReading("N", rn);
        return map;
    }

    /** Puts back the shared state that a test leaves (the app keeps it in statics) as a fresh start has it. */
    static void freshStart() {
        // Saving and logging write to external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GasTable.activeScreen = 2;
        GasTable.online = false;
        GasTable.connectState = 0;
        GasTable.checking = false;
        GasTable.uploadState = -1;
        GasTable.startPosted = false;
        GasTable.hasUpdate = false;
        GasTable.serialCode = "";
        GasTable.flowChannel = 0;
        GasTable.alarmsA = "";
        GasTable.alarmsB = "";
        GasTable.alarmsN = "";
        GasTable.itemsById.clear();
        GasTable.awaitingReply = false;
        GasTable.stopped = false;
        GasTable.saveFormState = 0;
        GasTable.topLevelAt95 = 0;
        ((List<?>) ReflectionHelpers.getStaticField(FrameParser.class, "buffer")).clear();
        ZiYouPeiQiActivity.fangAnList.clear();
        ZiYouPeiQiActivity.fangAnName = "";
        ZiYouPeiQiActivity.fileList.clear();
        ZiYouPeiQiActivity.runState = 0;
        ZiYouPeiQiActivity.currentIndex = 0;
        ZiYouPeiQiActivity.planEditMode = 0;
        ZiYouPeiQiActivity.lastRecordTime = 0L;
        ZiYouPeiQiActivity.errorRecords.clear();
        ZiYouPeiQiActivity.sendList.clear();
        ZiYouPeiQiActivity.channelA.setUsed(true);
        ZiYouPeiQiActivity.channelB.setUsed(true);
        ZiYouPeiQiActivity.gasN.setIndex(0);
        ReadingSorter.aSortOrder = 0;
        ReadingSorter.bSortOrder = 0;
        GanRaoActivity.dispensingState = 0;
        GanRaoActivity.tableShown = 0;
        GanRaoActivity.operationLocked = 0;
    }

    /** Starts the maker's stand-in server at this app version and points the app at it; returns its base URL. */
    static String serve(MakerServer server, int version) throws IOException {
        String base = server.start(version);
        GasTable.updateUrl = server.updateUrl();
        GasTable.ipUrl = server.registrationUrl();
        return base;
    }

    /** The screen as the app starts it, with the Bluetooth service it starts. */
    static <T extends Activity> T launch(Class<T> screenClass) {
        T screen = Robolectric.buildActivity(screenClass).setup().get();
        idle();
        // The screen only asks for the service; it is built here from that same intent so the
        // Bluetooth commands are handled.
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyKANE9506Service.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MyKANE9506Service.class, service).create();
        return screen;
    }

    /** The user allows the permissions the screen asked for last. */
    static PermissionsRequest allow(Activity screen) {
        // Only the latest request is answered.
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle();
        return asked;
    }

    /** Connect button, the instrument in the scan dialog, the confirmation that names it. */
    static void pickInstrument(Activity screen, StandInInstrument gmx) {
        tap(screen, R.id.connect);
        ListView found = (ListView) inLatestDialog(R.id.list);
        // The scan fills the list off the main thread; waits for the first device.
        waitFor(() -> found.getAdapter().getCount() > 0);
        pick(found, 0);
        assertEquals(gmx.name, text(inLatestDialog(R.id.say)));
        tap(inLatestDialog(R.id.queding));
    }

    /** Connects the main screen and waits until its setup has zeroed the flows and a poll cycle has shown the values. */
    static void connect(ZiYouPeiQiActivity screen, StandInInstrument gmx) {
        pickInstrument(screen, gmx);
        // meterSetupDone is read by reflection; non-empty alarm text shows a poll cycle has
        // updated the screen.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "meterSetupDone") && text(screen, R.id.baojing).length() > 0);
        // All three set-points of zero from the start of the connection.
        waitForFrames(gmx, 0, flows(0, 0, 0));
    }

    /** Set-points of the A (0x22), B (0x21) and N (0x20) meters. */
    static byte[][] flows(float a, float b, float n) {
        return new byte[][]{CommandFrames.buildFlowFrame((byte) 0x22, a),
                CommandFrames.buildFlowFrame((byte) 0x21, b), CommandFrames.buildFlowFrame((byte) 0x20, n)};
    }

    /** Waits until the frames reached the instrument after the first {@code from} and the poll loop has gone on to read the live flows. */
    static void waitForFrames(StandInInstrument gmx, int from, byte[]... expected) {
        waitFor(() -> {
            List<byte[]> frames = gmx.frames.subList(from, gmx.frames.size());
            int last = -1;
            for (byte[] frame : expected) {
                int at = -1;
                // Takes each frame's first match after from; expected frames may arrive in any
                // order.
                for (int i = 0; i < frames.size() && at < 0; i++) {
                    at = Arrays.equals(frames.get(i), frame) ? i : -1;
                }
                if (at < 0) {
                    return false;
                }
                // The latest match, so the 0xB9 read has to follow every expected frame.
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

    /** Ends the main screen's loops: the upload loop at its next pass, the poll loop at once. */
    static void close(ZiYouPeiQiActivity screen) throws InterruptedException {
        // The upload loop is not joined; clearing its flag stops it at its next pass.
        screen.uploadRunning = false;
        endWorker(screen, "pollRunning", "pollThread");
    }

    /** Clears a screen's run flag and waits for its worker thread to end. */
    static void endWorker(Object screen, String runFlag, String thread) throws InterruptedException {
        // The field names are strings, so renaming them in the screen breaks this only at run
        // time.
        ReflectionHelpers.setField(screen, runFlag, false);
        join(screen, thread);
    }

    /** Waits for a screen's worker thread to end and runs what it left on the main thread. */
    static void join(Object screen, String thread) throws InterruptedException {
        // join returns after 5 s even if the thread is still running; the posts it left are run
        // either way.
        ReflectionHelpers.<Thread>getField(screen, thread).join(5000);
        idle();
    }
}
