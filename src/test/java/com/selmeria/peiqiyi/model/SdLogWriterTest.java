/*
 * Checks that SdLogWriter.saveToSdCard returns true and appends each JSON record as a line of its
 * own to a daily text file under GMX/AlarmLog/<serialCode>/<year and month>/, named by the full
 * date.
 */
package com.selmeria.peiqiyi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdLogWriterTest {

    @Test
    public void appendsOneLinePerAlarmToTheDailyFileOfTheInstrument() throws Exception {
        // Storage must be reported mounted, as the log is written under the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GasTable.serialCode = "2001";
        JSONObject first = new JSONObject().put("错误码", "H");
        JSONObject second = new JSONObject().put("错误码", "ZJ");

        assertTrue(SdLogWriter.saveToSdCard(first));
        // The second call appends to the same daily file instead of replacing it.
        assertTrue(SdLogWriter.saveToSdCard(second));

        Date now = new Date();
        File log = new File(Environment.getExternalStorageDirectory(), "GMX/AlarmLog/2001/"
                + new SimpleDateFormat("yyyy年MM月").format(now) + "/"
                + new SimpleDateFormat("yyyy年MM月dd日").format(now) + ".txt");
        // Lines keep the order of the calls; trim drops whitespace left around each record.
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        assertEquals("H", new JSONObject(lines.get(0).trim()).getString("错误码"));
        assertEquals("ZJ", new JSONObject(lines.get(1).trim()).getString("错误码"));
    }
}
