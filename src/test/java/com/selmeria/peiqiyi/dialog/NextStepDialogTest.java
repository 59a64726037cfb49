package com.selmeria.peiqiyi.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.ChannelSettings;
import com.selmeria.peiqiyi.model.GasRecord;
import com.selmeria.peiqiyi.model.GasTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * GasTable holds static state shared by every test, so each case starts from the fixture built
 * here and sees only what the dialog changes.
 */
@RunWith(RobolectricTestRunner.class)
public class NextStepDialogTest {
    private final List<Integer> sent = new ArrayList<>();
    private Activity context;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = Robolectric.buildActivity(Activity.class).setup().get();
        // Six SO2 groups of three CO steps each.
        for (int g = 0; g < 6; g++) {
            // All 17 cells of each group are replaced so no record from another test stays; only
            // the first three are used, matching the lengths of 3 set below.
            for (int c = 0; c < 17; c++) {
                GasTable.cells[g][c] = new GasRecord();
                GasTable.cells[g][c].setUsed(c < 3);
            }
        }
        GasTable.x10Length = GasTable.x20Length = GasTable.x40Length = 3;
        GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 3;
        GasTable.stopped = false;
        for (int n = 32; n <= 34; n++) {
            ChannelSettings meter = new ChannelSettings();
            meter.setNumber("202301" + n);
            GasTable.itemsById.put(n, meter);
        }
    }

    private AlertDialog open(int group, int row) {
        GasTable.so2Level = group;
        GasTable.coStep = row;
        // The handler runs on the main looper, so a message reaches sent only after choose idles
        // that looper.
        new NextStepDialog(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                sent.add(msg.what);
            }
        }).showDialog();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(AlertDialog dialog, int radio) {
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        dialog.findViewById(R.id.next).performClick();
        // Robolectric holds posted messages until the looper is idled; without this, sent would
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void passNeedsBothReadingsStoresThemAndStepsThroughTheTable() {
        GasTable.actualConcB = 52.3f;
        GasTable.actualConcA = 0.4f;
        AlertDialog dialog = open(0, 2);
        // Up to 100 ppm the band is the mixed SO2 value ± 5.
        assertEquals("47.3", text(dialog, R.id.low));
        assertEquals("57.3", text(dialog, R.id.high));
        // A click with no radio chosen is refused with a toast and nothing else.
        dialog.findViewById(R.id.next).performClick();
        assertEquals("请先标记当前配气方案", ShadowToast.getTextOfLatestToast());
        // Choosing pass with both boxes empty is refused as well.
        choose(dialog, R.id.radio1);
        assertEquals("请输入仪器检测出的浓度", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.SO2measure)).setText(".");
        ((EditText) dialog.findViewById(R.id.COmeasure)).setText("3");
        // A lone "." is not taken as a number, so no message is sent.
        choose(dialog, R.id.radio1);
        assertTrue(sent.isEmpty());

        ((EditText) dialog.findViewById(R.id.SO2measure)).setText("51");
        ((EditText) dialog.findViewById(R.id.COmeasure)).setText("3");
        choose(dialog, R.id.radio1);
        // The typed readings and the mixed values from actualConcB and actualConcA are stored
        // together; result 1 marks a pass.
        GasRecord cell = GasTable.cells[0][2];
        assertEquals(51f, cell.getSo2Measured(), 0f);
        assertEquals(3f, cell.getCoMeasured(), 0f);
        assertEquals(52.3f, cell.getSo2Real(), 0f);
        assertEquals(0.4f, cell.getCoReal(), 0f);
        assertEquals(1, cell.getResult());
        // The last step of a group moves to the first step of the next one.
        assertEquals(1, GasTable.so2Level);
        assertEquals(0, GasTable.coStep);
        assertEquals(List.of(110), sent);

        // Above 100 ppm the band is ± 5 %; the last step of the last group ends the plan.
        GasTable.actualConcB = 200f;
        // 200 × 0.95 = 190 and 200 × 1.05 = 210, shown with one decimal.
        dialog = open(5, 2);
        assertEquals("190.0", text(dialog, R.id.low));
        assertEquals("210.0", text(dialog, R.id.high));
        ((EditText) dialog.findViewById(R.id.SO2measure)).setText("201");
        ((EditText) dialog.findViewById(R.id.COmeasure)).setText("0");
        choose(dialog, R.id.radio1);
        assertTrue(GasTable.stopped);
    }

    @Test
    public void failCutsTheRestOfTheStepsAndSkipEndsThePlan() {
        // A fail on the second step of group 1 fails the steps from there on in every later group,
        // and each group from here on keeps only one step.
        choose(open(1, 1), R.id.radio2);
        // With three used steps, the fail at (1, 1) gives result 2 to steps 1 and 2 of groups 1 to
        // 5; group 0 and every first step stay 0.
        for (int g = 0; g < 6; g++) {
            for (int c = 0; c < 3; c++) {
                assertEquals(g >= 1 && c >= 1 ? 2 : 0, GasTable.cells[g][c].getResult());
            }
        }
        // Group 0 keeps its three steps and the later groups drop to one, so the plan goes on at
        // step 0 of group 2.
        assertEquals(3, GasTable.x10Length);
        assertEquals(1, GasTable.x20Length);
        assertEquals(1, GasTable.x100Length);
        assertEquals(2, GasTable.so2Level);
        assertEquals(0, GasTable.coStep);
        assertEquals(List.of(110), sent);

        // A fail on the first step of a group fails everything from that group and ends the plan.
        choose(open(4, 0), R.id.radio2);
        assertEquals(2, GasTable.cells[4][0].getResult());
        assertEquals(2, GasTable.cells[5][2].getResult());
        // Group 3, before the failed group, is left alone.
        assertEquals(0, GasTable.cells[3][0].getResult());
        assertTrue(GasTable.stopped);
        assertEquals(List.of(110, 110), sent);

        // Skipping is offered only on the first two steps of a group after the first; it fails
        // the steps from the current one on and keeps the group's passed step.
        assertEquals(View.GONE, open(0, 1).findViewById(R.id.radio3).getVisibility());
        // stopped is cleared so the skip below has to set it itself.
        GasTable.stopped = false;
        // Step 0 of group 2 is marked passed to show that a skip keeps it.
        GasTable.cells[2][0].setResult(1);
        AlertDialog dialog = open(2, 1);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.radio3).getVisibility());
        choose(dialog, R.id.radio3);
        assertEquals(1, GasTable.cells[2][0].getResult());
        assertEquals(2, GasTable.cells[3][0].getResult());
        assertEquals(0, GasTable.cells[1][0].getResult());
        assertTrue(GasTable.stopped);
        // A skip also puts the level back to 0.
        assertEquals(0, GasTable.so2Level);
        assertEquals(List.of(110, 110, 110), sent);
    }
}
