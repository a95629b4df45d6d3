/*
 * Objects stored by string key in a Hashtable, returned cast to whatever type the caller expects.
 */
package b.c.a.buffer;

import java.util.Hashtable;

public class PropertyBag {

    private Hashtable<String, Object> values = new Hashtable<String, Object>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T)values.get(key);
    }

    public void put(String key, Object value) {
        // Hashtable throws NullPointerException for a null key or value.
        values.put(key, value);
    }
    
}
