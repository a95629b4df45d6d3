/*
 * A chat widget that stacks a message list above a bottom bar holding an input box, a send button
 * and an attachment button, and exchanges messages with a chat server over a WebSocket. connect()
 * either opens a socket or, if one is already held, replays the open sequence; attachConnection
 * wires the socket's callbacks, starts the ping timer, asks for unread messages and flushes any
 * pending forwarded message. Each outgoing message is built as a Message, stored through
 * MessageStore and then sent, while incoming strings are parsed, stored and, by code, raise a
 * notification with a receipt or a logout. Attachments picked through DynamicActivity dialogs
 * return through the ActivityResultHandler callbacks and are sent as attachments or contact cards.
 * Settings flow in through setProperty and readPropertiesXml and out through getProperty and
 * appendPropertiesXml.
 */
package com.quaberix.flexcoder2.items;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elrorix.chat.Message;
import com.elrorix.chat.MessageAdapter;
import com.elrorix.chat.MessageCode;
import com.elrorix.chat.MessageStore;
import com.elrorix.chat.MessageType;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.activities.MediaViewerActivity;
import com.quaberix.flexcoder2.interfaces.ActivityResultHandler;
import com.quaberix.flexcoder2.interfaces.ChoiceListener;
import com.quaberix.flexcoder2.interfaces.HttpCallback;
import com.quaberix.flexcoder2.interfaces.Lifecycle;
import com.quaberix.flexcoder2.interfaces.TouchListener;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.managers.XmlConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChatView extends FlexItem implements TouchListener, Lifecycle, HttpCallback, ActivityResultHandler {
	//properties
	public String url ="";
	public String apiKey="";	
	/**
	 * Set on every outgoing message and handed to the MessageAdapter, which uses it to tell
	 * incoming from outgoing messages.
	 */
	public String receiverId=""; 
	
	/**
	 * -1 means unset; appendPropertiesXml writes this property only when it differs from -1.
	 */
	public int editboxCssId=-1;
	/**
	 * In seconds; startPingTimer multiplies by 1000, and appendPropertiesXml skips the value when
	 * it equals this default.
	 */
	public static int DEFAULT_PING_PERIOD=10;
	public int pingPeriod=DEFAULT_PING_PERIOD;
	
	/**
	 * Plain colour strings that are only stored, serialized and returned as properties.
	 */
	public String senderBalloonColor="ffffff";
	public String receiverBalloonColor="ffffff";
	
	/**
	 * Reference to the most recently constructed ChatView, set in the constructor; button touch
	 * listeners and DynamicActivity requests receive this static reference.
	 */
	public static ChatView instance;

	/**
	 * Null means no usable socket; the failure, loss and logout handlers clear it on the main
	 * thread so connect() opens a new one.
	 */
	private WebSocket connection;
	private Handler handler;
	private ListView messageList;
	private TextField inputBox;
	private ImageButtonItem sendButton;
	private ImageButtonItem attachmentButton;
	private ImageItem bottomBar;
	private MessageAdapter messageAdapter;
	/**
	 * Calls onTick every pingPeriod seconds while scheduled; started on each open and stopped on
	 * unload.
	 */
	private PeriodicUpdater pingTimer;
	private Ringtone ringtone;
	/**
	 * Message chosen for forwarding; sendPendingMessage copies its value and type into a fresh
	 * MSG_SEND once the socket is open.
	 */
	private Message pendingMessage; 
	/**
	 * Static, so getProperty's selected value reflects the last tapped message across instances.
	 */
	private static Message selectedMessage; 
	/**
	 * Redraw only notifies the adapter; refresh also scrolls the list to its last row.
	 */
	private Runnable redrawRunnable;
	private Runnable refreshRunnable;
	
	/**
	 * Height of the soft keyboard in pixels, measured by the layout listener and persisted in
	 * shared preferences so it is known before the keyboard appears.
	 */
	private static int keyboardHeight;
	/**
	 * Set on touch-up in the input box and cleared after every layout pass, so the restore branch
	 * skips the layout that follows a touch.
	 */
	private boolean inputTouched=false;
	private boolean keyboardShown=false;
	
	private Uri defaultRingtoneUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
	//sizes and positions (in pixels)
	private int bottomBarHeight=97;
	/**
	 * Reference sizes; buildViews replaces each of them with scaleToWidth of the same number
	 * before laying out the bar.
	 */
	private int sendButtonHeight=77;
	private int sendButtonWidth=77;

	private int attachmentButtonHeight=71;
	private int attachmentButtonWidth=71;
	
	private int inputBoxHeight=72;
	
	private int margin=10;
	
	/**
	 * Image settings for the bar and buttons; the child views hold these same objects, so parsing
	 * a new source into them changes what those views load.
	 */
	public ImageSource sendButtonNormal;
	public ImageSource sendButtonSelected;
	public ImageSource bottomBarSetting;	
	public ImageSource attachmentButtonNormal;
	public ImageSource attachmentButtonSelected;
	
	/**
	 * Builds the child views synchronously, then prepares the ping timer and the two UI runnables;
	 * no connection is opened here.
	 */
	public ChatView(Context mContext, Page page, int nId) {
		super(mContext, page, nId);
		type=keyChat;
		instance=this;
		
		this.sendButtonNormal=new ImageSource(-1);
		this.sendButtonSelected=new ImageSource(-1);
		this.bottomBarSetting=new ImageSource(-1);
		this.attachmentButtonNormal=new ImageSource(-1);
		this.attachmentButtonSelected=new ImageSource(-1);
		
		// Full screen width; WRAP_CONTENT as height lets the layout decide the height.
		setBounds(0, 0, DynamicActivity.instance.getScreenWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT); //intirinsic height
		
		//create views
		buildViews();
		
		pingTimer=new PeriodicUpdater();	
		
		// Posted by refreshMessages after any store change so the list redraws and jumps to the
		// newest message.
		refreshRunnable=new Runnable() {
			
			@Override
			public void run() {
			
				if (messageAdapter!=null){
					messageAdapter.notifyDataSetChanged();				
					messageList.setSelection(messageAdapter.getCount() - 1);
				}
			}
		};
		// Used after deletion, where the scroll position is left as it is.
		redrawRunnable=new Runnable() {
			
			@Override
			public void run() {

				if (messageAdapter!=null){
					messageAdapter.notifyDataSetChanged();				
				}
			}
		};
		
	}
	
	/**
	 * Runs the layout code on the UI thread through a FutureTask and blocks the caller on get()
	 * until it has run; any exception inside is printed and swallowed. Each child is created only
	 * while its field is still null, so repeated calls add no duplicate views.
	 */
	public void buildViews(){
		java.util.concurrent.FutureTask<Void> build=new java.util.concurrent.FutureTask<Void>(new Runnable() {		
		@Override
		public void run() {
			try {
				// Converts each reference size to pixels for the current screen width before any
				// layout params use them.
				bottomBarHeight=DynamicActivity.instance.scaleToWidth(97);
				sendButtonHeight=DynamicActivity.instance.scaleToWidth(77);
				sendButtonWidth=DynamicActivity.instance.scaleToWidth(77);
				attachmentButtonHeight=DynamicActivity.instance.scaleToWidth(71);
				attachmentButtonWidth=DynamicActivity.instance.scaleToWidth(71);
				inputBoxHeight=DynamicActivity.instance.scaleToWidth(72);
				margin=DynamicActivity.instance.scaleToWidth(10);
				
				//messageList
					if (messageList==null){
						// Message list fills the view above the bottom bar; stack-from-bottom and
						// always-scroll transcript mode keep the newest message in sight as rows
						// are added.
						messageList=new ListView(appContext);
						messageList.setDividerHeight(0);
						messageList.setStackFromBottom(true);
						messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);						
						RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(wrapContentWidth, wrapContentHeight);
						// Bottom margin reserves the bottom bar height plus one margin so the list
						// never sits under the bar.
						llp.setMargins(0, 0, 0, bottomBarHeight+margin);
						llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						addView(messageList, llp);
						// The adapter is created with the receiver id known at build time;
						// setReceiverId updates it later.
						messageAdapter=new MessageAdapter(appContext, getReceiverId());						
						messageList.setAdapter(messageAdapter);						
						
						messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Tapped message is kept in the static selectedMessage before
								// acting, so ON_IMAGE_SELECTED handlers can read it through
								// getProperty.
								selectedMessage=(Message)messageAdapter.getItem(position);	
								selectedMessage.onItemClick();
								
								if (selectedMessage.getType().compareTo(MessageType.IMG.getValue())==0){
									fireEvent(EventBinding.ON_IMAGE_SELECTED);
								}else{
									Intent intent=null;
									
									if (selectedMessage.getType().compareTo(MessageType.MAP.getValue())==0){
										// Map values are stored as "lat;long"; for "41.0;29.0"
										// this builds geo:41.0,29.0?q=41.0%2C29.0()&z=16, a geo
										// URI with a labelled query at zoom 16.
										String latlong=selectedMessage.getValue().replace(";", ",");
										String geoUri = "geo:" + latlong;
										Uri uri = Uri.parse(geoUri + "?q=" + Uri.encode(latlong+"()")+"&z=16");
										intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
									}else
									if (selectedMessage.getType().compareTo(MessageType.CON.getValue())==0){
										String content=selectedMessage.getValue();
										if(content==null){
											return;
										}
										
										// Contact values are "name;number;email"; a null value or
										// fewer than three fields ends the click without any
										// intent.
										String[] vals= SystemHelper.splitOn(content,';');
										if(vals==null || vals.length<3){
											return;
										}
										
										intent = new Intent(Intent.ACTION_INSERT);
										intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
										intent.putExtra(ContactsContract.Intents.Insert.NAME, vals[0]);
										intent.putExtra(ContactsContract.Intents.Insert.PHONE, vals[1]);
										intent.putExtra(ContactsContract.Intents.Insert.EMAIL, vals[2]);
									}else{
										// Types other than image, map and contact do nothing on a
										// tap.
										return;
									}
							        
									DynamicActivity.instance.startActivity(intent);
								}
								
							}
						});
						
						messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int position, long id) {
								
								// Returning true consumes the long click so the normal click
								// handler does not also run.
								showMessageMenu(position);							
								return true;
							}
						});
					}
		
				//bottomBar
					if (bottomBar==null){
						// Bar background drawn from bottomBarSetting, aligned to the bottom edge
						// at the full width.
						bottomBar=new ImageItem(appContext, parentItem, -1);
						bottomBar.imageSource=bottomBarSetting;						
						bottomBar.setBounds(0, 0, wrapContentWidth, bottomBarHeight);
						RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(wrapContentWidth, bottomBarHeight);
						llp.setMargins(0, 0, 0, 0);
						llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						addView(bottomBar, llp);
					}
		
				//inputBox 
					if (inputBox==null){
						inputBox=new TextField(appContext, parentItem, -1);						
						// Width left for the input box after both buttons and four margins; with a
						// width of 1080 and the unscaled sizes this is 1080-71-77-4*10=892.
						inputBox.setBounds(0, 0, wrapContentWidth-attachmentButtonWidth-sendButtonWidth-margin*4, inputBoxHeight);
						RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(wrapContentWidth-sendButtonWidth-attachmentButtonWidth-margin*4, inputBoxHeight);
						// Bottom margin centres the box in the bar: with the unscaled sizes
						// (97-72)/2=12 by integer division.
						llp.setMargins(margin, 0, 0, (bottomBarHeight-inputBoxHeight)/2);	 
						llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						inputBox.applyPaddingStyle("10%w", "0", "10%w", "4%w");						
						inputBox.editText.setGravity(Gravity.LEFT | Gravity.BOTTOM);
						addView(inputBox, llp);
					}
		
				//sendButton
					if (sendButton==null){
						sendButton=new ImageButtonItem(appContext, parentItem, -1);
						sendButton.normalState=sendButtonNormal;		
						sendButton.selectedState=sendButtonSelected;							
						sendButton.setGravity(Gravity.CENTER);
						sendButton.setBounds(0, 0, sendButtonWidth, sendButtonHeight);
						RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(sendButtonWidth, sendButtonHeight);
						// Send button sits against the right edge, vertically centred in the bar
						// by the same half-difference rule.
						llp.setMargins(0, 0, margin, (bottomBarHeight-sendButtonHeight)/2);
						llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						addView(sendButton, llp);
						sendButton.setTouchListener(instance);						
					}		
		
				//attachmentButton
					if (attachmentButton==null){
						attachmentButton=new ImageButtonItem(appContext, parentItem, -1);
						attachmentButton.normalState=attachmentButtonNormal;		
						attachmentButton.selectedState=attachmentButtonSelected;							
						attachmentButton.setGravity(Gravity.CENTER);
						attachmentButton.setBounds(0, 0, attachmentButtonWidth, attachmentButtonHeight);
						RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(attachmentButtonWidth, attachmentButtonHeight);						
						// Right margin of the send width plus two margins places the attachment
						// button just left of the send button with a margin gap on each side.
						llp.setMargins(0, 0, sendButtonWidth+margin*2, (bottomBarHeight-attachmentButtonHeight)/2);				
						llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						addView(attachmentButton, llp);
						attachmentButton.setTouchListener(instance);
					}		
		
				// Must come after inputBox exists, since it attaches listeners to its edit text
				// and view tree.
				setupKeyboardHandling();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}}, null);
		// build.get() waits for the task; errors from it are ignored.
		DynamicActivity.instance.runOnUiThread(build);
		try { build.get(); } catch (Exception e) {}
	}
	/**
	 * Posts the refresh to the UI thread, so it may be called from socket callback threads.
	 */
	public void refreshMessages(){
		if (refreshRunnable!=null){
			DynamicActivity.instance.runOnUiThread(refreshRunnable);
		}
	}
	/**
	 * Rebinds only the rows currently on screen by passing each existing child view back to the
	 * adapter's getView, updating them in place without notifying a data change.
	 */
	public void refreshVisibleItems(){	    
	    int pos;
	    int visibleFirstPos = messageList.getFirstVisiblePosition();
	    int visibleLastPos = messageList.getLastVisiblePosition();
	    for (pos = visibleFirstPos; pos <= visibleLastPos; pos++) {
	        View itemView = messageList.getChildAt(pos - visibleFirstPos);
	        messageList.getAdapter().getView(pos, itemView, messageList);
	    }
	}
	/**
	 * Wires callbacks on a freshly opened socket and then runs the open sequence; connect() posts
	 * it to the main-thread handler.
	 */
	private void attachConnection(WebSocket ws) {
		connection=ws;
		
		connection.setStringCallback(new WebSocket.StringCallback() {
			
			@Override
			public void onStringAvailable(String s) {
				try {
					// Every parsed message is stored as incoming before its code is checked, so
					// receipts and acks also go through MessageStore.
					Message m=Message.build(s);	
					storeMessage(m, false);

					//send receipt
					if (m==null || m.code.compareTo(MessageCode.MSG_RECEIVED)==0){
						//do nothing
					}else
					if (m.code.compareTo(MessageCode.MSG_SEND)==0){
						// A new message from the peer plays a sound and shows a notification when
						// the app is not interactive, then confirms receipt and fires ON_MESSAGE.
						notifyIncoming(m);
						sendReceipt(m);
						fireEvent(EventBinding.ON_MESSAGE);	 				
					}else
					if (m.code.compareTo(MessageCode.ACK)==0){
						//do nothing
					}else
					if (m.code.compareTo(MessageCode.LOGOUT)==0){
						// A server logout clears the connection on the main thread and fires
						// ON_LOGOUT.
						onLogout();
					}					
					
				} catch (Exception e) {
					//ignore
				}
			}
		});
		// Both the closed and the end callback route to onConnectionLost.
		connection.setClosedCallback(new CompletedCallback() {
			
			@Override
			public void onCompleted(Exception ex) {
				onConnectionLost();
			}			
		});
		connection.setEndCallback(new CompletedCallback() {
			
			@Override
			public void onCompleted(Exception ex) {
				onConnectionLost();
			}			
		});
		// Open sequence: pings keep the socket alive, ON_OPEN lets handlers react, the unread
		// request pulls missed messages, the input is enabled, and a pending forward is sent last
		// once the socket is ready.
		startPingTimer();		
		fireEvent(EventBinding.ON_OPEN);
		requestUnreadList();
		
		inputBox.setEnabled(true);
		
		sendPendingMessage();  
	}
	/**
	 * Posted to the main-thread handler so connection is cleared and ON_ERROR fired on the same
	 * thread as other state changes.
	 */
	private void onConnectFailed() {
		handler.postDelayed(new Runnable() {
			public void run() {
				connection=null;
				fireEvent(EventBinding.ON_ERROR);
			}
		}, 0);
	}
	/**
	 * The null check keeps a second callback for the same drop from firing ON_CLOSE again after
	 * the first has cleared the field.
	 */
	private void onConnectionLost() {

		handler.postDelayed(new Runnable() {
			public void run() {
				if (connection != null) {
					connection=null;					
					fireEvent(EventBinding.ON_CLOSE);
				}
			}
		}, 0);
	}
	/**
	 * Cleared connection means the next connect() opens a new socket.
	 */
	private void onLogout(){
		handler.postDelayed(new Runnable() {
			public void run() {
				connection=null;				
				fireEvent(EventBinding.ON_LOGOUT);
			}
		}, 0);
	}
	/**
	 * The closed callback is removed before closing so this deliberate close does not fire
	 * ON_CLOSE, then connect() opens a new socket. Each send method calls this when the socket is
	 * not open, so the message in hand is not sent and the caller must retry.
	 */
	private void closeConnection() {
		if (connection != null) {
			connection.setClosedCallback(null);
			connection.close();
		}
		connection = null;
		connect();
	}
	/**
	 * The handler is created once on the main looper and used by all socket callbacks to get back
	 * to the UI thread.
	 */
	public void connect(){
		if (handler==null){
			handler = new Handler(android.os.Looper.getMainLooper());
		}
		if (connection==null){
			AsyncHttpClient.WebSocketConnectCallback listener=new AsyncHttpClient.WebSocketConnectCallback() {
				
				@Override
				public void onCompleted(Exception ex, final WebSocket ws) {
					// The exception is only printed; a null socket alone decides failure.
					if (ex != null) {
						ex.printStackTrace();
					}
					if (ws == null) {
						onConnectFailed();
					}else{
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								attachConnection(ws);							
							}
						});
					}
					
				}
			};
			String _url="ws://"+getUrl()+"/chat?deviceToken="+DynamicActivity.instance.getDeviceToken()+"&apiKey="+getApiKey();	
		    
			 AsyncHttpClient.getDefaultInstance().websocket(_url, null, listener);			
		}else{
			startPingTimer();		
			fireEvent(EventBinding.ON_OPEN);
			requestUnreadList();
			
			inputBox.setEnabled(true);
			
			sendPendingMessage();
		}
	}
	/**
	 * Does nothing without a pending message; when the socket is down it reconnects, and the
	 * pending message stays set for the next open sequence.
	 */
	public void sendPendingMessage(){
		if (pendingMessage!=null){
			
			if (connection!=null && connection.isOpen()){
				// A new message is built so the forward gets the current receiver, a fresh create
				// date and its own ack instead of the original's.
				Message m=new Message();
				m.code=MessageCode.MSG_SEND;
				m.receiver=getReceiverId();
				m.generateCreateDate();
				m.generateACK();
				m.setValue(pendingMessage.getValue());
				m.setType(pendingMessage.getType());
				storeMessage(m, true);
				connection.send(m.toString());	
				pendingMessage=null;
			}else{
				closeConnection();
			}
			
			
		}
	}
	/**
	 * Asks the server for messages that arrived while disconnected; the replies come back through
	 * the string callback.
	 */
	public void requestUnreadList(){
		if (connection!=null && connection.isOpen()){
			Message m=new Message();
			m.code=MessageCode.UNREAD_LIST;
			connection.send(m.toString());			
		}else{
			closeConnection();
		}
	}
	
	/**
	 * Called by onTick each ping period; a closed socket found here triggers a reconnect.
	 */
	public void sendPing(){
		if (connection!=null && connection.isOpen()){
			Message m=new Message();
			m.code=MessageCode.PING;
			connection.send(m.toString());			
		}else{
			closeConnection();
		}
	}
	public void sendTextMessage(){

		// Empty text sends nothing; the box is cleared only after a successful send, so text typed
		// while offline is kept.
		String msg=inputBox.getText().toString(); 

		if (msg.compareTo("")!=0){
			if (connection!=null && connection.isOpen()){
				Message m=new Message();
				m.code=MessageCode.MSG_SEND;
				m.receiver=getReceiverId();
				m.generateCreateDate();
				m.generateACK();
				m.setValue(msg);
				m.setType(MessageType.TXT.getValue());
				storeMessage(m, true);
				connection.send(m.toString());		
				inputBox.setText("");	
			}else{
				closeConnection();
			}
			
		}
	}
	/**
	 * Sends a map message; the tap handler expects the value as "lat;long".
	 */
	public void sendLocation(String value){
		if (value.compareTo("")!=0){
			if (connection!=null && connection.isOpen()){
				Message m=new Message();
				m.code=MessageCode.MSG_SEND;
				m.receiver=getReceiverId();
				m.generateCreateDate();
				m.generateACK();
				m.setValue(value);
				m.setType(MessageType.MAP.getValue());
				storeMessage(m, true);
				connection.send(m.toString());
			}else{
				closeConnection();
			}
		}
	}
	/**
	 * Shrinks the chat view by the stored keyboard height when the input is touched, and restores
	 * it when a layout pass shows the full screen again.
	 */
	public void setupKeyboardHandling(){
		inputBox.editText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {	
				// Only touch-up acts, so a tap resizes once rather than on every move event.
				if (MotionEvent.ACTION_UP==event.getAction()){					
					inputTouched=true;					
					
					//change layout position
					loadKeyboardHeight();
					
					// Example: a paint height of 1600 with a stored keyboard height of 700 gives a
					// 900 pixel tall view; the margins keep its position.
					android.widget.RelativeLayout.LayoutParams lp =new android.widget.RelativeLayout.LayoutParams(getPaintWidth(), getPaintHeight()-keyboardHeight);
					lp.setMargins(layoutX+getRelativeLayoutPositionX(), layoutY+getRelativeLayoutPositionY(), marginRight, marginBottom);
					setLayoutParams(lp);
					refreshMessages();
					
					//open the keyboard
					inputBox.editText.requestFocus();
					InputMethodManager imm = (InputMethodManager) DynamicActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(inputBox.editText, 0);
					
				}
				// Returns false so the edit text still handles the touch itself.
				return false;
			}
		});

		inputBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				//r will be populated with the coordinates of the area of the window that is still visible.
				inputBox.getWindowVisibleDisplayFrame(r);

				// Visible window height; anything short of the screen height is taken as covered
				// by the keyboard.
				int heightDiff = r.bottom - r.top;
				if (heightDiff<DynamicActivity.instance.screenHeight){
					int computedKeyboardHeight=DynamicActivity.instance.screenHeight-heightDiff;					
					// Only differences above a quarter of the screen count as a keyboard: on a
					// 1920 screen, visible 1100 gives 820 > 480 and is saved, while visible 1800
					// gives 120 and is ignored.
					if (computedKeyboardHeight>(DynamicActivity.instance.screenHeight/4)){
						keyboardHeight=computedKeyboardHeight;
						saveKeyboardHeight();
						keyboardShown=true;
					}
				}else
				if (!inputTouched && keyboardShown){
					//adjust layout settings
					android.widget.RelativeLayout.LayoutParams lp =new android.widget.RelativeLayout.LayoutParams(getPaintWidth(), getPaintHeight()-0);
					lp.setMargins(layoutX+getRelativeLayoutPositionX(), layoutY+getRelativeLayoutPositionY(), marginRight, marginBottom);
					setLayoutParams(lp);
					keyboardShown=false;
				}
				// Reset on every pass so only the layout right after a touch is exempt from
				// restoring.
				inputTouched=false;
			}
		});
		refreshMessages();
	}
	
	/**
	 * Maps EXIF orientation codes to clockwise degrees; flips and other codes count as 0.
	 */
	private static int exifToRotation(int exifOrientation) {
	    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
	    return 0;
	}
	/**
	 * Decodes the photo at reduced size, rotates it upright from its EXIF tag, inserts it into the
	 * media store and sends the resulting URI as an image attachment.
	 */
	public void sendImage(String path){
		
		
		File photo=new File(path);
		Bitmap bitmap=null;
		Uri uri;
		try {
		
			//scale image down to fit the 480%w dimension
			BitmapFactory.Options option=new BitmapFactory.Options();
			// First pass reads only the dimensions, without allocating pixels.
			option.inJustDecodeBounds=true;
			BitmapFactory.decodeStream(new FileInputStream(photo), null, option);
			int width = option.outWidth;
	        int height = option.outHeight;

	        // Factors are percentages of the target width; if parseDimension returns 1000, a
	        // 4000x3000 photo gives 400 and 300, so it becomes 1000x750, while images already
	        // within 100 percent keep their size.
	        int sampleW = 100*width / DynamicActivity.instance.parseDimension("480%w"); 
	        int sampleH = 100*height / DynamicActivity.instance.parseDimension("480%w");
	        int maxFactor=sampleW>sampleH?sampleW:sampleH;
	        if (maxFactor>100){
	        	width= (width*100) / maxFactor; 
	        	height= (height*100) / maxFactor;
	        }
	        
	        // The helper turns the requested size into a sample size for the second, full decode.
	        option.inSampleSize = 
                    SystemHelper.calculateInSampleSize(option, width, height);
	        
			uri=Uri.fromFile(photo);
			option.inJustDecodeBounds=false;
			bitmap=BitmapFactory.decodeStream(new FileInputStream(photo), null, option);						

			//adjust rotation
			try{
				int rotation=1;
				int rotationInDegrees=0;
	            // Orientation is read from the original file path, since the decoded bitmap
	            // carries no EXIF data.
	            ExifInterface exif = new ExifInterface(uri.getPath());
	            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	            rotationInDegrees = exifToRotation(rotation);	            
	            
	            Matrix matrix = new Matrix(); 
	            if (rotation != 0) {
	            	matrix.preRotate(rotationInDegrees);
	            }
	            // Creates a new bitmap with the matrix applied; filtering smooths the rotated
	            // pixels.
	            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        }catch(Exception e){
	        	// On any decode or rotation error the bitmap becomes null and is still passed on,
	        	// so bitmapToUri's catch returns null.
	        	e.printStackTrace();
	        	bitmap=null;
	        }
	    
	    Uri bmpUri=bitmapToUri(bitmap,null);
	    sendAttachment(bmpUri, MessageType.IMG.getValue());
		} catch (FileNotFoundException e) {}
	}
	/**
	 * Reads the picked contact's name, a mobile number and an email, and sends them as a contact
	 * card "name;number;email".
	 */
	public void sendContact(Uri uri){ 

		Cursor cursor =  DynamicActivity.instance.managedQuery(uri, null, null, null, null); 
		ContentResolver contentResolver = DynamicActivity.instance.getContentResolver(); 
		
		String contactName="";
		String contactNumber="";
		String contactEmail="";
		// Only the first row is read; when there is none, the fields stay empty and the card is
		// sent as ";;".
		if (cursor.moveToFirst()){
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)); 
				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
				//get the number
				Cursor phoneCursor =   
						   contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);				   
				while (phoneCursor.moveToNext()) {
				    String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				    int type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				    
				    // Only mobile numbers are kept, and if there are several the last one read
				    // wins.
				    switch (type) {
			            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			            		contactNumber = number;
			                	break;
				    }				    
				}
				phoneCursor.close();				
				//get the email
				Cursor emailCursor =  
						   contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);				   
				// Every email row overwrites the previous one, so the last one read is sent.
				while (emailCursor.moveToNext()) {
					contactEmail = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));					 
				}												
				emailCursor.close();				
		}
		
		if (connection!=null && connection.isOpen()){
			Message m=new Message();
			m.code=MessageCode.MSG_SEND;
			m.receiver=getReceiverId();
			m.generateCreateDate();
			m.generateACK();
			m.setValue(contactName+";"+contactNumber+";"+contactEmail); //name;number;email
			m.setType(MessageType.CON.getValue());
			storeMessage(m, true);
			connection.send(m.toString());
		}else{
			closeConnection();
		}

	}	
	/**
	 * The socket must be open, but the file itself goes by HTTP POST to /attachment/upload through
	 * Message.sendAttachment, which receives the socket through the static webSocketClient field.
	 */
	public void sendAttachment(Uri uri, String type){
		String httpPost="http://"+getUrl()+"/attachment/upload";	
		if (connection!=null && connection.isOpen()){
			Message m=new Message();
			m.code=MessageCode.MSG_SEND;
			m.receiver=getReceiverId();
			m.generateCreateDate();
			m.generateACK();
			m.setType(type);
			Message.webSocketClient=connection;
			m.sendAttachment(httpPost, uri);
			storeMessage(m, true);
		}else{
			closeConnection();
		}
	}
	/**
	 * Echoes the sender's ack_s so the peer can match the receipt; only null is checked, not
	 * whether the socket is open.
	 */
	public void sendReceipt(Message m){
		if (connection!=null){
			Message rcv=new Message();	  		
			rcv.code=MessageCode.MSG_RECEIVED;		
			rcv.ack_s=m.ack_s;
			connection.send(rcv.toString());
		}	
	}
	/**
	 * One ringtone is created lazily and reused, stopped before the next message; sound and
	 * notification happen only when the app is not interactive.
	 */
	public void notifyIncoming(Message m){
		try{
			if (ringtone==null){
				ringtone =RingtoneManager.getRingtone(appContext, defaultRingtoneUri);
			}else{
				ringtone.stop();
			}			
			if (!DynamicActivity.isInteractive){
				ringtone.play();
			}
			if (!DynamicActivity.isInteractive){
				showNotification(m.getSenderName(), m.getValue(), 1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * With no default path the bitmap is inserted into the media store, titled with today's date
	 * and time, and that content URI is returned; any failure, including a null bitmap, gives
	 * null.
	 */
	public Uri bitmapToUri(Bitmap bitmap, String defaultPath){
		try{
			if (defaultPath==null){
				return Uri.parse(android.provider.MediaStore.Images.Media.insertImage(DynamicActivity.instance.getContentResolver(), bitmap, SystemHelper.todayDate()+" "+SystemHelper.currentTimeHhMm(), "Flexcoder tmp"));
			}else{
				return Uri.parse(defaultPath);
			}
		}catch(Exception e){
			return null;
		}
	}
	/**
	 * Notification that brings the app's launch activity to the front when tapped. Id 0 is always
	 * used, so each new notification replaces the previous one.
	 */
	public static void showNotification(String title, String message, int num) {		
		Intent intent=DynamicActivity.instance.getLaunchIntent();
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		
		// From Android 12 a mutability flag is required, so the mutable flag is used there and
		// update-current before.
		PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity (
				appContext, 0, intent, PendingIntent.FLAG_MUTABLE)
				: PendingIntent.getActivity (
						appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String channel="sampleuser";
		android.app.Notification.Builder b = new android.app.Notification.Builder(DynamicActivity.instance);
		b.setSmallIcon(com.elrorix.ouno.vbuyback.R.drawable.icon);
		b.setContentTitle(title);
		b.setContentText(message);
		b.setAutoCancel(true);
		// -1 sets all default sound, vibration and light options on the builder.
		b.setDefaults(-1);
		b.setContentIntent(contentIntent);
		try{
			  // Sound and a 500 ms vibration are also played directly; failures here are ignored
			  // so the notification is still posted.
			  Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		      Ringtone r = RingtoneManager.getRingtone(DynamicActivity.instance.getApplicationContext(), notificationSound);
		      r.play();			      
		      Vibrator mVibrator = (Vibrator) DynamicActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
		      mVibrator.vibrate(500); 
		}catch(Exception e){}
		
		NotificationManager nm = (NotificationManager) DynamicActivity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android 8; creating one with the same id again does not
		// duplicate it.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		    NotificationChannel nc=new NotificationChannel(channel, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
		    nm.createNotificationChannel(nc);
		    b.setChannelId(channel);
		}
		nm.notify(0, b.build());
	}
	
	@Override
	public void onTick() {
		// Each tick is a ping; sendPing reconnects if the socket is no longer open.
		sendPing();
	}
	@Override
	public void onUnload() {
		super.onUnload();
		// Stops pinging and any message playback when the page unloads.
		stopPingTimer();
		Message.stopPlaying();
	}
	/**
	 * Cancelling first means repeated open sequences leave one schedule; a period of 10 gives a
	 * first ping after 10000 ms and then every 10000 ms.
	 */
	public void startPingTimer(){
		stopPingTimer();
		try{
			if (pingTimer==null){
				pingTimer=new PeriodicUpdater();
			}			
			pingTimer.schedule(pingPeriod*1000, pingPeriod*1000, this);		
		}catch(Exception e){}		
	}
	/**
	 * Exceptions from cancelling are ignored.
	 */
	public void stopPingTimer(){
		try{
			pingTimer.cancelTimer();		
		}catch(Exception e){}
	}
	/**
	 * Default 0 means no keyboard height has been measured yet, so the view is not shrunk.
	 */
	public static void loadKeyboardHeight(){
		SharedPreferences prf=DynamicActivity.instance.getSharedPreferences("Chat",Context.MODE_PRIVATE);
		keyboardHeight=prf.getInt("keyBoardHeight", 0);
	}
	public static void saveKeyboardHeight(){
		SharedPreferences.Editor editor=DynamicActivity.instance.getSharedPreferences("Chat",Context.MODE_PRIVATE).edit();
		editor.putInt("keyBoardHeight", keyboardHeight);
		editor.commit();
	}
	/**
	 * Every sent or received message passes through here so the store and the list stay in step.
	 */
	public void storeMessage(Message m, boolean isOutgoing){
		MessageStore.getInstance().processMessage(m, isOutgoing);		
		refreshMessages();
	}
	@Override
	public void onTouch(FlexItem source) {
		if (source!=null){
			if (source.equals(sendButton)){
				sendTextMessage();
			}else
			if (source.equals(attachmentButton)){
				fireEvent(EventBinding.ON_ATTACHMENT_SELECTED);	
			}
		}
	}
	@Override
	public void onFileResult(File file, boolean openViewer) {
		// openViewer shows the file in MediaViewerActivity; otherwise the file is sent as an
		// image.
		if (openViewer){
			Intent intent=new Intent(appContext, MediaViewerActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("url", file.getAbsolutePath());
			intent.putExtras(bundle);
			DynamicActivity.instance.startActivityForResult(intent, 0);
		}else{
			sendImage(file.getAbsolutePath());
		}
	}
	@Override
	public void onVideoResult(Uri uri) {
		// Null URIs mean nothing was picked and are ignored.
		if (uri!=null){
			sendAttachment(uri, MessageType.VID.getValue());
		}
	}
	@Override
	public void onAudioResult(Uri uri) { 
		if (uri!=null){
			sendAttachment(uri, MessageType.AUD.getValue());
		}
	}
	@Override
	public void onContactResult(Uri uri) {
		if (uri!=null){
			sendContact(uri);
		}
	}
	@Override
	public void onCancel() {
	}
	@Override
	public boolean setProperty(String name, String value) {
		if (!super.setProperty(name, value)){
		if(name.compareTo(FlexItem.keyUrl)==0){
			setUrl(value);
			return true;
		}else
		if(name.compareTo(FlexItem.keyApiKey)==0){
			setApiKey(value);
			return true;
		}else
		if(name.compareTo(FlexItem.keyReceiverId)==0){
			setReceiverId(value);
			return true;
		}else
		if(name.compareTo(FlexItem.keySendButtonNormal)==0){
			sendButtonNormal.parseSource(value);
			refreshLayout();
			refreshData();
			return true;
		}else
		if(name.compareTo(FlexItem.keySendButtonSelected)==0){
			sendButtonSelected.parseSource(value);
			refreshLayout();
			refreshData();
			return true;
		}else
		if(name.compareTo(FlexItem.keyChatResource)==0){
			bottomBarSetting.parseSource(value);
			refreshLayout();
			refreshData();
			return true;
		}else
		if(name.compareTo(FlexItem.keyEditboxCssId)==0){
			setEditboxCssId(Integer.parseInt(value));
			return true;
		}else
		if(name.compareTo(FlexItem.keyAttachmentButtonNormal)==0){
			attachmentButtonNormal.parseSource(value);
			refreshLayout();
			refreshData();
			return true;
		}else
		if(name.compareTo(FlexItem.keyAttachmentButtonSelected)==0){
			attachmentButtonSelected.parseSource(value);
			refreshLayout();
			refreshData();
			return true;
		}else
		if(name.compareTo(FlexItem.keySenderBallonColor)==0){
			setSenderBalloonColor(value);
			return true;
		}else
		if(name.compareTo(FlexItem.keyReceiverBallonColor)==0){
			setReceiverBalloonColor(value);
			return true;
		}else
		if(name.compareTo(FlexItem.keyPingPeriod)==0){
			setPingPeriod(value);
			return true;
		}		
		}
		return false;
	}
	@Override
	public String getProperty(String name) {
		// A non-null base value wins; unknown names return null.
		String superValue=super.getProperty(name);
		if (superValue!=null){
			return superValue;
		}
		if (name.compareTo(FlexItem.keyUrl)==0){
			return getUrl();
		}else
		if (name.compareTo(FlexItem.keyApiKey)==0){
			return getApiKey();
		}else
		if (name.compareTo(FlexItem.keyReceiverId)==0){
			return getReceiverId();
		}else
		if (name.compareTo(FlexItem.keySendButtonNormal)==0){
			return sendButtonNormal.serialize();
		}else
		if (name.compareTo(FlexItem.keySendButtonSelected)==0){
			return sendButtonSelected.serialize();
		}else
		if (name.compareTo(FlexItem.keyChatResource)==0){
			return bottomBarSetting.serialize();
		}else
		if (name.compareTo(FlexItem.keyEditboxCssId)==0){
			return ""+editboxCssId;
		}else
		if (name.compareTo(FlexItem.keyPingPeriod)==0){
			return ""+getPingPeriod();
		}else	
		if (name.compareTo(FlexItem.keySenderBallonColor)==0){
			return senderBalloonColor;
		}else	
		if (name.compareTo(FlexItem.keyReceiverBallonColor)==0){
			return receiverBalloonColor;
		}else
		if (name.compareTo(FlexItem.keySelectedValue)==0){
			// Gives the value of the last tapped message, or empty when none has been tapped.
			return selectedMessage!=null?selectedMessage.getValue():"";
		}
		return superValue;
	}
	/**
	 * Starts the flow for one attachment kind; results come back through the ActivityResultHandler
	 * methods on the shared instance, and unknown kinds do nothing.
	 */
	public void pickAttachment(String attType) { 
		if (attType!=null){
			if (attType.compareTo("CONTACT")==0){
				DynamicActivity.instance.requestContactsPermission(instance);
			}else
			if (attType.compareTo("IMAGE")==0){
				showImageSourceMenu(true);				
			}else
			if (attType.compareTo("VIDEO")==0){
				showImageSourceMenu(false);			
			}else
			if (attType.compareTo("AUDIO")==0){
				DynamicActivity.instance.requestVoiceRecording(instance);			
			}
		}
	}
	
	
	/**
	 * Two-entry dialog: index 0 captures with the camera and index 1 picks from the gallery, as a
	 * photo or a video depending on isImage.
	 */
	public void showImageSourceMenu(final boolean isImage){
		//show image source menu
		String[] menuItems=new String[2];
		menuItems[0]="Kameradan Çek";
		menuItems[1]="Galeriden Seç";		
		
		ChoiceListener choiceListener=new ChoiceListener() {
			
			@Override
			public void onChoice(int choiceIndex, String choiceValue) {
				if (choiceIndex==0){ //camera
					if (isImage){
						DynamicActivity.instance.requestCameraCapture(instance);
					}else{
						DynamicActivity.instance.requestVideoCapture(instance);
					}
				}else 
				if (choiceIndex==1){ //gallery
					if (isImage){
						DynamicActivity.instance.requestImagePermission(instance);
					}else{
						DynamicActivity.instance.requestVideoPickPermission(instance);
					}	
				}
			}
		};
		
		DynamicActivity.instance.showListDialog(menuItems, "", choiceListener, true);			
	}
	/**
	 * Text messages get three actions, 0 delete, 1 forward, 2 copy; other types get only the first
	 * two.
	 */
	public void showMessageMenu(final int position){
		final Message m=(Message)messageAdapter.getItem(position);
		
		//show menu
		String[] menuItems;
		if (m!=null && m.getType().compareTo(MessageType.TXT.getValue())==0){
			menuItems=new String[3];
			menuItems[0]="Mesajı Sil";
			menuItems[1]="Yönlendir";
			menuItems[2]="Panoya Kopyala";
		}else{			
			menuItems=new String[2];
			menuItems[0]="Mesajı Sil";
			menuItems[1]="Yönlendir";
		}
		
		ChoiceListener choiceListener=new ChoiceListener() {
			
			@Override
			public void onChoice(int choiceIndex, String choiceValue) {
				// The message is looked up by position again when the choice is made, and a null
				// result does nothing.
				final Message msg=(Message)messageAdapter.getItem(position);
				if (msg!=null){
					if (choiceIndex==0){ //delete
						deleteMessage(msg);
					}else if (choiceIndex==1){ //redirect
						forwardMessage(msg);			
					}else if (choiceIndex==2){ //copy
						// Before Honeycomb only the old text clipboard exists; newer versions use
						// ClipData and show a short toast.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
			                ClipboardManager clipboard = (ClipboardManager)appContext.getSystemService(Context.CLIPBOARD_SERVICE); 
			                clipboard.setText(msg.getValue()); 
			            } else { 
			                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)appContext.getSystemService(Context.CLIPBOARD_SERVICE); 
			                android.content.ClipData clip = android.content.ClipData.newPlainText("", msg.getValue()); 
			                clipboard.setPrimaryClip(clip);			                
			                Toast.makeText(appContext, "Kopyalandı", Toast.LENGTH_SHORT).show();
			            } 
					}				
				}
			}
		};
		
		DynamicActivity.instance.showListDialog(menuItems, "", choiceListener, true);	
		
	}
	/**
	 * The actual send happens in sendPendingMessage during the next open sequence;
	 * ON_MESSAGE_REDIRECT lets handlers choose the new receiver first.
	 */
	public void forwardMessage(final Message m){
		pendingMessage=m;   
		fireEvent(EventBinding.ON_MESSAGE_REDIRECT);
	}
	public void deleteMessage(final Message msg){
		// The second argument is true for outgoing messages, the inverse of the adapter's incoming
		// test.
		MessageStore.getInstance().removeMessage(msg,! messageAdapter.isIncoming(msg));		   
		if (redrawRunnable!=null){
			DynamicActivity.instance.runOnUiThread(redrawRunnable);
		}					
		fireEvent(EventBinding.ON_MESSAGE_DELETE);						
	}
	@Override
	public Element appendPropertiesXml(Document doc, Element settings) {
		Element node=super.appendPropertiesXml(doc, settings);
		Element ref;
		if (getUrl()!=null && getUrl().compareTo("")!=0){
			ref=doc.createElement("PROPERTY");
			ref.setAttribute("Name", FlexItem.keyUrl); 
			ref.setAttribute("Value", getUrl());  
			node.appendChild(ref);
		}		
		if (getApiKey()!=null && getApiKey().compareTo("")!=0){
			ref=doc.createElement("PROPERTY");
			ref.setAttribute("Name", FlexItem.keyApiKey); 
			ref.setAttribute("Value", getApiKey());  
			node.appendChild(ref);
		}		
		if (getReceiverId()!=null && getReceiverId().compareTo("")!=0){
			ref=doc.createElement("PROPERTY");
			ref.setAttribute("Name", FlexItem.keyReceiverId); 
			ref.setAttribute("Value", getReceiverId());  
			node.appendChild(ref);
		}
		if (editboxCssId!=-1){
			ref=doc.createElement("PROPERTY");
			ref.setAttribute("Name", FlexItem.keyEditboxCssId); 
			ref.setAttribute("Value", ""+editboxCssId);  
			node.appendChild(ref);
		}
		//send button normal 
		ref=doc.createElement("PROPERTY");
		XmlConfigManager.getInstance();
		ref.setAttribute("Name", FlexItem.keySendButtonNormal); 
		XmlConfigManager.getInstance();
		ref.setAttribute("Value", ""+getSettingValue(sendButtonNormal));
		if(sendButtonNormal!=null){
			sendButtonNormal.writeXml(doc, ref);
		}
		node.appendChild(ref);
		//send button selected
		ref=doc.createElement("PROPERTY");
		XmlConfigManager.getInstance();
		ref.setAttribute("Name", FlexItem.keySendButtonSelected); 
		XmlConfigManager.getInstance();
		ref.setAttribute("Value", ""+getSettingValue(sendButtonSelected));
		if(sendButtonSelected!=null){
			sendButtonSelected.writeXml(doc, ref);
		}
		node.appendChild(ref);
		//bottom bar
		ref=doc.createElement("PROPERTY");
		XmlConfigManager.getInstance();
		ref.setAttribute("Name", FlexItem.keyChatResource); 
		XmlConfigManager.getInstance();
		ref.setAttribute("Value", ""+getSettingValue(bottomBarSetting));
		if(bottomBarSetting!=null){
			bottomBarSetting.writeXml(doc, ref);
		}
		node.appendChild(ref);
		//attachment button normal 
		ref=doc.createElement("PROPERTY");
		XmlConfigManager.getInstance();
		ref.setAttribute("Name", FlexItem.keyAttachmentButtonNormal); 
		XmlConfigManager.getInstance();
		ref.setAttribute("Value", ""+getSettingValue(attachmentButtonNormal));
		if(attachmentButtonNormal!=null){
			attachmentButtonNormal.writeXml(doc, ref);
		}
		node.appendChild(ref);
		//attachment button selected
		ref=doc.createElement("PROPERTY");
		XmlConfigManager.getInstance();
		ref.setAttribute("Name", FlexItem.keyAttachmentButtonSelected); 
		XmlConfigManager.getInstance();
		ref.setAttribute("Value", ""+getSettingValue(attachmentButtonSelected));
		if(attachmentButtonSelected!=null){
			attachmentButtonSelected.writeXml(doc, ref);
		}
		node.appendChild(ref);
		
		//balloon color settings
		ref=doc.createElement("PROPERTY");
		XmlConfigManager.getInstance();
		ref.setAttribute("Name", FlexItem.keySenderBallonColor); 
		XmlConfigManager.getInstance();
		ref.setAttribute("Value", senderBalloonColor);  
		node.appendChild(ref);
		
		ref=doc.createElement("PROPERTY");
		XmlConfigManager.getInstance();
		ref.setAttribute("Name", FlexItem.keyReceiverBallonColor); 
		XmlConfigManager.getInstance();
		ref.setAttribute("Value", receiverBalloonColor);  
		node.appendChild(ref);
		
		if (getPingPeriod()!=DEFAULT_PING_PERIOD){
			ref=doc.createElement("PROPERTY");
			ref.setAttribute("Name", FlexItem.keyPingPeriod); 
			ref.setAttribute("Value", ""+getPingPeriod());  
			node.appendChild(ref);
		}
		return node;
	}
	@Override
	public void refreshData() {
		super.refreshData();
		connect();
	}
	/**
	 * Only cache-backed image sources have a meaningful key; all others serialize as 0.
	 */
	public int getSettingValue(ImageSource setting){
		int value=0;
		if (setting!=null && setting.inputType==ImageSource.TYPE_CACHE){
			value=setting.cacheKey;
		}
		return value;
	}
	@Override
	public void readPropertiesXml(Node n) {		
		
		NodeList list = n.getChildNodes();	           
        for (int i = 0; i < list.getLength(); i++) {
        	Node PNode=list.item(i);
        	if (PNode.getNodeName().compareTo("PROPERTY")==0){
        		// getNamedItem returns null for a missing attribute, so a PROPERTY without Name or
        		// Value throws NullPointerException here.
        		String pName=(PNode.getAttributes().getNamedItem("Name")).getNodeValue();    
        		String pValue=(PNode.getAttributes().getNamedItem("Value")).getNodeValue();
        		super.readPropertiesXml(PNode);
        		if (pName.compareTo(FlexItem.keyUrl)==0){ 
        			setUrl(pValue); 
        		}else
        		if (pName.compareTo(FlexItem.keyApiKey)==0){ 
        			setApiKey(pValue); 
        		}else
        		if (pName.compareTo(FlexItem.keyReceiverId)==0){ 
        			setReceiverId(pValue); 
        		}else
        		if (pName.compareTo(FlexItem.keySendButtonNormal)==0){ 
        			sendButtonNormal.setCacheKey(Integer.parseInt(pValue));
        			sendButtonNormal.readXml(PNode);
        			this.sendButton.loadNormalImage();
        		}else
        		if (pName.compareTo(FlexItem.keySendButtonSelected)==0){ 
        			sendButtonSelected.setCacheKey(Integer.parseInt(pValue));
        			sendButtonSelected.readXml(PNode);
        			this.sendButton.loadSelectedImage();
        		}else
        		if (pName.compareTo(FlexItem.keyChatResource)==0){ 
        			bottomBarSetting.setCacheKey(Integer.parseInt(pValue));
        			bottomBarSetting.readXml(PNode);
        			this.bottomBar.loadImage();
        		}else
            	if(pName.compareTo(FlexItem.keyEditboxCssId)==0){
        			setEditboxCssId(Integer.parseInt(pValue));
    			}else        			
        		if (pName.compareTo(FlexItem.keyAttachmentButtonNormal)==0){ 
        			attachmentButtonNormal.setCacheKey(Integer.parseInt(pValue));
        			attachmentButtonNormal.readXml(PNode);
        			this.attachmentButton.loadNormalImage();
        		}else
        		if (pName.compareTo(FlexItem.keyAttachmentButtonSelected)==0){ 
        			attachmentButtonSelected.setCacheKey(Integer.parseInt(pValue));
        			attachmentButtonSelected.readXml(PNode);
        			this.attachmentButton.loadSelectedImage();
        		}else 
        		if (pName.compareTo(FlexItem.keySenderBallonColor)==0){ 
        			senderBalloonColor=pValue;
        		}else    
        		if (pName.compareTo(FlexItem.keyReceiverBallonColor)==0){ 
        			receiverBalloonColor=pValue;
        		}else
        		if (pName.compareTo(FlexItem.keyPingPeriod)==0){
        			setPingPeriod(pValue);
        		}
        	}
        }
        // Shows the send button's normal image once all settings are read.
        sendButton.applyNormalState();
	}  

	public String getApiKey() {
		return apiKey;
	}
	public int getPingPeriod() {
		return pingPeriod;
	}
	public String getReceiverId() {
		return receiverId;
	}
	public String getUrl() {
		return url;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	/**
	 * Also applied to a built input box, so the setting works before or after buildViews.
	 */
	public void setEditboxCssId(int editboxCssId) {
		this.editboxCssId = editboxCssId;
		if (inputBox!=null){
			inputBox.setCssId(editboxCssId);
		}		
	}
	/**
	 * A non-numeric value leaves the period unchanged; a new value applies from the next
	 * startPingTimer.
	 */
	public void setPingPeriod(String str){
		try{
			pingPeriod=Integer.parseInt(str);
		}catch(Exception e){}
	}
	public void setReceiverBalloonColor(String receiverBalloonColor) {
		this.receiverBalloonColor = receiverBalloonColor;
	}
	/**
	 * Keeps the adapter in sync, then redraws so existing messages are split into sides again for
	 * the new receiver.
	 */
	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;		
		if (this.messageAdapter!=null){
			messageAdapter.setReceiverId(receiverId);	
		}
		refreshMessages();		
	}
	public void setSenderBalloonColor(String senderBalloonColor) {
		this.senderBalloonColor = senderBalloonColor;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	@Override
	public void onShow() {
		super.onShow();
		// Stops any message playback when the page is shown again.
		Message.stopPlaying(); 
	}
	@Override
	public void onHide() {
		super.onHide();
	}
	/**
	 * The HttpCallback events have empty bodies, so this view takes no action on them.
	 */
	@Override
	public void onError(Exception e, boolean isHttp) {
		
	}
	@Override
	public void onHttpConnect(String URL) {
		
	}
	@Override
	public void onReturn(byte[] data) {
		
	}
}
