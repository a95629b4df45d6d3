package com.quaberix.flexcoder2.managers;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import app.data.DataTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SqlManager {

	private static SqlManager instance = null;

	
	protected Vector<DataTable> tables=new Vector<DataTable>(); 
	
	private SqlManager(){
	}

	
	public synchronized static SqlManager getInstance(){
		if(Utilities.isNull(instance)){
			instance=new SqlManager();
		}
		return instance;
	}

	// the table with this id; created empty when not loaded yet, so readers that come first share the object
	public DataTable getTable(int id){
		for(int i=0;i<tables.size();i++){
			if(tables.elementAt(i).getId()==id){
				return tables.elementAt(i);
			}
		}
		DataTable table=new DataTable(id,"");
		tables.add(table);
		return table;
	}

	public DataTable getTable(String name){
		for(int i=0;i<tables.size();i++){
			DataTable table=tables.elementAt(i);
			if(table.getName()!=null && table.getName().compareTo(name)==0){
				return table;
			}
		}
		return null;
	}

	// TABLES: each TABLE / WSTABLE is read into the registered object (data sources keep the reference)
	public void loadTables(Node tablesNode){
		NodeList tableNodes=tablesNode.getChildNodes();
		for(int i=0;i<tableNodes.getLength();i++){
			Node tableNode=tableNodes.item(i);
			if(tableNode.getNodeType()!=Node.ELEMENT_NODE){
				continue;
			}
			try{
				DataTable table=getTable(Integer.parseInt(tableNode.getAttributes().getNamedItem("Id").getNodeValue()));
				if(tableNode.getAttributes().getNamedItem("Name")!=null){
					table.name=tableNode.getAttributes().getNamedItem("Name").getNodeValue();
				}
				boolean firstLoad=table.lastLoadTime==0;
				table.readTableNode(tableNode);
				// rows inserted/changed on the device were stored by saveToDbAsync: restore them on the first load
				if(firstLoad && DatabaseHelper.getInstance().getTableData(table.getId())!=null){
					table.reloadFromDb();
				}
				table.revision=SystemHelper.currentTimeMillisNow();
				if(table.isTable){
					table.lastLoadTime=table.revision; // a WSTABLE keeps its LastLoadTime, so it is expired until a web service loads it
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	// stores a web service result in table id (columns and rows; rows appended when paging is enabled)
	public void saveTable(int id, DataTable result){
		DataTable table=getTable(id);
		try{
			Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element tableNode=doc.createElement("WSTABLE");
			result.appendColumnsXml(doc, tableNode);
			result.appendRowsXml(doc, tableNode, false);
			table.readColumns(tableNode.getFirstChild());
			table.readRows(tableNode.getLastChild());
		}catch(Exception e){
			e.printStackTrace();
		}
		table.lastLoadTime=table.revision=SystemHelper.currentTimeMillisNow();
		DynamicActivity.instance.pageController.getItemManager().updateItems(table);
		table.saveToDbAsync();
	}

}
