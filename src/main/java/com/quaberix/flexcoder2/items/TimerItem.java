/*
 * Item that fires ON_LOOP on each timer tick while running, with delay and period kept as strings
 * and parsed only when start is called. Setting either value by property or XML does not
 * reschedule a running timer; onPrepare stops it.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

import com.quaberix.flexcoder2.interfaces.Lifecycle;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimerItem extends FlexItem implements Lifecycle
{
	private PeriodicUpdater timer;
	public String delay;
	public String period;
	public boolean running = false;

	public TimerItem(Context context, Page parentPage, int itemId)
	{
		super(context, parentPage, itemId);

		type = FlexItem.keyTimerType;
		timer = new PeriodicUpdater();
	}

	@Override
	public void setBounds(int l, int t, int r, int b)
	{
		// TimerItem can not be resized,
	}

	@Override
	public boolean setProperty(String key, String value)
	{
		// Return if base function handled it
		if (super.setProperty(key, value))
			return true;

		// Handle other properties
		if (key.compareTo(keyDelay) == 0)
			setDelay(value);
		else if (key.compareTo(keyPeriod) == 0)
			setPeriod(value);
		else
			return false;

		fireEvent(EventBinding.ON_PROPERTY_CHANGE);
		return true;
	}

	@Override
	public String getProperty(String key)
	{
		String base = super.getProperty(key);
		if (base != null)
			return base;

		if (key.compareTo(keyDelay) == 0) // Integer type
			return delay;
		else if (key.compareTo(keyPeriod) == 0) // Integer type
			return period;
		else
			return base;
	}

	@Override
	public void onTick()
	{
		// Ticks after stop, or after a failed start, fire nothing because running is false.
		if (running)
			fireEvent(EventBinding.ON_LOOP);
	}

	@Override
	public void readPropertiesXml(Node item)
	{
		Node node;
		NodeList list = item.getChildNodes();
		for (int j=0; j<list.getLength(); j++)
		{
			node = list.item(j);
			if (node.getNodeName().compareTo("PROPERTY") == 0)
			{
				String key = node.getAttributes().getNamedItem("Name").getNodeValue();
				String value = node.getAttributes().getNamedItem("Value").getNodeValue();

				// Reads the literal names Delay and Period; any other PROPERTY goes to the base
				// class.
				if (key.compareTo("Delay") == 0)
					setDelay(value);
				else if (key.compareTo("Period") == 0)
					setPeriod(value);
				else
					super.readPropertiesXml(node);
			}
		}
	}

	public String getDelay() {
		return delay;
	}

	public String getPeriod() {
		return period;
	}

	@Override
	public void onPrepare()
	{
		stop();
		super.onPrepare();
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	@Override
	public void onUnload()
	{
		fireEvent(EventBinding.ON_UNLOAD);
	}

	public void start()
	{
		// Cancels any earlier schedule first, so a restart replaces it instead of adding a second
		// one.
		stop();

		try {
			// A missing or non-numeric delay or period throws here; the error is swallowed and
			// running stays false, e.g. a null delay fails the parse.
			timer.schedule(Integer.parseInt(delay), Integer.parseInt(period), this);
			running = true;

		} catch (Exception e) {

		}
	}

	public void stop()
	{
		try {
			// If cancelling throws, running keeps its old value.
			timer.cancelTimer();
			running = false;

		} catch (Exception e) {

		}
	}
}
