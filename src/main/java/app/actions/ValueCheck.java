/*
 * Starts a beacon scan when the Source property names a system beacon item, and turns each scanner
 * callback into the matching event registered in init. Errors in execute fire ON_ERROR instead of
 * being swallowed. The result is always null.
 */
package app.actions;

import android.content.Context;

import app.beacon.BeaconScanner;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class ValueCheck extends Action 
{
	/*** property variables ***/
	private static String sourceKey = "Source";
	
	public ValueCheck(Context context, int actionCode) 
	{
		super(context, actionCode,START_BEACON_SCAN);
	}

	@Override
	public String toString()
	{
		String text = actionType;
		// An empty actionType falls back to the superclass text; otherwise the source is added in
		// parentheses when it exists.
		if (text.compareTo("") != 0)
		{
			ItemInput sourceInput = getProperty(sourceKey);
			if (sourceInput != null)
				return text + " (" + sourceInput.toString() + ")";
			else
				return text;
		}
		else
			return super.toString();
	}
	
	@Override
	public void init()
	{
		// Each of the five bindings matches one callback of the listener that execute passes to
		// BeaconScanner.start.
		EventBinding event1 = new EventBinding(context, EventBinding.ON_BEACON_SERVICE_CONNECT);
		events.add(event1);
		EventBinding event2 = new EventBinding(context, EventBinding.DID_ENTER_REGION);
		events.add(event2);
		EventBinding event3 = new EventBinding(context, EventBinding.DID_EXIT_REGION);
		events.add(event3);
		EventBinding event4 = new EventBinding(context, EventBinding.DID_DETERMINE_STATE_FOR_REGION);
		events.add(event4);
		EventBinding event5 = new EventBinding(context, EventBinding.DID_RANGE_BEACONS_IN_REGION);
		events.add(event5);
	}

	@Override
	public String execute()
	{
		try
		{
			ItemInput sourceInput = getProperty(sourceKey);
			if (sourceInput != null)
			{
				FlexItem target = sourceInput.getObject();
				if (target != null)
				{
					// Items of any other type do nothing and fire no event.
					if (target.type.compareTo(FlexItem.keySystemBeaconType) == 0)
						BeaconScanner.start(new BeaconScanner.Listener() {
							public void onBeaconServiceConnect() { fireEvent(EventBinding.ON_BEACON_SERVICE_CONNECT); }
							public void didEnterRegion() { fireEvent(EventBinding.DID_ENTER_REGION); }
							public void didExitRegion() { fireEvent(EventBinding.DID_EXIT_REGION); }
							public void didDetermineStateForRegion() { fireEvent(EventBinding.DID_DETERMINE_STATE_FOR_REGION); }
							public void didRangeBeaconsInRegion() { fireEvent(EventBinding.DID_RANGE_BEACONS_IN_REGION); }
						});
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception here fires ON_ERROR, including a null type on the target.
			fireEvent(EventBinding.ON_ERROR);
		}
		return null;
	}	
}
