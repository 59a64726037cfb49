/*
 * Sorts the shared static list ZiYouPeiQiActivity.fangAnList in place by the set concentration of
 * channel A or channel B, with the other channel as the tiebreak. The static flags aSortOrder and
 * bSortOrder choose each direction and are read during the sort, so set them before calling. Every
 * ReadingMap in the list needs readings under the keys "A" and "B", since getReading returns null
 * for a missing key.
 */
package com.selmeria.peiqiyi.model;

import com.selmeria.peiqiyi.ZiYouPeiQiActivity;

import java.util.Collections;
import java.util.Comparator;

public class ReadingSorter {

    // 0 为升序，其他为降序
    public static int aSortOrder = 0;
    /**
     * Same convention for channel B. Each flag also sets the tiebreak direction when the other
     * channel is the primary key.
     */
    public static int bSortOrder = 0;

    public static void sortByA() {
        Collections.sort(ZiYouPeiQiActivity.fangAnList, new Comparator<ReadingMap>() {
            @Override
            public int compare(ReadingMap o1, ReadingMap o2) {

                if (aSortOrder == 0) {
                    // The primary key compares exact float values with Float.compare. The
                    // descending branch below swaps the arguments instead of negating the result.
                    if (o1.getReading("A").getSettingConcentration() != o2.getReading("A").getSettingConcentration()) {
                        return Float.compare(o1.getReading("A").getSettingConcentration(), o2.getReading("A").getSettingConcentration());
                    } else {
                        // The tiebreak truncates to hundredths: 1.234 and 1.239 both become 123
                        // and compare equal. Because Collections.sort is stable, such rows keep
                        // their prior order.
                        if (bSortOrder == 0)
                            return (int) (o1.getReading("B").getSettingConcentration() * 100) - (int) (o2.getReading("B").getSettingConcentration() * 100);
                        else
                            return (int) (o2.getReading("B").getSettingConcentration() * 100) - (int) (o1.getReading("B").getSettingConcentration() * 100);
                    }
                } else {
                    if (o1.getReading("A").getSettingConcentration() != o2.getReading("A").getSettingConcentration()) {
                        return Float.compare(o2.getReading("A").getSettingConcentration(), o1.getReading("A").getSettingConcentration());
                    } else {
                        if (bSortOrder == 0)
                            return (int) (o1.getReading("B").getSettingConcentration() * 100) - (int) (o2.getReading("B").getSettingConcentration() * 100);
                        else
                            return (int) (o2.getReading("B").getSettingConcentration() * 100) - (int) (o1.getReading("B").getSettingConcentration() * 100);
                    }
                }
            }

        });

    }

    /**
     * Mirror of sortByA, with channel B as the primary key and channel A as the tiebreak.
     */
    public static void sortByB() {
        Collections.sort(ZiYouPeiQiActivity.fangAnList, new Comparator<ReadingMap>() {
            @Override
            public int compare(ReadingMap o1, ReadingMap o2) {

                if (bSortOrder == 0) {
                    if (o1.getReading("B").getSettingConcentration() != o2.getReading("B").getSettingConcentration()) {
                        return Float.compare(o1.getReading("B").getSettingConcentration(), o2.getReading("B").getSettingConcentration());
                    } else {
                        // Same hundredths truncation for the channel A tiebreak. Descending order
                        // swaps the operands of the subtraction.
                        if (aSortOrder == 0)
                            return (int) (o1.getReading("A").getSettingConcentration() * 100) - (int) (o2.getReading("A").getSettingConcentration() * 100);
                        else
                            return (int) (o2.getReading("A").getSettingConcentration() * 100) - (int) (o1.getReading("A").getSettingConcentration() * 100);
                    }
                } else {
                    if (o1.getReading("B").getSettingConcentration() != o2.getReading("B").getSettingConcentration()) {
                        return Float.compare(o2.getReading("B").getSettingConcentration(), o1.getReading("B").getSettingConcentration());
                    } else {
                        if (aSortOrder == 0)
                            return (int) (o1.getReading("A").getSettingConcentration() * 100) - (int) (o2.getReading("A").getSettingConcentration() * 100);
                        else
                            return (int) (o2.getReading("A").getSettingConcentration() * 100) - (int) (o1.getReading("A").getSettingConcentration() * 100);
                    }
                }
            }

        });

    }

}
