package com.selmeria.peiqiyi;

import android.app.Activity;
import android.content.IntentFilter;
import android.util.Log;

import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.LogWriter;
import com.selmeria.peiqiyi.model.FileCache;
import com.selmeria.peiqiyi.model.PreferenceStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 自由配气窗口
 */
public class ZiYouPeiQiActivity extends Activity implements EasyPermissions.PermissionCallbacks {
	/**
	 * These static fields are shared by every instance of this window and outlive it. Each new
	 * instance sees the values left by the previous one.
	 */
	public static int pendingCount = 0;
	public static int currentIndex = 0; // 当前执行的方案
	public static String fangAnName = ""; // 方案名
	public static List<ReadingMap> fangAnList = new ArrayList<ReadingMap>(); // 方案列表
	public static int dataIndex = 0;
	public static boolean isRunning = false;
	public static float density = 0.0f;
	
	
	public static ChannelReading channelA = new ChannelReading(); // A通道
	public static ChannelReading channelB = new ChannelReading(); // B通道
	public static ChannelReading gasN = new ChannelReading(); // N通道流量
	
	private PreferenceStore prefs;
	private IntentFilter intentFilter;
	private boolean fangAnActive = false; // 方案激活标识
	public JSONObject cachedConfigA = null;
	public JSONObject cachedConfigC = null;
	
	
	
	@Override
	public void onPermissionsGranted(int arg0, List<String> arg1) {
		Log.i("ContentValues", "---------onPermissionsGranted: " + arg1.toString());
		// Initialisation only continues after permission is granted. On denial, only a log line is
		// written.
		initAndCheckUpdate();
	}
	
	
	/* 读取配置A */
	public void loadConfigA() {
		// readCacheJson may return null, and the field is then overwritten with null. Exceptions
		// are only printed, so the field keeps its earlier value.
		try {
			cachedConfigA = FileCache.readCacheJson();
			if(cachedConfigA != null) {
				// Clamps any negative selectedIndex to 0. It only runs when a config was read.
				if(GasTable.selectedIndex < 1) { // 小于1时归零
					GasTable.selectedIndex = 0;
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	

	@Override
	public void onPermissionsDenied(int arg0, List<String> arg1) {
		Log.i("ContentValues", "------onPermissionsDenied: " + arg1.toString());
		
	}
	
	
	/* 读取配置C */
	public void loadConfigC() {
		try {
			cachedConfigC = FileCache.readErrorJson();
			if(cachedConfigC != null) {
				// Clamps any negative selectedIndex to 0, the same as in loadConfigA, and only
				// when the file gave a result.
				if(GasTable.selectedIndex < 1) { // 小于1时归零
					GasTable.selectedIndex = 0;
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/* 保存当前状态 */
	public void saveState() {
		// Plan mode and single mode write different keys. Plan mode writes FangAnObject and
		// FangAnIndex, and single mode writes Agas, Bgas and Ngas. Keys from the other mode are
		// left as they were, and the isFangAn flag tells a reader which set is current.
		if (fangAnActive) { // 方案模式
			prefs.putBoolean("isFangAn", fangAnActive); // 方案激活
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("FangAnName", fangAnName); // 方案名
				JSONArray jaArray = new JSONArray(); // 方案列表
				// The per-entry layout here must stay field-compatible with saveFangAn, because
				// both produce the same FangAnList structure.
				for(int i = 0; i < fangAnList.size(); i ++) {
					ReadingMap rmRmap = fangAnList.get(i);
					JSONObject rmJobject = new JSONObject(); // 读数Map
					JSONObject gasJobject = new JSONObject(); // A通道气体信息 
					ChannelReading readA = rmRmap.getChannel("A");
					gasJobject.put("isUsed", readA.isUsed()); // A通道启用
					gasJobject.put("GasName", readA.getGasName()); // A通道选择的气体名
					gasJobject.put("PingHengQi", readA.getBalanceGas()); // 平衡气编号
					gasJobject.put("NongDuShu", readA.getNongDuShu()); // 配置浓度值(数)
					gasJobject.put("NongDuYuan", readA.getNongDuYuan()); // 配置浓度值(原)
					gasJobject.put("NongDuNow", readA.getNongDuNow());
					gasJobject.put("UnitChange", readA.getUnitChange());
					gasJobject.put("UnitYuan", readA.getUnitYuan());
					gasJobject.put("UnitShu", readA.getUnitShu());
					gasJobject.put("ShowUnitState", readA.getShowUnitState());
					rmJobject.put("A", gasJobject);
					
					gasJobject = new JSONObject(); // B通道气体信息 
					ChannelReading readB = rmRmap.getChannel("B");
					gasJobject.put("isUsed", readB.isUsed()); // B通道启用
					gasJobject.put("GasName", readB.getGasName()); // B通道选择的气体名
					gasJobject.put("PingHengQi", readB.getBalanceGas()); 
					gasJobject.put("NongDuShu", readB.getNongDuShu()); // 配置浓度值(数)
					gasJobject.put("NongDuYuan", readB.getNongDuYuan()); // 配置浓度值(原)
					gasJobject.put("NongDuNow", readB.getNongDuNow());
					gasJobject.put("UnitChange", readB.getUnitChange());
					gasJobject.put("UnitYuan", readB.getUnitYuan());
					gasJobject.put("UnitShu", readB.getUnitShu());
					gasJobject.put("ShowUnitState", readB.getShowUnitState());
					rmJobject.put("B", gasJobject);
					
					gasJobject = new JSONObject(); // N通道气体流量
					ChannelReading readN = rmRmap.getChannel("N");
					gasJobject.put("GasName", readN.getGasName()); // 气体名
					gasJobject.put("PingHengQi", readN.getBalanceGas()); 
					gasJobject.put("NongDuShu", readN.getNongDuShu()); // 配置浓度值(数)
					gasJobject.put("NongDuYuan", readN.getNongDuYuan()); // 配置浓度值(原)
					gasJobject.put("NongDuNow", readN.getNongDuNow());
					rmJobject.put("N", gasJobject);
					jaArray.put(rmJobject);
				}
				jobj.put("FangAnList", jaArray);
				prefs.putString("FangAnObject",jobj.toString());
				// currentIndex is saved as it stands, without checking it against
				// fangAnList.size(). A reader must range-check it, because an empty list still
				// stores an index.
				prefs.putInt("FangAnIndex", currentIndex); // 当前执行的方案
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else { // 非方案模式
			prefs.putBoolean("isFangAn", fangAnActive);
			JSONObject agasobj = new JSONObject();
			try {
				agasobj.put("isUsed", channelA.isUsed()); // A是否启用
				agasobj.put("GasName", channelA.getGasName()); // 气体名
				agasobj.put("PingHengQi", channelA.getBalanceGas()); 
				// The current concentration is always saved as zero in single mode, so a restored
				// channel starts with no measured value.
				agasobj.put("NongDuNow", 0.0);
				agasobj.put("NongDuShu", channelA.getNongDuShu()); // 配置浓度值(数)
				agasobj.put("NongDuYuan", channelA.getNongDuYuan()); // 配置浓度值(原)
				agasobj.put("UnitChange", channelA.getUnitChange());
				agasobj.put("UnitYuan", channelA.getUnitYuan());
				agasobj.put("UnitShu", channelA.getUnitShu());
				agasobj.put("ShowUnitState", channelA.getShowUnitState());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The string is stored even if a put threw, so the saved object may be missing every
			// field after the failing one.
			prefs.putString("Agas", agasobj.toString());
			
			JSONObject bgasobj = new JSONObject();
			try { // B
				bgasobj.put("isUsed", channelB.isUsed()); // B是否启用
				bgasobj.put("GasName", channelB.getGasName()); // 气体名
				bgasobj.put("PingHengQi", channelB.getBalanceGas());
				bgasobj.put("NongDuNow", 0);
				bgasobj.put("NongDuShu", channelB.getNongDuShu()); // 配置浓度值(数)
				bgasobj.put("NongDuYuan", channelB.getNongDuYuan()); // 配置浓度值(原)
				bgasobj.put("UnitChange", channelB.getUnitChange());
				bgasobj.put("UnitYuan", channelB.getUnitYuan());
				bgasobj.put("UnitShu", channelB.getUnitShu());
				bgasobj.put("ShowUnitState", channelB.getShowUnitState());
			} catch (Exception e) {
				e.printStackTrace();
			}
			prefs.putString("Bgas", bgasobj.toString());

			JSONObject ngasobj = new JSONObject();
			try { // N主流量
				// The N gas name is always saved as the fixed word for flow, not the name held by
				// gasN.
				ngasobj.put("GasName", "流量");// 气体名
				ngasobj.put("PingHengQi", gasN.getBalanceGas());
				ngasobj.put("PingHengQi", gasN.getBalanceGas()); 
				ngasobj.put("NongDuNow", 0);
				ngasobj.put("NongDuShu", gasN.getNongDuShu()); // 配置浓度值(数)
				// The original concentration for N is always saved as zero in single mode. Only
				// NongDuShu carries its value.
				ngasobj.put("NongDuYuan", 0); // 配置浓度值(原)
			} catch (Exception e) {
				e.printStackTrace();
			}
			prefs.putString("Ngas", ngasobj.toString());
		}

	}
	
	
	/** 日志记录
	 * @param message1 动作名
	 * @return 是否写入成功
	 */
	public boolean logAction(String message1) {
		// A new SimpleDateFormat is created on every call. Only the time of day is written, so
		// rows from different days can only be told apart by their position in the log.
		StringBuffer logBuffer =  new StringBuffer();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss"); // 时:分:秒
		
		// Every branch writes one tab-separated row of fixed column order: serial, time, action,
		// plan name, the A columns, a blank column, the B columns, then the N columns, the scales
		// and the A/B/N table entries. Readers of the log rely on these positions, so a change to
		// one branch's columns must be matched in the others.
		if(message1.equals("配气")) { // 配气动作
			logBuffer.append(GasTable.serialCode + "\t"); // 设备序号
			logBuffer.append(sdf.format(new Date())+ "\t"); // 时间
			logBuffer.append("配气" + "\t"); // 动作名
			if(fangAnActive) { // 方案模式
				logBuffer.append(fangAnName.trim()+"\t"); // 方案名称
			} else {
				logBuffer.append("\t"); // 方案名
			}
			
			if(channelA.isUsed()) { // 开启
				logBuffer.append(channelA.getNongDuYuan() + "ppm\t"); // 配置浓度值(原)
				logBuffer.append(channelA.getNongDuShu() + "ppm\t"); // 配置浓度值(数)
				logBuffer.append(channelA.getTheoryFlow() + "SmL/min\t"); // 理论流量
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t"); // 配气流量
				logBuffer.append(channelA.getNongDuNow() + "ppm\t"); // 实际生成浓度
				logBuffer.append(channelA.getGasName() + "\t"); // 气体名
				logBuffer.append("开启" + "\t"); // 通道状态
			} else {
				// A disabled channel still writes six empty columns before its state word, so B
				// and N stay in the same columns as when A is enabled.
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭" + "\t"); // 通道状态
			}
			logBuffer.append("\t");  // 空白列
			
			if(channelB.isUsed()) { // 打开
				logBuffer.append(channelB.getNongDuYuan() + "ppm\t"); // 配置浓度值(原)
				logBuffer.append(channelB.getNongDuShu() + "ppm\t"); // 配置浓度值(数)
				logBuffer.append(channelB.getTheoryFlow() + "SmL/min\t"); // 理论流量
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t"); // 配气流量
				logBuffer.append(channelB.getNongDuNow() + "ppm\t");  // 实际生成浓度
				logBuffer.append(channelB.getGasName() + "\t"); // 气体名
				logBuffer.append("开启" + "\t"); // 通道状态
			} else { // 关闭
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭" + "\t"); // 通道状态
			}
			
			logBuffer.append(gasN.getNongDuShu() + "SmL/min\t");
			logBuffer.append(gasN.getNongDuNow() + "SmL/min\t");
			// Balance gas codes 0 to 3 map to N2, Ar, He and air. Any other code appends nothing,
			// not even a tab, so every later column in that row moves left by one.
			if(gasN.getBalanceGas() == 0) {
				logBuffer.append("N2\t");
			} else if(gasN.getBalanceGas() == 1) {
				logBuffer.append("Ar\t");
			} else if(gasN.getBalanceGas() == 2) {
				logBuffer.append("He\t");
			} else if(gasN.getBalanceGas() == 3) {
				logBuffer.append("空气\t");
			}
			logBuffer.append(gasN.getTheoryFlow() + "SmL/min\t"); // 平衡气理论流量
			logBuffer.append(gasN.getMixFlow() + "SmL/min\t"); // 平衡气配气流量
			logBuffer.append(GasTable.scaleX + "\t");
			logBuffer.append(GasTable.scaleY + "\t");
			
			// The table entry is looked up by the index gasNameToIndex returns for each channel
			// letter. The lookup result is dereferenced directly, so an index with no entry throws
			// and no log line is written.
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("A")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("A")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("B")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("B")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("N")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("N")).getFlow() + "SmL/min\t");
			
		} else if(message1.equals("停止方案")) { // 停止动作
			logBuffer.append(GasTable.serialCode + "\t"); // 设备序号
			logBuffer.append(sdf.format(new Date())+ "\t"); // 时间
			logBuffer.append("停止方案" + "\t"); // 动作名
			if(fangAnActive) { // 方案模式
				logBuffer.append(fangAnName.trim()+"\t"); // 方案名称
			} else {
				logBuffer.append("\t"); // 方案名
			}
			
			if(channelA.isUsed()) { // 开启
				logBuffer.append(channelA.getNongDuYuan() + "ppm\t");
				logBuffer.append(channelA.getNongDuShu() + "ppm\t");
				logBuffer.append(channelA.getTheoryFlow() + "SmL/min\t");
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");
				logBuffer.append(channelA.getNongDuNow() + "ppm\t");
				logBuffer.append(channelA.getGasName() + "\t");
				logBuffer.append("开启" + "\t");
			} else {
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭" + "\t");
			}
			logBuffer.append("\t");  // 空白列
			
			if(channelB.isUsed()) { // 打开
				logBuffer.append(channelB.getNongDuYuan() + "ppm\t");
				logBuffer.append(channelB.getNongDuShu() + "ppm\t");
				logBuffer.append(channelB.getTheoryFlow() + "SmL/min\t");
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");
				logBuffer.append(channelB.getNongDuNow() + "ppm\t");
				logBuffer.append(channelB.getGasName() + "\t");
				logBuffer.append("开启" + "\t");
			} else { // 关闭
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭" + "\t");
			}
			
			logBuffer.append(gasN.getNongDuShu() + "SmL/min\t");
			logBuffer.append(gasN.getNongDuNow() + "SmL/min\t");
			if(gasN.getBalanceGas() == 0) {
				logBuffer.append("N2\t");
			} else if(gasN.getBalanceGas() == 1) {
				logBuffer.append("Ar\t");
			} else if(gasN.getBalanceGas() == 2) {
				logBuffer.append("He\t");
			} else if(gasN.getBalanceGas() == 3) {
				logBuffer.append("空气\t");
			}
			logBuffer.append(gasN.getTheoryFlow() + "SmL/min\t"); // 平衡气理论流量
			logBuffer.append(gasN.getMixFlow() + "SmL/min\t"); // 平衡气配气流量
			logBuffer.append(GasTable.scaleX + "\t");
			logBuffer.append(GasTable.scaleY + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("A")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("A")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("B")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("B")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("N")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("N")).getFlow() + "SmL/min\t");
			
			
		} else if(message1.equals("置零")) { // 置零动作
			logBuffer.append(GasTable.serialCode + "\t"); // 设备序号
			logBuffer.append(sdf.format(new Date())+ "\t"); // 时间
			logBuffer.append("置零" + "\t"); // 动作名
			
			if(fangAnActive) { // 方案模式
				logBuffer.append("\t"); // 方案名
			} else {
				logBuffer.append("\t"); // 方案名
			}
			
			// Zero and clean rows leave the plan name and the first three A columns empty, and put
			// the mix flow in the fourth A column. This keeps it under the same header as the mix
			// flow in the gas-mixing rows.
			logBuffer.append("\t");
			logBuffer.append("\t");
			logBuffer.append("\t");
			if(channelA.isUsed()) {
				// The mix flow is written whether or not the channel is enabled. Only the state
				// word differs between the two branches.
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("开启\t");
			} else {
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭\t");
			}
			
			logBuffer.append("\t"); // 空白列
			logBuffer.append("\t");
			logBuffer.append("\t");
			logBuffer.append("\t");
			
			if(channelB.isUsed()) {
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("开启\t");
			} else {
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭\t");
			}
			
			logBuffer.append("\t");
			logBuffer.append("\t");

			if(gasN.getBalanceGas() == 0) {
				logBuffer.append("N2\t");
			} else if(gasN.getBalanceGas() == 1) {
				logBuffer.append("Ar\t");
			} else if(gasN.getBalanceGas() == 2) {
				logBuffer.append("He\t");
			} else if(gasN.getBalanceGas() == 3) {
				logBuffer.append("空气\t");
			}
			// The theory flow column is left empty here, so the balance gas mix flow lines up with
			// the gas-mixing rows.
			logBuffer.append("\t");
			logBuffer.append(gasN.getMixFlow() + "SmL/min\t");  // 平衡气配气流量
			
			logBuffer.append(GasTable.scaleX + "\t");
			logBuffer.append(GasTable.scaleY + "\t");
			
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("A")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("A")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("B")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("B")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("N")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("N")).getFlow() + "SmL/min\t");
			
			
		} else if(message1.equals("清洗")) { // 清洗动作
			logBuffer.append(GasTable.serialCode + "\t"); // 设备序号
			logBuffer.append(sdf.format(new Date())+ "\t"); // 时间
			logBuffer.append("清洗" + "\t"); // 动作名
			
			if(fangAnActive) { // 方案模式
				logBuffer.append("\t"); // 方案名
			} else {
				logBuffer.append("\t"); // 方案名
			}
			
			logBuffer.append("\t");
			logBuffer.append("\t");
			logBuffer.append("\t");
			if(channelA.isUsed()) {
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("开启\t");
			} else {
				logBuffer.append(channelA.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭\t");
			}
			
			logBuffer.append("\t"); // 空白列
			logBuffer.append("\t");
			logBuffer.append("\t");
			logBuffer.append("\t");
			
			if(channelB.isUsed()) {
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("开启\t");
			} else {
				logBuffer.append(channelB.getMixFlow() + "SmL/min\t");  // 配气流量
				logBuffer.append("\t");
				logBuffer.append("\t");
				logBuffer.append("关闭\t");
			}
			
			logBuffer.append("\t");
			logBuffer.append("\t");
			
			if(gasN.getBalanceGas() == 0) {
				logBuffer.append("N2\t");
			} else if(gasN.getBalanceGas() == 1) {
				logBuffer.append("Ar\t");
			} else if(gasN.getBalanceGas() == 2) {
				logBuffer.append("He\t");
			} else if(gasN.getBalanceGas() == 3) {
				logBuffer.append("空气\t");
			}
			logBuffer.append("\t");
			logBuffer.append(gasN.getMixFlow() + "SmL/min\t");  // 平衡气配气流量
			
			logBuffer.append(GasTable.scaleX + "\t");
			logBuffer.append(GasTable.scaleY + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("A")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("A")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("B")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("B")).getFlow() + "SmL/min\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("N")).getName() + "\t");
			logBuffer.append(GasTable.itemsById.get(gasNameToIndex("N")).getFlow() + "SmL/min\t");
			
			
			
		}
		
		// The send list is updated even when writeLog fails. The return value reports only the
		// file write.
		boolean retValue = LogWriter.writeLog(logBuffer.toString());
		// An action name that matches no branch still reaches this point, and an empty line is
		// written and queued.
		addToSendList();
		
		return retValue;
	}


	/* 保存方案到记录 */
	public boolean saveFangAn() {
		// Concatenating with "" turns a null name into the text "null", so the empty check only
		// rejects a name of length zero.
		String strFA = "" + fangAnName;
		if(strFA.length() == 0) {
			return false; // 方案名不能为空
		}
		boolean preservedSuccess = false;
		JSONObject faObject = new JSONObject();
		try {
			faObject.put("FangAnName", fangAnName); // 方案名
			JSONArray faArray = new JSONArray(); // 方案列表
			// Each plan entry is stored as an object keyed "A", "B" and "N". N carries no isUsed
			// or unit fields, so whatever loads a plan must not expect them for N.
			for(int i = 0; i < fangAnList.size(); i ++) {
				ReadingMap rmRmap = fangAnList.get(i);
				JSONObject rmJobject = new JSONObject(); // 读数Map
				JSONObject gasJobject = new JSONObject(); // A通道气体信息 
				ChannelReading readA = rmRmap.getChannel("A");
				gasJobject.put("isUsed", readA.isUsed()); // A通道启用
				gasJobject.put("GasName", readA.getGasName());
				gasJobject.put("PingHengQi", readA.getBalanceGas());
				gasJobject.put("UnitChange", readA.getUnitChange());
				gasJobject.put("NongDuShu", readA.getNongDuShu());
				gasJobject.put("NongDuYuan", readA.getNongDuYuan());
				gasJobject.put("NongDuNow", readA.getNongDuNow());
				gasJobject.put("UnitYuan", readA.getUnitYuan());
				gasJobject.put("UnitShu", readA.getUnitShu());
				gasJobject.put("ShowUnitState", readA.getShowUnitState());
				rmJobject.put("A", gasJobject);
				
				gasJobject = new JSONObject();
				ChannelReading readB = rmRmap.getChannel("B");
				gasJobject.put("isUsed", readB.isUsed()); // B通道启用
				gasJobject.put("GasName", readB.getGasName());
				gasJobject.put("PingHengQi", readB.getBalanceGas());
				gasJobject.put("UnitChange", readB.getUnitChange());
				gasJobject.put("NongDuShu", readB.getNongDuShu());
				gasJobject.put("NongDuYuan", readB.getNongDuYuan());
				gasJobject.put("NongDuNow", readB.getNongDuNow());
				gasJobject.put("UnitYuan", readB.getUnitYuan());
				gasJobject.put("UnitShu", readB.getUnitShu());
				gasJobject.put("ShowUnitState", readB.getShowUnitState());
				rmJobject.put("B", gasJobject);
				
				gasJobject = new JSONObject();
				ChannelReading readN = rmRmap.getChannel("N");
				gasJobject.put("GasName", readN.getGasName()); // 气体名
				gasJobject.put("PingHengQi", readN.getBalanceGas()); 
				gasJobject.put("NongDuShu", readN.getNongDuShu()); // 配置浓度值(数)
				gasJobject.put("NongDuYuan", readN.getNongDuYuan()); // 配置浓度值(原)
				gasJobject.put("NongDuNow", readN.getNongDuNow());
				rmJobject.put("N", gasJobject);
				faArray.put(rmJobject);
			}
			faObject.put("FangAnList", faArray);
			
			// The value returned is the result of saveSystemRecord. Any JSON or access exception
			// returns false instead of throwing.
			preservedSuccess = FileCache.saveSystemRecord(faObject); // 保存
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return preservedSuccess;
	}




}
