package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.managers.SystemHelper;

public class ConditionAction extends Action {

	private static String firstParamKey = "FirstParam";
	private static String operatorKey = "Operator";
	private static String secondParamKey = "SecondParam";

	public ConditionAction(Context context, int id) {
		super(context, id, Action.CONDITION);
	}

	@Override
	public void init() {
		events.add(new EventBinding(context, EventBinding.ON_TRUE));
		events.add(new EventBinding(context, EventBinding.ON_FALSE));
	}

	@Override
	public String execute() {
		try {
			ItemInput first = getProperty(firstParamKey);
			ItemInput operator = getProperty(operatorKey);
			ItemInput second = getProperty(secondParamKey);
			// A missing first or second param compares as "".
			String value = first != null ? first.getValue() : "";
			String condition = second != null ? second.getValue() : "";
			// Whether to compare as number or date is decided from the second param alone. A
			// missing Operator returns null and fires no event.
			boolean result = SystemHelper.evaluateCondition(value, operator.getValue(), condition, SystemHelper.isNumberOrDate(condition));
			fireEvent(result ? EventBinding.ON_TRUE : EventBinding.ON_FALSE);
			// The result is both fired as On True or On False and returned as "true" or "false".
			return result ? "true" : "false";
		} catch (Exception e) {
		}
		return null;
	}
}
