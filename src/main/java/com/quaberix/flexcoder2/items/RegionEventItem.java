/*
 * Keeps the phone number and message passed to setSms in static fields shared by all instances.
 * getProperty returns them for the phone and message keys when FlexItem yields null.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

public class RegionEventItem extends FlexItem{
	public static  RegionEventItem instance;
	public RegionEventItem(Context context,Page parent,int id){
		super(context,parent,id);
		type= FlexItem.keySystemSmsType;
		instance=this;
	}
	/**
	 * Empty strings until setSms first runs.
	 */
	public static String lastPhoneNumber="";
	public static String lastMessage="";
	public void setSms(String phoneNumber, String message){
		lastPhoneNumber=phoneNumber;
		lastMessage=message;
	}
	@Override
	public String getProperty(String p){
		String ret = super.getProperty(p);
		if(ret==null){
			if(p.compareTo(FlexItem.keyPhone)==0){
				ret = lastPhoneNumber;
			}else if(p.compareTo(FlexItem.keyMessage)==0){
				ret = lastMessage;
			}
		}
		return ret;
	}
}
