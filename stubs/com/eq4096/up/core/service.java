// Stand-in for the host framework's service (the host can't be had here): only its settings.
package com.eq4096.up.core;

import org.json.JSONObject;

public class service {
	public static JSONObject config = new JSONObject();
}
