/*
 * Wraps one private SharedPreferences file, named by the caller, with typed read and write pairs,
 * each write committed synchronously. Int and float keys get a fixed suffix appended, and floats
 * are stored as strings, so a value must be read back with the method that wrote it. String and
 * boolean keys are used as given.
 */
package com.selmeria.peiqiyi.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PreferenceStore {
	Context context;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	public PreferenceStore(Context context, String sharedPreferenceName) {
		this.context = context;
		preferences = context.getSharedPreferences(sharedPreferenceName, 0);
	}

	public void writeInt(String key, int value) {
		key = key + "213";
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public int readInt(String key) {
		key = key + "213";
		// Returns 1000000 when no int is stored under the suffixed key.
		return preferences.getInt(key, 1000000);
	}

	public void writeFloat(String key,Float value) {
		key = key + "12345";
		editor = preferences.edit();
		editor.putString(key, value + "");
		editor.commit();
	}

	public Float readFloat(String key) {
		key = key + "12345";
		// The stored text is parsed with Float.valueOf; when nothing is stored, the result is
		// 1000000.
		return Float.valueOf(preferences.getString(key,"1000000"));
	}
	public void writeString(String key, String value) {
		editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String readString(String key) {
		return preferences.getString(key, "");
	}
	public void writeBoolean(String key, boolean value) {
		editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public boolean readBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public void writeStringList(String key, List<String> list) {
		editor = preferences.edit();

		// The count is stored under key itself and item i under key+"z"+i; for example, key "a"
		// with two items writes a=2, az0 and az1. A shorter list written later leaves the old
		// higher-index entries in place, but readStringList stops at the count.
		editor.putInt(key, list.size());

		for (int i = 0; i < list.size(); i++) {

			editor.putString(key + "z" + i, list.get(i));
		}

		editor.commit();
	}


	public List<String> readStringList(String key) {
		List<String> list = new ArrayList<>();
		Log.i("tag", "-------------mmmm-" + preferences.getInt(key, 0));
		// A missing count gives 0 and an empty list, and a missing item reads as an empty string.
		int len = preferences.getInt(key, 0);

		for (int i = 0; i < len; i++) {
			list.add(preferences.getString(key + "z" + i, ""));
		}
		return list;
	}
}
