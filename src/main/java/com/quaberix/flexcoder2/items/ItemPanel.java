package com.quaberix.flexcoder2.items;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ItemPanel extends Page {
	public static ItemPanel instance;
	private LocationItem firstItem;
	private SystemInfoItem secondItem;
	private SystemTimeItem thirdItem;
	private NetworkField networkItem;
	private MessageDataItem fourthItem;
	private RegionEventItem fifthItem;
    private InfoItem sixthItem;
    private ContextValueItem seventhItem;
    private CurrentItem eighthItem;
    private HexValueItem ninthItem;

	public ItemPanel(Context context, int tag) {
		super(context, tag);
		
		instance = this;
		
		firstItem = new LocationItem(context, this, 1);
		secondItem = new SystemInfoItem(context, this, 2);
		thirdItem = new SystemTimeItem(context, this, 3);
		networkItem = new NetworkField(context, this, 4);
		fourthItem = new MessageDataItem(context, this, 5);
		fifthItem = new RegionEventItem(context, this, 6);
        sixthItem = new InfoItem(context, this, 7);
        seventhItem = new ContextValueItem(context, this, 8);
        eighthItem = new CurrentItem(context, this, 9);
        ninthItem = new HexValueItem(context, this, 10);
		
		addItem(firstItem);
		addItem(secondItem);
		addItem(thirdItem);
		addItem(networkItem);
		addItem(fourthItem);
		addItem(fifthItem);
        addItem(sixthItem);
        addItem(seventhItem);
        addItem(eighthItem);
        addItem(ninthItem);
	}
	
	@Override
	public org.w3c.dom.Element writeXml(Document doc, Element node) {
		return node;
	}
}
