/*
 * Feeds a list view with one conversation, as a copy of MessageStore's list taken on each refresh.
 * getView builds rows holding one text balloon, left-aligned for incoming and right-aligned for
 * outgoing messages, with colors from the chat view's settings.
 */
package com.elrorix.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaberix.flexcoder2.items.ChatView;

import java.util.Vector;

public class MessageAdapter extends BaseAdapter {

	private Context context;
	private String receiverId;
	// the conversation as it was at the last notifyDataSetChanged: messages arrive on the socket's thread, the list changes on the UI thread
	private Vector<Message> shown;

	public MessageAdapter(Context context, String receiverId) {
		this.context = context;
		this.receiverId = receiverId;
		// Takes the first snapshot so getCount works before any refresh. setReceiverId does not
		// refresh, so the old conversation stays shown until notifyDataSetChanged runs.
		notifyDataSetChanged();
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	private Vector<Message> getMessages() {
		return shown;
	}

	@Override
	public void notifyDataSetChanged() {
		// Copying keeps the count and items fixed between refreshes, even if the store's list
		// grows meanwhile.
		shown = new Vector<Message>(MessageStore.getInstance().getConversation(receiverId));
		super.notifyDataSetChanged();
	}

	// locally built (outgoing) messages carry no sender
	public boolean isIncoming(Message m) {
		return m.getSender().length() > 0;
	}

	@Override
	public int getCount() {
		return getMessages().size();
	}

	@Override
	public Object getItem(int position) {
		Message m = getMessages().get(position);
		// build() runs on every fetch, including each getView call.
		m.build();
		return m;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		TextView balloon;
		if (row == null) {
			row = new LinearLayout(context);
			balloon = new TextView(context);
			balloon.setPadding(20, 10, 20, 10);
			row.addView(balloon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			// Reused rows were built by this method, so the balloon is always child 0.
			balloon = (TextView) row.getChildAt(0);
		}
		Message m = (Message) getItem(position);
		boolean incoming = isIncoming(m);
		String text = (incoming && m.getSenderName().length() > 0 ? m.getSenderName() + "\n" : "") + m.getValue() + "\n" + m.getTime();
		if (!incoming) {
			String status = m.getStatus();
			// Outgoing marks: " !" on error, two ticks once the client received it, one tick when
			// only the server did, nothing for any other status.
			text += status.equals(Message.STATUS_ERROR) ? " !" : status.equals(Message.STATUS_CLIENT_RECEIVED) ? " \u2713\u2713" : status.equals(Message.STATUS_SERVER_RECEIVED) ? " \u2713" : "";
		}
		balloon.setText(text);
		balloon.setBackgroundColor(toColor(incoming ? ChatView.instance.receiverBalloonColor : ChatView.instance.senderBalloonColor));
		row.setGravity(incoming ? Gravity.LEFT : Gravity.RIGHT);
		return row;
	}

	private static int toColor(String color) {
		try {
			// Colors are accepted with or without "#". A null or unparsable color throws inside
			// the try and falls back to white.
			return Color.parseColor(color.startsWith("#") ? color : "#" + color);
		} catch (Exception e) {
			return Color.WHITE;
		}
	}
}
