/*
 * Runs an e-paper auto-download as queued background work. enqueueWork hands an intent to the job
 * queue. onHandleWork marks the triggering push as opened, reads the e-paper id, message type and
 * sound flag from the extras, and runs a Downloader on the job's thread.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.push.counting.PushCountingWebService;

public class DownloadService extends JobIntentService {

	/**
	 * All work for this service is queued under this single job id.
	 */
	private static final int JOB_ID = 1;

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, DownloadService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		final String epaperId = intent.getStringExtra("epaperId");
		// This check only logs; the parse below then fails on the missing id, and the exception is
		// caught and logged.
		if (epaperId == null) {
			Logger.getLogger(DownloadService.class).error("Konnte den Auto-Download nicht starten, keine \"epaperId\" vorhanden");
		}
		PushCountingWebService pushWebService = new PushCountingWebService();
		// The push is counted as opened before the download starts, whatever the download's
		// outcome.
		pushWebService.setOpened(getApplicationContext(), intent.getStringExtra("pushId"));
		try {
			final int downloadId = Integer.parseInt(intent.getStringExtra("epaperId"));
			final String countingMessageType = intent.getStringExtra("type");
			// A missing sound extra defaults to true.
			final boolean sound = intent.getBooleanExtra("sound", true);
			Downloader processor = new Downloader(getApplicationContext(), downloadId, countingMessageType, sound);
			processor.setSound(sound);
			// The download runs on the job's thread, so the job lasts until it has ended.
			processor.run();
		} catch (Exception e) {
			Logger.getLogger(DownloadService.class).panic(e);
		}
	}
}
