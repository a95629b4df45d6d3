/*
 * Holds the style definitions (ItemProperties) in a vector searched in order, with at most one
 * entry per objectId because addStyle replaces duplicates. loadFromXml walks the element children
 * of a styles node and creates or updates the style named by each Id attribute. A style whose
 * IsDeleted attribute is anything other than "0" is removed instead. The static string keys are
 * public names for style properties.
 */
package com.quaberix.flexcoder2.managers;

import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Vector;

import app.data.ItemProperties;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyleRegistry {

	private static StyleRegistry instance = null;
	
	public static String textColorKey = "Text Color";
	public static String textFontKey = "Text Font";
	public static String bgResourceKey = "Bg Resource";
	public static String iconResourceKey = "Icon Resource";
	public static String iconMarginKey = "Icon Margin";
	public static String iconAlignmentKey = "Icon Alignment";
	public static String iconWidthKey = "Icon Width";
	public static String iconHeightKey = "Icon Height";
	
	
	protected Vector<ItemProperties> styles=new Vector<ItemProperties>(); 
	
	private StyleRegistry(){
	}

	
	public synchronized static StyleRegistry getInstance(){
		if(Utilities.isNull(instance)){
			instance=new StyleRegistry();
		}
		return instance;
	}

	
	/**
	 * Returns the first style whose objectId equals id, or null.
	 */
	public ItemProperties findById(int id){
		ItemProperties rtn=null;
		int i;
		if(styles!=null){
			for(i=0;i<styles.size();i++){
				ItemProperties st=styles.elementAt(i);
				if(st.objectId==id){
					rtn=st;
					break;
				}
			}
		}
		return rtn;
	}

	/**
	 * Matches name against objectType with an exact, case-sensitive compare.
	 */
	public ItemProperties findByName(String name){
		ItemProperties rtn=null;
		int i;
		if(styles!=null){
			for(i=0;i<styles.size();i++){
				ItemProperties st=styles.elementAt(i);
				if(st.objectType.compareTo(name)==0){
					rtn=st;
					break;
				}
			}
		}
		return rtn;
	}
	
	/**
	 * Removes any style with the same objectId before appending, so a replaced style moves to the
	 * end of the vector. When no match exists, remove(null) changes nothing.
	 */
	public void addStyle(ItemProperties style){
		if(styles==null){
			styles=new Vector<ItemProperties>();
		} else {
			try{
				ItemProperties temp=findById(style.objectId);
				styles.remove(temp);
			} catch(Exception ex){}
		}
		styles.add(style);
	}
	
	public void loadFromXml(Node elementNode){
		
		Node styleNode;
		NodeList styleNodes;
		int styleId;
		String styleName;
		String isDeleted;

		styleNodes = elementNode.getChildNodes();
		for (int i = 0; i < styleNodes.getLength(); i++) {
			styleNode	=	styleNodes.item(i);
			if(styleNode.getNodeType()!=Node.ELEMENT_NODE){
				continue;
			}
			// This parse is outside the try, so a missing or non-numeric Id throws out of
			// loadFromXml and skips the remaining nodes.
			styleId							=	Integer.parseInt(styleNode.getAttributes().getNamedItem("Id").getNodeValue());
			styleName						=	(styleNode.getAttributes().getNamedItem("Name")==null?"":styleNode.getAttributes().getNamedItem("Name").getNodeValue());
			isDeleted						=	(styleNode.getAttributes().getNamedItem("IsDeleted")==null?"0":styleNode.getAttributes().getNamedItem("IsDeleted").getNodeValue());
			try
			{
				// An existing style is updated in place by readPropertiesRoot, then re-added,
				// which moves it to the end.
				ItemProperties ip=findById(styleId);
				if(isDeleted.compareTo("0")==0){
					if(ip==null){
						ip=new ItemProperties(styleId);
					}
					ip.readPropertiesRoot(styleNode);
					addStyle(ip);
				} else {
					// For an unknown id ip is null, so removeStyle does nothing.
					instance.removeStyle(ip);
				}
			} catch (Exception de) {
			}

		}
	}
	
	public void removeStyle(ItemProperties itemProperties){
		if(itemProperties!=null){
			styles.remove(itemProperties);
		}
	}
	
}
