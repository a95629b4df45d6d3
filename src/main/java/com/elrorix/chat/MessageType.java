package com.elrorix.chat;

public enum MessageType {
	TXT, IMG, VID, AUD, MAP, CON;

	public String getValue() {
		return name();
	}
}
