/*
 * Read-only item whose properties report the current time and date from SystemHelper at the moment
 * of each read; it stores none of these values.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

import com.quaberix.flexcoder2.managers.SystemHelper;

public class SystemTimeItem extends FlexItem
{
	public SystemTimeItem(Context context, Page parentPage, int id)
	{
		super(context, parentPage, id);

		type = keySystemTimeType;
	}

	@Override
	public String getProperty(String key)
	{
		String base = super.getProperty(key);
		if (base != null)
			return base;

		// Day, week and month are padded through twoDigits, while year and day of week are plain
		// numbers turned into strings; unknown keys return null.
		if (key.compareTo(keySecond) == 0)
			return SystemHelper.currentSecond();
		else if (key.compareTo(keyMinute) == 0)
			return SystemHelper.currentMinute();
		else if (key.compareTo(keyHour) == 0)
			return SystemHelper.currentHour();

		else if (key.compareTo(keyDay) == 0)
			return SystemHelper.twoDigits(SystemHelper.getDayOfMonth());
		else if (key.compareTo(keyWeek) == 0)
			return SystemHelper.twoDigits(SystemHelper.approximateWeekOfYear());
		else if (key.compareTo(keyMonth) == 0)
			return SystemHelper.twoDigits(SystemHelper.currentMonth());
		else if (key.compareTo(keyYear) == 0)
			return SystemHelper.currentYear() + "";
		else if (key.compareTo(keyDayOfWeek) == 0)
				return SystemHelper.getDayOfWeek() + "";
		else
			return base;
	}
}
