/*
 * Tests LanmeiadPlugin through its replies: setUp redirects standard output into a buffer,
 * service_callback prints each reply there as "callback <target> <ret> <json>", and replies, json
 * and brief turn those lines into short "target ret event-or-error" strings that the tests compare
 * with expected lists. Ad availability comes from the static VideoSdk.available flag. Where a test
 * must count SDK calls or fire play events itself, it replaces VideoSdk with a Mockito static
 * mock, whose methods then do nothing. UP.act, UP.client, service.config and VideoSdk.available
 * are static and shared by all tests, so each test sets what it relies on.
 */
package com.eq4096.up.lanmeiad;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;

import android.app.Activity;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.md.listener.OnPlayListenner;
import com.md.videosdkshell.VideoSdk;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drives the plug-in as the host does: settings in service.config, constructor, onResume, exec. */
@RunWith(RobolectricTestRunner.class)
public class LanmeiadPluginTest {
	/**
	 * The plug-in's own settings, passed as JSON text inside a string; code v1 matches the code in
	 * the requests below.
	 */
	static final String PARAMS = "{\"code\":\"v1\",\"screen\":false}";
	static final String HAS_AD = "{\"method\":\"has_ad\",\"type\":\"video\",\"code\":\"v1\"}";
	static final String GET_AD = "{\"method\":\"get_ad\",\"type\":\"video\",\"code\":\"v1\"}";

	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout;

	@Before
	public void setUp() {
		// The real System.out is kept so tearDown can restore it; without that, later tests would
		// keep printing into this test's buffer.
		stdout = System.out;
		// Autoflush puts each println into the buffer at once, so replies are visible to replies()
		// as soon as they are printed.
		System.setOut(new PrintStream(out, true));
		// No activity, so construction alone does not register with VideoSdk; replies without a
		// target go to "client"; ads start out available.
		UP.act = null;
		UP.client = "client";
		VideoSdk.available = true;
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	static LanmeiadPlugin plugin(String params, int c1) throws Exception {
		// lanmeiad_params is stored as a string, not a nested object, and the config is set before
		// construction because the registration test expects the constructor itself to register
		// when UP.act is set.
		service.config = new JSONObject().put("lanmeiad_params", params).put("c1", c1);
		return new LanmeiadPlugin();
	}

	/** The replies delivered so far, as "target ret json". */
	List<String> replies() {
		List<String> lines = new ArrayList<>();
		// Only callback lines count and any other output is skipped; substring(9) drops the
		// 9-character "callback " prefix, so "callback r1 0 {...}" becomes "r1 0 {...}".
		for (String line : out.toString().split("\n")) {
			if (line.startsWith("callback ")) {
				lines.add(line.substring(9));
			}
		}
		return lines;
	}

	List<String> awaitReplies(int n) throws Exception {
		// Polls at most 100 times 50 ms, about 5 seconds, then returns whatever has arrived, so a
		// reply that never comes shows up as a wrong count in the caller's assertEquals.
		for (int i = 0; i < 100 && replies().size() < n; i++) {
			Thread.sleep(50);
		}
		return replies();
	}

	JSONObject json(int i) throws Exception {
		String line = replies().get(i);
		// The JSON starts at the first brace, which requires that no target name contains one.
		return new JSONObject(line.substring(line.indexOf('{')));
	}

	/** Reply i as "target ret event-or-error", where the JSON's ret matches the callback's. */
	String brief(int i) throws Exception {
		String line = replies().get(i);
		JSONObject json = json(i);
		// The second space-separated field is the ret passed to callback; it must equal the JSON's
		// ret, which must be an int or getInt throws.
		assertEquals(line, line.split(" ")[1], String.valueOf(json.getInt("ret")));
		// error wins over event, and neither gives an empty tail: "r1 0 {"ret":0,"event":"ready"}"
		// becomes "r1 0 ready".
		return line.substring(0, line.indexOf('{')) + json.optString("error", json.optString("event"));
	}

	List<String> briefs() throws Exception {
		List<String> briefs = new ArrayList<>();
		for (int i = 0; i < replies().size(); i++) {
			briefs.add(brief(i));
		}
		return briefs;
	}

	@Test
	public void getInfoDescribesThePlugin() throws Exception {
		JSONObject info = new JSONObject(plugin(PARAMS, 1).getInfo());
		assertEquals("LANMEIAD", info.getString("name"));
		assertEquals("[\"start_app\",\"exit_game\",\"get_ad\",\"has_ad\"]", info.getJSONArray("support").toString());
		assertEquals("[\"video\"]", info.getJSONArray("supporttype").toString());
	}

	@Test
	public void startsWithTheHostAndSendsReadyBeforeAnyRequestToClient() throws Exception {
		// With no activity and no earlier request, resuming registers and the ready event goes to
		// UP.client, carrying get_ad, video and the configured code; awaitReplies allows it to
		// arrive late.
		plugin(PARAMS, 1).onResume("", null);
		assertEquals(1, awaitReplies(1).size());
		assertEquals("client 0 ready", brief(0));
		JSONObject ready = json(0);
		assertEquals("get_ad", ready.getString("method"));
		assertEquals("video", ready.getString("type"));
		assertEquals("v1", ready.getString("code"));
	}

	@Test
	public void registersOnceAtConstructionWithActivityElseAtFirstResumeUnlessC1IsZeroOrParamsAreMissing() throws Exception {
		// The mocked inReady records each call but never answers, and times counts across the
		// whole block, so each verify checks a running total: 1 after construction with an
		// activity, still 1 after resuming, none added for c1 0, none at construction without an
		// activity, 2 after two resumes, still 2 with empty params.
		try (MockedStatic<VideoSdk> sdk = Mockito.mockStatic(VideoSdk.class)) {
			UP.act = Robolectric.buildActivity(Activity.class).get();
			LanmeiadPlugin plugin = plugin(PARAMS, 1);
			sdk.verify(() -> VideoSdk.inReady(any()), times(1));
			plugin.onResume("", null);
			sdk.verify(() -> VideoSdk.inReady(any()), times(1));

			plugin(PARAMS, 0).onResume("", null);
			sdk.verify(() -> VideoSdk.inReady(any()), times(1));

			UP.act = null;
			plugin = plugin(PARAMS, 1);
			sdk.verify(() -> VideoSdk.inReady(any()), times(1));
			plugin.onResume("", null);
			plugin.onResume("", null);
			sdk.verify(() -> VideoSdk.inReady(any()), times(2));

			plugin("", 1).onResume("", null);
			sdk.verify(() -> VideoSdk.inReady(any()), times(2));
		}
	}

	@Test
	public void readyAfterARequestGoesToThatRequestsReplyOrElseToClient() throws Exception {
		VideoSdk.available = false;
		LanmeiadPlugin first = plugin(PARAMS, 1);
		// While no ad is available, each has_ad is answered cannotplay at once, giving replies 0
		// and 1, the null target printing as "null"; ready on resume then goes to r1 as reply 2,
		// still naming has_ad, and for second, whose request had no target, to UP.client as reply
		// 3.
		first.exec(HAS_AD, "r1");
		LanmeiadPlugin second = plugin(PARAMS, 1);
		second.exec(HAS_AD, null);
		VideoSdk.available = true;
		first.onResume("", null);
		assertEquals(3, awaitReplies(3).size());
		second.onResume("", null);
		assertEquals(4, awaitReplies(4).size());
		assertEquals("r1 0 ready", brief(2));
		assertEquals("has_ad", json(2).getString("method"));
		assertEquals("client 0 ready", brief(3));
	}

	@Test
	public void notReadyReportsTheLastRequestOnly() throws Exception {
		VideoSdk.available = false;
		// Not ready with no earlier request sends nothing; after has_ad r1 (reply 0, cannotplay)
		// it goes to r1 as reply 1, with the SDK's reason as error and event failed, and both
		// counts are read without waiting.
		plugin(PARAMS, 1).onResume("", null);
		assertEquals(0, replies().size());

		LanmeiadPlugin plugin = plugin(PARAMS, 1);
		plugin.exec(HAS_AD, "r1");
		plugin.onResume("", null);
		assertEquals(2, replies().size());
		assertEquals("r1 -2 no ad available", brief(1));
		assertEquals("failed", json(1).getString("event"));
	}

	@Test
	public void hasAdAnswersWhetherAnAdCanPlay() throws Exception {
		LanmeiadPlugin plugin = plugin(PARAMS, 1);
		// has_ad follows VideoSdk.isCanPlay at the moment of each call.
		plugin.exec(HAS_AD, "r1");
		VideoSdk.available = false;
		plugin.exec(HAS_AD, "r2");
		assertEquals(Arrays.asList("r1 0 ready", "r2 -2 cannotplay"), briefs());
	}

	@Test
	public void getAdPlaysTheVideoAndReportsItsEventsToItsReply() throws Exception {
		// The unmocked VideoSdk plays at once and calls onPlayFinish then onVideoDetailClose,
		// which arrive on the request's target as finish and close, both with ret 0.
		plugin(PARAMS, 1).exec(GET_AD, "r1");
		assertEquals(Arrays.asList("r1 0 finish", "r1 0 close"), briefs());
	}

	@Test
	public void getAdTakesTheRequestsVideoscreenOverTheConfigsAndTheConfiguredScreen() throws Exception {
		try (MockedStatic<VideoSdk> sdk = Mockito.mockStatic(VideoSdk.class)) {
			sdk.when(VideoSdk::isCanPlay).thenReturn(true);
			// PARAMS has screen false and no videoscreen, giving a rewarded play with false; a
			// config with videoscreen false gives an interstitial play with true; videoscreen true
			// in the request, over that same config, gives a rewarded play with true.
			plugin(PARAMS, 1).exec(GET_AD, "r1");
			sdk.verify(() -> VideoSdk.playStimulateVideo(eq(false), any()));
			String interstitial = "{\"code\":\"v1\",\"videoscreen\":false}";
			plugin(interstitial, 1).exec(GET_AD, "r2");
			sdk.verify(() -> VideoSdk.playInterstitialVideo(eq(true), any()));
			plugin(interstitial, 1).exec(GET_AD.replace("{", "{\"videoscreen\":true,"), "r3");
			sdk.verify(() -> VideoSdk.playStimulateVideo(eq(true), any()));
		}
	}

	@Test
	public void playbackIgnoresVideoRequestsUntilFailDownloadOrClose() throws Exception {
		try (MockedStatic<VideoSdk> sdk = Mockito.mockStatic(VideoSdk.class)) {
			// isCanPlay must be stubbed true because the mock would answer false; play calls no
			// longer reach the listener, so the captor takes it and the test fires its events.
			sdk.when(VideoSdk::isCanPlay).thenReturn(true);
			ArgumentCaptor<OnPlayListenner> captor = ArgumentCaptor.forClass(OnPlayListenner.class);
			LanmeiadPlugin plugin = plugin(PARAMS, 1);
			int plays = 0;
			for (String end : new String[] {"fail", "download", "close"}) {
				plugin.exec(GET_AD, end);
				// times(++plays) is cumulative, so it proves that each get_ad after the previous
				// ending played again: 1, then 2, then 3 plays.
				sdk.verify(() -> VideoSdk.playStimulateVideo(eq(false), captor.capture()), times(++plays));
				OnPlayListenner listener = captor.getValue();
				listener.onPlayFinish();
				// Sent mid-playback, this has_ad gets no reply at all, which is why "ignored"
				// never appears in the list.
				plugin.exec(HAS_AD, "ignored");
				if (end.equals("fail")) {
					// The reason x does not reach the reply; this failure is reported as
					// cannotplay with ret -2.
					listener.onPlayFail("x");
				} else if (end.equals("download")) {
					listener.onDownloadAction();
				} else {
					listener.onVideoDetailClose();
				}
				plugin.exec(HAS_AD, "after");
			}
			assertEquals(Arrays.asList("fail 0 finish", "fail -2 cannotplay", "after 0 ready",
					"download 0 finish", "download 0 download", "after 0 ready",
					"close 0 finish", "close 0 close", "after 0 ready"), briefs());
			// Replies 1, 4 and 7 are the ending events, and they carry the get_ad request's
			// method.
			for (int i : new int[] {1, 4, 7}) {
				assertEquals("get_ad", json(i).getString("method"));
			}
		}
	}

	@Test
	public void errorsComeBackWithRetMinusTwoAndPayAsPayResult() throws Exception {
		LanmeiadPlugin plugin = plugin(PARAMS, 1);
		// r1 lacks type, r2 and r3 lack code, r4 asks for pay and r5 is not JSON; with c1 0,
		// get_ad fails but has_ad is still answered.
		plugin.exec("{\"method\":\"has_ad\",\"code\":\"v1\"}", "r1");
		plugin.exec("{\"method\":\"has_ad\",\"type\":\"video\"}", "r2");
		plugin.exec("{\"method\":\"get_ad\",\"type\":\"video\"}", "r3");
		plugin.exec("{\"method\":\"pay\"}", "r4");
		plugin.exec("not json", "r5");
		LanmeiadPlugin off = plugin(PARAMS, 0);
		off.exec(GET_AD, "r6");
		off.exec(HAS_AD, "r7");
		// r5 is absent from the list, so text that is not JSON gets no reply.
		assertEquals(Arrays.asList("r1 -2 lanmeiad exception", "r2 -2 lanmeiad exception",
				"r3 -2 lanmeiad exception", "r4 -2 lanmeiad exception", "r6 -2 lanmeiad exception",
				"r7 0 ready"), briefs());
		// Reply 3, to pay, is shaped as a pay_result with order and orderId both set to exception.
		JSONObject pay = json(3);
		assertEquals("pay_result", pay.getString("method"));
		assertEquals("exception", pay.getString("order"));
		assertEquals("exception", pay.getString("orderId"));
	}
}
