/*
 * Loads GeoJSON from a URL onto a map item. execute reads the Source map and the Url text, and
 * calls fetchGeoJson when the source is of the map type.
 */
package app.actions;

import android.content.Context;

import app.map.MapItem;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class SourceUrlItem extends Action {
	//Cut Properties//
	private static String sourceKey = "Source";
	private static String urlKey = "Url";
	//End Cut Properties//
	public SourceUrlItem(Context context , int id) {
		super(context, id , DRAW_GEO_JSON);		
	}
	
	@Override
	public String execute(){
		try{
			//Get Source
			ItemInput propertySource = getProperty(sourceKey);
			ItemInput propertyUrl = getProperty(urlKey);
			// An absent Url property leaves the URL empty; non-map sources and exceptions end the
			// action silently.
			String url = "";
			if(propertyUrl != null){
				url += propertyUrl.getValue();
			}
			if(propertySource != null){
				FlexItem item = propertySource.getObject();
				if(item != null){
					if(item.type.compareTo(FlexItem.keyMapType)==0){
						MapItem mapItem = (MapItem) item;
						mapItem.fetchGeoJson(url);										
					}					
				}
			}
		}catch(Exception e){

		}
		return null;	
	}
}
