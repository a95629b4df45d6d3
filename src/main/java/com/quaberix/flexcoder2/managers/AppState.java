/*
 * Each RESOURCE element becomes one Resource in a map keyed by its Id. Decoded images go to
 * storage under ImageManager's cache name for that id, and an undecodable image leaves the bitmap
 * null and writes nothing. writeResources saves only the attributes, never image data.
 */
package com.quaberix.flexcoder2.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quaberix.flexcoder2.activities.DynamicActivity;

import app.data.Base64;
import app.data.Resource;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registry of image resources. RESOURCES holds one RESOURCE per image (Id, Name, Size attributes); the export may carry the
 * image as Base64 text of the element, which is stored as a file (FileStorage.writeBitmap) and read back on demand.
 */
public class AppState {

	private Hashtable<Integer, Resource> resources = new Hashtable<Integer, Resource>();

	public void loadResources(Node node) {
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeName().compareTo("RESOURCE") != 0) continue;
			NamedNodeMap attrs = n.getAttributes();
			// Id is required: a missing attribute or a non-numeric value throws and stops loading
			// the remaining elements.
			Resource resource = new Resource(Integer.parseInt(attrs.getNamedItem("Id").getNodeValue()));
			if (attrs.getNamedItem("Name") != null)
				resource.name = attrs.getNamedItem("Name").getNodeValue();
			if (attrs.getNamedItem("Size") != null)
				resource.size = Long.parseLong(attrs.getNamedItem("Size").getNodeValue());
			String data = n.getTextContent().trim();
			if (data.length() > 0) {
				byte[] bytes = Base64.decode(data.getBytes());
				resource.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (resource.bitmap != null)
					FileStorage.getInstance(DynamicActivity.instance).writeBitmap(ImageManager.getInstance().getCacheName(resource.getResourceId()), resource.bitmap);
			}
			// A repeated Id replaces the earlier entry.
			resources.put(resource.getResourceId(), resource);
		}
	}

	public void writeResources(Document doc, Element root) {
		Element element = doc.createElement("RESOURCES");
		root.appendChild(element);
		Enumeration<Resource> e = resources.elements();
		while (e.hasMoreElements()) {
			Resource resource = e.nextElement();
			// Deleted entries stay in memory, and findResource still returns them; they are only
			// left out of the XML.
			if (resource.deleted) continue;
			Element item = doc.createElement("RESOURCE");
			item.setAttribute("Id", "" + resource.getResourceId());
			item.setAttribute("Name", resource.name);
			item.setAttribute("Size", "" + resource.size);
			element.appendChild(item);
		}
	}

	public Resource findResource(int cacheKey) {
		return resources.get(cacheKey);
	}

	// key -1 asks for a new key
	public synchronized Resource createResource(int key, String name, long size, Bitmap bitmap) {
		if (key == -1) {
			// Starts at size+1 and counts up to the first free key. Keys {1,2,5} give 4, and keys
			// {2,3,4} give 5.
			key = resources.size() + 1;
			while (resources.containsKey(key)) key++;
		}
		Resource resource = new Resource(key);
		resource.name = name;
		resource.size = size;
		resource.bitmap = bitmap;
		// A key supplied by the caller that already exists is overwritten.
		resources.put(key, resource);
		return resource;
	}
}
