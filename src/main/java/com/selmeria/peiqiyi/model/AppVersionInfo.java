/*
 * Reads this app's own PackageInfo in the constructor and serves its version code and name from
 * it. loadPackageInfo can be called again to refresh the cached value.
 */
package com.selmeria.peiqiyi.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersionInfo {
	private Context context;
	private PackageInfo packageInfo;

	public AppVersionInfo(Context context) {
		this.context = context;
		loadPackageInfo();
	}
	
	public int getVersionCode(){
		return packageInfo.versionCode;
	}
	
	public String getVersionName(){
		return packageInfo.versionName;
	}
	
	public void loadPackageInfo(){
		PackageManager pm = context.getPackageManager();
		// Lookup errors are printed and swallowed, which leaves packageInfo as it was before the
		// call.
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
