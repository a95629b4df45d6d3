/*
 * Builds a fixed page holding one each of ten item types, created with ids 1 through 10 and added
 * in that order.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ItemPanel extends Page {
	public static ItemPanel instance;
	private LocationItem locationItem;
	private SystemInfoItem systemInfoItem;
	private SystemTimeItem systemTimeItem;
	private NetworkField networkItem;
	private MessageDataItem pushItem;
	private RegionEventItem smsItem;
    private InfoItem callItem;
    private ContextValueItem contactItem;
    private CurrentItem beaconItem;
    private HexValueItem hexValueItem;

	public ItemPanel(Context context, int id) {
		super(context, id);
		
		// Overwritten by each new panel, so instance refers to the one built most recently.
		instance = this;
		
		// Each item gets this panel as its page, and its id matches its place in the addItem order
		// below.
		locationItem = new LocationItem(context, this, 1);
		systemInfoItem = new SystemInfoItem(context, this, 2);
		systemTimeItem = new SystemTimeItem(context, this, 3);
		networkItem = new NetworkField(context, this, 4);
		pushItem = new MessageDataItem(context, this, 5);
		smsItem = new RegionEventItem(context, this, 6);
        callItem = new InfoItem(context, this, 7);
        contactItem = new ContextValueItem(context, this, 8);
        beaconItem = new CurrentItem(context, this, 9);
        hexValueItem = new HexValueItem(context, this, 10);
		
		addItem(locationItem);
		addItem(systemInfoItem);
		addItem(systemTimeItem);
		addItem(networkItem);
		addItem(pushItem);
		addItem(smsItem);
        addItem(callItem);
        addItem(contactItem);
        addItem(beaconItem);
        addItem(hexValueItem);
	}
	
	/**
	 * Returns the node untouched and does not call the base writeXml, so this panel adds nothing
	 * to the saved XML.
	 */
	@Override
	public org.w3c.dom.Element writeXml(Document doc, Element node) {
		return node;
	}
}
