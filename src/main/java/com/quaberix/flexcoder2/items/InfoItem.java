/*
 * Keeps the details of one phone call in static fields shared by every instance, with the latest
 * instance kept in instance. setInfo overwrites those fields, and getProperty exposes them as
 * strings once the base class has no value for the key.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

import java.util.Date;

public class InfoItem extends FlexItem
{
	public static InfoItem instance = null;
	public static String phoneNumber = "";
	public static boolean incoming = false;
	public static String callState = "";
	public static Date startDate = null;
	public static Date endDate = null;

	public InfoItem(Context context, Page owner, int id) 
	{
		super(context, owner, id);
		type = keySystemCallType;
		// Each new item replaces the previous one as the shared instance.
		instance = this;
	}

	
	public void setInfo(String number,boolean isIncoming,Date start,Date end,String state)
	{
		phoneNumber = number;
		incoming = isIncoming;
		callState = state;
		startDate = start;
		endDate = end;
	}
	
	@Override
	public String getProperty(String key)
	{
		String value = super.getProperty(key);
		if(value == null)
		{
			if(key.compareTo(keyPhone) == 0)
				return phoneNumber;
			else if(key.compareTo(keyIsIncoming) == 0)
				return incoming + "";
			else if(key.compareTo(keyCallState) == 0)
				return callState;
			else if(key.compareTo(keyStartDate) == 0)
			{
				// Dates are given in Date.toString form, or as an empty string when no date is
				// set.
				if(startDate != null)
					return startDate.toString();
				return "";
			}
			else if(key.compareTo(keyEndDate) == 0)
			{
				if(endDate != null)
					return endDate.toString();
				return "";
			}
		}
		return value;
	}
}
