// Stand-in for the host framework's global state (the host can't be had here).
package com.eq4096.up.core;

import android.app.Activity;

public class UP {
	// the host's current activity; null outside Android
	public static Activity act;
	// the host's default reply target
	public static Object client;
}
