// Stand-in for the host framework's result delivery (the host can't be had here): prints each
// result as one line, "callback <reply target> <ret> <json>".
package com.eq4096.up.core;

public class service_callback {
	public static void callback(Object reply, String json, int ret) {
		System.out.println("callback " + reply + " " + ret + " " + json);
	}
}
