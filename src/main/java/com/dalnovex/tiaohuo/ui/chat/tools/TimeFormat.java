package com.dalnovex.tiaohuo.ui.chat.tools;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time in ms for message lists: today shows the clock time, yesterday "昨天" and the
 * time, earlier days of this year the month and day, older times the full date.
 */
public class TimeFormat {
	private Context mContext;
	private long mTime;

	public TimeFormat(Context context, long time) {
		this.mContext = context;
		this.mTime = time;
	}

	public String getTime() {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(mTime);
		String clock = DateFormat.is24HourFormat(mContext) ? "HH:mm" : "h:mm a";
		String pattern;
		if (sameDay(now, then)) {
			pattern = clock;
		} else {
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_YEAR, -1);
			if (sameDay(yesterday, then)) {
				return "昨天 " + format(clock);
			} else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
				pattern = "MM-dd " + clock;
			} else {
				pattern = "yyyy-MM-dd";
			}
		}
		return format(pattern);
	}

	private String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(mTime));
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
