/*
 * Scales the item named by Source between start and end sizes, around a pivot, all given as
 * percentages of the item's own size. Each value is read as text, converted by parseDimension and
 * divided by 100, so 100 means original size. init registers the start and end events, which the
 * listener fires. The result is always null.
 */
package app.actions;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class ScaleAnimator extends Action 
{
	
	/*** properties ***/
	private static String sourceKey = "Source";
	private static String durationKey = "Duration";
	private static String startOffsetKey = "StartOffset";
	private static String fromXScaleKey = "FromXScale";
	private static String fromYScaleKey = "FromYScale";
	private static String toXScaleKey = "ToXScale";
	private static String toYScaleKey = "ToYScale";
	private static String pivotXKey = "PivotX";
	private static String pivotYKey = "PivotY";
		
	
	/*** VARIABLES ***/
	private FlexItem targetView; 
	
	
	public ScaleAnimator(Context context, int actionCode)
	{
		super(context, actionCode,ANIMATION_SCALE);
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
			// When Source is missing, short-circuiting skips the assignment and targetView keeps
			// its previous value.
			if (sourceInput != null && (targetView = sourceInput.getObject()) != null)
			{
				ItemInput fromXScaleInput = getProperty(fromXScaleKey);
				ItemInput fromYScaleInput = getProperty(fromYScaleKey);					
				ItemInput toXScaleInput = getProperty(toXScaleKey);
				ItemInput toYScaleInput = getProperty(toYScaleKey);					
				ItemInput durationInput = getProperty(durationKey);
				ItemInput startOffsetInput = getProperty(startOffsetKey);
				ItemInput pivotXInput = getProperty(pivotXKey);
				ItemInput pivotYInput = getProperty(pivotYKey);
				
				// All eight inputs must exist; a missing one throws, the catch swallows it, and no
				// animation starts.
				String fromXScale = fromXScaleInput.getValue();
				String fromYScale = fromYScaleInput.getValue();					
				String toXScale = toXScaleInput.getValue();
				String toYScale = toYScaleInput.getValue();
				String duration = durationInput.getValue();
				String startOffset = startOffsetInput.getValue();
				String pivotX = pivotXInput.getValue();
				String pivotY = pivotYInput.getValue();
										
				// FromXScale 50 and ToXScale 200 scale from half to double width. PivotX 50 with
				// RELATIVE_TO_SELF puts the pivot at the item's horizontal center.
				ScaleAnimation animator = new ScaleAnimation(
						DynamicActivity.instance.parseDimension(fromXScale) / 100.0f, DynamicActivity.instance.parseDimension(toXScale) / 100.0f,
						DynamicActivity.instance.parseDimension(fromYScale) / 100.0f, DynamicActivity.instance.parseDimension(toYScale) / 100.0f, Animation.RELATIVE_TO_SELF,
						DynamicActivity.instance.parseDimension(pivotX) / 100.0f, Animation.RELATIVE_TO_SELF, DynamicActivity.instance.parseDimension(pivotY) / 100.0f);
					
				// Keeps the final scale once the animation ends instead of snapping back.
				animator.setFillAfter(true);
				
				// Callbacks arrive after execute returns and fire the events registered in init.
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
				
				// Duration and start offset are not divided by 100, so they stay in milliseconds.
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
