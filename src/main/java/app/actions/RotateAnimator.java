/*
 * Rotates the view named by the Source property. Angles, pivot, duration and start offset are read
 * as text and converted with DynamicActivity.instance.parseDimension. init registers the start and
 * end events, which the listener fires as the animation runs. execute returns null whether or not
 * the animation started.
 */
package app.actions;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;

public class RotateAnimator extends Action
{
	/*** properties ***/
	private static String sourceKey = "Source";
	private static String durationKey = "Duration";
	private static String startOffsetKey = "StartOffset";
	private static String fromDegreeKey = "FromDegree";
	private static String toDegreeKey = "ToDegree";
	private static String pivotXKey = "PivotX";
	private static String pivotYKey = "PivotY";
	
	public RotateAnimator(Context context, int actionCode) 
	{
		super(context, actionCode,ANIMATION_ROTATE);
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
			if (sourceInput != null)
			{
				RelativeLayout target = sourceInput.getObject();
				if (target != null)
				{
					ItemInput fromDegreeInput = getProperty(fromDegreeKey);
					ItemInput pivotXInput = getProperty(pivotXKey);
					
					ItemInput toDegreeInput = getProperty(toDegreeKey);
					ItemInput pivotYInput = getProperty(pivotYKey);
					
					ItemInput durationInput = getProperty(durationKey);
					ItemInput startOffsetInput = getProperty(startOffsetKey);
					
					// All six inputs must exist; a missing one throws, the catch swallows it, and
					// nothing animates.
					String fromDegree = fromDegreeInput.getValue();
					String pivotX = pivotXInput.getValue();					
					String toDegree = toDegreeInput.getValue();
					String pivotY = pivotYInput.getValue();
					String duration = durationInput.getValue();
					String startOffset = startOffsetInput.getValue();
										
					// This constructor takes the angles in degrees and pivotX and pivotY as
					// absolute pixel offsets from the view's left and top edges.
					RotateAnimation animator = new RotateAnimation(DynamicActivity.instance.parseDimension(fromDegree),
							DynamicActivity.instance.parseDimension(toDegree),
							DynamicActivity.instance.parseDimension(pivotX),
							DynamicActivity.instance.parseDimension(pivotY));
					// Keeps the final rotation applied after the animation ends instead of
					// snapping back.
					animator.setFillAfter(true);
					
					// These callbacks run after execute has returned, on the animation's own
					// timeline, and each fires one of the events registered in init.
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
					
					// Duration and start offset are in milliseconds, so a duration of 500 runs
					// half a second once the offset has passed.
					animator.setDuration(DynamicActivity.instance.parseDimension(duration));
					animator.setStartOffset(DynamicActivity.instance.parseDimension(startOffset));
					

					// The animation is only scheduled here; it starts when the view is next drawn.
					target.startAnimation(animator);
				}				
			}
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}	
}
