/*
 * Validates user-entered values. checkTimeRange accepts a start/end pair only when both times lie
 * within 0–23 hours and 0–59 minutes, they are not both 00:00, and start is not after end.
 * checkFormat reports whether a non-empty string parses with the formatter that BleUtils returns
 * for a pattern.
 */
package com.zalvelio.sportwatch.ble.util;

import android.text.TextUtils;

import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.TimeRange;

import java.text.ParseException;

public class CheckUtils {
	// 两个时间都有效，不同时为 00:00，且开始时间不晚于结束时间
	public static boolean checkTimeRange(TimeRange startAt, TimeRange endAt) {
		if (startAt != null && endAt != null && isValidTime(startAt) && isValidTime(endAt)) {
			if (!(startAt.getHour() == endAt.getHour() && startAt.getHour() == 0
					&& startAt.getMin() == 0 && startAt.getMin() == endAt.getMin())) {
				// Hours are compared first, and minutes only when the hours are equal. For
				// example, 08:30 to 08:15 fails, while 08:30 to 08:30 passes because equal times
				// are allowed.
				if (startAt.getHour() > endAt.getHour()) {
					return false;
				} else if (startAt.getHour() == endAt.getHour()) {
					if (startAt.getMin() > endAt.getMin()) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	private static boolean isValidTime(TimeRange t) {
		if (t.getHour() < 0 || t.getHour() > 23 || t.getMin() < 0
				|| t.getMin() > 59) {
			return false;
		}
		return true;
	}
	public static boolean checkFormat(String input, String format) {
		if(TextUtils.isEmpty(input)){
			return false;
		}
		try {
			BleUtils.getFormatter(format).parse(input);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
