/*
 * Keeps DataSource objects in a vector, at most one per id because putDataSource replaces a
 * duplicate. loadFromXml creates or updates one DataSource for each element child of a data node,
 * using its Id and Name attributes.
 */
package com.quaberix.flexcoder2.managers;

import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Vector;

import app.data.DataSource;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableRegistry {

	private static TableRegistry instance = null;

	
	protected Vector<DataSource> entries=new Vector<DataSource>(); 
	
	private TableRegistry(){
	}

	
	public synchronized static TableRegistry getInstance(){
		if(Utilities.isNull(instance)){
			instance=new TableRegistry();
		}
		return instance;
	}

	
	public DataSource findById(int id){
		DataSource rtn=null;
		int i;
		if(entries!=null){
			for(i=0;i<entries.size();i++){
				DataSource ds=entries.elementAt(i);
				if(ds.id==id){
					rtn=ds;
					break;
				}
			}
		}
		return rtn;
	}

	/**
	 * An existing entry with the same id is removed first, so the new one is appended at the end.
	 */
	public void putDataSource(DataSource ds){
		if(entries==null){
			entries=new Vector<DataSource>();
		}
		DataSource temp=findById(ds.id);
		if(temp!=null){
			entries.remove(temp);
		}
		entries.add(ds);
	}

	
	public void loadFromXml(Node dataNode){
		
		Node tableNode;
		NodeList tableNodes;
		int tableId;
		String tableName;

		tableNodes = dataNode.getChildNodes();
		for (int i = 0; i < tableNodes.getLength(); i++) {
			tableNode			=tableNodes.item(i);
			if(tableNode.getNodeType()!=Node.ELEMENT_NODE){
				continue;
			}
			// Parsed outside the try, so a missing or non-numeric Id aborts the rest of the loop.
			// Errors while reading a table are printed, and the next node is processed.
			tableId = Integer.parseInt(tableNode.getAttributes().getNamedItem("Id").getNodeValue());
			tableName =	(tableNode.getAttributes().getNamedItem("Name")==null?"":tableNode.getAttributes().getNamedItem("Name").getNodeValue());
			
			try{
				// An existing DataSource is reused and readXml works on it in place; tableName is
				// used only when a new one is created.
				DataSource ds=findById(tableId);
				if(ds==null){
					ds=new DataSource(tableId,tableName);
				}
				ds.readXml(tableNode);
				putDataSource(ds);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		

	}
	
}
