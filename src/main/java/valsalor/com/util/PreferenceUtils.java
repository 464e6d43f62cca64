/*
 * Keeps a search history string in the preferences file named by key, under the same key.
 */
package valsalor.com.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 搜索历史：存在名为 key 的 SharedPreferences 的 key 项里，每条 "名称|编号,"，最新的在前
 */
public class PreferenceUtils {

	public static void saveHistory(Context context, String key, String[] datas) {
		SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		// datas needs at least two elements, used as name and code.
		String entry = datas[0] + "|" + datas[1] + ",";
		// 已有的同一条移到最前
		String history = prefs.getString(key, "").replace(entry, "");
		// For example, with "B|2,A|1," stored, saving A and 1 gives "A|1,B|2,". commit writes
		// synchronously, and the list has no length limit.
		prefs.edit().putString(key, entry + history).commit();
	}
}
