/*
 * Robolectric tests that drive the plan-group (方案) jobs of ZiYouPeiQiActivity through taps, swipes
 * and dialogs, and check the screen, the static fields of ZiYouPeiQiActivity and the plan files on
 * external storage. Every test follows the same order: setUp starts the MakerServer with serve,
 * calls freshStart and sets the serial code. The test then opens the screen, usually after filling
 * the group and making it look connected, and acts on it. tearDown closes the screen if one was
 * opened and stops the server. The group list, the current index and the live channels are static,
 * so a helper that fills them must run before open() builds the screen.
 */
package com.selmeria.peiqiyi;

import static com.selmeria.peiqiyi.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.server.MakerServer;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The plan-group jobs of the main screen (方案: show, pick, add, edit, delete, sort, rename, open, sources). */
@RunWith(RobolectricTestRunner.class)
public class ZiYouPlanGroupsTest {

    /**
     * Used only to resolve string resources, so the label and toast checks do not depend on the
     * language.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MakerServer server = new MakerServer();
    /**
     * Stays null until open() runs; tearDown checks for null so it never tries to close a screen
     * that was never built.
     */
    private ZiYouPeiQiActivity screen;

    @Before
    public void setUp() throws Exception {
        serve(server, 13);
        freshStart();
        // The serial code is the folder segment under GMX/System, which is why planFile builds
        // paths with 2306015.
        GasTable.serialCode = "2306015";
    }

    @After
    public void tearDown() throws InterruptedException {
        if (screen != null) {
            close(screen);
        }
        server.stop();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, and idle() then runs any
        // work the screen posted while starting.
        screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
        idle();
    }

    /**
     * The screen with group "G" of these rows in memory and the default A/B settings (10 ppm each)
     * at 1 SL/min, the group shown by a swipe to the right.
     */
    private void openGroup(ReadingMap... rows) {
        // The static name and rows are set before the activity is built, but the group only shows
        // on screen after the right swipe at the end.
        ZiYouPeiQiActivity.fangAnName = "G";
        ZiYouPeiQiActivity.fangAnList.addAll(List.of(rows));
        open();
        // With A and B at their default 10 ppm, this makes the live settings 10/10 ppm at 1
        // SL/min, so a planRow(10, 10, 1) in the group is the row the screen marks as current.
        ZiYouPeiQiActivity.gasN.setSettingConcentration(1);
        swipe(300);
    }

    /** Connected as far as these jobs look (GasTable.connectState); they send the instrument nothing. */
    private void connected() {
        // A connectState of 1 is what these jobs treat as connected; the 500/500/5000 maxima let
        // the tests' 5 to 20 ppm rows through.
        GasTable.connectState = 1;
        ZiYouPeiQiActivity.aMax = 500;
        ZiYouPeiQiActivity.bMax = 500;
        ZiYouPeiQiActivity.nMax = 5000;
    }

    /**
     * A positive dx is a right swipe, which shows the group; a negative dx is a left swipe, which
     * hides it.
     */
    private void swipe(float dx) {
        ListView list = list();
        // Both events hit the same point at y = 50, 50 ms apart, and only x moves, so the list
        // sees one horizontal fling from x = 200 to 200 + dx.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200 + dx, 50, 0));
        idle();
    }

    /** Types the name into the open PlanNameDialog and confirms. */
    private static void enterName(String name) {
        ((EditText) inLatestDialog(R.id.editText3)).setText(name);
        // An empty name does not close the dialog; it raises a toast instead, so the next
        // enterName still finds the name field in the latest dialog.
        tap(inLatestDialog(R.id.queding));
    }

    private ListView list() {
        return screen.findViewById(R.id.listView);
    }

    private View rowView(int position) {
        // A fresh view is made from the adapter for each call, so it reflects the adapter's state
        // at that moment whether or not the row is on screen.
        return list().getAdapter().getView(position, null, list());
    }

    private int rowColor(int position) {
        // The text colour marks the current row: the asserts expect green for the current row and
        // white for the others.
        return ((TextView) rowView(position).findViewById(R.id.textView0)).getCurrentTextColor();
    }

    private static File planFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "GMX/System/2306015/" + name + ".txt");
    }

    private static float a(int row) {
        // Reads A's set concentration of one row in the in-memory group, not the value on screen.
        return ZiYouPeiQiActivity.fangAnList.get(row).getReading("A").getSettingConcentration();
    }

    @Test
    public void swipeLeftHidesTheGroupAndSwipeRightShowsItWithTheMatchingRowMarked() {
        // The live settings of 10/10/1 equal the second row, so once the group is shown that row
        // becomes current.
        openGroup(planRow(5, 5, 1), planRow(10, 10, 1));

        // A left swipe empties the list and clears the group name label.
        swipe(-300);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("", text(screen, R.id.msg));

        swipe(300);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("G", text(screen, R.id.msg));
        assertEquals(1, ZiYouPeiQiActivity.currentIndex);
        assertEquals(Color.WHITE, rowColor(0));
        assertEquals(Color.GREEN, rowColor(1));
    }

    @Test
    public void tappingARowMakesItCurrent() {
        openGroup(planRow(5, 5, 1), planRow(20, 15, 2));

        // Picking row 1 copies its values into the output labels, each with one decimal and a
        // full-width colon: 20 and 15 ppm, 2 SL/min.
        pick(list(), 1);

        assertEquals(1, ZiYouPeiQiActivity.currentIndex);
        assertEquals(app.getString(R.string.Achu) + "：20.0ppm", text(screen, R.id.AnameShu));
        assertEquals(app.getString(R.string.Bchu) + "：15.0ppm", text(screen, R.id.BnameShu));
        assertEquals(app.getString(R.string.ShuChuLiuLiang) + "：2.0SL/min", text(screen, R.id.NnameShu));
        assertEquals(Color.GREEN, rowColor(1));
    }

    @Test
    public void addAsksANameThenAppendsTheCurrentSettingsIfTheMetersCanMixThem() {
        // No group is open, so the first tianjia tap asks for a name instead of adding a row.
        connected();
        open();
        ZiYouPeiQiActivity.gasN.setSettingConcentration(1);

        tap(screen, R.id.tianjia);
        enterName("");
        assertEquals(app.getString(R.string.WeiShuRuMingCheng), ShadowToast.getTextOfLatestToast());
        enterName("G2");
        assertEquals("G2", text(screen, R.id.msg));
        // After naming, tianjia2 marks add mode; the next tap appends the live 10/10/1 and the
        // icon goes back to tianjia.
        assertEquals(R.drawable.tianjia2, background(screen.findViewById(R.id.tianjia)));

        tap(screen, R.id.tianjia);
        assertEquals(1, ZiYouPeiQiActivity.fangAnList.size());
        assertEquals(10f, a(0), 0f);
        assertEquals(R.drawable.tianjia, background(screen.findViewById(R.id.tianjia)));

        // A new group saves the previous one; A above its source cannot be mixed.
        tap(screen, R.id.tianjia);
        // Naming G3 writes G2 to G2.txt before G3 starts empty.
        enterName("G3");
        assertTrue(planFile("G2").exists());
        // With A at 200 ppm the settings cannot be mixed, so the tap only raises the toast and G3
        // gets no row.
        ZiYouPeiQiActivity.channelA.setSettingConcentration(200);
        tap(screen, R.id.tianjia);
        assertEquals(app.getString(R.string.PeiQiFangAnBuHeLiWuFaPeiZhi), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ZiYouPeiQiActivity.fangAnList.size());
    }

    @Test
    public void leavingEditModeSavesTheGroupFile() {
        connected();
        openGroup(planRow(5, 5, 1));

        // The first bianji tap enters edit mode 1 and shows the edit buttons, but nothing is
        // written to disk yet.
        tap(screen, R.id.bianji);
        assertEquals(1, ZiYouPeiQiActivity.planEditMode);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bianjiButtons).getVisibility());
        assertFalse(planFile("G").exists());

        // The second tap returns to mode 0, and only then does G.txt appear.
        tap(screen, R.id.bianji);
        assertEquals(0, ZiYouPeiQiActivity.planEditMode);
        assertEquals(View.GONE, screen.findViewById(R.id.bianjiButtons).getVisibility());
        assertTrue(planFile("G").exists());
    }

    @Test
    public void deleteModeNumbersTheRowsAndARowDeleteKeepsTheCurrentRow() {
        connected();
        // The live 10/10/1 matches the middle row, so the current index starts at 1.
        openGroup(planRow(5, 5, 1), planRow(10, 10, 1), planRow(20, 20, 1));

        tap(screen, R.id.bianji);
        // Delete mode is edit mode 2; each row shows its delete area with a 1-based number, so the
        // third row reads "3".
        tap(screen, R.id.delete);
        assertEquals(2, ZiYouPeiQiActivity.planEditMode);
        assertEquals(View.VISIBLE, rowView(2).findViewById(R.id.deleteLayout).getVisibility());
        assertEquals("3", ((TextView) rowView(2).findViewById(R.id.delete_ID)).getText().toString());

        // Deleting the current middle row leaves A values [5, 20]; the current index falls to 0
        // and the labels show that row's 5 ppm.
        tap(rowView(1).findViewById(R.id.deleteLayout));
        assertEquals(2, ZiYouPeiQiActivity.fangAnList.size());
        assertEquals(20f, a(1), 0f);
        assertEquals(0, ZiYouPeiQiActivity.currentIndex);
        assertEquals(app.getString(R.string.Achu) + "：5.0ppm", text(screen, R.id.AnameShu));
    }

    @Test
    public void sortButtonsReorderTheGroupFlipTheirArrowAndKeepTheCurrentRow() {
        connected();
        // The A values are 5, 20, 10 and the B values 20, 30, 10; the live 10/10 matches the last
        // row, so the current index is 2.
        openGroup(planRow(5, 20, 1), planRow(20, 30, 1), planRow(10, 10, 1));
        assertEquals(2, ZiYouPeiQiActivity.currentIndex);
        tap(screen, R.id.bianji);

        // The first A tap sorts by A descending to 20, 10, 5 and shows asheng. The current 10/10
        // row moves to index 1.
        tap(screen, R.id.Achange);
        assertEquals(R.drawable.asheng, background(screen.findViewById(R.id.Achange)));
        assertEquals(20f, a(0), 0f);
        assertEquals(5f, a(2), 0f);
        assertEquals(1, ZiYouPeiQiActivity.currentIndex);

        // A second tap on the same button reverses the order to ascending (5, 10, 20) and shows
        // ajiang.
        tap(screen, R.id.Achange);
        assertEquals(R.drawable.ajiang, background(screen.findViewById(R.id.Achange)));
        assertEquals(5f, a(0), 0f);

        // Sorting by B descending gives B 30, 20, 10, so A reads 20, 5, 10 and the current 10/10
        // row stays at index 2, still green.
        tap(screen, R.id.Bchange);
        assertEquals(R.drawable.bsheng, background(screen.findViewById(R.id.Bchange)));
        assertEquals(20f, a(0), 0f);
        assertEquals(10f, a(2), 0f);
        assertEquals(2, ZiYouPeiQiActivity.currentIndex);
        assertEquals(Color.GREEN, rowColor(2));
    }

    @Test
    public void renameRemovesTheOldFileAndTheGroupIsSavedUnderTheNewName() {
        connected();
        openGroup(planRow(10, 10, 1));
        // Entering and leaving edit mode writes G.txt, so the rename below has an old file to
        // remove.
        tap(screen, R.id.bianji);
        tap(screen, R.id.bianji);

        // Tapping the name label opens the name dialog to rename the group.
        tap(screen, R.id.msg);
        enterName("H");
        assertEquals("H", text(screen, R.id.msg));
        assertFalse(planFile("G").exists());

        tap(screen, R.id.caidan);
        // The chooser lists exactly one file, H.txt, so the group is now stored only under its new
        // name; fileList holds the Files the chooser shows.
        ListView files = (ListView) inLatestDialog(R.id.listView12);
        assertEquals(1, files.getAdapter().getCount());
        assertEquals(planFile("H"), ZiYouPeiQiActivity.fileList.get(0));

        // A new group under a saved group's name asks before it takes that name.
        tap(inLatestDialog(R.id.button1));
        tap(screen, R.id.tianjia);
        enterName("H");
        // H.txt already exists, so a new group of that name first asks whether to overwrite it;
        // after confirming, the screen shows H with an empty group.
        assertEquals(app.getString(R.string.FangAnZuYiCunZaiShiFouFuGai), text(inLatestDialog(R.id.say)));
        tap(inLatestDialog(R.id.queding));
        assertEquals("H", text(screen, R.id.msg));
        assertEquals(0, ZiYouPeiQiActivity.fangAnList.size());
    }

    @Test
    public void openLoadsTheSavedGroupBackAndALongPressDeletesAFile() {
        connected();
        // the current settings (10/10 ppm, 1 SL/min) are not in G: add mode, a tap appends them
        openGroup(planRow(5, 5, 1), planRow(20, 15, 2));
        // This tap appends 10/10/1 as G's third row; the next tap asks for a new name, which saves
        // G to G.txt as in the add test.
        tap(screen, R.id.tianjia);
        tap(screen, R.id.tianjia);
        enterName("K");
        tap(screen, R.id.tianjia);

        tap(screen, R.id.caidan);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView files = chooser.findViewById(R.id.listView12);
        // G.txt and K.txt are both on disk by now, so the chooser lists 2 files.
        assertEquals(2, files.getAdapter().getCount());
        chooser.findViewById(R.id.button2).performClick();
        // Opening with no file selected gives a toast and loads nothing.
        assertEquals(app.getString(R.string.WeiXuanZhongWenJian), ShadowToast.getTextOfLatestToast());

        int k = ZiYouPeiQiActivity.fileList.indexOf(planFile("K"));
        // The long-press listener is called directly at K's index from fileList; after the
        // confirm, both the file and its list entry are gone.
        files.getOnItemLongClickListener().onItemLongClick(files, null, k, k);
        tap(inLatestDialog(R.id.queding));
        assertFalse(planFile("K").exists());
        assertEquals(1, files.getAdapter().getCount());

        pick(files, 0);
        // Opening G.txt restores all three rows with their B and N values. It makes row 0 current
        // and also applies that row to the live channels, so channelA reads 5 ppm.
        tap(chooser.findViewById(R.id.button2));
        assertEquals("G", text(screen, R.id.msg));
        assertEquals(3, ZiYouPeiQiActivity.fangAnList.size());
        assertEquals(5f, a(0), 0f);
        assertEquals(20f, a(1), 0f);
        assertEquals(10f, a(2), 0f);
        assertEquals(15f, ZiYouPeiQiActivity.fangAnList.get(1).getReading("B").getSettingConcentration(), 0f);
        assertEquals(2f, ZiYouPeiQiActivity.fangAnList.get(1).getReading("N").getSettingConcentration(), 0f);
        assertEquals(0, ZiYouPeiQiActivity.currentIndex);
        assertEquals(5f, ZiYouPeiQiActivity.channelA.getSettingConcentration(), 0f);
        assertEquals(Color.GREEN, rowColor(0));
    }

    @Test
    public void changeSourcesAppliesTheThreeStepsToEveryRowAndTheLiveChannels() {
        connected();
        openGroup(planRow(5, 5, 1), planRow(20, 15, 2));
        tap(screen, R.id.bianji);

        // In edit mode, yuanqiChange opens a three-step dialog: the A source, the B source, then
        // the diluent flow together with the diluent choice, each step confirmed by xiayibu.
        tap(screen, R.id.yuanqiChange);
        ((EditText) inLatestDialog(R.id.editText4)).setText("200");
        inLatestDialog(R.id.xiayibu).performClick();
        ((EditText) inLatestDialog(R.id.editText4)).setText("300");
        inLatestDialog(R.id.xiayibu).performClick();
        ((EditText) inLatestDialog(R.id.editText4)).setText("3");
        ((RadioButton) inLatestDialog(R.id.Ar)).setChecked(true);
        tap(inLatestDialog(R.id.xiayibu));

        // Every row gets A source 200, B source 300, diluent flow 3 and diluent index 1, the Ar
        // radio button.
        for (ReadingMap row : ZiYouPeiQiActivity.fangAnList) {
            assertEquals(200f, row.getReading("A").getMeasuredConcentration(), 0f);
            assertEquals(300f, row.getReading("B").getMeasuredConcentration(), 0f);
            assertEquals(3f, row.getReading("N").getSettingConcentration(), 0f);
            assertEquals(1, row.getReading("N").getIndex());
        }
        assertEquals(200f, ZiYouPeiQiActivity.channelA.getMeasuredConcentration(), 0f);
        assertEquals(app.getString(R.string.Byuan) + "：300.0ppm", text(screen, R.id.BnameYuan));
        assertEquals(app.getString(R.string.LingQi) + "：Ar", text(screen, R.id.NnameYuan));
        // After the change the group is written to G.txt.
        assertTrue(planFile("G").exists());
    }
}
