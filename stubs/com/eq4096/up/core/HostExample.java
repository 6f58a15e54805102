// Example that does the host framework's part (the host can't be had here): the first line of
// standard input is the host's settings (service.config), every further line one request for exec.
// The stand-in service_callback prints every reply.
package com.eq4096.up.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

import com.eq4096.up.lanmeiad.LanmeiadPlugin;

public class HostExample {
	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String settings = in.readLine();
		service.config = new JSONObject(settings == null ? "{}" : settings);
		UP.client = "host";
		LanmeiadPlugin plugin = new LanmeiadPlugin();
		System.out.println(plugin.getInfo());
		plugin.onResume("", null);
		// time for the ready event
		Thread.sleep(1000);
		for (String line; (line = in.readLine()) != null;) {
			plugin.exec(line, "reply");
		}
		// the plug-in's polling thread may still wait for an ad
		System.exit(0);
	}
}
