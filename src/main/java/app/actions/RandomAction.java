/*
 * Returns, as text, a random whole number below the bound given by Source.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

import java.util.Random;

public class RandomAction extends Action {
    private static String sourceKey = "Source";

    public RandomAction(Context c, int id) {
        super(c, id, Action.RANDOM);
    }

    @Override
    public String execute() {
        String result = "0";
        try {
            ItemInput source = getProperty(sourceKey);
            if(source!=null){
                // nextInt yields 0 to bound-1, e.g. bound 6 gives 0 to 5; a non-numeric or
                // non-positive bound throws, and the default "0" is returned.
                int bound = Integer.parseInt(source.getValue());
                Random rand = new Random();
                int ranValue = rand.nextInt(bound);
                result = ""+ranValue;
            }
        }catch(Exception ex){}
        return result;
    }
}
