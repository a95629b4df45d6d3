/*
 * Exposes a pushed Bundle as item properties. setValues stores the bundle and copies its message
 * and param strings, and getProperty returns them when FlexItem has no value. getString reads any
 * other key. The newest instance is kept in current.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.os.Bundle;

public class MessageDataItem extends FlexItem{
	public static MessageDataItem current;
	private Bundle values;
	private String message;
	private String param;
	public MessageDataItem(Context context,Page parent,int id){
		super(context,parent,id);
		type= FlexItem.keySystemPushType;
		current=this;
	}
	@Override
	public String getProperty(String p){
		String ret = super.getProperty(p);
		if(ret==null){
			if(p.compareTo(FlexItem.keyText)==0){
				ret = message;
			}else if(p.compareTo(FlexItem.keyParam)==0){
				ret = param;
			}
		}
		return ret;
	}

	public String getText(){
		return message;
	}
	public String getString(String key){
		if(values!=null)
			return values.getString(key);
		else
			return null;
	}
	/**
	 * A null bundle keeps the previous values.
	 */
	public void setValues(Bundle bundle){
		if(bundle!=null){
			values=bundle;
			message=values.getString("message");
			param=values.getString("param");
		}
	}
}
