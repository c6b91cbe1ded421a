/*
 * Helpers that the tests share. They reset the static app state and point it at a local
 * ProductServer, pump the main looper until a condition holds, make the server unreachable until a
 * retry and synthesise a vertical drag. All of it works on the static fields of Keys and
 * ShoppingCanst, so each test calls start first.
 */
package net.ralrovo.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.ralrovo.iap_pay.Keys;
import net.ralrovo.shoppingcart.ShoppingCanst;

import org.robolectric.shadows.ShadowAlertDialog;

import productserver.ProductServer;

/** What the tests share: the server stand-in, the main looper and a finger. */
final class TestHost {

	private static HttpServer server;

	/** Points the app at the stand-in, started once, with the shared lists empty. */
	static void start() throws Exception {
		// Kept static so every test class in the JVM reuses one server; port 0 lets the system
		// pick a free port, which is read back below.
		if (server == null) {
			server = ProductServer.start(0, Paths.get("stubs"));
		}
		// Set on every call, because tests and unreachableThenRetry change it.
		Keys.Master_Server = "http://127.0.0.1:" + server.getAddress().getPort();
		Keys.mMT_ProductList.clear();
		Keys.mMTDetailist.clear();
		ShoppingCanst.ShopCart_List.clear();
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each pass runs the queued main-looper work, then sleeps 20 ms so other threads get time
		// between passes.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Fails the test on timeout instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	/** Opens a screen while the server can't be reached, and taps 再试一次 once it can. */
	static <T> T unreachableThenRetry(Supplier<T> open) throws InterruptedException {
		String server = Keys.Master_Server;
		// Port 1 on the loopback address refuses connections unless something listens there, so
		// the first load fails.
		Keys.Master_Server = "http://127.0.0.1:1";
		T screen = open.get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("读取数据超时", shadowOf(prompt).getMessage());

		// Restored before the tap, so the retried request reaches the server.
		Keys.Master_Server = server;
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return screen;
	}

	/** A finger put down on the view, moved by dy pixels and lifted. */
	static void drag(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		// Downward drags start 5 px below the top edge and upward ones 5 px above the bottom, so
		// the whole distance fits in a view that is tall enough.
		float y = dy > 0 ? 5 : view.getHeight() - 5;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int step = 1; step <= 10; step++) {
			// Example: dy = -200 moves the finger 20 px a step over ten 10 ms steps, and it lifts
			// at y - 200, 110 ms after the down.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step, MotionEvent.ACTION_MOVE, 20, y + dy * step / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, y + dy, 0));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
