package com.zaltetro.lib.soundrecorder;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 检查录音的剩余空间
 *
 * Tells whether external storage, and the optional size limit of the file being recorded,
 * leave room for at least one more second of audio at the set bit rate.
 */
public class KFRemainingTimeCalculator {

	private int bytesPerSecond = 0;
	private File limitedFile = null;
	private long maxBytes = -1;

	public KFRemainingTimeCalculator() {
	}

	/** Forgets the file size limit. */
	public void reset() {
		limitedFile = null;
		maxBytes = -1;
	}

	/**
	 * @param bitRate bits per second, e.g. KFConstants.BITRATE_AMR
	 */
	public void setBitRate(int bitRate) {
		bytesPerSecond = bitRate / 8;
	}

	public void setFileSizeLimit(File file, long maxBytes) {
		this.limitedFile = file;
		this.maxBytes = maxBytes;
	}

	public boolean diskSpaceAvailable() {
		long available;
		try {
			StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				available = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
			} else {
				available = (long) fs.getAvailableBlocks() * fs.getBlockSize();
			}
		} catch (IllegalArgumentException e) {
			// No such file system, e.g. storage not mounted
			return false;
		}
		// At least one second of audio, and never less than one byte
		long needed = Math.max(1, bytesPerSecond);
		if (available < needed) {
			return false;
		}
		if (limitedFile != null && maxBytes > 0) {
			return maxBytes - limitedFile.length() >= needed;
		}
		return true;
	}
}
