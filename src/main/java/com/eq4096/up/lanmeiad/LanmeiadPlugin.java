/*
 * Connects a video ad SDK to the plugin interface and reports its results as JSON strings through
 * service_callback. The constructor reads JSON params from the shared service config and
 * initializes the SDK at once if an activity exists; otherwise onResume does it later. exec parses
 * each request, answering has_ad with an availability check and get_ad by playing a video whose
 * listener reports finish, fail, download and close events. The fields req and reply carry the
 * latest request and its reply target to the SDK listeners, and play_flag blocks new video
 * requests while a video plays. Once the SDK reports readiness, a background thread polls every
 * ten seconds until a video can play, then sends a ready event and ends.
 */
package com.eq4096.up.lanmeiad;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.md.listener.OnPlayListenner;
import com.md.listener.OnReadyListenner;
import com.md.videosdkshell.VideoSdk;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanmeiadPlugin implements IPlugin {
	/**
	 * Polling thread, started only while this is null, so repeated readiness callbacks do not
	 * start a second one.
	 */
	Thread t = null;
	/**
	 * Parsed lanmeiad_params; stays null when params are empty or c1 is zero, which keeps onResume
	 * from initializing.
	 */
	JSONObject config;
	JSONObject req;
	/**
	 * Reply target stored with req; null means listeners fall back to UP.client.
	 */
	Object reply;
	String info;
	/**
	 * Becomes 1 after init_ad registers its callbacks, or when c1 is zero; onResume initializes
	 * only while it is 0.
	 */
	int init_flag=0;
	/**
	 * 1 while a video plays; the poller skips its check and exec ignores video requests while it
	 * is set.
	 */
	int play_flag=0;
	public LanmeiadPlugin() {
		try {
			String param = service.config.optString("lanmeiad_params", "");
			if(!"".equals(param) ){
				int c1 = service.config.optInt("c1",0);
				// A c1 of zero or a missing c1 marks init as done without touching the SDK, so
				// onResume never calls init_ad.
				if(c1 ==0){
					init_flag=1;
					return;
				}
				
				 config = new JSONObject(param);
				// Without an activity, init waits for onResume, which checks init_flag and config.
				if(UP.act!=null){
					init_ad();
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void init_ad() throws Exception {
		play_flag=0;
		VideoSdk.setDebugModel(true);
		debug.out("lanmeiad init_ad");
		// init_flag is set right after registration, not when readiness arrives.
		VideoSdk.inReady(new OnReadyListenner() {
			  
	            @Override
	            public void onIsReady() {
	            	try {

	            		debug.out("lanmeiad onIsReady");
            			if (t == null) {
            				t = new Thread(new Runnable() {
            					@Override
            					public void run() {
            						try {
            							while (true) {

            								debug.out("lanmeiad loop");
            								// While a video plays this check is skipped and the
            								// loop sleeps ten seconds before looking again.
            								if (play_flag==0) {
            									try {
            										boolean ret = VideoSdk
            										.isCanPlay();
            										if (!ret) {
            											Thread.sleep(10000);
            											continue;
            										} else {

            											// The field is read once, so a request that exec
            											// stores meanwhile does not change the object being
            											// built.
            											JSONObject reqcopy = req;
            											// With no request yet, an unsolicited get_ad ready
            											// notice is built from the configured code and sent
            											// to UP.client; ret is true here, so ret is 0.
            											if (reqcopy == null) {
            												reqcopy = new JSONObject();
            												reqcopy.put("method", "get_ad");
            												reqcopy.put("code", config.optString("code"));

            												reqcopy.put(
            														"type",
            														"video");
            												reqcopy.put("event","ready");
            												reqcopy.put("ret",
            														ret ? 0 : -2);
            												reqcopy.put("action","");
            													
            												service_callback
            												.callback(UP.client,reqcopy.toString(),
            														ret ? 0: -2);
            											} else {
            												reqcopy.put("ret",ret ? 0 : -2);

            												reqcopy.put("event","ready");
            												// Drops an error left by an earlier failed attempt
            												// so the ready message does not carry it.
            												reqcopy.remove("error");
            												if(reply!=null){
            													service_callback.callback(reply,reqcopy.toString(),ret ?  0 : -2);
            												}else{
            													service_callback.callback(UP.client,reqcopy.toString(),ret ? 0: -2);
            												}
            											}

            										}
            									} catch (Exception e) {
            										e.printStackTrace();
            										// A failed check or callback is retried on the next
            										// pass; continue skips the ten-second sleep.
            										continue;

            									}
            									// ready event delivered, polling ends
            									t = null;
            									return;
            								} 
            								Thread.sleep(10000);
            							}
            						} catch (Exception e) {
            							e.printStackTrace();
            						}
            					}
            				});
            				t.start();
            			}
	            		
	            		
	            		
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }

	            @Override
	            public void onNotReady(String reason) {
	                try {
	                	debug.out("onNotReady"+reason);
	                  
	                	JSONObject reqcopy = req;
	            		if(reqcopy!=null){
	            			reqcopy.put("ret", -2);
	            			reqcopy.put("event","failed");
	            			reqcopy.put("error",reason);
	            			
	            			if(reply!=null){
	            				service_callback.callback(reply, reqcopy.toString(), -2);
	            			}else{
	            				service_callback.callback(UP.client,reqcopy.toString(), -2);
	            			}
	            		}
	            		
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        });
		init_flag=1;
	}

	@Override
	public String getInfo() {

		try{
			JSONObject json = new JSONObject();
			json.put("name", "LANMEIAD");
			JSONArray types = new JSONArray();

			types.put("video");
			
			JSONArray methods = new JSONArray();
			methods.put("start_app");
			methods.put("exit_game");
			methods.put("get_ad");
			methods.put("has_ad");
			
			json.put("support",methods);
			json.put("supporttype", types);
			
			info = json.toString();

			debug.out("LanmeiadPlugin getinfo");
		}catch(Exception e){
			e.printStackTrace();
		}

		return info;
	
	}

	@Override
	public void exec(String src, Object reply) {
		try {

			JSONObject req = new JSONObject(src);
			// Play listeners write into this field and send to the reply passed with their own
			// get_ad; a request that arrives during playback leaves both fields as that get_ad set them.
			if(play_flag==0){
				this.req = req;
				this.reply = reply;
			}
			String method = req.optString("method", "unknow");
			debug.out("lanmeiad src===" + src);
			// getString throws when type is missing, so the catch branch replies with ret -2 and
			// an error.
			String type = req.getString("type");

			if ("video".equals(type)) {
				// A video request that arrives during playback gets no reply at all.
				if(play_flag==1){

					return;
				}
				// For example, has_ad with type video and a code, while a video can play, replies
				// ret 0 with event ready.
				if("has_ad".equals(method)){
					// Called only to throw when code is missing, which leads to the error reply.
					req.getString("code");
					
					boolean ret = VideoSdk.isCanPlay();
					if (!ret) {
						req.put("ret", -2);
						req.put("error", "cannotplay");
						service_callback.callback(reply, req.toString(), -2);
					}else{
						
							req.put("ret", 0);
							req.put("event","ready");
							service_callback.callback(reply, req.toString(),0);
						
					}
					
				}else if("get_ad".equals(method)){
					req.getString("code");
					
					boolean ret = VideoSdk.isCanPlay();
					if (!ret) {
						req.put("ret", -2);
						req.put("error", "cannotplay");
						service_callback.callback(reply, req.toString(), -2);
					}else{
						// Finish, download and close report ret 0 and clear any error; fail
						// reports ret -2 with error cannotplay.
						OnPlayListenner listen = new OnPlayListenner() {
							
							@Override
							public void onPlayFinish() {
								try{
									LanmeiadPlugin.this.req.put("ret", 0);
									LanmeiadPlugin.this.req.put("event","finish");
									LanmeiadPlugin.this.req.remove("error");
									service_callback.callback(reply, LanmeiadPlugin.this.req.toString(), 0);
								}catch(Exception e){
									e.printStackTrace();
								}
								
							}
							
							@Override
							public void onPlayFail(String reason) {
								try{
									LanmeiadPlugin.this.req.put("ret", -2);
									LanmeiadPlugin.this.req.put("error", "cannotplay");
									service_callback.callback(reply, LanmeiadPlugin.this.req.toString(), -2);
									// Cleared after the callback, so it stays set if the callback
									// throws.
									play_flag=0;
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							
							@Override
							public void onDownloadAction() {
								try{
									play_flag=0;
									LanmeiadPlugin.this.req.put("ret", 0);
									LanmeiadPlugin.this.req.put("event","download");
									LanmeiadPlugin.this.req.remove("error");
									service_callback.callback(reply, LanmeiadPlugin.this.req.toString(), 0);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							
							@Override
							public void onVideoDetailClose() {
								try{
									LanmeiadPlugin.this.req.put("ret", 0);
									LanmeiadPlugin.this.req.put("event","close");
									LanmeiadPlugin.this.req.remove("error");
									play_flag=0;
									service_callback.callback(reply, LanmeiadPlugin.this.req.toString(), 0);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						};

						// A videoscreen value in the request overrides the configured one; true
						// plays the stimulate video, false the interstitial, and both default to
						// true.
						boolean video = req.optBoolean("videoscreen", config.optBoolean("videoscreen",true));
						boolean screen = config.optBoolean("screen",true);
						// Set before playing so repeated requests are ignored, and after the config is
						// read so that a missing config leaves it clear. Fail, download and
						// close clear it; finish does not.
						play_flag=1;
						
						if(video){
							VideoSdk.playStimulateVideo(screen, listen);
						}else{
							VideoSdk.playInterstitialVideo(screen, listen);
						}
					}


				}

			
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The error reply is rebuilt from src because the local req may be partly modified; if
			// src is not JSON, nothing is sent.
			try{
				JSONObject req = new JSONObject(src);
				String method = req.optString("method","unknow");
				// Pay requests are answered in pay_result form with order and orderId set to
				// exception.
				if("pay".equals(method)){
					req.put("method",  "pay_result");
					req.put("order", "exception");
					req.put("orderId", "exception");
				}


				req.put("error", "lanmeiad exception");
				req.put("ret", -2);
				service_callback.callback(reply, req.toString(),-2);
			}catch(Exception e1){
			}
		}

	}

	@Override
	public void onResume(String src,Object reply) {
		try {

			// Performs the init deferred by the constructor once an activity is available, but
			// only when params were parsed.
			if(init_flag==0 && config!=null){
				debug.out("lanmeiad init_ad === 0");
				init_ad();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause(String src,Object reply) {

		
	}

	@Override
	public void onDestroy(String src,Object reply) {

	}

	@Override
	public void onNewIntent(String src,Object reply) {

	}

	@Override
	public void onActivityResult(String src,Object reply) {

	}

}
