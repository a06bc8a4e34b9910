/*
 * Exposes static entry points that Lua script calls through the Cocos2d-x Lua bridge, and each one
 * acts on the shared s_instance, which must be assigned before any of them runs. Replies go back
 * by posting a Runnable to the GL thread that calls the Lua handle with a string, usually a flat
 * JSON object from AUtils.map2Json, and then releases that handle. Phone identity comes from BMgr,
 * and a private "gameConf" preference file keeps the skip-movie flag and the last known IMSI. The
 * connection-change handle stored here is read later by ConnChgReceiver.
 */
package com.vellalia.mrjjfb;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AInf {

	/**
	 * Every method below dereferences this, so any call made before it is assigned throws
	 * NullPointerException.
	 */
	public static MRJJ s_instance;
	public static String TAG = "AInf";
	/**
	 * A value of 0 means no function is registered, and ConnChgReceiver does nothing while it is
	 * 0. This handle is never released here, because it is called again on every change.
	 */
	public static int connectionChangeLuaFun = 0;

	/**
	 * 获取应用信息
	 */
	public static void getAppInfo(final int luaCallbackFunction) {
		// The map is built and the Lua function called on the GL thread, the thread the Lua bridge
		// calls are made from throughout this class.
		s_instance.runOnGLThread(new Runnable() {

			@Override
			public void run() {

				HashMap<String, Object> data = new HashMap<String, Object>();

				// 是否拥有SDCard
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// basePath is only added when storage is mounted, so Lua must check hasSDCard
					// before reading it.
					data.put("hasSDCard", false);
				} else {
					String sdCardDir = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					String basePath = sdCardDir + File.separator;

					data.put("hasSDCard", true);
					data.put("basePath", basePath);
				}

				// One try block covers every package and metadata read. If any of them throws, for
				// example on a missing metaData bundle, the keys after it are left out, but the
				// callback below still fires with what was gathered.
				try {
					PackageManager pm = s_instance.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(
							s_instance.getPackageName(), PackageManager.GET_META_DATA);
					data.put("versionCode", pi.versionCode);
					data.put("packageName", pi.packageName);
					data.put("versionName", pi.versionName);
					data.put("appID", "300008910519");
					String apkFilePath = s_instance.getApplicationInfo().sourceDir;
					data.put("apkPath", apkFilePath);

					// 获取游戏渠道及其他元数据
					ApplicationInfo appInfo = s_instance.getBaseContext()
							.getPackageManager()
							.getApplicationInfo(
									s_instance.getBaseContext().getPackageName(),
									PackageManager.GET_META_DATA);
					String qd = appInfo.metaData.getString("qd");
					data.put("channelId", qd);
					// 判断dservice标记
					boolean dservice = appInfo.metaData.getBoolean("dservice");
					// dservice is only written when it is true. When it is false or absent the key
					// is left out rather than set to "0".
					if (dservice)
						data.put("dservice", "1");
					// 获取是否跳过片头启动画面标记
					SharedPreferences pref = s_instance.getSharedPreferences("gameConf", Context.MODE_PRIVATE);
					// This defaults to "0" until setSkipMovie has stored a value under the same
					// file and key.
					String skip = pref.getString("skipMovie", "0");
					data.put("skipMovie", skip);

					data.put("brand", Build.BRAND);
					data.put("model", Build.MODEL);
					data.put("systemVersion", Build.VERSION.RELEASE);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// data转换为JSONObject string
				String jsonData = AUtils.map2Json(data);
				// Every value reaches Lua as a quoted string. For example, versionCode 12 arrives
				// as "12" and hasSDCard as "true". The handle is released right after the call.
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
						luaCallbackFunction, jsonData);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
			}
		});
	}

	/**
	 * 设置跳过片头标记
	 * @param skip
	 */
	public static void setSkipMovie(String skip) {
		SharedPreferences pref = s_instance.getSharedPreferences("gameConf", Context.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread, so a following getAppInfo already
		// sees the new value.
		pref.edit().putString("skipMovie", skip).commit();
	}

	/**
	 * 检查区块剩余量 block：1为SDCard，其他为系统；返回0为余量不足，1为余量充足
	 */
	public static int checkAvailableBlock(int space, int block) {
		long size = 0;
		int ret = 0;
		// Any block value other than 1, including 0 or a negative value, measures the system
		// partition instead.
		if (block == 1) {
			size = readSDCard();
		} else {
			size = readSystem();
		}
		// space is compared in bytes. For example, 2000 free blocks of 4096 bytes give 8192000, so
		// space 1048576 returns 1 and space 10000000 returns 0.
		if (size >= space) {
			ret = 1;
		}
		return ret;
	}

	public static long readSDCard() {
		String state = Environment.getExternalStorageState();
		long sdCardSize = 0;

		// An unmounted card reports 0 bytes, so checkAvailableBlock with block 1 then returns 1
		// only when space is 0 or less.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			// Both factors are long, so the product is computed in 64-bit arithmetic.
			sdCardSize = blockSize * availCount;
		}
		return sdCardSize;
	}

	public static long readSystem() {
		// This measures the partition holding the system root directory, not the app's data
		// partition.
		File path = Environment.getRootDirectory();
		StatFs sf = new StatFs(path.getPath());
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();
		return blockSize * availCount;
	}

	/**
	 * 设置网络状态变化回调函数。
	 * @param luaCallbackFunction lua回调函数，网络状态变化时传入新状态
	 */
	public static void onConnectionChange(final int luaCallbackFunction) {
		//保存lua回调函数
		connectionChangeLuaFun = luaCallbackFunction;
	}
	
	/**
	 * 打开链接
	 * @param link
	 */
	public static void openLink(String link) {
		Intent intent = new Intent("android.intent.action.VIEW");
		
	    // startActivity throws ActivityNotFoundException when no activity handles VIEW for this
	    // URI.
	    Uri uri = Uri.parse(link);
	    intent.setData(uri);
	    s_instance.startActivity(intent);
	}
	
	/**
	 * 获取Imsi和imei
	 */
	
	public static void getImsi(final int luaCallbackFunction) {
		s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> data = new HashMap<String, Object>();
				String imsi = BMgr.getImsi();
				String imei = BMgr.getImei();
				SharedPreferences pref = s_instance.getSharedPreferences("gameConf", Context.MODE_PRIVATE);
				// BMgr.getImsi returns "" when no IMSI is cached, and that case falls back to the
				// last value saved in gameConf. A non-empty IMSI is saved, so later calls without
				// a readable SIM still report it.
				if ("".equals(imsi)) {
					imsi = pref.getString("imsi", "");
				} else {
					pref.edit().putString("imsi", imsi).commit();
				}

				data.put("imsi", imsi);
				data.put("imei", imei);
				// operator is BMgr's stored int, serialised as a string like every other value.
				data.put("operator", BMgr.getOperator());
				// data转换为JSONObject string
				String jsonData = AUtils.map2Json(data);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
						luaCallbackFunction, jsonData);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
			}
		});
	}

	/**
	 * http post请求
	 */
	public static void doHttpPost(String url, String paramStr, final int luaCallbackFunction) {
		// A new client is made per request. Its handler sends exactly one reply to the Lua handle,
		// the raw body or an error object, and then releases the handle.
		final AsyncHttpClient client = new AsyncHttpClient();

		final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			//成功
			@Override
			public void onSuccess(String resp) {
				System.out.println("send success");
				callback(resp);
			}
			//失败
			@Override
			public void onFailure(Throwable error) {
				System.out.println("send failed");
				HashMap<String, Object> ret = new HashMap<String, Object>();
				// Failure replies carry result "1" and the error text, while success passes the
				// server body unchanged, so Lua must tell the two apart by their content.
				ret.put("result", 1);
				ret.put("error", error.toString());
				callback(AUtils.map2Json(ret));
			}

			private void callback(final String ret) {
				// Handler callbacks are not assumed to be on the GL thread, so the Lua call is
				// posted back to it.
				s_instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, ret);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
					}
				});
			}
		};

		// 构建请求参数
		RequestParams params = new RequestParams();
		// paramStr holds comma-joined pairs separated by semicolons. For example, "id,7;name,bob"
		// sends id=7 and name=bob, while "a,b,c" or "solo" do not split into two parts and are
		// dropped. An empty string sends no parameters.
		if (!"".equals(paramStr)) {
			String[] pairs = paramStr.split(";");
			for (int i = 0; i<pairs.length; i++) {
				String[] pair = pairs[i].split(",");
				if (pair.length == 2)
					params.put(pair[0], pair[1]);
			}
		}

		//发送
		client.setTimeout(1000*5);//5s超时
		// The post is asynchronous, so this method returns at once and the handler fires later.
		client.post(url, params, responseHandler);
	}

	/*
	 * 退出游戏
	 */
	public static void exitGame(final int luaCallback) {
		s_instance.onExit(luaCallback);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void copyFromClipboard(final int luaCallback) {
		// The clipboard is read on the UI thread and the result is then posted to the GL thread.
		// ret is a field of this Runnable so the inner Runnable can still read it afterwards.
		s_instance.runOnUiThread(new Runnable() {
			String ret = "";

			@Override
			public void run() {
				// Any exception here is caught, so Lua always receives a string, which is "" if
				// nothing was read.
				try {
					// The comparison is strictly greater, so HONEYCOMB itself takes the older text
					// clipboard branch.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager c = (ClipboardManager) s_instance
								.getSystemService(Context.CLIPBOARD_SERVICE);
						if (c.hasPrimaryClip()) {
							ClipData clipData = c.getPrimaryClip();
							int count = clipData.getItemCount();
							// This reads the last item of the primary clip. With no primary clip,
							// ret stays "".
							ClipData.Item item = clipData.getItemAt(count - 1);
							CharSequence str = item.coerceToText(s_instance);
							ret = str.toString();
						}
					} else {
						android.text.ClipboardManager c = (android.text.ClipboardManager) s_instance
								.getSystemService(Context.CLIPBOARD_SERVICE);
						ret = c.getText().toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				s_instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
								luaCallback, ret);
						Cocos2dxLuaJavaBridge
								.releaseLuaFunction(luaCallback);
					}
				});

			}
		});
	}

	public static void gamePause() {
	}

	public static void moreGame() {
		s_instance.moreGame();
	}
}
