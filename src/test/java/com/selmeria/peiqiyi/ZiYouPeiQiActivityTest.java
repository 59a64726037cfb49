package com.selmeria.peiqiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.ChannelSettings;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.server.MakerServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZiYouPeiQiActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MakerServer server = new MakerServer();
    private ZiYouPeiQiActivity screen;
    private StandInInstrument gmx;

    @Before
    public void setUp() throws Exception {
        server.start(13);
        GasTable.updateUrl = server.updateUrl();
        GasTable.ipUrl = server.registrationUrl();
        // the state of a fresh start (other tests in this process may have left theirs)
        GasTable.retries = 2;
        GasTable.online = false;
        GasTable.startX = 0;
        GasTable.checking = false;
        GasTable.itemsById.clear();
        ZiYouPeiQiActivity.fangAnList.clear();
        ZiYouPeiQiActivity.pendingCount = 0;
        ZiYouPeiQiActivity.currentIndex = 0;
        ZiYouPeiQiActivity.dataIndex = 0;
        ZiYouPeiQiActivity.channelA.setPassed(true);
        ZiYouPeiQiActivity.channelB.setPassed(false);
        ZiYouPeiQiActivity.gasN.setIndex(0);
        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).get();
    }

    @After
    public void tearDown() throws InterruptedException {
        endPolling();
        server.stop();
    }

    /** Ends the poll loop of a connected screen and lets its last messages run. */
    private void endPolling() throws InterruptedException {
        ReflectionHelpers.setField(screen, "busy", false);
        ReflectionHelpers.<Thread>getField(screen, "pollThread").join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds; the poll thread runs in real time. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View inLatestDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The screen as the app starts it, with the service it asks for and the instrument connected. */
    private void startConnected() {
        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MyKANE9506Service.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(app).grantPermissions(ZiYouPeiQiActivity.requiredPermissions);
        gmx = StandInInstrument.putInRange();
        click(R.id.connect);
        ListView found = (ListView) inLatestDialog(R.id.list);
        waitFor(() -> found.getAdapter().getCount() > 0);
        pick(found, 0);
        inLatestDialog(R.id.queding).performClick();
        // connected, limits read, then a poll cycle has refreshed the screen and sent the zero flows
        waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "isBusy")
                && ((TextView) screen.findViewById(R.id.baojing)).length() > 0);
        waitForFrames(0, zeroFlows());
    }

    private static byte[][] zeroFlows() {
        return new byte[][]{CommandFrames.buildFlowFrame((byte) 0x22, 0),
                CommandFrames.buildFlowFrame((byte) 0x21, 0), CommandFrames.buildFlowFrame((byte) 0x20, 0)};
    }

    private List<byte[]> framesSince(int from) {
        return gmx.frames.subList(from, gmx.frames.size());
    }

    private static int indexOf(List<byte[]> frames, byte[] frame) {
        for (int i = 0; i < frames.size(); i++) {
            if (Arrays.equals(frames.get(i), frame)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void connectReadsTheInstrumentAndDisconnectsOnRequest() {
        startConnected();

        assertEquals(1, GasTable.startX);
        assertEquals(R.drawable.bt_lianjie2, background(screen.findViewById(R.id.connect)));
        PreferenceStore prefs = new PreferenceStore(app, "PeiQiYi");
        assertEquals(500f, prefs.readFloat("2306015Amax"), 0f);
        assertEquals(5000f, prefs.readFloat("2306015Nmax"), 0f);
        assertEquals("OK", ((TextView) screen.findViewById(R.id.baojing)).getText().toString());
        assertEquals(R.drawable.voltage5, background(screen.findViewById(R.id.dianliang)));
        assertTrue(((TextView) screen.findViewById(R.id.Flow_now)).getText().toString().endsWith("SL/min"));

        click(R.id.connect);
        inLatestDialog(R.id.queding).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, GasTable.startX);
        assertEquals(R.drawable.bt_lianjie, background(screen.findViewById(R.id.connect)));
    }

    private static void assertSplit(Map<String, Float> split, float a, float b, float n, float out) {
        assertEquals(2f, split.get("Change"), 0f);
        assertEquals(a, split.get("AL"), 0.01f);
        assertEquals(b, split.get("BL"), 0.01f);
        assertEquals(n, split.get("NL"), 0.01f);
        assertEquals(out, split.get("OutL"), 0.01f);
    }

    @Test
    public void flowSplitKeepsLowersOrRaisesTheTotalToFitTheMeters() {
        // 10 ppm out of a 100 ppm source at 1 SL/min: A 100 mL/min fits its 210 mL/min meter.
        assertSplit(screen.calculateFlowSplit(10, 100, 0, 0, 210, 210, 5000, 1), 100, 0, 900, 1000);
        // 50 of 100 would need A 500 mL/min: the total drops in 50 mL/min steps to 400.
        assertSplit(screen.calculateFlowSplit(50, 100, 0, 0, 210, 210, 5000, 1), 200, 0, 200, 400);
        // 1 of 100 at 0.1 SL/min gives A 1 mL/min, under 2 % of a 520 mL/min meter: the total rises.
        assertSplit(screen.calculateFlowSplit(1, 100, 0, 0, 520, 520, 5000, 0.1f), 10.5f, 0, 1039.5f, 1050);
    }

    @Test
    public void flowSplitRefusesMixesTheMetersCannotMake() {
        ZiYouPeiQiActivity.channelB.setPassed(true);
        // A 60 % and B 50 % of their sources leave nothing for the diluent.
        Map<String, Float> noDiluent = screen.calculateFlowSplit(60, 100, 50, 100, 2000, 2000, 5000, 1);
        assertEquals(0f, noDiluent.get("Change"), 0f);
        assertEquals(0f, noDiluent.get("NL"), 0f);
        // Half of the source through a 1 mL/min meter: no total between 100 and 1000 fits.
        ZiYouPeiQiActivity.channelB.setPassed(false);
        assertEquals(0f, screen.calculateFlowSplit(50, 100, 0, 0, 1, 1, 5000, 1).get("Change"), 0f);
        // The source itself, undiluted, is allowed while it fits A's meter.
        assertSplit(screen.calculateFlowSplit(100, 100, 0, 0, 2000, 2000, 5000, 1), 1000, 0, 0, 1000);
    }

    private static ReadingMap row(float aSetting, float nSetting) {
        ChannelReading a = new ChannelReading();
        a.setName("SO₂");
        a.setMeasuredConcentration(100);
        a.setSettingConcentration(aSetting);
        ChannelReading b = new ChannelReading();
        b.setPassed(false);
        ChannelReading n = new ChannelReading();
        n.setSettingConcentration(nSetting);
        ReadingMap map = new ReadingMap();
        map.putReading("A", a);
        map.putReading("B", b);
        map.putReading("N", n);
        return map;
    }

    @Test
    public void recordIndexIsTheLastMatchingRowOfAnActiveCompatiblePlan() {
        ZiYouPeiQiActivity.channelA.setName("SO₂");
        ZiYouPeiQiActivity.channelA.setMeasuredConcentration(100);
        ZiYouPeiQiActivity.channelA.setSettingConcentration(10);
        ZiYouPeiQiActivity.gasN.setSettingConcentration(1);
        ZiYouPeiQiActivity.fangAnList.add(row(10, 1));
        ZiYouPeiQiActivity.fangAnList.add(row(20, 1));
        ZiYouPeiQiActivity.fangAnList.add(row(10, 1));

        assertEquals(-2, screen.findRecordIndex());
        ReflectionHelpers.setField(screen, "fangAnActive", true);
        assertEquals(2, screen.findRecordIndex());
        ZiYouPeiQiActivity.channelA.setSettingConcentration(30);
        assertEquals(-1, screen.findRecordIndex());
        // A plan made for another source concentration does not fit the current channels.
        ZiYouPeiQiActivity.channelA.setMeasuredConcentration(200);
        assertEquals(-2, screen.findRecordIndex());
    }

    @Test
    public void valuesAreRoundedByKindChannelAndMeterRange() {
        assertEquals("1235", screen.nongduGeShi(1234.5f, "A", "NOW"));
        assertEquals("123.5", screen.nongduGeShi(123.456f, "A", "NOW"));
        assertEquals("1.235", screen.nongduGeShi(1.23456f, "A", "NOW"));
        assertEquals("1.235", screen.nongduGeShi(1.23456f, "N", "SET"));
        assertEquals("1.23", screen.nongduGeShi(1.23456f, "B", "SET"));
        // A meter flow keeps the decimals its range allows: 50 mL/min full scale gives two.
        ChannelSettings meterA = new ChannelSettings();
        meterA.setRatio(50);
        GasTable.itemsById.put(34, meterA);
        assertEquals("12.35", screen.nongduGeShi(12.3456f, "A", "NOWL"));
        // Without the meter's range, one decimal.
        assertEquals("12.3", screen.nongduGeShi(12.3456f, "B", "NOWL"));
    }

    private void enterGasA(String source, String output) {
        click(R.id.Alayout);
        ((EditText) inLatestDialog(R.id.editText1)).setText(source);
        ((EditText) inLatestDialog(R.id.editText2)).setText(output);
        inLatestDialog(R.id.queding).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gasSettingsRedrawThePanelsAndSurviveARestart() throws InterruptedException {
        startConnected();

        // 0.01 of 200 ppm would need A below 2 % of its meter's range
        enterGasA("200", "0.01");
        assertEquals(app.getString(R.string.XiShiBiTaiGaoWuFaPeiZhi), ShadowToast.getTextOfLatestToast());
        inLatestDialog(R.id.fanhui).performClick();
        enterGasA("200", "20");

        assertEquals(app.getString(R.string.Ayuan) + "：200.0ppm", ((TextView) screen.findViewById(R.id.AnameYuan)).getText().toString());
        assertEquals(app.getString(R.string.Achu) + "：20.0ppm", ((TextView) screen.findViewById(R.id.AnameShu)).getText().toString());
        ZiYouPeiQiActivity.channelA.setSettingConcentration(0);
        ZiYouPeiQiActivity.channelA.setMeasuredConcentration(0);
        endPolling();

        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        assertEquals(20f, ZiYouPeiQiActivity.channelA.getSettingConcentration(), 0f);
        assertEquals(200f, ZiYouPeiQiActivity.channelA.getMeasuredConcentration(), 0f);
        assertEquals(app.getString(R.string.Achu) + "：20.0ppm", ((TextView) screen.findViewById(R.id.AnameShu)).getText().toString());
    }

    /** The set-point frames the screen sends for the current A/B/N settings. */
    private byte[][] setPoints() {
        Map<String, Float> split = screen.calculateFlowSplit(
                ZiYouPeiQiActivity.channelA.getSettingConcentration(), ZiYouPeiQiActivity.channelA.getMeasuredConcentration(),
                ZiYouPeiQiActivity.channelB.getSettingConcentration(), ZiYouPeiQiActivity.channelB.getMeasuredConcentration(),
                GasTable.itemsById.get(0x22).getRatio(), GasTable.itemsById.get(0x21).getRatio(),
                GasTable.itemsById.get(0x20).getRatio(), ZiYouPeiQiActivity.gasN.getSettingConcentration());
        return new byte[][]{
                CommandFrames.buildFlowFrame((byte) 0x22, split.get("AL")),
                CommandFrames.buildFlowFrame((byte) 0x21, ZiYouPeiQiActivity.channelB.isPassed() ? split.get("BL") : 0),
                CommandFrames.buildFlowFrame((byte) 0x20, split.get("NL"))};
    }

    /** Waits until the frames reached the instrument and the poll loop has gone on to read the live flows. */
    private void waitForFrames(int from, byte[]... expected) {
        waitFor(() -> {
            List<byte[]> frames = framesSince(from);
            int last = -1;
            for (byte[] frame : expected) {
                int at = indexOf(frames, frame);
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

    @Test
    public void startSendsTheSplitAndStopSendsZeroFlows() {
        startConnected();
        ZiYouPeiQiActivity.gasN.setSettingConcentration(1);
        int before = gmx.frames.size();

        click(R.id.StartOrStop);
        byte[][] split = setPoints();
        waitForFrames(before, split);
        assertEquals(R.drawable.bt_stop2, background(screen.findViewById(R.id.StartOrStop)));

        int running = gmx.frames.size();
        click(R.id.StartOrStop);
        waitForFrames(running, zeroFlows());
        assertEquals(R.drawable.bt_start2, background(screen.findViewById(R.id.StartOrStop)));
        assertEquals(0, ZiYouPeiQiActivity.pendingCount);
    }

    @Test
    public void nextMixesTheFollowingPlanRowUntilTheLast() {
        ZiYouPeiQiActivity.fangAnList.add(row(10, 1));
        ZiYouPeiQiActivity.fangAnList.add(row(20, 1));
        startConnected();
        pick((ListView) screen.findViewById(R.id.listView), 0);
        click(R.id.StartOrStop);
        waitForFrames(0, setPoints());
        int first = gmx.frames.size();

        click(R.id.Next);
        assertEquals(1, ZiYouPeiQiActivity.currentIndex);
        assertEquals(20f, ZiYouPeiQiActivity.channelA.getSettingConcentration(), 0f);
        waitForFrames(first, setPoints());

        click(R.id.Next);
        assertEquals(app.getString(R.string.MeiYouXiaYiGeLe), ShadowToast.getTextOfLatestToast());
    }
}
