/*
 * Robolectric tests of GasDialog in its "A" and "N" modes. setUp gives GasTable.itemsById three
 * meters that have only a full scale set, and seeds the static A, B and N maxima. Each test fills
 * a static channel, enters values, confirms and runs the main looper. It then checks the message
 * codes sent to the handler, the channel fields and the recomputed maximum.
 */
package com.selmeria.peiqiyi.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.ChannelSettings;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GasDialogTest {

    private Activity activity;
    private PreferenceStore prefs;
    /**
     * Collects the what code of every message the dialog sends, in the order they arrive.
     */
    private final List<Integer> sent = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            sent.add(msg.what);
        }
    };

    /**
     * Only the full scale is set, so the dialog's limits can come only from that value.
     */
    private static ChannelSettings meter(float gain) {
        ChannelSettings meter = new ChannelSettings();
        meter.setFullScale(gain);
        return meter;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = new PreferenceStore(activity, "PeiQiYi");
        // The 100 mL/min meter is the one the first test's comment calls A's own; the other two
        // have full scale 5000.
        GasTable.itemsById.put(34, meter(100));
        GasTable.itemsById.put(33, meter(5000));
        GasTable.itemsById.put(32, meter(5000));
        ZiYouPeiQiActivity.aMax = 1000;
        ZiYouPeiQiActivity.bMax = 0;
        ZiYouPeiQiActivity.nMax = 5000;
    }

    private Dialog open(String mode) {
        new GasDialog(activity, handler, prefs, mode, false).show();
        return ShadowDialog.getLatestDialog();
    }

    private void confirm(Dialog dialog) {
        dialog.findViewById(R.id.queding).performClick();
        // Confirming posts messages, and idling the main looper delivers them to the handler
        // before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sourceUsesItsOwnMeterAndCarrierAndKeepsAnUntypedValue() {
        ChannelReading a = ZiYouPeiQiActivity.channelA;
        a.setName("SO2");
        a.setIndex(1); // Ar carrier, picked in GasSelectDialog
        a.setUsed(true);
        a.setSourceUnit(0);
        a.setOutputUnit(0);
        a.setFactor(2.86f);
        a.setStructureFactor(0.94f);
        a.setHeatCapacity(0.149f);
        a.setDensity(2.858f);
        a.setMeasuredConcentration(1000);
        a.setSettingConcentration(10);

        Dialog dialog = open("A");
        // Only the unit label changes; the empty field still means the 1000 ppm shown as its hint.
        dialog.findViewById(R.id.unit).performClick();
        confirm(dialog);

        // 10 of 1000 ppm with 5000 mL/min of diluent is 50 mL/min, within A's own 100 mL/min meter.
        assertEquals(Arrays.asList(97), sent);
        assertEquals(1000f, a.getMeasuredConcentration(), 0.01f);
        assertEquals(1, a.getIndex());
        // 1000 ppm is a fraction of 0.001. Using A's structure factor 0.94, heat capacity 0.149
        // and density 2.858, hA works out to 0.3106 × 1.00993 / 0.223203 ≈ 1.405, so aMax ≈ 140.5.
        float inps = 0.001f;
        float ms = 1 - inps;
        float hA = (float) ((0.3106 * (ms * 1.01 + inps * 0.94)) / (ms * 0.125 * 1.784 + inps * 0.149 * 2.858));
        assertEquals(100 * hA, ZiYouPeiQiActivity.aMax, 0.01f);
    }

    @Test
    public void textThatIsNoNumberCountsAsEmpty() {
        ChannelReading a = ZiYouPeiQiActivity.channelA;
        a.setName("CO");
        a.setIndex(0);
        a.setUsed(true);
        a.setSourceUnit(0);
        a.setOutputUnit(0);
        a.setMeasuredConcentration(1000);
        a.setSettingConcentration(10);

        Dialog dialog = open("A");
        ((EditText) dialog.findViewById(R.id.editText2)).setText("."); // the 10 ppm of the hint, as if empty
        confirm(dialog);

        // "." parses as no number, so the setting stays at 10 ppm and the source at 1000, and code
        // 97 is still sent.
        assertEquals(Arrays.asList(97), sent);
        assertEquals(1000f, a.getMeasuredConcentration(), 0.01f);
        assertEquals(10f, a.getSettingConcentration(), 0.01f);
    }

    @Test
    public void diluentTappedAfterAnotherOneIsTheOneUsed() {
        ZiYouPeiQiActivity.gasN.setIndex(2); // He
        Dialog dialog = open("N");
        // Ar's button is tapped after He was the stored choice, and Ar (index 1) is the one kept.
        dialog.findViewById(R.id.radio2).performClick(); // Ar
        ((EditText) dialog.findViewById(R.id.editText2)).setText("1");
        confirm(dialog);

        assertEquals(1, ZiYouPeiQiActivity.gasN.getIndex());
        assertEquals(1f, ZiYouPeiQiActivity.gasN.getSettingConcentration(), 0f);
        // With Ar on the 5000 meter, nMax becomes 5000 × 1.42 = 7100.
        assertEquals(5000 * 1.42f, ZiYouPeiQiActivity.nMax, 0.1f);
    }
}
