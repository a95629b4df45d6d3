/*
 * Checks whether the Source text is an 11-digit number whose last two digits agree with its first
 * nine. The result is returned as the text "true" or "false"; a missing input or any exception
 * yields "false".
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class ValidateCheckDigitAction extends Action {
    private static String sourceKey = "Source";

    public ValidateCheckDigitAction(Context c, int id) {
        super(c, id, Action.CHECK_TC_NO);
    }

    @Override
    public String execute() {
        try {
            ItemInput vsource = getProperty(sourceKey);
            if(vsource!=null){
                String source = vsource.getValue();
                return ""+isValidCheckDigit(source);
            }
        }catch(Exception ex){}
        return "false";
    }

    // Validates an 11-digit number whose last two digits are check digits
    public boolean isValidCheckDigit(String value){
        if(value==null) return false;
        // Length must be exactly 11; a non-digit character makes parseInt throw, which returns
        // false.
        if(value!=null && value.length()!=11) return false;
        try{
            int d1 = Integer.parseInt(value.substring(0,1));
            int d2 = Integer.parseInt(value.substring(1,2));
            int d3 = Integer.parseInt(value.substring(2,3));
            int d4 = Integer.parseInt(value.substring(3,4));
            int d5 = Integer.parseInt(value.substring(4,5));
            int d6 = Integer.parseInt(value.substring(5,6));
            int d7 = Integer.parseInt(value.substring(6,7));
            int d8 = Integer.parseInt(value.substring(7,8));
            int d9 = Integer.parseInt(value.substring(8,9));
            int d10 = Integer.parseInt(value.substring(9,10));
            int d11 = Integer.parseInt(value.substring(10,11));

            // All three checks must hold. First, d11 equals the sum of the first ten digits mod
            // 10. Second, d10 equals (odd-position sum × 7 + even-position sum × 9) mod 10. Third,
            // d11 also equals odd-position sum × 8 mod 10. For 12345678950, the odd sum is 25 and
            // the even sum 20, giving d10 = 355 mod 10 = 5 and d11 = 50 mod 10 = 0 = 200 mod 10,
            // so it passes.
            if(((d1+d2+d3+d4+d5+d6+d7+d8+d9+d10)%10)!=d11) return false;
            if((((d1+d3+d5+d7+d9)*7+(d2+d4+d6+d8)*9)%10)!=d10) return false;
            return ((d1+d3+d5+d7+d9)*8%10)==d11;
        }catch(Exception ex){
            return false;
        }
    }

}
