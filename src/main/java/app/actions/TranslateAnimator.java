/*
 * Moves the item named by Source from one offset to another, taking the X and Y start and end
 * values from the FromXScale, ToXScale, FromYScale and ToYScale properties. Each value is
 * converted by parseDimension. init registers the start and end events, which the listener fires.
 * The result is always null.
 */
package app.actions;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class TranslateAnimator extends Action 
{
	/*** properties ***/
	private static String sourceKey = "Source";
	private static String durationKey = "Duration";
	private static String startOffsetKey = "StartOffset";
	private static String fromXScaleKey = "FromXScale";
	private static String fromYScaleKey = "FromYScale";
	private static String toXScaleKey = "ToXScale";
	private static String toYScaleKey = "ToYScale";
		
	
	/*** VARIABLES ***/
	private FlexItem targetView; 
	
	
	public TranslateAnimator(Context context, int actionCode) 
	{
		super(context, actionCode,ANIMATION_TRANSLATE);
	}
	
	@Override
	public void init()
	{
		EventBinding event1 = new EventBinding(context, EventBinding.ON_ANIMATION_START);
		events.add(event1);
		EventBinding event2 = new EventBinding(context, EventBinding.ON_ANIMATION_END);
		events.add(event2);
	}

	@Override
	public String execute()
	{
		try
		{
			ItemInput sourceInput = getProperty(sourceKey);
			if (sourceInput != null && (targetView = sourceInput.getObject()) != null)
			{
				ItemInput fromXScaleInput = getProperty(fromXScaleKey);
				ItemInput fromYScaleInput = getProperty(fromYScaleKey);					
				ItemInput toXScaleInput = getProperty(toXScaleKey);
				ItemInput toYScaleInput = getProperty(toYScaleKey);					
				ItemInput durationInput = getProperty(durationKey);
				ItemInput startOffsetInput = getProperty(startOffsetKey);
				
				// All six inputs must exist; a missing one throws, the catch swallows it, and
				// nothing moves.
				String fromXScale = fromXScaleInput.getValue();
				String fromYScale = fromYScaleInput.getValue();					
				String toXScale = toXScaleInput.getValue();
				String toYScale = toYScaleInput.getValue();				
				String duration = durationInput.getValue();
				String startOffset = startOffsetInput.getValue();
										
				// This constructor takes absolute pixel deltas from the item's current position,
				// so a From X of 0 and a To X of 100 slide it 100 pixels right.
				TranslateAnimation animator = new TranslateAnimation(
					DynamicActivity.instance.parseDimension(fromXScale), DynamicActivity.instance.parseDimension(toXScale),
					DynamicActivity.instance.parseDimension(fromYScale), DynamicActivity.instance.parseDimension(toYScale));
					
				// Fill after with fill enabled keeps the item drawn at its end offset. Only the
				// drawing moves, so the item's touch area stays where it was.
				animator.setFillAfter(true);
				animator.setFillEnabled(true);
				
				animator.setAnimationListener(new Animation.AnimationListener() 
		            {
		                @Override
		                public void onAnimationEnd(Animation animation) 
		                {
		                	fireEvent(EventBinding.ON_ANIMATION_END);
		                }

		                @Override
		                public void onAnimationRepeat(Animation animation) { }

		                @Override
		                public void onAnimationStart(Animation animation) 
		                {
		                	fireEvent(EventBinding.ON_ANIMATION_START);
		                }
		            });
				
				// Duration and start offset are in milliseconds and are not scaled.
				animator.setDuration(DynamicActivity.instance.parseDimension(duration));
				animator.setStartOffset(DynamicActivity.instance.parseDimension(startOffset));
								
				targetView.startAnimation(animator);
			}
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}
}
