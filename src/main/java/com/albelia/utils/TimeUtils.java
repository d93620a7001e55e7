/*
 * Returns timeStamp2 minus timeStamp1, read as milliseconds, in the given unit, truncated;
 * negative if timeStamp2 is earlier.
 */
package com.albelia.utils;

import java.util.concurrent.TimeUnit;

public class TimeUtils {
	public static long getDateDiff(long timeStamp1, long timeStamp2, TimeUnit timeUnit) {
		long diffInMillies = timeStamp2 - timeStamp1;
		return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
	}
}
