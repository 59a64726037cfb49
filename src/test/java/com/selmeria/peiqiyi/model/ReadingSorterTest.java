/*
 * Checks that ReadingSorter reorders the static ZiYouPeiQiActivity.fangAnList by the setting
 * concentration of channel A or B, breaking ties with the other channel. Directions come from the
 * static aSortOrder and bSortOrder fields, 0 sorting up and 1 down as the asserts show, so both
 * are set before each sort.
 */
package com.selmeria.peiqiyi.model;

import static org.junit.Assert.assertEquals;

import com.selmeria.peiqiyi.ZiYouPeiQiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingSorterTest {

    /**
     * Each row holds readings under keys "A" and "B"; only the setting concentration matters to
     * the sort.
     */
    private static void addRow(float a, float b) {
        ReadingMap row = new ReadingMap();
        ChannelReading ra = new ChannelReading();
        ra.setSettingConcentration(a);
        ChannelReading rb = new ChannelReading();
        rb.setSettingConcentration(b);
        row.putReading("A", ra);
        row.putReading("B", rb);
        ZiYouPeiQiActivity.fangAnList.add(row);
    }

    private static String order() {
        StringBuilder s = new StringBuilder();
        for (ReadingMap row : ZiYouPeiQiActivity.fangAnList) {
            s.append(row.getReading("A").getSettingConcentration()).append('/')
                    .append(row.getReading("B").getSettingConcentration()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void sortsByOneChannelAndBreaksTiesByTheOtherEachInItsOwnDirection() {
        // fangAnList is static, so rows left by other tests are cleared first.
        ZiYouPeiQiActivity.fangAnList.clear();
        addRow(2f, 1f);
        addRow(1f, 5f);
        addRow(1f, 7f);

        ReadingSorter.aSortOrder = 0;
        ReadingSorter.bSortOrder = 1;
        // A ascending puts both 1.0 rows first, and B descending orders them 7 before 5.
        ReadingSorter.sortByA();
        assertEquals("1.0/7.0 1.0/5.0 2.0/1.0", order());

        ReadingSorter.aSortOrder = 1;
        ReadingSorter.bSortOrder = 0;
        // B ascending gives 1, 5, 7, whatever A holds.
        ReadingSorter.sortByB();
        assertEquals("2.0/1.0 1.0/5.0 1.0/7.0", order());

        ReadingSorter.bSortOrder = 1;
        // A descending puts 2.0 first; the 1.0 tie is again broken by B descending.
        ReadingSorter.sortByA();
        assertEquals("2.0/1.0 1.0/7.0 1.0/5.0", order());

        // A values a thousandth apart still order by A before B
        ZiYouPeiQiActivity.fangAnList.clear();
        addRow(1.231f, 9f);
        addRow(1.239f, 1f);
        addRow(1.231f, 5f);
        ReadingSorter.aSortOrder = 0;
        ReadingSorter.bSortOrder = 0;
        ReadingSorter.sortByA();
        // 1.231 and 1.239 differ only in the third decimal, yet A still decides before B.
        assertEquals("1.231/5.0 1.231/9.0 1.239/1.0", order());
    }
}
