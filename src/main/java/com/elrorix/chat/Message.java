/*
 * A chat message that travels as Gson JSON over a shared WebSocket, with its optional fields (ID,
 * sender name, type, value, reason) kept in dataMap. Incoming text is wrapped by the String
 * constructor and expanded by build(), while outgoing messages take an ack from AckCounter and a
 * timestamp. sendAttachment uploads through HttpSender with this object as callback, and onReturn
 * stores the response as the value and sends the message. Audio playback uses one static
 * MediaPlayer shared by all messages, activeMessage marks the one playing, and state changes
 * refresh ChatView.
 */
package com.elrorix.chat;

import android.media.MediaPlayer;
import android.net.Uri;

import com.koushikdutta.async.http.WebSocket;
import app.data.HttpSender;

import com.google.gson.Gson;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.HttpCallback;
import com.quaberix.flexcoder2.items.ChatView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class Message implements HttpCallback,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener {

	public static final String EXTRA_MESSAGE_ID = "ID";
	public static final String EXTRA_SENDER_NAME = "SenderName";
	public static final String EXTRA_TYPE = "Type";
	public static final String EXTRA_VALUE = "Value";
	public static final String EXTRA_REASON = "Reason";
	
	/**
	 * Delivery states live in status; the upload states reuse the strings "1" and "0" but are kept
	 * in the separate uploadStatus field.
	 */
	public static final String STATUS_NOTHING = "0";
	public static final String STATUS_SERVER_RECEIVED = "1";
	public static final String STATUS_CLIENT_RECEIVED = "2";
	public static final String STATUS_ERROR = "-1";
	public static final String STATUS_UPLOAD_START = "1"; 
	public static final String STATUS_UPLOAD_STOP = "0"; 
	
	/**
	 * onReturn sends through this shared socket; while it is null or closed, a finished upload is
	 * not sent.
	 */
	public static WebSocket webSocketClient = null; 
	/**
	 * Format of createDate, written by generateCreateDate and parsed by getTime, both using the
	 * default time zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
    private static final SimpleDateFormat timeFormatToday = new SimpleDateFormat( "HH:mm" );
    private static final SimpleDateFormat timeFormatBefore = new SimpleDateFormat( "dd/MM/yyyy HH:mm" );

    public static MediaPlayer mPlayer;
	public String ack_s;
	public String ack_c;
	public String sender;
	public MessageCode code;
	public String receiver;
	public String createDate;
	public HashMap<String, String> dataMap;
	public String status;
	private String uploadStatus;
	
	private String jsonData;
	
	public Message(){
		
	}
	
	/**
	 * Only stores the text; the fields stay empty until build() is called.
	 */
	public Message(String jsonData)
	{
		this.jsonData = jsonData;
	}
	
	public void build()
	{
	    if (this.jsonData != null)
	    {
	        // fromJson always creates a new object, so a temporary copy is parsed and its fields
	        // are copied into this instance.
	        Message temp = new Gson().fromJson(this.jsonData,Message.class);
	        this.ack_c = temp.ack_c;
	        this.ack_s = temp.ack_s;
	        this.sender = temp.sender;
	        this.code = temp.code;
	        this.receiver = temp.receiver;
	        this.createDate = temp.createDate;
	        this.dataMap = temp.dataMap;
	        this.status = temp.status;
	        this.uploadStatus = temp.uploadStatus;
	        // A message serialized while its upload was still running arrives with uploadStatus
	        // "1"; it is marked STATUS_ERROR and the flag cleared, so this copy reports an error
	        // rather than an upload in progress.
	        if (this.uploadStatus != null)
	        {
	            if (this.uploadStatus.compareTo(STATUS_UPLOAD_START) == 0)
	            {
	                this.status = STATUS_ERROR;
	                this.uploadStatus = null; 
	            }
	        }
	        // Clearing jsonData makes a repeated build() do nothing and keeps the raw text out of
	        // toString's JSON.
	        this.jsonData = null;
	        
	    }
	}
	
	/**
	 * Each dataMap getter returns "" when the map or the key is missing, never null.
	 */
	public String getSenderName()	{
		if (dataMap != null && dataMap.containsKey(EXTRA_SENDER_NAME))
			return dataMap.get(EXTRA_SENDER_NAME);
		return "";
	}
	
	public String getType()	{
		if (dataMap != null && dataMap.containsKey(EXTRA_TYPE))
			return dataMap.get(EXTRA_TYPE);
		return "";
	}
	
	
	/**
	 * The setters create dataMap on demand, so a message built with the empty constructor can be
	 * filled before sending.
	 */
	public void setType(String value)	{
		if (dataMap == null)
			dataMap = new HashMap<String, String>();
		dataMap.put(EXTRA_TYPE, value);
		
	}
	

	
	public String getValue()	{
		if (dataMap != null && dataMap.containsKey(EXTRA_VALUE))
			return dataMap.get(EXTRA_VALUE);
		return "";
	}
	
	public void setValue(String value)	{
		if (dataMap == null)
			dataMap = new HashMap<String, String>();
		dataMap.put(EXTRA_VALUE, value);
		
	}
	
	public String getMessageId()	{
		if (dataMap != null && dataMap.containsKey(EXTRA_MESSAGE_ID))
			return dataMap.get(EXTRA_MESSAGE_ID);
		return "";
	}

	
	public boolean hasMessageId()	{
		if (dataMap != null && dataMap.containsKey(EXTRA_MESSAGE_ID))
			return true;
		return false;
	}
	
	public String getSender()
	{
		return sender == null ? "" : sender;
	}
	
	
	public String getUploadStatus()
	{
		return uploadStatus == null ? STATUS_UPLOAD_STOP : uploadStatus;
	}
	
	public String getStatus()
	{
		return status == null ? STATUS_NOTHING : status;
	}
	
	/**
	 * Unlike the instance build(), this skips the upload-status check, so a message caught
	 * mid-upload keeps uploadStatus "1".
	 */
	public static Message build(String json)
	{
		return new Gson().fromJson(json,Message.class);
	}
	
	@Override
	public void onHttpConnect(String file_url) {

	}
	
	public void onProgress(int progress) {

	}
	
	@Override
	public void onReturn(byte[] data) {
		// The upload response body, decoded with the platform default charset, replaces the value;
		// uploadStatus is cleared before toString so the sent JSON is not marked as an error when
		// build() parses it.
		this.setValue(new String(data));
		this.uploadStatus = null;
		
		if (webSocketClient != null && webSocketClient.isOpen()) {
			webSocketClient.send(this.toString());
		}
		
	}
	
	
	public void sendAttachment(String receiver, Uri data)
	{
		// Set before the upload starts, so a copy serialized in the meantime carries "1"; only
		// onReturn clears it.
		this.uploadStatus = STATUS_UPLOAD_START;
		HttpSender.getInstance().uploadFile(receiver,data,this.getType(),this);
	}
	
	@Override
	public void onError(Exception e, boolean retry) {
    	// Only status changes here; uploadStatus stays "1".
    	status = STATUS_ERROR;
		ChatView.instance.refreshVisibleItems();
    }
	
	@Override
	public String toString()
	{
		// Gson skips static fields and, by default, null ones, so only per-message data is
		// written.
		return new Gson().toJson(this);
	}


	public void generateACK(){
		// Client-side ack; setClientReceived and setServerReceived compare incoming acks against
		// it.
		ack_c = "" + AckCounter.nextAck();
	}
	
	public void generateCreateDate()
	{
		createDate = dateFormat.format(Calendar.getInstance().getTime());
	}
	
	public String getTime()
    {
        try {
            Date d = dateFormat.parse(createDate);
            Date d2 = new Date();
            // A message from the same calendar day shows only HH:mm, for example "14:05". Any
            // other day adds the day of month and a month abbreviation, and unparseable text gives
            // "".
            if (d.getDate() == d2.getDate() && d.getMonth() == d2.getMonth() && d.getYear() == d2.getYear())
            {
                return timeFormatToday.format(d);
            }
            return getMonthTurkish(d);
            
        } catch (ParseException e) {
        }
        
        return "";
    }
	
	
	
	public String getMonthTurkish(Date date)
    {
        // Date.getMonth() is zero-based, which matches the index into this twelve-entry array.
        String[] month = {"Oca", "Şub", "Mar", "Nis", "May", "Haz", "Tem", "Ağu", "Eyl", "Eki", "Kas", "Ara"};
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return "" + cal.get(Calendar.DAY_OF_MONTH) + " " + month[date.getMonth()] + " " + timeFormatToday.format(date);
    }

	public void setClientReceived(String ack)
	{
		// Status advances only when the ack equals this message's ack_c exactly; other acks are
		// ignored.
		if(ack_c.compareTo(ack)==0)
			status = STATUS_CLIENT_RECEIVED;
	}
	
	public void setServerReceived(String ack)
	{
		if(ack_c.compareTo(ack)==0)
			status = STATUS_SERVER_RECEIVED;
	}
	
	private static Hashtable<String,String> senderColors = new Hashtable<String, String>();
	private static String colors[] = {"#4ebbbb", "#7d9ef1", "#c90379", "#fe7c7f", "#ff7025",
									  "#b487ae", "#8393ca", "#dfb610", "#59d368", "#a16fad",
									  "#1f7aec", "#ffa97a", "#029d00", "#f091b9", "#a3e2cf" };

	/**
	 * A color is picked at random from the fifteen entries the first time a sender is seen, then
	 * cached in the static table. A sender keeps one color for the life of the process but may get
	 * a different one after a restart, and two senders can share a color.
	 */
	public String getSenderColor()
    {
	    if (senderColors == null)
	        return "#a6402c";
	    if (senderColors.containsKey(getSender()))
	    {
	        return senderColors.get(getSender());
	    }
		int rand_index = new java.util.Random().nextInt(colors.length);
		String rand_color = colors[rand_index];
		senderColors.put(getSender(), rand_color);
		return rand_color;
    }
	
	public void onItemClick()
	{
		// Taps on a message in STATUS_ERROR do nothing; otherwise video opens in the activity's
		// player and audio toggles playback.
		if (getStatus().compareTo(STATUS_NOTHING) == 0 ||
				getStatus().compareTo(STATUS_SERVER_RECEIVED) == 0||
				getStatus().compareTo(STATUS_CLIENT_RECEIVED) == 0){
			
		if (getType().compareTo(MessageType.VID.getValue()) == 0)
			DynamicActivity.instance.openVideoPlayer(getValue());
		else if (getType().compareTo(MessageType.AUD.getValue()) == 0)
		{
			startPlayingWithStream(getValue());
		}
		}
		
	}
	

	public void startPlayingWithStream(String url)
    {
        // Message does not override equals, so this is an identity check: tapping the playing
        // message again stops it.
        if (activeMessage != null && activeMessage.equals(this))
        {
            stopPlaying();
            return;
        }
        // One player serves every message, so any other playback is stopped before a new one
        // starts.
        if (mPlayer != null)
            stopPlaying();
        
        activeMessage = this;
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        // Playback starts asynchronously once preparation finishes, and the refresh lets the items
        // redraw with the new active message.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                ChatView.instance.refreshVisibleItems();
            }
        });
        try {
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (IOException e) {
        }
        
    }

	/**
	 * Any exception, such as when mPlayer is already null, is swallowed and leaves mPlayer and
	 * activeMessage as they were.
	 */
	public static void stopPlaying()
    {
        try {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            activeMessage = null;
            ChatView.instance.refreshVisibleItems();
        } catch (Exception e)
        {
        }
    }
    
    public static Message activeMessage;
    
    @Override
    public void onCompletion(MediaPlayer mp) {
    	stopPlaying();
    }

    /**
     * Returning false makes MediaPlayer call onCompletion, so playback errors also end in
     * stopPlaying.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
	
}
