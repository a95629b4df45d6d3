/*
 * Keeps, for each of 500 ID types, a counter and a table that maps original ids to mapped ids; the
 * static type constants index these arrays. nextId hands out the next counter value and records it
 * as mapped to itself. recordId raises the counter to any larger id it sees, so later nextId
 * values stay above every recorded id.
 */
package com.quaberix.flexcoder2.managers;

import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Enumeration;
import java.util.Hashtable;

public class IdMapper {

	private static IdMapper instance = null;
	
	public static int pageIds=1;
	public static int itemIds=2;
	public static int eventIds=3;
	public static int typeCodeSix=6;
	public static int styleIds=7;
	public static int markerIds=8;
	public static int dataSourceIds=10;	
	
	public int[] counters;
	public Hashtable maps[];

	private IdMapper(){
		counters=new int[500];
		maps=new Hashtable[counters.length];
		for(int i=0;i<maps.length;i++){
			counters[i]=0;
			maps[i]=new Hashtable();
		}
	}

	public synchronized static IdMapper getInstance(){
		if(Utilities.isNull(instance)){
			instance=new IdMapper();
		}
		return instance;
	}
	
	/**
	 * An id with no entry comes back unchanged. type must be 0 to 499, or the array access throws.
	 */
	public int getMapped(int type,int originalId){
		Hashtable m=maps[type];
		if(m!=null && m.containsKey(originalId)){
			return (Integer)m.get(originalId);
		}
		return originalId;
	}

	/**
	 * Resets every entry of the type to map to itself, keeping the keys; the counter is unchanged.
	 */
	public void clearMapping(int type){
		Hashtable m=maps[type];
		if(m!=null){
			Enumeration<Integer> en=m.keys();
			int i;
			while(en.hasMoreElements()){
				i=(Integer)en.nextElement();
				m.put(i, i);
			}
		}
	}
	
	/**
	 * Example: with the counter at 5, recordId(type, 12) raises it to 12, so nextId returns 13.
	 */
	public int nextId(int type){
		counters[type]=counters[type]+1;
		recordId(type,counters[type]);
		return counters[type];
	}
	
	public void recordId(int type,int id){
		maps[type].put(id, id);
		if(counters[type]<id){
			counters[type]=id;
		}
	}
	
}
