/*
 * Drives BMgr's purchases under Robolectric, with SmsManager shadowed so the SMS that was sent can
 * be read back. Each test launches the activity through MRJJTest.start with a chosen IMSI. It then
 * answers the phone-number dialog and the confirm dialog by clicking their buttons and idling the
 * main looper. Results are the last string the Lua bridge handed to the callback id, parsed as
 * JSON with result, payType and randNum.
 */
package com.vellalia.mrjjfb;

import static android.os.Looper.getMainLooper;
import static com.vellalia.mrjjfb.MRJJTest.awaitLua;
import static com.vellalia.mrjjfb.MRJJTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Purchases: pay through SMS and the pay check, or through the billing SDK; vipPay for Telecom SIMs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BMgrTest.PhoneSmsManager.class)
public class BMgrTest {

	/** Stands in for the phone's SMS service, which Robolectric at SDK 35 lacks. */
	@Implements(SmsManager.class)
	public static class PhoneSmsManager extends ShadowSmsManager {
		/**
		 * A fixed subscription id of 1 lets SmsManager.getDefault() send instead of failing for
		 * want of a subscription.
		 */
		@Implementation
		protected int getSubscriptionId() {
			return 1;
		}
	}

	/**
	 * Taken from the default SmsManager. noSmsYet clears its last message before each test, so a
	 * null check means no SMS was sent in this test.
	 */
	private final ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());

	@Before
	public void noSmsYet() {
		sms.clearLastSentTextMessageParams();
	}

	/** Answers the phone-number dialog with mobile and 确定 (or 取消 when mobile is null). */
	private static void enterNumber(String mobile) {
		// The latest dialog is the number prompt shown by BMgr.pay, and its view is the EditText
		// the number goes into.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (mobile == null) {
			click(dialog, AlertDialog.BUTTON_NEGATIVE);
		} else {
			((EditText) shadowOf(dialog).getView()).setText(mobile);
			click(dialog, AlertDialog.BUTTON_POSITIVE);
		}
	}

	/** Buys code with a valid phone number, confirmed. */
	private static void buy(String code, int randNum, int luaCallback) {
		BMgr.pay(code, randNum, luaCallback);
		enterNumber("13800138000");
		// A valid number brings up a second dialog, the confirmation, and its positive button
		// buys.
		click((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Clicks post their handlers to the main looper, and idle runs them so callbacks and
		// toasts exist before the asserts.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void smsPurchaseSendsCodeThenChecksSixTimes() throws Exception {
		// With an IMSI the purchase goes by SMS. payType is the part of "TOOL17,金币" before the
		// comma, as the asserts show.
		start("460030123456789", null);
		buy("TOOL17,金币", 77, 401);
		assertEquals("1181011", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("xz14212", sms.getLastSentTextMessageParams().getText());

		// The paid answer arrives only after the pay check has polled, so it is awaited, and
		// BMgr.times shows six checks by then.
		JSONObject paid = new JSONObject(awaitLua(401));
		assertEquals(6, BMgr.times);
		assertEquals("1", paid.getString("result"));
		assertEquals("TOOL17", paid.getString("payType"));
		assertEquals("77", paid.getString("randNum"));
	}

	@Test
	public void sdkPurchaseIsUnpaidUnlessTheSdkSaysPaid() throws Exception {
		// With no IMSI the SDK route is taken: EgamePay.pay answers payFailed at once, so result
		// "1" is already there and no SMS goes out.
		start(null, null);
		buy("TOOL01,礼包", 5, 402);
		assertEquals("1", new JSONObject(Cocos2dxLuaJavaBridge.getLastValue(402)).getString("result"));
		assertNull(sms.getLastSentTextMessageParams());

		// Calling the kept listener directly fakes a success, and the same id 402 then gets result
		// "0", so an id still answers after a failure.
		BMgr.egameListener.paySuccess(new HashMap<String, String>());
		JSONObject paid = new JSONObject(Cocos2dxLuaJavaBridge.getLastValue(402));
		assertEquals("0", paid.getString("result"));
		assertEquals("TOOL01", paid.getString("payType"));
	}

	@Test
	public void badNumberOrCancelGivesOneWithoutSms() throws Exception {
		start(null, null);
		BMgr.pay("TOOL17,金币", 1, 403);
		// "12345" fails the number check: a toast and result "1" follow, with no confirm dialog.
		enterNumber("12345");
		assertEquals("订购失败，输入的手机格式不对", ShadowToast.getTextOfLatestToast());
		assertEquals("1", new JSONObject(Cocos2dxLuaJavaBridge.getLastValue(403)).getString("result"));

		BMgr.pay("TOOL17,金币", 2, 404);
		// Cancelling the prompt also gives "1". Neither case sends an SMS.
		enterNumber(null);
		assertEquals("1", new JSONObject(Cocos2dxLuaJavaBridge.getLastValue(404)).getString("result"));
		assertNull(sms.getLastSentTextMessageParams());
	}

	@Test
	public void vipPaySellsToTelecomSimsOnly() throws Exception {
		start("460030123456789", null);
		// vipPay with this IMSI sends the code itself as the text and answers "0" at once.
		BMgr.vipPay("vip001", 405);
		assertEquals("0", Cocos2dxLuaJavaBridge.getLastValue(405));
		assertEquals("1181011", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("vip001", sms.getLastSentTextMessageParams().getText());

		sms.clearLastSentTextMessageParams();
		// Starting again clears BMgr's statics, so the new IMSI is read. Idling lets the posted
		// refusal toast and the "1" arrive.
		start("460001234567890", null);
		BMgr.vipPay("vip001", 406);
		shadowOf(getMainLooper()).idle();
		assertEquals("1", Cocos2dxLuaJavaBridge.getLastValue(406));
		assertEquals("只有电信卡可以购买该礼包！", ShadowToast.getTextOfLatestToast());
		assertNull(sms.getLastSentTextMessageParams());
	}
}
