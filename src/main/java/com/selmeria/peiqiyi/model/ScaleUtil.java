package com.selmeria.peiqiyi.model;

public class ScaleUtil {


    /**
     * Scale compensation for the screen density
     * by multiplying the dp
     * by a coefficient chosen from the density
     * and the density dpi
     */
    public static int scaleForDensity(int desiredDp) {
        int scaledDp = desiredDp;
        // Chooses a factor by the density band, and in two bands by densityDpi as well. For
        // example, screenWidth 1900 with density 2 gives 1900/2/950 = 1.0, so 10 becomes 10, or 8
        // when densityDpi is at least 320.
        if(GasTable.density <= 1.0F) {
            scaledDp = (int) (desiredDp * (GasTable.screenWidth/GasTable.density / 950.0F));
        }
        else if(GasTable.density > 1.0F && (GasTable.density <= 2.0F)) {
            if (GasTable.densityDpi >= 320) {
                scaledDp = (int) (desiredDp * 0.85 * (GasTable.screenWidth/GasTable.density / 950.0F));
            }
            else {
                scaledDp = (int) (desiredDp * 1.0 * (GasTable.screenWidth/GasTable.density / 950.0F));
            }
        }else if(GasTable.density > 2.0F && (GasTable.density <= 3.0F)) {
            // This band uses > 320 where the band above uses >= 320, so exactly 320 gets 1.1 here.
            if (GasTable.densityDpi > 320) {
                scaledDp = (int) (desiredDp * 0.85 * (GasTable.screenWidth/GasTable.density / 950.0F));
            } else {
                scaledDp = (int) (desiredDp * 1.1 * (GasTable.screenWidth/GasTable.density / 950.0F));
            }
        }else if(GasTable.density > 3.0F && (GasTable.density <= 4.0F)) {
            scaledDp = (int) (desiredDp * 1.25 * (GasTable.screenWidth/GasTable.density / 950.0F));
        }else {
            // The cast truncates toward zero, so small results round down, possibly to 0.
            scaledDp = (int) (desiredDp * (GasTable.screenWidth/GasTable.density / 950.0F));
        }
        return scaledDp;
    }
}
