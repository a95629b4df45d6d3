package com.quaberix.flexcoder2.items;

import android.content.Context;

import java.util.Date;

public class InfoItem extends FlexItem
{
	public static InfoItem instance = null;
	public static String name2 = "";
	public static boolean flag = false;
	public static String note = "";
	public static Date startDate = null;
	public static Date endDate = null;

	public InfoItem(Context context, Page owner, int id) 
	{
		super(context, owner, id);
		type = keySystemCallType;
		instance = this;
	}

	
	public void setInfo(String name,boolean isIncomingCompletedCall,Date start,Date end,String callNote)
	{
		name2 = name;
		flag = isIncomingCompletedCall;
		note = callNote;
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
				return name2;
			else if(key.compareTo(keyIsIncoming) == 0)
				return flag + "";
			else if(key.compareTo(keyCallState) == 0)
				return note;
			else if(key.compareTo(keyStartDate) == 0)
			{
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
