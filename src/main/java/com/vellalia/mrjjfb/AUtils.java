/*
 * Static helpers used across the package: starting a service from its class, checking the
 * running-task list for a package, and hand-building the flat JSON object string that AInf and
 * BMgr send as Lua replies.
 */
package com.vellalia.mrjjfb;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 通用工具
 */
public class AUtils {
	/** 日志 TAG */
	public static final String TAG = AUtils.class.getName();

	/**
	 * 打开指定 Service
	 *
	 * @param context
	 * @param clss
	 */
	public static void runService(Context context, Class<?> clss) {
		Log.d(TAG, "starting a service:" + clss.getName());
		Intent serviceIntent = new Intent(context, clss);
		context.startService(serviceIntent);
	}

	/**
	 * 判断app程序是否存在
	 * @param context
	 * @param pkgName
	 * @return
	 */
	public static boolean isAppExisted(Context context, String pkgName) {
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running tasks are examined. The first task whose top and base
		// activities both belong to pkgName decides the result from its count of running
		// activities, and if no task matches the method returns false.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);

		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(pkgName)
					&& info.baseActivity.getPackageName().equals(pkgName)) {
				isAppRunning = info.numRunning > 0;
				break;
			}
		}

		return isAppRunning;
	}

	/**
	 * HashMap转Json String
	 *
	 * @param map
	 * @return
	 */
	public static String map2Json(HashMap<String, Object> map) {
		String string = "{";

		char quote = '"';

		// Keys come out in HashMap iteration order, which is unspecified, so Lua must read the
		// reply by key.
		Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> e = it.next();
			string += quote + e.getKey() + quote + ":";

			// Each value becomes a quoted string with backslashes and quotes escaped, and null
			// becomes "". For example, the value 5 is written as "5", so the output never holds
			// JSON numbers or booleans.
			string += quote + (e.getValue() == null ? "" : e.getValue().toString()
					.replace("\\", "\\\\").replace("\"", "\\\"")) + quote + ",";
		}

		// This cuts off the trailing comma, so the map must hold at least one entry, since
		// otherwise lastIndexOf finds no comma.
		string = string.substring(0, string.lastIndexOf(","));
		string += "}";

		return string;
	}
}
