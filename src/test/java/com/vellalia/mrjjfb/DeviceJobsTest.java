/*
 * Exercises the AInf and AUtils jobs that Lua calls, each in a freshly started activity: app info,
 * free storage, links, SIM identity, HTTP POST, clipboard, services, running tasks and
 * map-to-JSON. Synchronous jobs are read from the bridge right after the call. doHttpPost answers
 * later from another thread, so awaitLua runs the looper until its value arrives.
 */
package com.vellalia.mrjjfb;

import static com.vellalia.mrjjfb.MRJJTest.awaitLua;
import static com.vellalia.mrjjfb.MRJJTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

/** The device and web jobs, from Lua's calls to AInf and AUtils. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	@Test
	public void skipMovieShowsInTheNextAppInfo() throws Exception {
		start(null, null);
		// The flag is echoed in the next getAppInfo JSON.
		AInf.setSkipMovie("1");
		AInf.getAppInfo(201);
		assertEquals("1", new JSONObject(Cocos2dxLuaJavaBridge.getLastValue(201)).getString("skipMovie"));
	}

	@Test
	public void availableBlockReadsSdCardOrSystem() throws Exception {
		start(null, null);
		// 10 free blocks of 4096 bytes
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Arguments are path, total, free and available blocks. The second argument of
		// checkAvailableBlock picks the store: 1 is the SD card (10 × 4096 = 40960 bytes, so 40960
		// fits and 40961 does not), and 2 is the system (20 × 4096 = 81920).
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 20, 20);
		assertEquals(1, AInf.checkAvailableBlock(40960, 1));
		assertEquals(0, AInf.checkAvailableBlock(40961, 1));
		assertEquals(1, AInf.checkAvailableBlock(81920, 2));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With the card unmounted, store 1 refuses even a single byte.
		assertEquals(0, AInf.checkAvailableBlock(1, 1));
	}

	@Test
	public void openLinkStartsAView() throws Exception {
		MRJJ activity = start(null, null);
		AInf.openLink("http://example.com/game");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://example.com/game"), started.getData());
	}

	@Test
	public void imsiIsRememberedWhenTheSimGivesNone() throws Exception {
		// For this IMSI the reported operator is "4".
		start("460030123456789", "860000000000001");
		AInf.getImsi(202);
		JSONObject sim = new JSONObject(Cocos2dxLuaJavaBridge.getLastValue(202));
		assertEquals("460030123456789", sim.getString("imsi"));
		assertEquals("860000000000001", sim.getString("imei"));
		assertEquals("4", sim.getString("operator"));

		// After a restart whose SIM gives no IMSI, the earlier one still comes back, so it is kept
		// outside the imsi and imei fields that start() clears.
		start(null, "860000000000001");
		AInf.getImsi(203);
		assertEquals("460030123456789", new JSONObject(Cocos2dxLuaJavaBridge.getLastValue(203)).getString("imsi"));
	}

	@Test
	public void httpPostSendsPairsAndAnswersBodyOrError() throws Exception {
		start(null, null);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// An echo server: the response body equals the request body, so Lua receives exactly the
		// form body that was POSTed.
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// Pairs split on ';' and key from value on ','. "c", which has no value, is dropped.
			// Pair order is not fixed, so the pairs are sorted before comparing.
			AInf.doHttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/", "a,1;b,2;c", 204);
			String[] pairs = awaitLua(204).split("&");
			Arrays.sort(pairs);
			assertEquals(Arrays.asList("a=1", "b=2"), Arrays.asList(pairs));
		} finally {
			server.stop(0);
		}

		int closedPort;
		// The socket closes after this block, so the port refuses connections and the POST fails
		// with result "1" and an exception's text in error.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		AInf.doHttpPost("http://127.0.0.1:" + closedPort + "/", "", 205);
		JSONObject failed = new JSONObject(awaitLua(205));
		assertEquals("1", failed.getString("result"));
		assertTrue(failed.getString("error").contains("Exception"));
	}

	@Test
	public void clipboardTextOrEmpty() throws Exception {
		MRJJ activity = start(null, null);
		AInf.copyFromClipboard(206);
		// An empty clipboard gives "" rather than null.
		assertEquals("", Cocos2dxLuaJavaBridge.getLastValue(206));

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("code", "GIFT2026"));
		AInf.copyFromClipboard(207);
		assertEquals("GIFT2026", Cocos2dxLuaJavaBridge.getLastValue(207));
	}

	@Test
	public void runServiceStartsThatClass() throws Exception {
		MRJJ activity = start(null, null);
		AUtils.runService(activity, Service.class);
		assertEquals(Service.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void appExistsOnlyWhenItsTaskRuns() throws Exception {
		MRJJ activity = start(null, null);
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// A task counts only with numRunning above 0 and the package as its base activity. A match
		// on the top activity alone is not enough.
		shadowOf(am).setTasks(Arrays.asList(task("other.app", "com.game.box", 1), task("com.game.box", "com.game.box", 1)));
		assertTrue(AUtils.isAppExisted(activity, "com.game.box"));

		shadowOf(am).setTasks(Arrays.asList(task("com.game.box", "com.game.box", 0)));
		assertFalse(AUtils.isAppExisted(activity, "com.game.box"));

		shadowOf(am).setTasks(Arrays.asList(task("com.game.box", "other.app", 1)));
		assertFalse(AUtils.isAppExisted(activity, "com.game.box"));
	}

	@Test
	public void map2JsonKeepsQuotesAndBackslashes() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Quotes and backslashes must be escaped so that JSONObject reads back the very same
		// string.
		map.put("error", "Unable to resolve host \"example.com\": C:\\tmp");
		assertEquals(map.get("error"), new JSONObject(AUtils.map2Json(map)).getString("error"));
	}

	private static ActivityManager.RunningTaskInfo task(String topPackage, String basePackage, int running) {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = new ComponentName(topPackage, topPackage + ".Main");
		info.baseActivity = new ComponentName(basePackage, basePackage + ".Main");
		info.numRunning = running;
		return info;
	}
}
