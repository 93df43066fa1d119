/*
 * Thread that sets the download service's state to 1 when it is 0 or 3, leaves other states alone,
 * then starts its downloader.
 */
package com.zaltetro.lib.service;

class DownloadServiceStarter extends Thread {

	final KFDownloadService downloadService;

	DownloadServiceStarter(KFDownloadService downloadService) {
		this.downloadService = downloadService;
	}

	public void run() {

		if (downloadService.state == 0 || downloadService.state == 3) {
			downloadService.state = 1;
		}

		downloadService.downloader.start();

	}

}
