/*
 * Stand-in for the billing SDK (no billing service here): every purchase answers unpaid, and the
 * more-games page only prints that it was asked for.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EgamePay {

	/** The error a purchase fails with: no billing service is reached. */
	public static final int ERROR_NO_SERVICE = -1;

	public static void pay(Context context, Map<String, String> params, EgamePayListener listener) {
		System.out.println("billing: " + params + " unpaid");
		listener.payFailed(params, ERROR_NO_SERVICE);
	}

	public static void moreGame(Activity activity) {
		System.out.println("billing: more games asked for");
	}
}
