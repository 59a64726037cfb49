/*
 * Robolectric test of FileChooserDialog's row highlighting. Three empty plan files are placed in
 * the serial code's folder and the dialog is opened on a bare Activity. The test then checks that
 * a repeated tap and a long-press delete both leave no row highlighted and no file selected.
 */
package com.selmeria.peiqiyi.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileChooserDialogTest {

    /**
     * Each row's background must be a ColorDrawable for the cast; white means not highlighted.
     */
    private static void assertNothingHighlighted(ListView list) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals(Color.WHITE, ((ColorDrawable) adapter.getView(i, null, list).getBackground()).getColor());
        }
    }

    private static void tap(ListView list, int position) {
        // The item click listener is called directly with a freshly made row view, which bypasses
        // touch handling.
        list.getOnItemClickListener().onItemClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void highlightFollowsTheSelectionAfterDeselectAndDelete() throws IOException {
        // External storage is marked mounted before the folder is made under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GasTable.serialCode = "GMX0001";
        File folder = new File(Environment.getExternalStorageDirectory(), "GMX/System/GMX0001");
        folder.mkdirs();
        for (String name : new String[] {"plan1.txt", "plan2.txt", "plan3.txt"}) {
            new File(folder, name).createNewFile();
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FileChooserDialog(activity, new Handler(Looper.getMainLooper())).show();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(R.id.listView12);

        tap(list, 2);
        // Tapping the selected row a second time deselects it.
        tap(list, 2);
        assertNothingHighlighted(list);

        tap(list, 1);
        // Row 1 is selected, then row 0 is deleted. Running the main looper lets the posted
        // refresh finish, leaving 2 rows, none highlighted, and the open button then reports that
        // no file is selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.queding).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        assertNothingHighlighted(list);
        chooser.findViewById(R.id.button2).performClick();
        assertEquals(activity.getString(R.string.WeiXuanZhongWenJian), ShadowToast.getTextOfLatestToast());
    }
}
