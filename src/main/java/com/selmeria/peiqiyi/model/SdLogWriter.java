/*
 * Appends one JSON record per call to a daily text file on external storage, under a folder for
 * the serial code and a folder per month. It returns whether the write went through. With no
 * mounted storage it writes nothing and returns true.
 */
package com.selmeria.peiqiyi.model;

import static android.content.ContentValues.TAG;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SdLogWriter {
    public static boolean saveToSdCard(JSONObject entity) {
        String storageState = Environment.getExternalStorageState();
        File baseDir = Environment.getExternalStorageDirectory();

        // Any state other than mounted, including mounted read-only, skips the save.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File alarmDir = new File(baseDir.getAbsolutePath() + "/GMX/AlarmLog/" + GasTable.serialCode);
            Log.i("tag", "" + alarmDir.toString());

            if (!alarmDir.exists()) {
                Log.i(TAG, "-----------saveSD: " + alarmDir.mkdirs());
            }

            // Folder per month, then a file per day inside it, so records of one day share a file
            // and each new day starts a new one.
            String dateFolderName = new SimpleDateFormat("yyyy年MM月").format(new Date());
            File dateDir = new File(alarmDir.getAbsolutePath() + "/" + dateFolderName);

            if (!dateDir.exists()) {
                dateDir.mkdirs();
            }

            SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy年MM月dd日");
            String fileName = fileNameFormat.format(new Date()) + ".txt";
            File logFile = new File(dateDir.getAbsolutePath() + "/" + fileName);

            RandomAccessFile rfile = null;
            // Only an IOException while writing turns this false, so a file that cannot be opened
            // still returns true with nothing written.
            boolean written = true;
            try {
                rfile = new RandomAccessFile(logFile.getAbsolutePath(), "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (rfile != null) {
                try {
                    // Moving to the end turns the "rw" open into an append, and earlier records of
                    // the day are kept.
                    rfile.seek(rfile.length());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Each record is the JSON text plus a tab and a newline, encoded with the
                    // platform default charset.
                    rfile.write((entity.toString() + "\t\n").getBytes());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    written = false;
                }

                try {
                    // The close runs whether or not the write failed, so the handle is released
                    // either way.
                    rfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            }
            return written;
        } else {
            return true;//没有SD卡不保存，跳过
        }
    }
}
