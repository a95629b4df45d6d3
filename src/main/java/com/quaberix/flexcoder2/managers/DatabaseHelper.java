/*
 * Keeps one shared SQLite database that holds a MESSAGES table of owner-tagged message text, a
 * TABLES table of text data keyed by integer ID, and per-name tables built from column lists.
 * getInstance creates the helper on first use, and its constructor calls open, which opens the
 * database through DynamicActivity.instance, so that activity instance must exist before the first
 * call. The insert methods try a plain insert and fall back to an update when it throws. The
 * insert, update, delete and query methods catch their exceptions and return -1, null or an empty
 * result instead.
 */
package com.quaberix.flexcoder2.managers;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.Column;
import app.data.DataTable;
import app.data.Row;
import com.elrorix.chat.Message;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Vector;

public class DatabaseHelper {
	
	private static DatabaseHelper instance=null;
	/**
	 * Assigned by open; every method here goes through this one handle.
	 */
	public SQLiteDatabase database;

	
	
	private DatabaseHelper() {
		open();
	}

	/**
	 * Synchronized, so concurrent first calls still build only one helper and open the database
	 * once.
	 */
	public synchronized static DatabaseHelper getInstance() {
		if (Utilities.isNull(instance)) {
			instance = new DatabaseHelper();
		}
		return instance;
	}

	
    
    /**
     * insertOrThrow returns the new UNIQUEID. A second insert with an existing ID breaks the
     * UNIQUE rule on ID and throws, and the catch then updates the rows matched by whereClause.
     */
    public long insertMessage(ContentValues values,String whereClause) {
    	
    	long execResult=-1;
    	try{
    		execResult = database.insertOrThrow("MESSAGES", null, values);
    	}catch(Exception e){
    		// After the fallback update the method still returns -1, even if the update changed
    		// rows, so callers cannot tell an updated row from a failed insert.
    		if(whereClause!=null){
    			updateMessages(values,whereClause);
    		}
    	}
    	return execResult;
    }
    
    /**
     * The where clause is used as given, with no bound arguments; a null clause deletes every row.
     * The result is the number of rows removed, or -1 on an exception.
     */
    public long deleteMessages(String whereClauses) {
    	
    	long execResult=-1;
    	try{
    		execResult = database.delete("MESSAGES", whereClauses, null);
    	}catch(Exception e){
    	}
    	return execResult;
    }
    
    
    /**
     * Same insert-then-update fallback as insertMessage, for any table; the return value is -1
     * after the fallback.
     */
    public long insertRow(String tableName,ContentValues values,String whereClause) {
    	long execResult=-1;
    	try{
    		execResult = database.insertOrThrow(tableName, null, values);
    	}catch(Exception e){
    		if(whereClause!=null){
    			updateRows(tableName,values,whereClause);
    		}
    	}
    	return execResult;
		
	}
    


    
    /**
     * Returns the DATA column of the first row whose ID matches, or null when there is no such row
     * or the query fails. The finally block closes the cursor even on the early return.
     */
    public String getTableData(int tableId){
    	String query="SELECT * From TABLES where ID="+tableId;
    	Cursor cursor=null;
    	
    	try{
    		cursor = database.rawQuery(query, null);
    		if(cursor!=null){
    			if(cursor.moveToFirst()){
    				return cursor.getString(cursor.getColumnIndex("DATA"));
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
        }finally{
    		if(cursor!=null) cursor.close();
    	}
    	return null;
    }

    
    /**
     * Copies every row into a Row bound to table, reading each column as a string by position, so
     * SQL column i goes to Row index i. On an exception, the rows read so far are returned.
     */
    public Vector<Row> queryTable(DataTable table,String tableName){
    	
    	Vector<Row> rows=new Vector<Row>();
    	String query="SELECT * From "+tableName;
    	Cursor cursor=null;
    	Row r;
    	String[] columns;
    	int i;
    	
    	
    	try{
    		cursor = database.rawQuery(query, null);
    		if(cursor!=null){
    			columns=cursor.getColumnNames();
    			if(cursor.moveToFirst()){
    				
    				do {
    					r=new Row(table);
    					for(i=0;i<columns.length;i++){
    						r.setValueAt(i, cursor.getString(i));
    					}
    					rows.add(r);
    				}while (cursor.moveToNext());   					  
    			}
    		}

    	}catch(Exception e){
    		
       	}finally{
    		if(cursor!=null) cursor.close();
    	}
    	return rows;
    }
    
      
    /**
     * The UNIQUE ID column is what makes insertMessage throw for a repeated message ID and switch
     * to an update.
     */
    public void createMessagesTable(){
      	database.execSQL("CREATE TABLE IF NOT EXISTS MESSAGES (UNIQUEID INTEGER PRIMARY KEY AUTOINCREMENT, "+
				 		 		"ID TEXT UNIQUE,"+
				 		 		"OWNER TEXT,"+
								"DATA TEXT"+
								");");
    }
    
    public void deleteRows(String tableName,String whereClause){
    	
    	try{
    		database.delete(tableName, whereClause, null);
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * Columns are named by position, not by the Column objects: three entries give "field0 TEXT,
     * field1 TEXT, field2 TEXT". A null entry gets no column, but its index is still used up.
     */
    public void createTable(String tableName,Vector columns){
       	
    	String fld="";
    	int i;
    	Column fc;
    	int colCount;
    	
    	if(columns!=null){
    		colCount=columns.size();
    		for(i=0;i<colCount;i++){
    			fc=(Column)columns.elementAt(i);
    			if(fc!=null){
    				fld+="field"+i+" TEXT";
    				if(i<(colCount-1)){
    					fld+=", ";
    				}
    			}
    		}
    	}
      	
      	database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + 
				 		 " ("+fld+");");
    }

    
    
    /**
     * Returns the number of rows changed, or -1 if the update throws.
     */
    public long updateMessages(ContentValues values,String whereClauses) {
    	
    	long execResult=-1;
    	try{
    		execResult = database.update("MESSAGES",values,whereClauses,null);
    	}catch(Exception e){
    	}
    	return execResult;
    }
    
    public long updateRows(String tableName,ContentValues values,String whereClauses) {
    	long execResult=-1;
    	try{
    		execResult = database.update(tableName,values,whereClauses,null);
    		
    	}catch(Exception e){
    	}
    	return execResult;
    }
    


    /**
     * owner is bound as a query argument; String.valueOf turns a null owner into the text "null".
     * Each row's DATA becomes a Message. With no ORDER BY, the order is whatever SQLite returns.
     */
    public Vector<Message> getMessages(String owner){
    	Vector<Message> rtn=new Vector<Message>();
    	String data;
    	String whereClause;
    	Cursor cursor=null;
    	
    	try{
    		
        	whereClause="OWNER=?";
        	String query="SELECT * From MESSAGES Where "+whereClause;
    		cursor = database.rawQuery(query, new String[]{String.valueOf(owner)});
    		if(cursor!=null){
    			int columnIndex=	cursor.getColumnIndex("DATA");
    			if(cursor.moveToFirst()){
    				do {
        				data=cursor.getString(columnIndex);
        				rtn.add(new Message(data));
    				}while (cursor.moveToNext());   					  
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		if(cursor!=null) cursor.close();
    	}
    	return rtn;
    }
    
    
    /**
     * ID is the integer that getTableData looks up.
     */
    public void createTablesTable(){
    	database.execSQL("CREATE TABLE IF NOT EXISTS TABLES (UNIQUEID INTEGER PRIMARY KEY AUTOINCREMENT, "+
    							 		 	"ID INTEGER UNIQUE,"+
    							 		 	"NAME TEXT,"+
    											"DATA TEXT"+
    											");");
    }
        
    /**
     * Both CREATE statements use IF NOT EXISTS, so calling open again keeps existing tables and
     * data.
     */
    public void open(){
    	database = DynamicActivity.instance.openOrCreateDatabase("flexcoder",Activity.MODE_PRIVATE|Activity.MODE_MULTI_PROCESS,null);
     	createTablesTable();
    	createMessagesTable();
    }

    

	
}
