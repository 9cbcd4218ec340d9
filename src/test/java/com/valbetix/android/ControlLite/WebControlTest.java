/*
 * Drives the WebControl activity under Robolectric and checks which command each tap or touch
 * sends, read back from the relay's "mouse" entry. Setup points the JVM HTTP proxy at the relay
 * before building the activity, so its requests reach the relay's values map. Each helper clears
 * that entry, acts on a view, then drains the background loopers before reading, so null means
 * nothing was sent. Time moves only through advance(), and the tests rely on that clock for the
 * 350 ms double press window and the 300000 ms cutoff.
 */
package com.valbetix.android.ControlLite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

import stubs.Relay;

/** WebControl as Robolectric starts it, sending to the stand-in relay through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class WebControlTest {
	private Relay relay;
	private WebControl activity;
	private View pad;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which port() then reads back for the proxy
		// setting.
		relay = new Relay(0);
		// Both proxy properties are set before setup(), so they are already in place for the first
		// tap.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(relay.port()));
		activity = Robolectric.buildActivity(WebControl.class).setup().get();
		pad = activity.findViewById(R.id.imgview_webpad);
		// Past the 350 ms double press window, counted from a clock that starts near 0.
		advance(1000);
	}

	@After
	public void tearDown() {
		relay.stop();
	}

	private void advance(int ms) {
		shadowOf(getMainLooper()).idleFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Taps the view with that id; returns the command the relay got, or null. */
	private String tap(int id) {
		// Clearing the entry first keeps an earlier step's command from being read as this step's
		// result.
		relay.values.remove("mouse");
		activity.findViewById(id).performClick();
		return sent();
	}

	/** Touches the pad at fractions of its size; returns the command the relay got, or null. */
	private String touch(int action, double x, double y) {
		relay.values.remove("mouse");
		// Down and event times come from the same clock that advance() moves, so the activity sees
		// the advanced time.
		long now = SystemClock.uptimeMillis();
		// Fractions become pixels here: on a 400-pixel-wide pad, x = 0.6 gives 240.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
				(float) (x * pad.getWidth()), (float) (y * pad.getHeight()), 0));
		return sent();
	}

	/** Waits until the sender thread is idle; returns the command the relay got, or null. */
	private String sent() {
		// Draining every non-main looper lets a send posted to one reach the relay before the map
		// is read.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != getMainLooper())
				shadowOf(looper).idle();
		return relay.values.get("mouse");
	}

	private String info() {
		return ((TextView) activity.findViewById(R.id.txtmaininfo_web)).getText().toString();
	}

	private static void assertCommand(String name, double a, double b, String command) {
		// A command has the form "name,a,b". For example, "mr,0.1,-0.1" splits into three parts,
		// and each number is matched within 0.001 to absorb pixel rounding.
		String[] parts = command.split(",");
		assertEquals(name, parts[0]);
		assertEquals(a, Double.parseDouble(parts[1]), 0.001);
		assertEquals(b, Double.parseDouble(parts[2]), 0.001);
	}

	@Test
	public void launcherOpensNotConnectedWithSizedTouchpad() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(WebControl.class.getName(), launch.getComponent().getClassName());
		assertEquals("You are not connected.", info());
		assertTrue(pad.getWidth() > 0 && pad.getHeight() > 0);
	}

	@Test
	public void firstButtonTapStartsTrialThenButtonsSend() {
		assertNull(tap(R.id.cmdmiddleclick_web));
		assertEquals("left,0,0", tap(R.id.cmdleftclick_web));
		assertEquals("middle,0,0", tap(R.id.cmdmiddleclick_web));
		assertEquals("right,0,0", tap(R.id.cmdrightclick_web));
	}

	@Test
	public void relativeMoveSendsOnlyPastThresholdOnEitherAxis() {
		assertNull(touch(MotionEvent.ACTION_DOWN, 0.5, 0.5));
		assertCommand("mr", 0.1, -0.1, touch(MotionEvent.ACTION_MOVE, 0.6, 0.4));
		assertEquals("Touch coordinates : " + 0.6f * pad.getWidth() + "," + 0.4f * pad.getHeight(), info());
		// Only x moved past the last sent point here, so one axis is enough to send.
		assertCommand("mr", 0.1, 0.0, touch(MotionEvent.ACTION_MOVE, 0.7, 0.4));
		// A step of 0.04 by 0.01 from 0.7,0.4 sends nothing.
		assertNull(touch(MotionEvent.ACTION_MOVE, 0.74, 0.41));
	}

	@Test
	public void scrollModeToggleSendsAbsoluteMoves() {
		tap(R.id.cmdscrollmode_web);
		touch(MotionEvent.ACTION_DOWN, 0.2, 0.2);
		assertCommand("ma", 0.3, 0.4, touch(MotionEvent.ACTION_MOVE, 0.3, 0.4));
	}

	@Test
	public void releaseWithin350msOfLastReleaseSendsLeftClick() {
		touch(MotionEvent.ACTION_DOWN, 0.5, 0.5);
		advance(300);
		// A release 300 ms after the press, with no earlier release, is not a click.
		assertNull(touch(MotionEvent.ACTION_UP, 0.5, 0.5));
		advance(100);
		touch(MotionEvent.ACTION_DOWN, 0.25, 0.75);
		// This release comes about 100 ms after the first one, so it clicks at its own absolute
		// point.
		assertCommand("left", 0.25, 0.75, touch(MotionEvent.ACTION_UP, 0.25, 0.75));
		assertEquals("Double click", info());
	}

	@Test
	public void secondPressWithin350msDragsUntilRelease() {
		touch(MotionEvent.ACTION_DOWN, 0.5, 0.5);
		touch(MotionEvent.ACTION_UP, 0.5, 0.5);
		advance(100);
		touch(MotionEvent.ACTION_DOWN, 0.5, 0.5);
		assertEquals("Click and hold", info());
		// While held, moves send "chr" deltas, then "cha" positions once scroll mode is on.
		assertCommand("chr", 0.1, 0.1, touch(MotionEvent.ACTION_MOVE, 0.6, 0.6));
		tap(R.id.cmdscrollmode_web);
		assertCommand("cha", 0.8, 0.7, touch(MotionEvent.ACTION_MOVE, 0.8, 0.7));
		assertEquals("l_up,0,0", touch(MotionEvent.ACTION_UP, 0.8, 0.7));
	}

	@Test
	public void nothingIsSentFrom300000msAfterFirstTouch() {
		touch(MotionEvent.ACTION_DOWN, 0.5, 0.5);
		advance(299_000);
		assertEquals("left,0,0", tap(R.id.cmdleftclick_web));
		advance(2_000);
		// The cutoff falls between 299000 and 301000 ms after the first touch.
		assertNull(tap(R.id.cmdleftclick_web));
		assertNull(touch(MotionEvent.ACTION_MOVE, 0.9, 0.9));
	}

	@Test
	public void tapWithRelayDownOrSilentIsDroppedWithoutHoldingTheScreen() throws Exception {
		int port = relay.port();
		relay.stop();
		tap(R.id.cmdleftclick_web);
		tap(R.id.cmdleftclick_web);
		assertTrue(ShadowLog.getLogsForTag("Debug").stream().noneMatch(log -> log.msg.startsWith("Response")));
		// Reopening on the saved port keeps the proxy setting valid.
		relay = new Relay(port);
		assertEquals("right,0,0", tap(R.id.cmdrightclick_web));
		// This socket accepts connections but never answers, and the click must still return
		// within one second.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			long start = System.nanoTime();
			activity.findViewById(R.id.cmdleftclick_web).performClick();
			assertTrue(System.nanoTime() - start < 1_000_000_000L);
		}
	}
}
