package com.vellalia.mrjjfb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNetwork;

/**
 * 监听网络状态变化
 */
public class ConnChgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AInf.connectionChangeLuaFun != 0) {
			int status = PSNetwork.getInternetConnectionStatus();

			// 直接将新状态返回给lua回调函数
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
					AInf.connectionChangeLuaFun, String.valueOf(status));
		}
	}

}
