/*
 * Handles purchases and phone identity for the Lua side. pay stores the item code, the caller's
 * number and the Lua handle in static fields. It then asks the user for an 11-digit phone number
 * and a confirmation. payReal either sends a fixed SMS for two item codes and polls a check server
 * through aa and getPayResult, or passes the item to EgamePay.pay. Outcomes reach Lua through
 * PaycallBack as 0 for success or 1 for failure. The constructor must run first, because it sets
 * mcontext and caches the IMSI and IMEI.
 */
package com.vellalia.mrjjfb;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class BMgr {

	/**
	 * This is set by the constructor, and every static method here dereferences it.
	 */
	public static MRJJ mcontext = null;	
  	/**
  	 * Holds the handle for the purchase in progress. It is overwritten by each pay call and
  	 * released by PaycallBack.
  	 */
  	private static int m_luaCallbackFunction;
	private static int m_randNum;

	private static String imei = null;
	private static String imsi = null;
	/**
	 * This field is private and never reassigned, so getOperator and PaycallBack always report 4.
	 */
	private static int operator = 4;
	/**
	 * The IMSI-derived code set at construction. vipPay only sends its SMS when this equals 4.
	 */
	private static int realOp = 4;
	/**
	 * Becomes 1 once the constructor finishes, and isPayInit reports it.
	 */
	private static int init_ = 0;

	private static String payCode = null;

	/**
	 * Each outcome shows a toast and reports through PaycallBack: success as 0, failure and cancel
	 * as 1.
	 */
	static final EgamePayListener egameListener = new EgamePayListener() {
		@Override
		public void paySuccess(Map<String, String> params) {
			Toast.makeText(mcontext, "支付成功", Toast.LENGTH_SHORT).show();
			PaycallBack(0);
		}

		@Override
		public void payFailed(Map<String, String> params, int errorInt) {
			Toast.makeText(mcontext, "支付失败", Toast.LENGTH_SHORT).show();
			PaycallBack(1);
		}

		@Override
		public void payCancel(Map<String, String> params) {
			Toast.makeText(mcontext, "支付取消", Toast.LENGTH_SHORT).show();
			PaycallBack(1);
		}

	};

	public BMgr(MRJJ context) {
		mcontext = context;
		// This getImsi call fills the imsi cache, so the public getters can return it later.
		// getImei below does the same for the IMEI.
		realOp = getOperatorByImsi(getImsi(mcontext));

		getImsi(mcontext);
		getImei(mcontext);

		init_ = 1;
	}

	/**
	 * 支付操作封装
	 * */
	public static void pay(String code, int randNum, int luaCallbackFunction) {
		// Only one purchase is tracked at a time, because a second call before PaycallBack
		// overwrites these fields.
		payCode = code;
		m_randNum = randNum;
		m_luaCallbackFunction = luaCallbackFunction;
		
		// 输入本机号码后再确认购买
		mcontext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new EditText is made for each dialog and prefilled with the number last
				// entered in this process.
				text = new EditText(mcontext);
				if (mobile != null) {
					text.setText(mobile);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
				builder.setTitle("请输入本机号码进行订购");
				builder.setView(text);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {

								mobile = text.getText().toString();

								// Only 11 digits starting with 1 pass. For example, 12345678901
								// passes, while 2345678901 or an empty entry fails.
								if (isNumeric(mobile)
										&& mobile.startsWith("1")
										&& mobile.length() == 11) {
									BMgr.payConfirm();
								} else {
									Toast.makeText(mcontext,
											"订购失败，输入的手机格式不对", Toast.LENGTH_LONG)
											.show();
									PaycallBack(1);
								}
							}
						});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PaycallBack(1);
					}
				}).show();
			}
		});
	}

	static ProgressDialog dialog;
	
	/**
	 * This is reached from the first dialog's click, so it already runs on the UI thread when it
	 * builds the second dialog.
	 */
	static void payConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		builder.setTitle("提示");
		builder.setMessage("确定购买该礼包吗？");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				payReal(payCode);
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PaycallBack(1);
			}
		}).show();
	}

	private static void payReal(String code) {
		try {

			// code has the form "alias,name", and temp[1] is only read on the EgamePay branch. A
			// code without a comma throws there, which is caught below and shown as a toast.
			String[] temp = code.split(",");
			payCode = temp[0];
			// Resets the polling state: result 1 means not yet confirmed, and times counts the
			// polls made so far.
			result = 1;
			times = 0;
			if("TOOL17".equals(payCode)){
				sendSMS("1181011","xz14212");
				// fee goes to the check server together with the phone number.
				fee = 100;
				aa();
			}else if("TOOL14".equals(payCode)) {
				sendSMS("1181011","kg54212");
				fee = 500;
				aa();
			}else{
				HashMap<String, String> mParams = new HashMap<>();
				mParams.put("toolsAlias", payCode);
				mParams.put("priority", "sms");
				mParams.put("toolsName", temp[1]);
				EgamePay.pay(mcontext, mParams, egameListener);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
			Toast.makeText(mcontext, "购买失败", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * payType and randNum echo what pay stored, so Lua can match this reply to its request.
	 */
	static void PaycallBack(final int result) {
		mcontext.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("result", result);
				data.put("operator", operator);
				data.put("payType", payCode);
				data.put("randNum", m_randNum);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(m_luaCallbackFunction, AUtils.map2Json(data));
				Cocos2dxLuaJavaBridge.releaseLuaFunction(m_luaCallbackFunction);
			}
		});
	}

	private static String getImei(Context cx) {
		// A missing or blank value is fetched again on each call, so a device without a readable
		// ID queries TelephonyManager every time.
		if (imei == null || imei.trim().length() <= 0) {
			TelephonyManager telephonyManager = (TelephonyManager)cx.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		}

		return imei;
	}

	private static String getImsi(Context cx) {
		if (imsi == null || imsi.trim().length() <= 0) {
			TelephonyManager telephonyManager = (TelephonyManager)cx.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyManager.getSubscriberId();
		}

		return imsi;
	}

	private int getOperatorByImsi(String imsi) {
		int op = -1;

		// Prefix mapping: "46000…" gives 5, "46001…" gives 2, "46003…" gives 4, any other prefix
		// gives 0, and null gives -1.
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007") || imsi.startsWith("46020")) {
				op = 5;
			} else if (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009")) {
				op = 2;
			} else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
				op = 4;
			} else {
				op = 0;
			}
		}

		return op;
	}

	public static int getOperator() {
		return operator;
	}

	public static String getImsi() {
		// Returns "" instead of null, which AInf.getImsi relies on to choose its stored fallback.
		return imsi == null ? "" : imsi;
	}

	public static String getImei() {
		return imei == null ? "" : imei;
	}

	public static int isPayInit() {
		return init_;
	}

	public static void vipPay(String payCode, int luaVipPayCallbackFunction) {
		// Any code other than 4 is refused with a toast and Lua gets "1". That includes -1 for a
		// missing IMSI and 0 for an unknown prefix. Otherwise the SMS is sent and Lua gets "0"
		// without waiting for delivery.
		if (realOp != 4) {
			mcontext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mcontext, "只有电信卡可以购买该礼包！", Toast.LENGTH_LONG).show();
				}
			});
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
					luaVipPayCallbackFunction, "1");
			Cocos2dxLuaJavaBridge.releaseLuaFunction(luaVipPayCallbackFunction);
		} else {
			sendSMS("1181011", payCode);
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
					luaVipPayCallbackFunction, "0");
			Cocos2dxLuaJavaBridge.releaseLuaFunction(luaVipPayCallbackFunction);
		}
	}

	/**
	 * 发送短信
	 */
	public static void sendSMS(String smsNumber, String smsText) {
		SmsManager smsManager = SmsManager.getDefault();
		PendingIntent sentPI = PendingIntent.getBroadcast(mcontext, 0, new Intent("SMS_SENT"), 0);
		PendingIntent deliverPI = PendingIntent.getBroadcast(mcontext, 0, new Intent("SMS_DELIVERED"), 0);

		// divideMessage splits text longer than one SMS into parts, and each part is sent to the
		// same number with the same intents.
		List<String> divideContents = smsManager.divideMessage(smsText);
		for (String text : divideContents) {
			smsManager.sendTextMessage(smsNumber, null, text, sentPI, deliverPI);
		}
	}
	
	public  static boolean isNumeric(String str){
		   // The * quantifier also matches an empty string, so isNumeric("") is true.
		   Pattern pattern = Pattern.compile("[0-9]*");
		   Matcher isNum = pattern.matcher(str);
		   return isNum.matches();
	}
	static String mobile;
	static EditText text;
	public static int result = 1; 
	public static int times = 0; 
	public static int fee = 0;
	
	/***
	 * 获取计费状态
	 */
	public static void getPayResult() {
		// Any reply other than JSON with code 0 sets result to 1, and so do a failure or a thrown
		// exception. Every path then calls aa, which decides whether to poll again.
		String url = "http://s.pay-check.example/Game/CheckApi/music?type=2&mobile="
				+ mobile + "&fee=" + fee;
		try {
			final AsyncHttpClient client = new AsyncHttpClient();
			final AsyncHttpResponseHandler _responseHandler = new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String resp) {
					System.out.println(resp);
					try {
						JSONObject json = new JSONObject(resp);
						int code = json.getInt("code");
						if (code == 0) {
							result = 0;
							aa();
						}else {
							result = 1;
							aa();
						}							
					} catch (JSONException e) {
						result = 1;
						e.printStackTrace();
						aa();
					}
				}

				@Override
				public void onFailure(Throwable error) {
					result = 1;
					aa();
				}

				
			};
			client.setTimeout(1000*10);//10s超时
			client.get(url, _responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			aa();
		}
	}
	
	// 未成功时每5秒重新查询计费状态，最多6次
	public static void aa(){
		
		// One ProgressDialog is reused across polls and purchases. It is shown on every call and
		// hidden only when polling ends.
		if (dialog==null) {
			dialog = new ProgressDialog(mcontext);
		}
		dialog.show();
		if (result == 1) {
			System.out.println("aaaa");
			// payReal calls this with times 0, so a purchase that never confirms is polled 6
			// times, 5000 ms apart, before 1 is reported.
			if (times < 6) {
				System.out.println("bbbbb");
				times++;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getPayResult();
					}
				}, 5000);
			}else {
				System.out.println(11111);
				dialog.hide();
				PaycallBack(1);
			}
		}else {
			System.out.println(2222);
			dialog.hide();
			PaycallBack(0);
		}
	}

}
