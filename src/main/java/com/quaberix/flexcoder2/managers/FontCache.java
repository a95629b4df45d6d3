/*
 * Caches Typeface objects from the app's fonts asset folder so each font name is read from assets
 * only once. The constructor sets the static instance, so the cache built most recently is the one
 * reached statically.
 */
package com.quaberix.flexcoder2.managers;

import android.graphics.Typeface;

import com.quaberix.flexcoder2.activities.DynamicActivity;

import java.util.HashMap;
import java.util.Map;

public class FontCache {

	public static FontCache instance;
	public Map<String, Typeface> typefaces;

	public FontCache() {
		instance = this;
		typefaces = new HashMap<String, Typeface>();
	}

	// Loads a font from assets (".ttf", then ".otf") and caches it by the part before ';'
	public Typeface getTypeface(String fileName) {
		Typeface typeface = null;
		if (fileName != null) {
			String[] temp = fileName.split(";");
			// "Roboto;bold" and "Roboto" share the key "Roboto". A font that loads as neither .ttf
			// nor .otf is not cached, so it is retried on each call and null is returned.
			if (typefaces.containsKey(temp[0])) {
				typeface = typefaces.get(temp[0]);
			} else {
				try {
					typeface = Typeface.createFromAsset(DynamicActivity.instance.getAssets(), "fonts/" + temp[0] + ".ttf");
					typefaces.put(temp[0], typeface);
				} catch (Exception e1) {
					try {
						typeface = Typeface.createFromAsset(DynamicActivity.instance.getAssets(), "fonts/" + temp[0] + ".otf");
						typefaces.put(temp[0], typeface);
					} catch (Exception e) {
					}
				}
			}
		}
		return typeface;
	}
}
