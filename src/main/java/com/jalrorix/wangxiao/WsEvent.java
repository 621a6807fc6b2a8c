/*
 * Package-private holder pairing an event kind from the constants below with a numeric code and a
 * message.
 */
package com.jalrorix.wangxiao;

public class WsEvent {
	static final int OPEN = 0;
	static final int MESSAGE = 1;
	static final int CLOSING = 2;
	static final int CLOSED = 3;
	static final int RECONNECT = 4;
	static final int FAIL = 5;

	int id;
	int code;
	String msg;

	WsEvent(int id, int code, String msg) {
		this.id = id;
		this.code = code;
		this.msg = msg;
	}
}
