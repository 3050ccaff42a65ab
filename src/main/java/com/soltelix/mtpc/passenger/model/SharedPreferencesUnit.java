/*
 * Saves a list as one string in a private SharedPreferences file and reads it back, with
 * ListStringUtils doing the conversion in both directions. Both methods take the same file name
 * and key, so a list is read back only with the pair it was saved under. Failures are printed and
 * swallowed rather than thrown.
 */
package com.soltelix.mtpc.passenger.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.List;

public class SharedPreferencesUnit {
	/**
	 * 以SharedPreferences方式保存 序列化对象List（listString）
	 * 
	 * @param context
	 * @param SharedPreferencesName
	 *            SharedPreferences名称
	 * @param SharedPreferencesKey
	 *            ArrayList<?>的标识符
	 * @param serializableList  序列化对象List
	 */
	public static void saveSerializableObjectList(Context context, String SharedPreferencesName, String SharedPreferencesKey, List serializableList) {
		// A null context or list, or an empty name or key, makes the save a silent no-op.
		if (context == null || TextUtils.isEmpty(SharedPreferencesName) || TextUtils.isEmpty(SharedPreferencesKey)
				|| serializableList == null) {
			return;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		try {
			// If List2String throws IOException, putString and commit are skipped, and the
			// previously stored value stays.
			String liststr = ListStringUtils.List2String(serializableList);
			edit.putString(SharedPreferencesKey, liststr);
			// commit writes to storage synchronously before returning.
			edit.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以SharedPreferences方式将序列化对象List（listString）转为语义序列化List
	 *@param context
	 * @param SharedPreferencesName
	 *            SharedPreferences名称
	 * @param SharedPreferencesKey
	 *            ArrayList<?>的标识符
	 * @return 序列化对象List
	 */
	public static List getSerializableObjectList(Context context, String SharedPreferencesName, String SharedPreferencesKey) {
		if (context == null || TextUtils.isEmpty(SharedPreferencesName) || TextUtils.isEmpty(SharedPreferencesKey)) {
			return null;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
		// A missing key is read as the empty-string default and is still passed to String2List.
		String liststr = sharedPreferences.getString(SharedPreferencesKey, "");
		List list = null;
		try {
			list = ListStringUtils.String2List(liststr);
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Stays null if String2List threw one of the three caught exceptions; otherwise this is
		// whatever String2List returned.
		return list;
	}}
