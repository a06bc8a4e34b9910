/*
 * Checks that each connectivity broadcast hands PSNetwork's status to the Lua function registered
 * through AInf.onConnectionChange. The connectivity shadow sets the active network. change() then
 * broadcasts CONNECTIVITY_ACTION and idles the looper, and the test reads the id's last value: 1
 * for Wi-Fi, 2 for mobile and 0 for none.
 */
package com.vellalia.mrjjfb;

import static android.os.Looper.getMainLooper;
import static com.vellalia.mrjjfb.MRJJTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Connectivity changes reach Lua through the manifest's ConnChgReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ConnChgReceiverTest {

	@Test
	public void eachChangeGivesLuaTheNewStatus() throws Exception {
		MRJJ activity = start(null, null);
		ShadowConnectivityManager network = shadowOf(
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Id 0 stands for no registered function, so a change then delivers nothing to id 0.
		AInf.connectionChangeLuaFun = 0;
		network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
		change(activity);
		assertNull(Cocos2dxLuaJavaBridge.getLastValue(0));

		// Once 301 is registered, the same Wi-Fi network yields "1" on the next change.
		AInf.onConnectionChange(301);
		change(activity);
		assertEquals("1", Cocos2dxLuaJavaBridge.getLastValue(301));

		network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
		change(activity);
		assertEquals("2", Cocos2dxLuaJavaBridge.getLastValue(301));

		network.setActiveNetworkInfo(null);
		change(activity);
		assertEquals("0", Cocos2dxLuaJavaBridge.getLastValue(301));
	}

	/**
	 * Both connected and available, so isConnected() is true and the type decides the status.
	 */
	private static NetworkInfo connected(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	private static void change(Context context) {
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver runs from the main looper, so idling is needed before reading the value.
		shadowOf(getMainLooper()).idle();
	}
}
