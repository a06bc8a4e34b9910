/*
 * Stand-in for the engine's network helper: the connection status of the active network,
 * 0 none, 1 Wi-Fi, 2 mobile.
 */
package org.cocos2dx.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PSNetwork {

	public static int getInternetConnectionStatus() {
		ConnectivityManager cm = (ConnectivityManager) Cocos2dxActivity.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return 1;
		case ConnectivityManager.TYPE_MOBILE:
			return 2;
		default:
			return 0;
		}
	}
}
