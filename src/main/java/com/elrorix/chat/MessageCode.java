package com.elrorix.chat;

public enum MessageCode {
	MSG_SEND, MSG_RECEIVED, ACK, LOGOUT, UNREAD_LIST, PING
}
