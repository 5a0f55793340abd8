/*
 * Turns epoch-millisecond timestamps into display strings: fixed 14-digit stamps, date-and-time
 * strings that follow the device's 12/24-hour setting and CommonUtil's preferred locale, and
 * relative labels such as today, yesterday, weekday, month/day or full date. The relative
 * formatters share four private checks that each read the current time from
 * Calendar.getInstance(). Results therefore depend on the device clock and default time zone at
 * the moment of the call. The checks must be tested in a fixed order, because isToday and
 * isYesterday only compare against a lower bound.
 */
package com.torbeto.mobile.view;

import android.content.Context;
import android.text.format.DateFormat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

	/**
	 * Year, month, day, 24-hour hour, minute and second with no separators; Locale.US keeps the
	 * digits ASCII whatever the user's locale.
	 */
	public static String getCurrentTimeForFileName() {

		return FormatterMap.format("yyyyMMddHHmmss", Locale.US, new Date());

	}

	public static String getDateTimeStr(long datetime) {

		return FormatterMap.format("yyyyMMddHHmmss", Locale.US, new Date(datetime));

	}

	/**
	 * In 12-hour mode the AM/PM marker goes after the time when isWesternStyleName is true and
	 * before it otherwise; the preferred locale supplies the marker text.
	 */
	public static String getBulletinTimeStr(Context context, long time) {

		String pattern;

		if (DateFormat.is24HourFormat(context))

			pattern = "yyyy/MM/dd HH:mm";

		else

			pattern = (CommonUtil.isWesternStyleName(context) ? "yyyy/MM/dd hh:mm a" : "yyyy/MM/dd a hh:mm");

		return FormatterMap.format(pattern, CommonUtil.getPreferredLocale(context), new Date(time));

	}

	/**
	 * Same body as getBulletinTimeStr, so a format change made to one should be checked against
	 * the other.
	 */
	public static String getVoicemailTimeStr(Context context, long time) {

		String pattern;

		if (DateFormat.is24HourFormat(context))

			pattern = "yyyy/MM/dd HH:mm";

		else

			pattern = (CommonUtil.isWesternStyleName(context) ? "yyyy/MM/dd hh:mm a" : "yyyy/MM/dd a hh:mm");

		return FormatterMap.format(pattern, CommonUtil.getPreferredLocale(context), new Date(time));

	}

	/**
	 * A null date gives null rather than an exception.
	 */
	public static String getBirthdayTimeStr(Date datetime) {
		if (datetime == null)
			return null;

		return FormatterMap.format("yyyy-MM-dd", Locale.US, datetime);

	}

	/**
	 * Date-only relative label, checked from newest to oldest, so a time already ruled out as
	 * today can safely use isYesterday's lower bound. Same-year dates become MM/dd, wrapped in a
	 * weekday resource when isWeek also holds; older dates use yyyy/MM/dd.
	 */
	public static String getTimeStr(Context context, long time) {

		if (isToday(time))

			return context.getString(R.string.time_today_no_time);

		else if (isYesterday(time))

			return context.getString(R.string.time_yesterday_no_time);

		else if (isThisYear(time)) {

			String resourseKey = "MM/dd";
			String dayTitle = FormatterMap.format(resourseKey, Locale.US, new Date(time));

			if (isWeek(time)) {

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				int dayofweek = cal.get(Calendar.DAY_OF_WEEK);

				// Calendar numbers days Sunday = 1 through Saturday = 7, so 2 is Monday.
				if (dayofweek == 2) {

					dayTitle = context.getString(R.string.time_mon_no_time, dayTitle);

				} else if (dayofweek == 3) {

					dayTitle = context.getString(R.string.time_tue_no_time, dayTitle);

				} else if (dayofweek == 4) {

					dayTitle = context.getString(R.string.time_wed_no_time, dayTitle);

				} else if (dayofweek == 5) {

					dayTitle = context.getString(R.string.time_thu_no_time, dayTitle);

				} else if (dayofweek == 6) {

					dayTitle = context.getString(R.string.time_fri_no_time, dayTitle);

				} else if (dayofweek == 7) {

					dayTitle = context.getString(R.string.time_sat_no_time, dayTitle);

				} else if (dayofweek == 1) {

					dayTitle = context.getString(R.string.time_sun_no_time, dayTitle);

				}

			}

			return dayTitle;

		} else {

			String resourseKey = "yyyy/MM/dd";
			String dayTitle = FormatterMap.format(resourseKey, Locale.US, new Date(time));

			return dayTitle;

		}

	}

	public static String getTimeStr(Context context, long time, boolean isValueByName) {

		return getTimeStr(context, time, isValueByName ? 1 : 0);

	}

	/**
	 * Unlike the two-argument overload, this tests isWeek before isThisYear, and mode 2 returns
	 * the bare time for any timestamp. For a time in the current week, mode 1 fills the weekday
	 * resource with the clock text, while mode 0 fills it with an empty string and trims the
	 * result.
	 */
	public static String getTimeStr(Context context, long time, int valueByName) { // 1 : date and time, 2 : time only, other : date only

		String timeStr;

		if (DateFormat.is24HourFormat(context))

			timeStr = "HH:mm";

		else {

			boolean isWesternStyle = CommonUtil.isWesternStyleName(context);
			timeStr = isWesternStyle ? "hh:mm a" : "a hh:mm";

		}

		timeStr = FormatterMap.format(timeStr, CommonUtil.getPreferredLocale(context), new Date(time));

		if (valueByName == 2 || isToday(time))

			return timeStr;

		else if (isYesterday(time))

			return valueByName == 1 ? context.getString(R.string.time_yesterday_with_time, timeStr) : context.getString(R.string.time_yesterday_no_time);

		else if (isWeek(time)) {

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			int dayofweek = cal.get(Calendar.DAY_OF_WEEK);

			if (dayofweek == 2) {

				return valueByName == 1 ? context.getString(R.string.time_mon_with_time, timeStr) : context.getString(R.string.time_mon_with_time, "").trim();

			} else if (dayofweek == 3) {

				return valueByName == 1 ? context.getString(R.string.time_tue_with_time, timeStr) : context.getString(R.string.time_tue_with_time, "").trim();

			} else if (dayofweek == 4) {

				return valueByName == 1 ? context.getString(R.string.time_wed_with_time, timeStr) : context.getString(R.string.time_wed_with_time, "").trim();

			} else if (dayofweek == 5) {

				return valueByName == 1 ? context.getString(R.string.time_thu_with_time, timeStr) : context.getString(R.string.time_thu_with_time, "").trim();

			} else if (dayofweek == 6) {

				return valueByName == 1 ? context.getString(R.string.time_fri_with_time, timeStr) : context.getString(R.string.time_fri_with_time, "").trim();

			} else if (dayofweek == 7) {

				return valueByName == 1 ? context.getString(R.string.time_sat_with_time, timeStr) : context.getString(R.string.time_sat_with_time, "").trim();

			} else if (dayofweek == 1) {

				return valueByName == 1 ? context.getString(R.string.time_sun_with_time, timeStr) : context.getString(R.string.time_sun_with_time, "").trim();

			}

			// Reached only if DAY_OF_WEEK is outside 1–7.
			return "";

		} else if (isThisYear(time)) {

			String dayTitle = FormatterMap.format("MM/dd", Locale.US, new Date(time));

			return valueByName == 1 ? dayTitle + " " + timeStr : dayTitle;

		} else {

			String dayTitle = FormatterMap.format("yyyy/MM/dd", Locale.US, new Date(time));

			return valueByName == 1 ? dayTitle + " " + timeStr : dayTitle;

		}

	}

	/**
	 * True for any time at or after today's local midnight, so future timestamps also count as
	 * today.
	 */
	private static boolean isToday(long time) {

		Calendar ca = Calendar.getInstance();

		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MILLISECOND, 0);

		return time >= ca.getTimeInMillis();

	}

	/**
	 * True for anything from yesterday's midnight onward, today included, so callers must rule out
	 * isToday first.
	 */
	private static boolean isYesterday(long time) {

		Calendar ca = Calendar.getInstance();

		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MILLISECOND, 0);
		ca.add(Calendar.DATE, -1);

		return time >= ca.getTimeInMillis();

	}

	private static boolean isThisYear(long time) {

		Calendar now = Calendar.getInstance();
		Calendar given = Calendar.getInstance();
		given.setTimeInMillis(time);
		return now.get(Calendar.YEAR) == given.get(Calendar.YEAR);

	}

	/**
	 * Requires the same YEAR and WEEK_OF_YEAR as now, and a distance under eight days either way.
	 * Week boundaries follow the default locale's first day of the week.
	 */
	private static boolean isWeek(long time) {

		Calendar now = Calendar.getInstance();
		int nowYear = now.get(Calendar.YEAR);
		int nowWeek = now.get(Calendar.WEEK_OF_YEAR);

		Calendar given = Calendar.getInstance();
		given.setTimeInMillis(time);
		int givenYear = given.get(Calendar.YEAR);
		int givenWeek = given.get(Calendar.WEEK_OF_YEAR);

		return (nowYear == givenYear && nowWeek == givenWeek && Math.abs(now.getTimeInMillis() - time) < 8L * 24 * 60 * 60 * 1000);

	}

	/**
	 * Prints isWeek for now and for each of the seven days before it.
	 */
	public static void main(String[] arg) {

		Calendar ca = Calendar.getInstance();
		System.out.println(isWeek(ca.getTimeInMillis()));
		ca.add(Calendar.DATE, -1);
		System.out.println(isWeek(ca.getTimeInMillis()));
		ca.add(Calendar.DATE, -1);
		System.out.println(isWeek(ca.getTimeInMillis()));
		ca.add(Calendar.DATE, -1);
		System.out.println(isWeek(ca.getTimeInMillis()));
		ca.add(Calendar.DATE, -1);
		System.out.println(isWeek(ca.getTimeInMillis()));
		ca.add(Calendar.DATE, -1);
		System.out.println(isWeek(ca.getTimeInMillis()));
		ca.add(Calendar.DATE, -1);
		System.out.println(isWeek(ca.getTimeInMillis()));
		ca.add(Calendar.DATE, -1);
		System.out.println(isWeek(ca.getTimeInMillis()));

	}
}
