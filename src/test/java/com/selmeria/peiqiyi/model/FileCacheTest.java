/*
 * Checks where FileCache writes and reads its JSON files on external storage. Plan records go to
 * GMX/System/<serialCode>, one file per plan name, replaced when saved again, and the listing
 * skips subfolders and short names. The cache and alarm readers return the last saved record, or
 * null once GasTable.activeScreen points at a screen that saved nothing or the cache folder cannot
 * be made. Each test sets the serial code and screen first, as FileCache takes both from static
 * GasTable fields.
 */
package com.selmeria.peiqiyi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

    @Before
    public void setUp() {
        // Storage is marked mounted first, since every test here writes under the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GasTable.serialCode = "2001";
        GasTable.activeScreen = 2;
    }

    @Test
    public void planFileIsNamedAfterThePlanAndReplacedOnSave() throws Exception {
        FileCache.saveSystemRecord(new JSONObject().put("FangAnName", "plan1").put("rows", 1));
        // The second save under plan1 replaces the first, so the file reads back rows 2 and the
        // file count stays at two.
        FileCache.saveSystemRecord(new JSONObject().put("FangAnName", "plan1").put("rows", 2));
        FileCache.saveSystemRecord(new JSONObject().put("FangAnName", "plan2").put("rows", 3));
        // A subfolder beside the plan files must not be listed: the two files counted are
        // plan1.txt and plan2.txt.
        new File(Environment.getExternalStorageDirectory(), "GMX/System/2001/sub").mkdirs();

        List<File> files = FileCache.listSystemFiles();

        assertEquals(2, files.size());
        File plan1 = new File(Environment.getExternalStorageDirectory(), "GMX/System/2001/plan1.txt");
        assertEquals(2, new JSONObject(FileCache.readFirstLine(plan1)).getInt("rows"));
    }

    @Test
    public void listSkipsNamesOfFourCharactersOrFewer() throws Exception {
        // An empty plan name gives the file ".txt", four characters, which the list skips; "a.txt"
        // has five and is kept.
        FileCache.saveSystemRecord(new JSONObject().put("FangAnName", ""));
        FileCache.saveSystemRecord(new JSONObject().put("FangAnName", "a"));

        List<File> files = FileCache.listSystemFiles();

        assertEquals(1, files.size());
        assertEquals("a.txt", files.get(0).getName());
    }

    @Test
    public void recordsAndAlarmsAreReadBackFromTheFolderOfTheActiveScreen() throws Exception {
        FileCache.saveErrorLog(new JSONObject().put("time", "2024-01-01 10:00:01").put("ErrorMsg", "N路：x"));
        FileCache.saveCache(new JSONObject().put("time", "2024-01-01 10:00:00").put("SN", "2001"));

        // Both readers give back the record saved while screen 2 was active.
        assertEquals("2001", FileCache.readCacheJson().getString("SN"));
        assertEquals("N路：x", FileCache.readErrorJson().getString("ErrorMsg"));

        // Screen 1 has nothing saved, so both readers give null rather than throwing.
        GasTable.activeScreen = 1;
        assertNull(FileCache.readCacheJson());
        assertNull(FileCache.readErrorJson());

        // a cache folder that cannot be made (a file in its place) holds no alarm
        GasTable.serialCode = "2002";
        // The plain file takes the name the cache folder of serial 2002 would have.
        new File(Environment.getExternalStorageDirectory(), "GMX/Cache/2002").createNewFile();
        assertNull(FileCache.readErrorJson());
    }
}
