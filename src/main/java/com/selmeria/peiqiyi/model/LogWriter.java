/*
 * Appends one tab-separated record per call to two daily files on external storage, a .txt and an
 * .xls that receive identical bytes, inside a month folder under GMX/Log. Each call opens both
 * files in read-write mode and seeks to their end. It adds a header row when the text file is
 * still nearly empty, then writes the record and closes both files.
 */
package com.selmeria.peiqiyi.model;

import android.content.ContentValues;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {
	/**
	 * Returns false only when a write throws IOException. Unmounted storage, or files that fail to
	 * open, still return true with nothing written.
	 */
	public static boolean writeLog(String text) {
		boolean written = true;
		String sDStateString = android.os.Environment.getExternalStorageState();
		File sDCardDirPath = android.os.Environment.getExternalStorageDirectory();
		if (sDStateString.equals(android.os.Environment.MEDIA_MOUNTED)) {
			File logDir = new File(sDCardDirPath.getAbsolutePath()
					+ "/GMX/Log/");
			Log.i("tag", "------sd"+logDir.toString());
			// The mkdirs result is only logged. A failure shows up later, when the files cannot be
			// opened and both writes are skipped.
			if (!logDir.exists()) {
				Log.i(ContentValues.TAG,
						"-----------saveSD: " + logDir.mkdirs());
			}

			// Folder names follow the pattern yyyy年MM月 and file names add dd日, so all records of
			// one day share a file and one folder holds a month.
			String folderName = new SimpleDateFormat("yyyy年MM月")
					.format(new Date());
			File monthDir = new File(logDir.getAbsolutePath() + "/" + folderName);
			if (!monthDir.exists()) {
				monthDir.mkdirs();
			}

			String filename = new SimpleDateFormat("yyyy年MM月dd日")
					.format(new Date());

			File txtFile = new File(monthDir.getAbsolutePath() + "/" + filename + ".txt");
			File xlsFile = new File(monthDir.getAbsolutePath() + "/" + filename + ".xls");
			RandomAccessFile raf = null;
			RandomAccessFile raf_xls = null;
			try {
				raf = new RandomAccessFile(txtFile.getAbsolutePath(), "rw");
				raf_xls = new RandomAccessFile(xlsFile.getAbsolutePath(), "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (raf != null && raf_xls!= null) {

				// 移到文件末尾追加
				try {
					raf.seek(raf.length());
					raf_xls.seek(raf_xls.length());
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// The check uses only the .txt length, so the .xls copy gets a header exactly
					// when the .txt does.
					if (raf.length()<10) {
						StringBuffer header = new StringBuffer("");
						header.append("仪器编号\t");

						header.append("时间\t");
						header.append("操作\t");
						header.append("方案列表名\t");

						header.append("A路源气浓度\t");
						header.append("A路设置输出浓度\t");
						header.append("A路设置流量\t");
						header.append("A路实际流量\t");
						header.append("A路实际浓度\t");
						header.append("A路气体名称\t");
						header.append("A路开闭\t");
						header.append("\t");
						header.append("B路源气浓度\t");
						header.append("B路设置输出浓度\t");
						header.append("B路设置流量\t");
						header.append("B路实际流量\t");
						header.append("B路实际浓度\t");
						header.append("B路气体名称\t");
						header.append("B路开闭\t");
						header.append("Out流量设置\t");
						header.append("Out实际流量\t");
						header.append("零气名称\t");
						header.append("零气设置流量\t");
						header.append("零气实际流量\t");
						header.append("经度\t");
						header.append("维度\t");
						header.append("A路流量计编号\t");
						header.append("A路流量计量程\t");
						header.append("B路流量计编号\t");
						header.append("B路流量计量程\t");
						header.append("零气流量计编号\t");
						header.append("零气量程\t");

						// The header already ends with a tab, so the row ends in two tabs before
						// the newline. getBytes uses the platform default charset.
						raf.write((header.toString() + "\t\n")
								.getBytes());
						raf_xls.write((header.toString() + "\t\n")
								.getBytes());
					}

					// Nothing checks that text has the header's columns, so callers must order
					// their tab-separated fields to match it.
					raf.write((text + "\t\n").getBytes());
					raf_xls.write((text + "\t\n").getBytes());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					written = false;
				}
				try {
					raf.close();
					raf_xls.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return written;
	}
}
