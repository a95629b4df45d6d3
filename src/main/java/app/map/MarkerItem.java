/*
 * One map marker: its coordinates, a bound data Row, and an icon built from the owner MapItem's
 * markerImage style. The constructor and parseCoords parse text coordinates, and getMarkerOptions
 * builds a cached MarkerOptions from the position. bind builds the icon through buildIcon, and
 * getIcon scales it to the owner's marker size.
 */
package app.map;

import android.graphics.Bitmap;

import app.data.Row;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quaberix.flexcoder2.items.ImageSource;
import com.quaberix.flexcoder2.managers.IdMapper;
import com.quaberix.flexcoder2.managers.SystemHelper;

public class MarkerItem {

    public Row dataRow;
    private MarkerOptions options;

    public MapItem owner;
    public int id;
    public Bitmap icon;
    public ImageSource style;
    private double lat;
    private double lng;
    private LatLng position;

    public MarkerItem(MapItem aOwner,  int aId,String aLatitude,String aLon,String idfield,String valfield,String rowon)
    {
        // A -1 id is replaced by the next marker id, and the id is recorded in either case.
        if (aId == -1)
            aId = IdMapper.getInstance().nextId(IdMapper.markerIds);
        owner = aOwner;
        id = aId;
        IdMapper.getInstance().recordId(IdMapper.markerIds,id);
        try {
            // Commas become dots, so "52,5" parses as 52.5. Any parse failure, including a null
            // string, leaves the marker at 0,0.
            lat = Double.parseDouble(aLatitude.replace(",","."));
            lng = Double.parseDouble(aLon.replace(",","."));
        }
        catch (Exception ex)
        {
            lat = 0;
            lng = 0;
        }
        position = new LatLng(lat,lng);
        style = new ImageSource(-1);
    }

    private Bitmap scaleIcon()
    {
        try {
            return Bitmap.createScaledBitmap(icon, owner.getMarkerWidth(), owner.getMarkerHeight(), true);
        }
        catch (Exception ex)
        {
            return icon;
        }
    }

    /**
     * contextStyle is copied into changedStyle, then its source is resolved against the row
     * through owner.resolveTemplate. A result starting with "http" becomes a URL; anything else is
     * parsed as a full source string. A bitmap is returned only for TYPE_CACHE input; otherwise
     * the result is null.
     */
    public Bitmap buildIcon(Row dataRow,ImageSource contextStyle,ImageSource changedStyle,boolean cache)
    {
        if (contextStyle == null || dataRow == null) return null;
        changedStyle.parseSource(contextStyle.serialize());
        String aSource = owner.resolveTemplate(dataRow, contextStyle.getSource());
        if (aSource != null)
        {
            if (aSource.startsWith("http") )
                changedStyle.setUrl(aSource);
            else
                changedStyle.parseSource(aSource);
        }
        if (changedStyle.getInputType() == ImageSource.TYPE_CACHE) {
            return changedStyle.getBitmap();
        }
        return null;
    }

    public String serialize()
    {
        // Produces "lat;lng" text in the same form that parseCoords reads back.
        return "" + lat + ";" + lng;
    }

    public void bind(Row aMarkerRow) {
        if (aMarkerRow != null) {
            dataRow = aMarkerRow;
            icon = buildIcon(dataRow, owner.markerImage, style, true);
        }
    }

    public void parseCoords(String coords)
    {
        try {
            String[] parts = SystemHelper.splitOn(coords, ';');
            // Anything other than exactly two parts, or a parse error, keeps the old position. A
            // successful parse clears options, so getMarkerOptions rebuilds them with the new
            // position.
            if (parts.length == 2) {
                lat = Double.parseDouble(parts[0].replace(",","."));
                lng = Double.parseDouble(parts[1].replace(",","."));
                position = new LatLng(lat,lng);
                options = null;
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void setSelected(boolean selected) {
    }

    public LatLng getPosition()
    {
        return position;
    }

    public MarkerOptions getMarkerOptions()
    {
        if (options == null) {
            options = new MarkerOptions();
            options.position(getPosition());
        }
        return options;
    }

    public Bitmap getIcon()
    {
        return scaleIcon();
    }

    /**
     * Any point whose latitude or longitude is exactly 0 reports false, including the 0,0 set
     * after a parse failure.
     */
    public boolean hasCoordinates(){ return lat != 0 && lng != 0;}
}
