/*
 * Forwards each connectivity broadcast to the Lua function registered through
 * AInf.onConnectionChange. It passes the PSNetwork.getInternetConnectionStatus value as a decimal
 * string on the GL thread, and ignores the broadcast while the stored handle is 0.
 */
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
			// The status is read before posting, so Lua gets the value current when the broadcast
			// arrived.
			final int status = PSNetwork.getInternetConnectionStatus();

			// 在GL线程将新状态返回给lua回调函数
			AInf.s_instance.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
							AInf.connectionChangeLuaFun, String.valueOf(status));
				}
			});
		}
	}

}
