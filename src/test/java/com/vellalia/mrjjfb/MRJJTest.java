/*
 * Launches MRJJ as Android would and checks its startup and the jobs the activity answers itself.
 * start() is the shared entry for the other test classes. It clears BMgr's imsi and imei statics
 * by reflection, builds the activity from the package's launcher intent and sets the SIM's
 * subscriber and device ids before setup() runs onCreate. awaitLua drives the main looper until an
 * answer from another thread arrives.
 */
package com.vellalia.mrjjfb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** The start, as Android launches it, and the jobs MRJJ itself answers. */
@RunWith(RobolectricTestRunner.class)
public class MRJJTest {

	/**
	 * Launches MRJJ by the manifest's launcher intent on a phone whose SIM reports imsi and imei.
	 * BMgr keeps what it read in statics: they start anew, as in a new process.
	 */
	static MRJJ start(String imsi, String imei) throws Exception {
		// The fields are private, hence reflection. Without this reset, an IMSI read in an earlier
		// test would leak into the next one.
		for (String name : new String[] { "imsi", "imei" }) {
			Field field = BMgr.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.vellalia.mrjjfb");
		ActivityController<MRJJ> app = Robolectric.buildActivity(MRJJ.class, launch);
		// The SIM shadow has to be set before setup(), because onCreate runs there and may read
		// it.
		ShadowTelephonyManager sim = shadowOf(app.get().getSystemService(TelephonyManager.class));
		sim.setSubscriberId(imsi);
		sim.setDeviceId(imei);
		return app.setup().get();
	}

	/** Runs the main looper, 5 s of its clock at a time, until Lua function id gets a value (30 s at most). */
	static String awaitLua(int id) throws InterruptedException {
		// A wall-clock limit of 30 s. Each round sleeps 25 ms of real time so background threads
		// can post, then advances the looper clock by 5 s so delayed posts fire. If time runs out,
		// null is returned.
		long deadline = System.currentTimeMillis() + 30000;
		while (Cocos2dxLuaJavaBridge.getLastValue(id) == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		return Cocos2dxLuaJavaBridge.getLastValue(id);
	}

	@Test
	public void startsAndAnswersAppInfo() throws Exception {
		MRJJ activity = start(null, null);
		assertEquals(activity, AInf.s_instance);
		// Startup alone leaves the payment side initialised.
		assertEquals(1, BMgr.isPayInit());

		AInf.getAppInfo(101);
		JSONObject info = new JSONObject(Cocos2dxLuaJavaBridge.getLastValue(101));
		assertEquals("com.vellalia.mrjjfb", info.getString("packageName"));
		assertEquals("1.0", info.getString("versionName"));
		assertEquals("1", info.getString("versionCode"));
		assertEquals("vellalia", info.getString("channelId"));
		assertEquals("1", info.getString("dservice"));
	}

	@Test
	public void exitGameConfirmsOrGoesOn() throws Exception {
		MRJJ activity = start(null, null);
		AInf.exitGame(102);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button answers "1" and the activity stays. The positive one answers "0" and
		// the activity finishes.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("1", Cocos2dxLuaJavaBridge.getLastValue(102));
		assertFalse(activity.isFinishing());

		AInf.exitGame(103);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("0", Cocos2dxLuaJavaBridge.getLastValue(103));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreGameReachesTheSdk() throws Exception {
		start(null, null);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// moreGame only prints, so standard output is captured with autoflush and restored in
		// finally for the tests that follow.
		System.setOut(new PrintStream(printed, true));
		try {
			AInf.moreGame();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("more games asked for"));
	}
}
