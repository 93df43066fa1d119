/*
 * Runs off the UI thread and passes a HistoryPageLoader to the chat activity's UI thread.
 */
package com.zaltetro.lib.ui.activity;

class HistoryRefreshRunnable implements Runnable {
	final HistoryRefreshListener listener;

	HistoryRefreshRunnable(HistoryRefreshListener listener) {
		this.listener = listener;
	}

	public void run() {
		this.listener.activity.runOnUiThread(new HistoryPageLoader(this));
	}
}
