/*
 * Fills the static GasTable cells with SO2 and CO readings, exports them twice with
 * ReportExporter.exportExcel and reads the second workbook back with jxl. The file goes to a
 * folder per instrument and month. Each SO2 level takes eight rows starting at row 2 + 8 × level,
 * one column per step starting at column 1, and the level's mixed value, reading, CO reading,
 * error and two verdicts sit at rows 0, 2, 3, 4, 5 and 6 of its block.
 */
package com.selmeria.peiqiyi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportExporterTest {

    /**
     * The CO reading 1.26 is the same everywhere and shows as "1.3", rounded to one decimal.
     */
    private static void step(int level, int step, float so2Mixed, float so2Read, int phase) {
        GasRecord cell = GasTable.cells[level][step];
        cell.setSo2Real(so2Mixed);
        cell.setSo2Measured(so2Read);
        cell.setCoMeasured(1.26f);
        cell.setResult(phase);
    }

    @Test
    public void eachLevelGetsEightRowsWithTheSo2ErrorAndItsVerdict() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GasTable.serialCode = "2306015";
        // The cells are static, so every cell is replaced to clear readings left by other tests.
        for (int g = 0; g < 6; g++) {
            for (int c = 0; c < 17; c++) {
                GasTable.cells[g][c] = new GasRecord();
            }
        }
        // Up to 100 ppm the error is in ppm, above it in percent; ±5 is 合格 either way.
        step(0, 0, 50, 49.5f, 1);
        step(0, 1, 50, 58, 2);
        step(1, 0, 200, 211, 0);
        step(1, 1, 200, 190, 1);
        // The levels end at the first one with no reading: level 3 is not written.
        step(3, 0, 400, 400, 1);
        ReportExporter.exportExcel("report");
        // A second export under the same name keeps report.xls and writes report(1).xls.
        ReportExporter.exportExcel("report");

        File folder = new File(Environment.getExternalStorageDirectory(), "GMX/CO干扰实验原始数据/2306015/"
                + new SimpleDateFormat("yyyy年MM月").format(new Date()));
        assertTrue(new File(folder, "report.xls").exists());
        Sheet sheet = Workbook.getWorkbook(new File(folder, "report(1).xls")).getSheet(0);
        assertEquals("CO干扰实验原始数据", sheet.getName());
        // Level 1's block ends at row 16, so 17 rows shows level 2 has no block and level 3 is not
        // written.
        assertEquals(17, sheet.getRows());
        // A level ends at its first step with no reading.
        assertEquals("", sheet.getCell(3, 4).getContents());
        String[][] expected = {
                {"50.0", "49.5", "1.3", "-0.5", "合格", "通过"},
                {"50.0", "58.0", "1.3", "8.0", "不合格", "未通过"},
                {"200.0", "211.0", "1.3", "5.5%", "不合格", "未通过"},
                {"200.0", "190.0", "1.3", "-5.0%", "合格", "通过"}};
        int[] rows = {2, 2, 10, 10};
        int[] columns = {1, 2, 1, 2};
        for (int n = 0; n < expected.length; n++) {
            int[] lines = {0, 2, 3, 4, 5, 6};
            for (int k = 0; k < lines.length; k++) {
                assertEquals(expected[n][k], sheet.getCell(columns[n], rows[n] + lines[k]).getContents());
            }
        }
    }
}
