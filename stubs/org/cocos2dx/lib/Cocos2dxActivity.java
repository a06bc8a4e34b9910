/*
 * Stand-in for the Cocos2d-x engine's activity (not rebuilt here): a plain Activity with no GL view,
 * whose GL thread is the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	/** Runs the task where the engine would run it; with no GL thread here, on the UI thread. */
	public void runOnGLThread(Runnable task) {
		runOnUiThread(task);
	}
}
