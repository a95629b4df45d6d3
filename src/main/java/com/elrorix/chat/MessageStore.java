/*
 * Keeps conversations in memory as lists of messages, keyed by conversation and persisted through
 * DatabaseHelper. processMessage dispatches on the message code. A send adds the message to its
 * conversation and saves it with an owner key. A receipt or ack finds an earlier cached message by
 * ack_c, updates its status and saves it again. getConversation loads a missing conversation from
 * the database on first use and caches it.
 */
package com.elrorix.chat;

import android.content.ContentValues;

import com.quaberix.flexcoder2.managers.DatabaseHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class MessageStore {
	
	private HashMap<String, Vector<Message>>conversations = new HashMap<String, Vector<Message>>();
	private static MessageStore instance = null;
	
	public MessageStore()
	{
		// Every construction replaces the shared instance, so getInstance returns the newest
		// object.
		instance = this;
	}
	
	public static MessageStore getInstance()
	{
		if (instance == null)
			instance = new MessageStore();
		return instance;
	}
	
	/**
	 * Searches only conversations already cached, building each message before comparing. ack must
	 * be non-null because equals is called on it.
	 */
	public Message findByAckId(String ack)
	{
		if (conversations == null)
			return null;
		
		Collection<Vector<Message>> allConversations = conversations.values();
		for (Vector<Message> convo: allConversations) {
			if (convo != null)
			for (Message msg: convo) {
				msg.build();
				if (ack.equals(msg.ack_c))
				{
					return msg;
				}
			}
		}
		return null;
	}
	
	
 	public void processMessage(Message message, boolean fromServer)
	{
 		if (conversations == null)
 			conversations = new HashMap<String, Vector<Message>>();
 		if (message == null)
 			return;
 		Message m;
		if (message.code.compareTo(MessageCode.MSG_RECEIVED) == 0)
		{
			m = findByAckId(message.ack_c);
			if (m == null)
				return;
			m.setClientReceived(message.ack_c);
		}
		else if (message.code.compareTo(MessageCode.MSG_SEND) == 0)
		{
			String key = message.receiver;
			if (!fromServer)
			{
				if (!key.startsWith("G"))
					key = "P" + message.sender;
			}
			
			Vector<Message> convo = getConversation(key);
			if (convo != null)
			{
				convo.add(message);
				// save to local.
				saveToDatabase(key, message);
			}
			// Returns early because the message was already saved with its owner key.
			return;
		}
		else if (message.code.compareTo(MessageCode.ACK) == 0)
		{
			m = findByAckId(message.ack_c);
			if (m == null)
				return;
			m.setServerReceived(message.ack_c);
		}
		else
			return;
		
		// The key is null here, so the OWNER column is not written when only the status changes.
		saveToDatabase(null, m);
	}
	
	public void removeMessage(Message message, boolean fromServer)
	{
		
		if (message != null)
		{
			String key = message.receiver;
			if (!fromServer)
			{
				if (!key.startsWith("G"))
					key = "P" + message.sender;
			}
			
			Vector<Message> convo = getConversation(key);
			if (convo != null)
			{
				convo.remove(message);
				// remove from local.
				removeFromDatabase(key, message);
			}
		}
	}
	
	public Vector<Message> getConversation(String key) {
		Vector<Message> convo =  conversations.get(key);;
		if (convo == null)
		{
			convo  = loadConversation(key);
			if (convo == null)
				convo = new Vector<Message>();
			// Even an empty new list is cached, so later calls for this key skip the database.
			conversations.put(key, convo);
		}
		return convo;
	} 
	
	public void saveToDatabase(String key, Message message)
	{
		try
		{
			ContentValues values = new ContentValues();
			// The row ID joins createDate, ack_c and ack_s with +. removeFromDatabase builds the
			// same expression, so both methods target the same row.
			values.put("ID", message.createDate + message.ack_c + message.ack_s);
			if (key != null)
				values.put("OWNER", key);
			values.put("DATA", message.toString());
			// Single quotes are doubled to keep the value inside the SQL literal; for example a'b
			// becomes 'a''b'.
			String where = "ID='" + String.valueOf(message.createDate + message.ack_c + message.ack_s).replace("'", "''") + "'";
			DatabaseHelper.getInstance().insertMessage(values, where);
		}catch(Exception ex){
			// Failures are only printed, so the in-memory list can still hold a message the
			// database lacks.
			ex.printStackTrace();
		}
	}
	
	
	public void removeFromDatabase(String key, Message message)
	{
		try
		{
			String where = "ID='" + String.valueOf(message.createDate + message.ack_c + message.ack_s).replace("'", "''") + "'";
			DatabaseHelper.getInstance().deleteMessages(where);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	

	
	/**
	 * The parameter is the conversation key used by getConversation, such as "P7" or "G3".
	 */
	public Vector<Message> loadConversation(String sender)
	{
		return DatabaseHelper.getInstance().getMessages(sender);
	}


}
