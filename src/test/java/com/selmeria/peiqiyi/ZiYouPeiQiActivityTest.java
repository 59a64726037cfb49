package com.selmeria.peiqiyi;

import static com.selmeria.peiqiyi.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.ChannelSettings;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.server.MakerServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        serve(server, 13);
        freshStart();
        ZiYouPeiQiActivity.channelB.setUsed(false);
        // Constructed but not set up. This is enough for calculateFlowSplit, findRecordIndex and
        // nongduGeShi, and tearDown still has a screen to close whether or not a test replaced it.
        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).get();
    }

    @After
    public void tearDown() throws InterruptedException {
        close(screen);
        server.stop();
    }

    /** The screen as the app starts it, with the service it asks for and the instrument connected. */
    private void startConnected() {
        screen = launch(ZiYouPeiQiActivity.class);
        shadowOf(app).grantPermissions(ZiYouPeiQiActivity.requiredPermissions);
        gmx = StandInInstrument.putInRange();
        connect(screen, gmx);
    }

    @Test
    public void connectReadsTheInstrumentAndDisconnectsOnRequest() {
        startConnected();

        assertEquals(1, GasTable.connectState);
        assertEquals(R.drawable.bt_lianjie2, background(screen.findViewById(R.id.connect)));
        PreferenceStore prefs = new PreferenceStore(app, "PeiQiYi");
        // Connecting stores the A and N meter ranges under keys that start with the serial.
        assertEquals(500f, prefs.readFloat("2306015Amax"), 0f);
        assertEquals(5000f, prefs.readFloat("2306015Nmax"), 0f);
        assertEquals("OK", text(screen, R.id.baojing));
        assertEquals(R.drawable.voltage5, background(screen.findViewById(R.id.dianliang)));
        assertTrue(text(screen, R.id.Flow_now).endsWith("SL/min"));

        tap(screen, R.id.connect);
        tap(inLatestDialog(R.id.queding));
        assertEquals(0, GasTable.connectState);
        assertEquals(R.drawable.bt_lianjie, background(screen.findViewById(R.id.connect)));
        assertFalse(gmx.connected());

        pickInstrument(screen, gmx);
        // meterSetupDone is private and read by reflection.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "meterSetupDone")); // its poll loop runs again
        assertEquals(1, GasTable.connectState);
        assertTrue(gmx.connected());
    }

    /**
     * Every accepted split here reports Change 2; refused ones report 0. Flows are in mL/min,
     * compared to a hundredth.
     */
    private static void assertSplit(Map<String, Float> split, float a, float b, float n, float out) {
        assertEquals(2f, split.get("Change"), 0f);
        assertEquals(a, split.get("AL"), 0.01f);
        assertEquals(b, split.get("BL"), 0.01f);
        assertEquals(n, split.get("NL"), 0.01f);
        assertEquals(out, split.get("OutL"), 0.01f);
    }

    /**
     * The arguments are, in order, A's setting and source, B's setting and source, the A, B and N
     * meter ranges, and the total in SL/min. Second case: at 450 A would need 225, above 210,
     * while at 400 it needs 200. Third case: 2 % of 520 is 10.4, and at 1000 A gets 10, at 1050 it
     * gets 10.5.
     */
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
        // B joins the mix for the first two refusals.
        ZiYouPeiQiActivity.channelB.setUsed(true);
        // A 60 % and B 50 % of their sources leave nothing for the diluent.
        Map<String, Float> noDiluent = screen.calculateFlowSplit(60, 100, 50, 100, 2000, 2000, 5000, 1);
        assertEquals(0f, noDiluent.get("Change"), 0f);
        assertEquals(0f, noDiluent.get("NL"), 0f);
        // A 0.1 % needs more than the meters' 4500 mL/min; the diluent's full 5000 would put B
        // (9.9 %) at 550 mL/min through its 100 mL/min meter.
        GasTable.itemsById.put(32, new ChannelSettings());
        GasTable.itemsById.get(32).setRange(5000);
        assertEquals(0f, screen.calculateFlowSplit(0.1f, 100, 9.9f, 100, 250, 100, 5000, 1).get("Change"), 0f);
        // Half of the source through a 1 mL/min meter: no total between 100 and 1000 fits.
        ZiYouPeiQiActivity.channelB.setUsed(false);
        assertEquals(0f, screen.calculateFlowSplit(50, 100, 0, 0, 1, 1, 5000, 1).get("Change"), 0f);
        // The source itself, undiluted, is allowed while it fits A's meter.
        assertSplit(screen.calculateFlowSplit(100, 100, 0, 0, 2000, 2000, 5000, 1), 1000, 0, 0, 1000);
    }

    /** A plan row of channel A alone. */
    private static ReadingMap row(float aSetting, float nSetting) {
        // B is switched off so the row matches channelB left unused in setUp.
        ReadingMap row = planRow(aSetting, 0, nSetting);
        row.getReading("B").setUsed(false);
        return row;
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

        // findRecordIndex gives -2 while no plan is active and the index of the last row equal to
        // the current settings once one is, here 2 rather than 0. It gives -1 when no row matches,
        // and -2 again once A's source differs from the plan's.
        assertEquals(-2, screen.findRecordIndex());
        // fangAnActive is private and set by reflection.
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
        // Current values in these cases keep four significant digits: 1234.5 gives 1235, 123.456
        // gives 123.5 and 1.23456 gives 1.235, while a B setting keeps two decimals.
        assertEquals("1235", screen.nongduGeShi(1234.5f, "A", "NOW"));
        assertEquals("123.5", screen.nongduGeShi(123.456f, "A", "NOW"));
        assertEquals("1.235", screen.nongduGeShi(1.23456f, "A", "NOW"));
        assertEquals("1.235", screen.nongduGeShi(1.23456f, "N", "SET"));
        assertEquals("1.23", screen.nongduGeShi(1.23456f, "B", "SET"));
        // A meter flow keeps the decimals its range allows: 50 mL/min full scale gives two.
        ChannelSettings meterA = new ChannelSettings();
        meterA.setRange(50);
        // Item 34 is 0x22, the meter whose range setPoints passes as A's.
        GasTable.itemsById.put(34, meterA);
        assertEquals("12.35", screen.nongduGeShi(12.3456f, "A", "NOWL"));
        // Without the meter's range, one decimal.
        assertEquals("12.3", screen.nongduGeShi(12.3456f, "B", "NOWL"));
    }

    private void enterGasA(String source, String output) {
        // editText1 takes A's source concentration and editText2 the output wanted.
        tap(screen, R.id.Alayout);
        ((EditText) inLatestDialog(R.id.editText1)).setText(source);
        ((EditText) inLatestDialog(R.id.editText2)).setText(output);
        tap(inLatestDialog(R.id.queding));
    }

    @Test
    public void gasSettingsRedrawThePanelsAndSurviveARestart() throws InterruptedException {
        startConnected();

        // 0.01 of 200 ppm would need A below 2 % of its meter's range
        enterGasA("200", "0.01");
        assertEquals(app.getString(R.string.XiShiBiTaiGaoWuFaPeiZhi), ShadowToast.getTextOfLatestToast());
        // The refused entry leaves the dialog open, so it is closed before the next attempt.
        inLatestDialog(R.id.fanhui).performClick();
        enterGasA("200", "20");

        assertEquals(app.getString(R.string.Ayuan) + "：200.0ppm", text(screen, R.id.AnameYuan));
        assertEquals(app.getString(R.string.Achu) + "：20.0ppm", text(screen, R.id.AnameShu));
        // The static values are cleared so the new screen can only get 20 and 200 back from
        // storage.
        ZiYouPeiQiActivity.channelA.setSettingConcentration(0);
        ZiYouPeiQiActivity.channelA.setMeasuredConcentration(0);
        // The old poll thread is ended through its running flag before the second screen is built.
        endWorker(screen, "pollRunning", "pollThread");

        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        assertEquals(20f, ZiYouPeiQiActivity.channelA.getSettingConcentration(), 0f);
        assertEquals(200f, ZiYouPeiQiActivity.channelA.getMeasuredConcentration(), 0f);
        assertEquals(app.getString(R.string.Achu) + "：20.0ppm", text(screen, R.id.AnameShu));
    }

    /** The set-point frames the screen sends for the current A/B/N settings. */
    private byte[][] setPoints() {
        // The split is computed from the same static settings and meter ranges the screen uses,
        // with gasN's setting as the total. B's flow is zero whenever channelB is unused.
        Map<String, Float> split = screen.calculateFlowSplit(
                ZiYouPeiQiActivity.channelA.getSettingConcentration(), ZiYouPeiQiActivity.channelA.getMeasuredConcentration(),
                ZiYouPeiQiActivity.channelB.getSettingConcentration(), ZiYouPeiQiActivity.channelB.getMeasuredConcentration(),
                GasTable.itemsById.get(0x22).getRange(), GasTable.itemsById.get(0x21).getRange(),
                GasTable.itemsById.get(0x20).getRange(), ZiYouPeiQiActivity.gasN.getSettingConcentration());
        return flows(split.get("AL"), ZiYouPeiQiActivity.channelB.isUsed() ? split.get("BL") : 0, split.get("NL"));
    }

    @Test
    public void startSendsTheSplitAndStopSendsZeroFlows() {
        startConnected();
        // The total is 1 SL/min.
        ZiYouPeiQiActivity.gasN.setSettingConcentration(1);
        int before = gmx.frames.size();

        tap(screen, R.id.StartOrStop);
        byte[][] split = setPoints();
        waitForFrames(gmx, before, split);
        assertEquals(R.drawable.bt_stop2, background(screen.findViewById(R.id.StartOrStop)));

        int running = gmx.frames.size();
        tap(screen, R.id.StartOrStop);
        waitForFrames(gmx, running, flows(0, 0, 0));
        assertEquals(R.drawable.bt_start2, background(screen.findViewById(R.id.StartOrStop)));
        assertEquals(0, ZiYouPeiQiActivity.runState);
    }

    @Test
    public void nextMixesTheFollowingPlanRowUntilTheLast() {
        ZiYouPeiQiActivity.fangAnList.add(row(10, 1));
        ZiYouPeiQiActivity.fangAnList.add(row(20, 1));
        startConnected();
        // Picking row 0 loads its settings into the channels, so setPoints below reflects that
        // row.
        pick((ListView) screen.findViewById(R.id.listView), 0);
        tap(screen, R.id.StartOrStop);
        // The search starts at frame 0, since no earlier count was taken.
        waitForFrames(gmx, 0, setPoints());
        int first = gmx.frames.size();

        tap(screen, R.id.Next);
        // Next moves currentIndex to 1, loads that row's A setting of 20 and sends its split.
        assertEquals(1, ZiYouPeiQiActivity.currentIndex);
        assertEquals(20f, ZiYouPeiQiActivity.channelA.getSettingConcentration(), 0f);
        waitForFrames(gmx, first, setPoints());

        tap(screen, R.id.Next);
        // On the last row Next only shows a toast.
        assertEquals(app.getString(R.string.MeiYouXiaYiGeLe), ShadowToast.getTextOfLatestToast());
    }
}
