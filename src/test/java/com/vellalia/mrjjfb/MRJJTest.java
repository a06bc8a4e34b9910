package com.vellalia.mrjjfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlertDialog;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The start, as Android launches it, and the jobs MRJJ itself answers. */
@RunWith(RobolectricTestRunner.class)
public class MRJJTest {

	static MRJJ start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.vellalia.mrjjfb");
		return Robolectric.buildActivity(MRJJ.class, launch).setup().get();
	}

	@Test
	public void startsAndAnswersAppInfo() throws Exception {
		MRJJ activity = start();
		assertEquals(activity, AInf.s_instance);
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
	public void exitGameConfirmsOrGoesOn() {
		MRJJ activity = start();
		AInf.exitGame(102);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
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
	public void moreGameReachesTheSdk() {
		start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AInf.moreGame();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("more games asked for"));
	}
}
