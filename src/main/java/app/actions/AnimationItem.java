/*
 * Fades a target item's alpha from one value to another when the action runs. execute reads the
 * Source item and four text properties, builds an AlphaAnimation from them and starts it on the
 * item. The animation's listener turns its start and end into the ON_ANIMATION_START and
 * ON_ANIMATION_END events whose bindings init registers.
 */
package app.actions;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class AnimationItem extends Action {
    //Cut Properties//
    private static String sourceKey = "Source";
	private static String durationKey = "Duration";
	private static String startOffsetKey = "StartOffset";
	private static String fromAlphaKey = "FromAlpha";
	private static String toAlphaKey = "ToAlpha";
	//End Cut Properties//
	public AnimationItem(Context context , int id) {
		super(context, id , ANIMATION_ALPHA);
	}

	@Override
	public void init(){
		EventBinding startEventBinding = new EventBinding(context,EventBinding.ON_ANIMATION_START);
		events.add(startEventBinding);
		EventBinding endEventBinding = new EventBinding(context,EventBinding.ON_ANIMATION_END);
		events.add(endEventBinding);

	}

	/**
	 * Holds the item from the last execute call, and is assigned even when that item is null.
	 */
	private FlexItem target;

	@Override
	public String execute(){
		try{
			//Get Source
			ItemInput propertySource = getProperty(sourceKey);
			if(propertySource != null) {
				FlexItem item = propertySource.getObject();
				target = item;
				if(item != null){
					//Get Properties//
					ItemInput propertyFromAlpha = getProperty(fromAlphaKey);
					ItemInput propertyToAlpha = getProperty(toAlphaKey);
					ItemInput propertyDuration = getProperty(durationKey);
					ItemInput propertyOffset = getProperty(startOffsetKey);
					String fromAlpha = propertyFromAlpha.getValue();
					String toAlpha = propertyToAlpha.getValue();
					String duration = propertyDuration.getValue();
					String offset = propertyOffset.getValue();

					// Alpha properties are given as percentages, so a parsed value of 50 becomes
					// 0.5f and 100 becomes fully opaque.
					AlphaAnimation anim = new AlphaAnimation(DynamicActivity.instance.parseDimension(fromAlpha)/100f, DynamicActivity.instance.parseDimension(toAlpha)/100f);
					// Together with setFillEnabled, keeps the view at the final alpha after the
					// animation ends instead of returning to its earlier opacity.
					anim.setFillAfter(true);
                    anim.setFillEnabled(true);
					anim.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation a) {
							fireEvent(EventBinding.ON_ANIMATION_END);
						}

						@Override
						public void onAnimationRepeat(Animation a) {

						}

						@Override
						public void onAnimationStart(Animation a) {
							fireEvent(EventBinding.ON_ANIMATION_START);
						}
					});
					// Android reads duration and start offset as milliseconds, so a parsed 500
					// lasts half a second.
					anim.setDuration(DynamicActivity.instance.parseDimension(duration));
					anim.setStartOffset(DynamicActivity.instance.parseDimension(offset));
					target.startAnimation(anim);
				}
			}
		}catch(Exception e){

		}
		return null;	
	}
}
