/*
 * Holds one ad's state: the ad object, its view container, callback, request and config JSON,
 * readiness flag and counters; destroy only hides the container.
 */
package com.eq4096.up.lanmeiad;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class ADInfo {

	public Object ad=null;
	public ViewGroup container=null;
	public Object callback=null;
	public boolean ready = false;
	public JSONObject req=null;
	public JSONObject adconfig=null;
	public Object listen;
	public JSONObject config;
	public int count_a=0;
	public int count_b=0;
	public int max=0;
	public ADInfo(){
		
	}
	
	
	public void destroy(){
		container.setVisibility(View.GONE);
	}
}
