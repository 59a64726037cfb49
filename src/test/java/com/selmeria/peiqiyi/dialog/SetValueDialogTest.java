package com.selmeria.peiqiyi.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetValueDialogTest {
    private final List<Integer> sent = new ArrayList<>();
    private Activity context;

    @Before
    public void setUp() {
        context = Robolectric.buildActivity(Activity.class).setup().get();
        for (int g = 0; g < 6; g++) {
            for (int c = 0; c < 17; c++) {
                GasTable.cells[g][c] = new GasRecord();
            }
        }
        // Meters: N 5000, B (SO2) 500 and A (CO) 200 SmL/min full scale.
        int[] fullScales = {5000, 500, 200};
        for (int n = 0; n < 3; n++) {
            ChannelSettings meter = new ChannelSettings();
            meter.setRange(fullScales[n]);
            GasTable.itemsById.put(32 + n, meter);
        }
        // The 95 % flag stays off unless a case sets it.
        GasTable.topLevelAt95 = 0;
    }

    /** Fills the five boxes and confirms; once the dialog closes, waits for the table thread. */
    private void enter(String... values) throws InterruptedException {
        new SetValueDialog(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                sent.add(msg.what);
            }
        }).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.SO2yuan, R.id.COyuan, R.id.SO2max, R.id.COmax, R.id.LiuLiang};
        for (int n = 0; n < ids.length; n++) {
            ((EditText) dialog.findViewById(ids[n])).setText(values[n]);
        }
        dialog.findViewById(R.id.queding).performClick();
        // The wait is at most 500 × 10 ms, about 5 s; a dialog still showing means the input was
        // refused, and then the loop does not wait.
        for (int wait = 0; wait < 500 && !sent.contains(40) && !dialog.isShowing(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void badNumbersAreRefused() throws InterruptedException {
        // An empty CO source box alone is enough for the refusal toast.
        enter("1000", "", "500", "1000", "2");
        assertEquals("请输入正确的数据", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void tableHasAColumnPerCoStepUpToCoFullScaleAndARowPerSo2Level() throws InterruptedException {
        // These are leftovers of an earlier plan; the new table must drop column 6 and reset the
        // step.
        GasTable.cells[0][6].setUsed(true);
        GasTable.coStep = 3;
        // SO2 source 1000 ppm, CO source 20000 ppm, SO2 FS 500 ppm, CO FS 1000 ppm, 2 SL/min out.
        enter("1000", "20000", "500", "1000", "2");
        assertEquals(List.of(40), sent);
        // 2 SL/min is stored as 2000 SmL/min.
        assertEquals(2000f, GasTable.sumFlow, 0f);
        // CO FS 1000 gives 5 columns: 0, 100, 300, 500 and 1000 ppm, in every SO2 group.
        assertEquals(5, GasTable.x10Length);
        assertEquals(5, GasTable.x100Length);
        float[] co = {0, 100, 300, 500, 1000};
        // The levels are 10, 20, 40, 60, 80 and 100 % of the 500 ppm SO2 full scale.
        float[] so2 = {50, 100, 200, 300, 400, 500};
        for (int g = 0; g < 6; g++) {
            for (int c = 0; c < 17; c++) {
                assertEquals(c < 5, GasTable.cells[g][c].isUsed());
            }
            for (int c = 0; c < 5; c++) {
                assertEquals(co[c], GasTable.cells[g][c].getCoSet(), 0f);
                assertEquals(so2[g], GasTable.cells[g][c].getSo2Set(), 0.01f);
            }
        }
        // 50 ppm SO2 and 100 ppm CO at 2000 SmL/min: 100 of SO2, 10 of CO, the rest N2.
        GasRecord cell = GasTable.cells[0][1];
        assertEquals(1, cell.getFlowState());
        assertEquals(100f, cell.getSo2FlowSet(), 0.01f);
        assertEquals(10f, cell.getCoFlowSet(), 0.01f);
        assertEquals(1890f, cell.getN2FlowSet(), 0.01f);
        assertEquals(2f, cell.getTotalFlow(), 0.001f);
        // 300 ppm SO2 needs 600 SmL/min of SO2, more than its 500 meter: the total is lowered.
        assertEquals(2, GasTable.cells[3][1].getFlowState());
        // At 1.65 SL/min SO2 needs 1650 × 300 / 1000 = 495 SmL/min, within the 500 meter.
        assertEquals(1.65f, GasTable.cells[3][1].getTotalFlow(), 0.001f);
        // The 0 ppm CO column is always marked as feasible.
        assertEquals(1, GasTable.cells[5][0].getFlowState());
        assertEquals(0, GasTable.coStep);
        assertEquals(0, GasTable.so2Level);

        // With the 95 % flag, the top SO2 level is 95 % of full scale.
        GasTable.topLevelAt95 = 1;
        sent.clear();
        enter("1000", "20000", "500", "1000", "2");
        // 0.95 × 500 = 475 ppm in the last group.
        assertEquals(475f, GasTable.cells[5][2].getSo2Set(), 0.01f);
        assertFalse(GasTable.cells[0][6].isUsed());

        // CO FS 20000 fills all 17 columns, the last one at 20000 ppm.
        sent.clear();
        enter("1000", "20000", "500", "20000", "2");
        assertEquals(17, GasTable.x100Length);
        assertTrue(GasTable.cells[5][16].isUsed());
        assertEquals(20000f, GasTable.cells[5][16].getCoSet(), 0f);
    }
}
