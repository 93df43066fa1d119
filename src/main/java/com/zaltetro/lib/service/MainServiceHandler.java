package com.zaltetro.lib.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs each command on the given looper's thread. msg.obj must be the Intent, and arg1 is passed
 * through as the second argument of handleCommand.
 */
final class MainServiceHandler extends Handler{
	
	final KFMainService mainService;
	
	/**
	 * Construct a handler that passes received commands to the given main service.
	 * 
	 * @param mainService the main service.
	 * @param looper the thread's looper that handles the callbacks.
	 */
	public MainServiceHandler(KFMainService mainService, Looper looper) {
		super(looper);
		this.mainService = mainService;
	}
	
	/**
	 * Handle the callback.
	 * 
	 * @param msg the message containing the callback command.
	 */
	public void handleMessage(Message msg) {
		// 将command交给后台线程处理
		mainService.handleCommand((Intent) msg.obj, msg.arg1);
	}
}
