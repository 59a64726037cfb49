/*
 * Writes results of the SO2/CO interference test into the folder
 * GMX/CO干扰实验原始数据/<serialCode>/<month>. exportExcel lays out the static grid GasTable.cells, six
 * concentration levels by up to seventeen samples, as a jxl workbook on external storage.
 * saveBitmap stores a Bitmap as a JPEG in the same folder, falling back to the app's files
 * directory when storage is not mounted. Both methods read GasTable.serialCode, so it and the
 * cells must be filled first, and both avoid overwriting by appending (1), (2) and so on to the
 * base name.
 */
package com.selmeria.peiqiyi.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ReportExporter {
    /**
     * Does nothing when external storage is not mounted; unlike saveBitmap, it has no fallback
     * folder. Any exception while building or writing the workbook is logged and swallowed, so
     * callers get no failure signal.
     */
    public static void exportExcel(String filenameBase) {
        String filename;
        String sDStateString = android.os.Environment.getExternalStorageState();
        File sDCardDirPath = android.os.Environment.getExternalStorageDirectory();
        // The month folder uses yyyy年MM月. The timestamp format adds the day and HH:mm:ss for the
        // header cell.
        String folderName = new SimpleDateFormat("yyyy年MM月").format(new Date());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        if (sDStateString.equals(android.os.Environment.MEDIA_MOUNTED)) {

            File reportDir = new File(sDCardDirPath.getAbsolutePath()
                    + "/GMX/CO干扰实验原始数据/" + GasTable.serialCode + "/" + folderName);
            Log.i("tag", "------sd"+reportDir.toString());
            if (!reportDir.exists()) {
                Log.i("tag",
                        "-----------saveSD: " + reportDir.mkdirs());
            }

            // If report.xls exists, the loop tries report(1).xls, then report(2).xls, until it
            // finds a free name.
            int pathIndex = 1;
            filename = filenameBase;
            File xlsFile = new File(reportDir, filename + ".xls");
            while (xlsFile.exists()) {
                filename = filenameBase + "(" + pathIndex++ + ")";
                xlsFile = new File(reportDir, filename + ".xls");
            }

            try {
                // createWorkbook creates the file at once, but the cells stay in memory until
                // write() below.
                WritableWorkbook workbook = Workbook.createWorkbook(xlsFile);
                // The sheet is created at position 0 and is the workbook's only sheet.
                WritableSheet sheet = workbook.createSheet("CO干扰实验原始数据", 0);
                // Row 0 is the header: the instrument label sits in columns 0 and 1, and the time
                // label and timestamp in columns 3 and 4.
                Label templab = new Label(0, 0, "配气仪：");
                sheet.addCell(templab);


                templab = new Label(1, 0, "GMX " + GasTable.serialCode);
                sheet.addCell(templab);
                templab = new Label(3, 0, "时间： ");
                sheet.addCell(templab);
                templab = new Label(4, 0,  dateFormat.format(new Date()));
                sheet.addCell(templab);

                // 每个浓度水平占 8 行
                for(int i=0;i<6;i++){
                    // Indexing assumes GasTable.cells has these 6 levels. A shorter array throws,
                    // and the catch below abandons the export before write().
                    Log.i("tag", "----rererereSaveBiaoGe: "+GasTable.cells[i][0].getSo2Measured());
                    // Stops at the first level whose first cell's SO2 reading is below 1. Later
                    // levels are skipped even if they hold data.
                    if(GasTable.cells[i][0].getSo2Measured()<1) {
                        break;
                    }
                    // Level i uses rows 1+i*8 to 1+i*8+7, with labels in column 0. For i=2 that is
                    // rows 17 to 24.
                    templab = new Label(0, 1+i*8, "SO₂混气浓度水平"+(i+1));
                    sheet.addCell(templab);
                    templab = new Label(0, 1+i*8+1, "SO₂混气浓度（μmol/mol）");
                    sheet.addCell(templab);
                    templab = new Label(0, 1 + i * 8 + 2, "CO混气浓度（μmol/mol）");
                    sheet.addCell(templab);
                    templab = new Label(0, 1 + i * 8 + 3, "SO₂测试浓度（μmol/mol）");
                    sheet.addCell(templab);
                    templab = new Label(0, 1 + i * 8 + 4, "CO测试浓度（μmol/mol）");
                    sheet.addCell(templab);
                    templab = new Label(0, 1 + i * 8 + 5, "SO₂混气浓度误差（μmol/mol、%）");
                    sheet.addCell(templab);
                    templab = new Label(0, 1 + i * 8 + 6, "SO₂混气浓度误差是否合格（μmol/mol）");
                    sheet.addCell(templab);
                    templab = new Label(0, 1 + i * 8 + 7, "干扰实验是否通过");
                    sheet.addCell(templab);

                    Log.i("tag", "----rererereSaveBiaoGe: ");
                    // Up to 17 columns per level, written from column 1 because column 0 holds the
                    // row labels. The first cell whose SO2 reading is not above 1 ends the level, so
                    // a value of exactly 1 also stops it.
                    for(int j=0;j<17;j++){
                        if(GasTable.cells[i][j].getSo2Measured()>1) {
                            // Sample j goes in column j+1, and the top row of the level gets the
                            // loop index i as text.
                            templab = new Label(0 + j + 1, 1 + i * 8, "" + i);
                            sheet.addCell(templab);
                            // Each value is rounded to one decimal by Math.round(x*10)/10: 12.345
                            // gives 123.45, rounds to 123 and is written as 12.3.
                            templab = new Label(0 + j + 1, 1 + i * 8 + 1, "" + (float)Math.round(GasTable.cells[i][j].getSo2Real()*10)/10);
                            sheet.addCell(templab);
                            templab = new Label(0 + j + 1, 1 + i * 8 + 2, "" + (float)Math.round(GasTable.cells[i][j].getCoReal()*10)/10);
                            sheet.addCell(templab);
                            templab = new Label(0 + j + 1, 1 + i * 8 + 3, "" + (float)Math.round(GasTable.cells[i][j].getSo2Measured()*10)/10);
                            sheet.addCell(templab);
                            templab = new Label(0 + j + 1, 1 + i * 8 + 4, "" + (float)Math.round(GasTable.cells[i][j].getCoMeasured()*10)/10);
                            sheet.addCell(templab);
                            float so2Error;
                            // When the real SO2 concentration is 100 or less, the error is
                            // absolute and written unrounded. Above 100 it is relative, in percent
                            // with one decimal: a test value of 210 against 200 gives
                            // 0.05*1000=50, then 5.0 shown as "5.0%".
                            if(GasTable.cells[i][j].getSo2Real()<=100) {
                                // Example: a test value of 52.5 against 50 gives an error of 2.5,
                                // inside the pass band below.
                                so2Error = GasTable.cells[i][j].getSo2Measured() - GasTable.cells[i][j].getSo2Real();
                                templab = new Label(0 + j + 1, 1 + i * 8 + 5, "" + so2Error);
                                sheet.addCell(templab);
                            }else{
                                so2Error = (float)Math.round((GasTable.cells[i][j].getSo2Measured() - GasTable.cells[i][j].getSo2Real())/ GasTable.cells[i][j].getSo2Real()*1000)/10;
                                templab = new Label(0 + j + 1, 1 + i * 8 + 5, "" + so2Error + "%");
                                sheet.addCell(templab);
                            }
                            // The same ±5 band applies whether so2Error is absolute or a
                            // percentage. Both bounds are inclusive, so 5.0 passes and 5.1 fails.
                            if(so2Error<=5&&so2Error>=-5){
                                templab = new Label(0 + j + 1, 1 + i * 8 + 6, "合格");
                                sheet.addCell(templab);
                            }else{
                                templab = new Label(0 + j + 1, 1 + i * 8 + 6, "不合格");
                                sheet.addCell(templab);
                            }

                            // Only result 1 counts as passed. Every other value is written as not
                            // passed.
                            if(GasTable.cells[i][j].getResult()==1){
                                templab = new Label(0 + j + 1, 1 + i * 8 + 7, "通过");
                                sheet.addCell(templab);
                            }else{
                                templab = new Label(0 + j + 1, 1 + i * 8 + 7, "未通过");
                                sheet.addCell(templab);
                            }
                            Log.i("tag", "----rererereSaveBiaoGe3: __"+(0 + j + 1)+"__"+(1 + i * 8 + 7));
                        }else {
                            break;
                        }
                    }
                }
                Log.i("tag", "----rererereSaveBiaoGe4: __");
                // write() moves the buffered cells into the file and must come before close().
                workbook.write();
                Log.i("tag", "----rererereSaveBiaoGe5: __");
                try {
                    workbook.close();
                    Log.i("tag", "----rererereSaveBiaoGe6: __");
                } catch (WriteException e1) {
                    e1.printStackTrace();
                    Log.i("tag", "----rererereSaveBiaoGe7: __"+e1.getMessage());
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("tag", "----rererereSaveBiaoGe8: __"+e.getMessage());
            }

        }

    }
    /**
     * Returns only the file name after a successful write, and the absolute path if an IOException
     * is caught.
     */
    public static String saveBitmap(Context context, Bitmap b, String filenameBase) {
        String folderName = new SimpleDateFormat("yyyy年MM月").format(new Date());
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        String filename;
        String sDStateString = android.os.Environment.getExternalStorageState();
        String fullPath;
        // Uses a folder under external storage when it is mounted, and otherwise the same subpath
        // under the app's private files directory.
        if (sDStateString.equals(android.os.Environment.MEDIA_MOUNTED)) {
            File sDCardDirPath = android.os.Environment.getExternalStorageDirectory();
            fullPath = sDCardDirPath.getAbsolutePath()
                    + "/GMX/CO干扰实验原始数据/" + GasTable.serialCode + "/"+ folderName;
            File	 jpgDirPath = new File(fullPath);
            if (!jpgDirPath.exists()) {
                Log.i("tag",
                        "-----------saveSD: " + jpgDirPath.mkdirs());
            }
        }else {
            File jpgDirPath = new File(context.getApplicationContext().getFilesDir().getAbsolutePath()
                    + "/GMX/CO干扰实验原始数据/" + GasTable.serialCode + "/"+ folderName);
            if (!jpgDirPath.exists()) {
                Log.i("tag",
                        "-----------saveSD: " + jpgDirPath.mkdirs());
            }
            fullPath = context.getApplicationContext().getFilesDir().getAbsolutePath()
                    + "/GMX/CO干扰实验原始数据/" + GasTable.serialCode + "/"+ folderName;
        }
        int pathIndex = 1;
        filename = filenameBase;
        // Same free-name search as exportExcel, with the .jpg extension.
        File jpgFile = new File(fullPath, filename + ".jpg");
        while (jpgFile.exists()) {
            filename = filenameBase + "(" + pathIndex++ + ")";
            jpgFile = new File(fullPath, filename + ".jpg");
        }
        try {
            // FileOutputStream throws FileNotFoundException, a kind of IOException, if the folder
            // could not be created.
            FileOutputStream fos = new FileOutputStream(jpgFile);
            // Quality 100 is the highest JPEG setting. The stream is flushed and closed before the
            // name is returned.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return jpgFile.getName();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jpgFile.getAbsolutePath();
    }
}
