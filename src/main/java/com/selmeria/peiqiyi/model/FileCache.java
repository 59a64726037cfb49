/*
 * Saves JSON records as files on external storage and reads them back. Every path is built from
 * the static GasTable.serialCode and GasTable.activeScreen, so both must be set before any call.
 * Cache (.txt) and error (.ERROR) records go under GMX/Cache/<serialCode>/GanRao or /ZiYou, and
 * plan records go under GMX/System/<serialCode>. Writers name each file from a JSON field, and the
 * two JSON readers parse the first line of the first matching file in listing order. Those readers
 * return null on any failure, because exceptions are only printed.
 */
package com.selmeria.peiqiyi.model;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FileCache {

	/**
	 * 删除文件
	 */
	public static boolean deleteFile(File file) {
		// Returns false without touching the file when external storage is not mounted, and also
		// when the file does not exist; otherwise it returns the result of delete().
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return false;
		}
		if (file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * 读取缓存目录中第一个 .txt 文件首行的 JSON 数据
	 */
	public static JSONObject readCacheJson() {
		File f = Environment.getExternalStorageDirectory();// 获得SD卡路径
		File dir = null;
		// activeScreen equal to 1 selects the GanRao folder, any other value selects ZiYou; saveCache
		// and saveErrorLog use the same split, so reads and writes stay paired.
		if (GasTable.activeScreen == 1) {
			dir = new File(f.getAbsolutePath() + "/GMX/Cache/"
					+ GasTable.serialCode + "/GanRao");
		} else {
			dir = new File(f.getAbsolutePath() + "/GMX/Cache/"
					+ GasTable.serialCode + "/ZiYou");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File[] files = dir.listFiles();
		try {
			// A name qualifies when it contains ".txt" anywhere, not only as a suffix. A file
			// whose first line is missing or fails to parse is skipped, and the loop moves on to
			// the next file.
			for (File file : files) {
				if (file.toString().contains(".txt")) {
					RandomAccessFile raFile = null;
					try {
						raFile = new RandomAccessFile(file, "rw");
						try {
							String lineStr = raFile.readLine();
							if (lineStr != null) {
								// RandomAccessFile.readLine turns each byte into one char, so
								// encoding back as ISO-8859-1 restores the raw bytes, which are
								// then decoded as UTF-8. A multi-byte character such as 中 comes
								// out whole only through this round trip.
								String str = new String(lineStr.getBytes("iso8859-1"), "utf-8");
								return new JSONObject(str);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 读取缓存目录中第一个 .ERROR 文件首行的 JSON 数据
	 */
	public static JSONObject readErrorJson() {
		File f = Environment.getExternalStorageDirectory();// 获得SD卡路径
		File dir = null;
		if (GasTable.activeScreen == 1) {
			dir = new File(f.getAbsolutePath() + "/GMX/Cache/"
					+ GasTable.serialCode + "/GanRao");
		} else {
			dir = new File(f.getAbsolutePath() + "/GMX/Cache/"
					+ GasTable.serialCode + "/ZiYou");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File[] files = dir.listFiles();
		// When the directory cannot be listed, the result is null rather than an empty scan.
		if (files == null) return null;
		for (File file : files) {
			// Matching works as in readCacheJson, but on names containing ".ERROR", which
			// saveErrorLog produces.
			if (file.toString().contains(".ERROR")) {
				RandomAccessFile raFile = null;
				try {
					raFile = new RandomAccessFile(file, "rw");
					try {
						String lineStr = raFile.readLine();
						if (lineStr != null) {
							String str = new String(lineStr.getBytes("iso8859-1"), "utf-8");
							return new JSONObject(str);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 读取文件的第一行
	 */
	public static String readFirstLine(File file) {
		RandomAccessFile raFile;
		try {
			raFile = new RandomAccessFile(file, "rw");
			try {
				String lineStr;
				lineStr = raFile.readLine();

				// Null is returned for an empty file, and also when the file cannot be opened or
				// read.
				if (lineStr != null) {
					return new String(lineStr.getBytes("iso8859-1"), "utf-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取方案目录下的文件列表（逆序，只保留文件名长度大于4的文件）
	 */
	public static List<File> listSystemFiles() {
		List<File> dataSource = new ArrayList<>();
		File f = Environment.getExternalStorageDirectory();// 获得SD卡路径
		File dir = new File(f.getAbsolutePath() + "/GMX/System/"
				+ GasTable.serialCode);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File[] files = dir.listFiles();

		List<File> fs = new ArrayList<>();
		if (files != null) {
			for (File file : files) {
				if (!file.isDirectory())
					fs.add(file);
			}
		}
		dataSource.clear();
		// Walks fs backwards, so dataSource comes out in the reverse of the listFiles order, which
		// is not guaranteed to be sorted. Names of four characters or fewer are dropped, e.g.
		// "a.txt" (5) is kept and ".txt" (4) is not.
		for (int i = fs.size(); i > 0; i--) {
			if (("" + fs.get(i - 1).getName()).length() > 4) {
				dataSource.add(fs.get(i - 1));
			}
		}
		return dataSource;
	}

	/**
	 * 保存缓存数据
	 */
	public static boolean saveCache(JSONObject jsonObject) {
		File f = Environment.getExternalStorageDirectory(); // 获得SD卡路径
		File cacheDir = null;
		if (GasTable.activeScreen == 1) {
			cacheDir = new File(f.getAbsolutePath() + "/GMX/Cache/"
					+ GasTable.serialCode + "/GanRao");
		} else {
			cacheDir = new File(f.getAbsolutePath() + "/GMX/Cache/"
					+ GasTable.serialCode + "/ZiYou");
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		RandomAccessFile file = null;
		try {
			// Both branches write to <time trimmed>.txt inside cacheDir; only cacheDir differs by
			// activeScreen. A missing "time" key makes getString throw, so the method returns
			// false. An existing file with the same time is written over from offset 0, because rw
			// mode does not truncate.
			if (GasTable.activeScreen == 1) {
				File targetFile = new File(cacheDir.getAbsoluteFile() + "/"
						+ jsonObject.getString("time").trim() + ".txt");
				try {
					file = new RandomAccessFile(targetFile.getAbsolutePath(), "rw");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// If opening failed, file is null and this throws, which the outer catch swallows.
				file.write(jsonObject.toString().getBytes());
			} else {
				File targetFile = new File(cacheDir.getAbsoluteFile() + "/"
						+ jsonObject.getString("time").trim() + ".txt");
				try {
					file = new RandomAccessFile(targetFile.getAbsolutePath(), "rw");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				file.write(jsonObject.toString().getBytes());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 保存故障记录
	 */
	public static boolean saveErrorLog(JSONObject jsonObject) {

			File f = Environment.getExternalStorageDirectory(); // 获得SD卡路径
			// cacheDir stops at the serial folder. The GanRao or ZiYou part is added once in dir,
			// which is only used to create the folder, and again in the target path, so both
			// places must name the same folder.
			File cacheDir = new File(f.getAbsolutePath() + "/GMX/Cache/"
					+ GasTable.serialCode);
			File dir = new File(cacheDir, GasTable.activeScreen == 1 ? "GanRao" : "ZiYou");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			RandomAccessFile file = null;
			try {
				// The file is named <time trimmed>.ERROR inside the GanRao or ZiYou folder, which
				// is the folder and extension readErrorJson scans.
				if (GasTable.activeScreen == 1) {
					File targetFile = new File(cacheDir.getAbsoluteFile()
							+ "/GanRao/"
							+ jsonObject.getString("time").trim() + ".ERROR");
					try {
						file = new RandomAccessFile(targetFile.getAbsolutePath(), "rw");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					file.write(jsonObject.toString().getBytes());
				} else {
					File targetFile = new File(cacheDir.getAbsoluteFile()
							+ "/ZiYou/"
							+ jsonObject.getString("time").trim() + ".ERROR");
					try {
						file = new RandomAccessFile(targetFile.getAbsolutePath(), "rw");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					file.write(jsonObject.toString().getBytes());
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		return false;
	}


	/**
	 * 保存方案文件
	 */
	public static boolean saveSystemRecord(JSONObject jsonObject) {
		String fileName = null;
		try {
			// A missing FangAnName key ends the method with false before any file work.
			fileName = jsonObject.getString("FangAnName");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		RandomAccessFile raFile;
		File planDir = null;
		String state = Environment.getExternalStorageState();
		// 判断是否存在SD卡
		File f = Environment.getExternalStorageDirectory(); // 获得SD卡路径
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			planDir = new File(f.getAbsolutePath() + "/GMX/System/"
					+ GasTable.serialCode);
			Log.i("tag", "------sd" + planDir.toString());
			if (!planDir.exists()) {
				boolean result = planDir.mkdirs();
				Log.i("ContentValues", "-----------saveSD: " + result);
			}

			File targetFile = new File(planDir.getAbsolutePath() + "/" + fileName + ".txt");
			// Deleting first matters because rw mode does not truncate; without it, a shorter new
			// record would leave the tail of the old one in place.
			if (targetFile.exists()) {
				targetFile.delete();
			}

			raFile = null;
			try {
				raFile = new RandomAccessFile(targetFile.getAbsolutePath(), "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (raFile == null)
				return false;
				// 移动到文件末尾
			try {
				// On the freshly created file the length is 0, so the write starts at the
				// beginning.
				raFile.seek(raFile.length());
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// The JSON is followed by a tab and a newline. readFirstLine on this file
				// therefore gets the JSON with a trailing tab.
				raFile.write((jsonObject.toString() + "\t\n").getBytes());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			try {
				raFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
}
