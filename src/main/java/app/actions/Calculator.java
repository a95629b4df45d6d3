/*
 * Evaluates one arithmetic operation from the FirstParam, Operator and SecondParam properties and
 * returns the result as text. When valueToFormat is set, it replaces the first operand. compute
 * rounds the result to two places. execute prints whole results without decimals and other results
 * with two.
 */
package app.actions;

import android.content.Context;

import java.math.BigDecimal;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class Calculator extends Action
{
	/*** property variables ***/
	private static String firstParamKey = "FirstParam";
	private static String secondParamKey = "SecondParam";	
	private static String operatorKey = "Operator";	
	

	public Calculator(Context context, int actionCode)
	{
		super(context,actionCode,ARITHMETIC); 
	}
	
	/**
	 * A null or unknown operator leaves the result at 0. Integer.MIN_VALUE marks a failure, and
	 * execute turns that into null.
	 */
	public double compute(double param1, String operator, double param2)
	{
		double result = 0;		
		try
		{
			if (operator != null)
			{
				if (operator.compareTo("+") == 0)
					result = param1 + param2;
				else if (operator.compareTo("-") == 0)
					result = param1 - param2;
				else if (operator.compareTo("*") == 0)
					result = param1 * param2;
				else if (operator.compareTo("/") == 0)
					result = param1 / param2;
				else if (operator.compareTo("%") == 0)
					result = param1 % param2;
			}

			// Division or % by zero gives infinity or NaN, which BigDecimal cannot parse, so the
			// catch returns Integer.MIN_VALUE.
			result = roundToTwo(result);
		}
		catch (Exception ex)
		{
			return Integer.MIN_VALUE;
		}
		return result;
	}

	double roundToTwo(Double d) 
	{ 
		// Building from the string keeps the printed digits, so 2.675 rounds half-even to 2.68 and
		// 2.665 rounds to 2.66.
		BigDecimal db = new BigDecimal(d.toString());          
		db = db.setScale(2, BigDecimal.ROUND_HALF_EVEN);
		return db.doubleValue();
	} 

	@Override
	public String execute() 
	{
		String strResult = null;
		
		try
		{
			ItemInput firstInput = getProperty(firstParamKey);
			ItemInput operatorInput = getProperty(operatorKey);
			ItemInput secondInput = getProperty(secondParamKey);

			double param1 = 0;
			if (firstInput != null)
			{
				try
				{
					// a value holding both '.' and ',' uses '.' as thousands separator
					String value = firstInput.getValue();
					boolean hasDot = value.contains(".");
					boolean hasComma = value.contains(",");
					if (hasDot && hasComma)
						value = value.replace(".", "");
					// "1.234,5" becomes "1234,5" and then 1234.5, and "1,5" becomes 1.5. A
					// dots-only value such as "1.234" stays 1.234. Null or unparseable text gives
					// 0.
					param1 = Double.parseDouble(value.replaceAll(",", "."));
				}
				catch (Exception ex)
				{
					param1 = 0;
				}
			}
			else
				param1 = 0;

			double param2 = 0;
			if (secondInput != null)
			{
				try
				{
					String value = secondInput.getValue();
					boolean hasDot = value.contains(".");
					boolean hasComma = value.contains(",");
					if (hasDot && hasComma)
						value = value.replace(".", "");
					param2 = Double.parseDouble(value.replaceAll(",", "."));
				}
				catch (Exception ex)
				{
					param2 = 0;
				}
			}
			else
				param2 = 0;
			
			String operator = "";
			if (operatorInput != null)
				operator = operatorInput.getValue();
			
			// the current data value replaces the first parameter
			if (valueToFormat != null)
			{
				String value = valueToFormat;
				boolean hasDot = value.contains(".");
				boolean hasComma = value.contains(",");
				if (hasDot && hasComma)
					value = value.replace(".", "");
				
				// A bad value here is not caught locally, so execute returns null.
				param1 = Double.parseDouble(value.replaceAll(",", "."));
			}

			double result = compute(param1,operator,param2);
			if (result != Integer.MIN_VALUE)
			{									
				int intResult = (int)result;
				// 7.0 prints as "7" and 2.5 as "2.50". String.format uses the default locale, so
				// the decimal mark may be a comma.
				if (result == intResult)
					strResult = intResult + "";
				else
					strResult = String.format("%.2f", result);
			}			
		}
		catch (Exception ex)
		{
			strResult = null;
		}
		
		return strResult;
	}
	
	@Override 
	public String toString()
	{
		String text = actionType;
		if (text.compareTo("") != 0)
			return text;
		else 
			return super.toString();
	}

}
