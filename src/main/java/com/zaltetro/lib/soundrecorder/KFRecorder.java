package com.zaltetro.lib.soundrecorder;

import android.content.Context;
import android.os.Bundle;

import com.zaltetro.lib.utils.KFFileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 录音器
 *
 * Records one voice sample at a time through KFRecorderService, which owns the MediaRecorder.
 * The sample is written to KFFileUtils.getVoiceWritePath(name + extension).
 */
public class KFRecorder {

	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;

	public static final int NO_ERROR = 0;
	public static final int STORAGE_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;

	private static final String SAMPLE_PATH_KEY = "sample_path";
	private static final String SAMPLE_LENGTH_KEY = "sample_length";

	public interface OnStateChangedListener {
		void onStateChanged(int state);

		void onError(int error);
	}

	private Context context;
	private OnStateChangedListener onStateChangedListener = null;
	private int state = IDLE_STATE;
	private long sampleStart = 0; // start time in ms

	/** The last sample, or the one being recorded; null when there is none. */
	public File mSampleFile = null;
	/** Length of the last sample in seconds; 0 while recording or when there is none. */
	public int mSampleLength = 0;

	public KFRecorder(Context context) {
		this.context = context;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		onStateChangedListener = listener;
	}

	public void saveState(Bundle recorderState) {
		if (mSampleFile != null) {
			recorderState.putString(SAMPLE_PATH_KEY, mSampleFile.getAbsolutePath());
			recorderState.putInt(SAMPLE_LENGTH_KEY, mSampleLength);
		}
	}

	/**
	 * Takes back a sample saved by saveState, if its file still exists.
	 */
	public void restoreState(Bundle recorderState) {
		String samplePath = recorderState.getString(SAMPLE_PATH_KEY);
		int sampleLength = recorderState.getInt(SAMPLE_LENGTH_KEY, -1);
		if (samplePath == null || sampleLength == -1) {
			return;
		}
		File file = new File(samplePath);
		if (!file.exists()) {
			return;
		}
		mSampleFile = file;
		mSampleLength = sampleLength;
		signalStateChanged(IDLE_STATE);
	}

	public int state() {
		return state;
	}

	public File sampleFile() {
		return mSampleFile;
	}

	public int sampleLength() {
		return mSampleLength;
	}

	/**
	 * The current input level from 0 to 6, 0 when not recording.
	 */
	public int getAmplitude() {
		if (state != RECORDING_STATE) {
			return 0;
		}
		return KFRecorderService.getMaxAmplitude() * 7 / 32768;
	}

	/**
	 * Takes over a recording the service is still running, e.g. after the activity was
	 * recreated. Returns false when this recorder's state no longer matches the service: it
	 * thinks it is recording but the service stopped, or its sample was never finished.
	 */
	public boolean syncStateWithService() {
		if (KFRecorderService.isRecording()) {
			state = RECORDING_STATE;
			sampleStart = KFRecorderService.getStartTime();
			mSampleFile = new File(KFRecorderService.getFilePath());
			return true;
		} else if (state == RECORDING_STATE) {
			return false;
		} else if (mSampleFile != null && mSampleLength == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Stops any recording and forgets the sample. The file itself is kept: the chat renames and
	 * uploads it after reset.
	 */
	public void reset() {
		stop();
		mSampleLength = 0;
		mSampleFile = null;
		state = IDLE_STATE;
		signalStateChanged(IDLE_STATE);
	}

	/**
	 * @param outputfileformat a MediaRecorder.OutputFormat value, 3 = AMR-NB
	 * @param name file name without extension
	 * @param extension e.g. ".amr"
	 * @param highQuality unused: voice messages are always AMR-NB
	 * @param maxFileSize size limit in bytes, -1 for none
	 */
	public void startRecording(int outputfileformat, String name, String extension,
			boolean highQuality, long maxFileSize) {
		stop();

		File sampleFile = new File(KFFileUtils.getVoiceWritePath(name + extension));
		File sampleDir = sampleFile.getParentFile();
		if (sampleDir != null && !sampleDir.exists()) {
			sampleDir.mkdirs();
		}
		// Creating the file first tells a storage problem apart from a recorder problem.
		try {
			if (!sampleFile.exists() && !sampleFile.createNewFile()) {
				setError(STORAGE_ACCESS_ERROR);
				return;
			}
		} catch (IOException e) {
			setError(STORAGE_ACCESS_ERROR);
			return;
		}

		mSampleFile = sampleFile;
		mSampleLength = 0;
		if (!KFRecorderService.startRecording(context, outputfileformat,
				sampleFile.getAbsolutePath(), maxFileSize)) {
			sampleFile.delete();
			setError(INTERNAL_ERROR);
			return;
		}
		sampleStart = KFRecorderService.getStartTime();
		setState(RECORDING_STATE);
	}

	/**
	 * Ends the recording, if any, and keeps the sample with its length in whole seconds (at
	 * least 1).
	 */
	public void stop() {
		if (state != RECORDING_STATE) {
			return;
		}
		KFRecorderService.stopRecording();
		mSampleLength = (int) ((System.currentTimeMillis() - sampleStart) / 1000);
		if (mSampleLength == 0) {
			mSampleLength = 1;
		}
		setState(IDLE_STATE);
	}

	/**
	 * Sets the state, e.g. from the service's "is_recording" broadcast, and tells the listener
	 * when it changes.
	 */
	public void setState(int newState) {
		if (newState == state) {
			return;
		}
		state = newState;
		signalStateChanged(state);
	}

	/**
	 * The recording failed: the sample is dropped, the state goes back to idle and the listener
	 * is told.
	 */
	public void setError(int error) {
		mSampleFile = null;
		mSampleLength = 0;
		setState(IDLE_STATE);
		signalError(error);
	}

	private void signalStateChanged(int newState) {
		if (onStateChangedListener != null) {
			onStateChangedListener.onStateChanged(newState);
		}
	}

	public void signalError(int error) {
		if (onStateChangedListener != null) {
			onStateChangedListener.onError(error);
		}
	}
}
