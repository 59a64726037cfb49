/*
 * Robolectric test of GasRatioDialog's step-by-step entry with back steps. The only plan row has
 * Ar (index 1) as its N reading, placed in the static group before the dialog opens. The handler
 * keeps the Map sent as msg.obj, and the test checks its A and B sources, N flow and balance-gas
 * index.
 */
package com.selmeria.peiqiyi.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.ReadingMap;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GasRatioDialogTest {

    /**
     * Holds the last Map received as msg.obj, or stays null if nothing is sent.
     */
    private Map<?, ?> sent;

    @Test
    public void balanceGasOfThePlanComesBackWhenTheLastStepIsEnteredAgain() {
        ReadingMap row = new ReadingMap();
        row.putReading("A", new ChannelReading());
        row.putReading("B", new ChannelReading());
        ChannelReading n = new ChannelReading();
        n.setIndex(1); // Ar
        row.putReading("N", n);
        // The dialog reads the static group, so any rows left from other tests are cleared first.
        ZiYouPeiQiActivity.fangAnList.clear();
        ZiYouPeiQiActivity.fangAnList.add(row);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent = (Map<?, ?>) msg.obj;
            }
        };

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new GasRatioDialog(activity, handler).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.editText4);
        View next = dialog.findViewById(R.id.xiayibu);
        input.setText("."); // not a number: the plan's value, as if empty
        next.performClick();
        // Going back from the second step returns to the first, where 150 is then entered for A.
        dialog.findViewById(R.id.fanhui).performClick();
        input.setText("150");
        next.performClick();
        input.setText("250");
        next.performClick();
        // The third step shows the gas choice (kongqi is visible).
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.kongqi).getVisibility());
        dialog.findViewById(R.id.He).performClick();
        // He is tapped, then back is pressed and the step is passed again with no new tap, so the
        // plan's Ar returns and PingHengQi comes out as 1.
        dialog.findViewById(R.id.fanhui).performClick();
        next.performClick();
        input.setText("2");
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(150f, sent.get("Ayuan"));
        assertEquals(250f, sent.get("Byuan"));
        assertEquals(2f, sent.get("Nshu"));
        assertEquals(1f, sent.get("PingHengQi"));
    }
}
