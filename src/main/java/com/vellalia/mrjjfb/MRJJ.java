/*
 * The launcher activity publishes itself in AInf.s_instance and hands itself to a new BMgr while
 * it is created, then answers two requests from Lua: exit and more games. onExit shows a confirm
 * dialog. Its buttons report "0" (quit, then finish) or "1" (stay) to a Lua callback id through
 * exitCallback, which delivers the string on the GL thread and then releases that id.
 */
package com.vellalia.mrjjfb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cn.egame.terminal.paysdk.EgamePay;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MRJJ extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so the engine's context is already in place when this instance
		// is published.
		AInf.s_instance = this;
		new BMgr(this);
	}

	/**
	 * 确认退出游戏，lua回调：0退出，1继续
	 */
	public void onExit(final int luaCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定退出游戏吗？");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The "0" is queued to Lua before finish(), so the script hears of the exit before
				// the activity closes.
				exitCallback(luaCallback, "0");
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				exitCallback(luaCallback, "1");
			}
		}).show();
	}

	/**
	 * Each callback id is used once: the Lua function is released right after it gets its string,
	 * so the same id must not be answered again.
	 */
	private void exitCallback(final int luaCallback, final String ret) {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, ret);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
			}
		});
	}

	/**
	 * 更多游戏
	 */
	public void moreGame() {
		EgamePay.moreGame(this);
	}
}
