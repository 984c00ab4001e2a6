/*
 * Checks that OpenUrl starts CustomWebView with the url, target, method and receive extras. It
 * also checks that the screen loads the url with JavaScript on, keeps other pages inside the
 * WebView, and sends a URL starting with the receive prefix to Unity before finishing.
 */
package customwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garravan.androidpluginforunity.CustomActivity;
import com.torretix.wbw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {
	private final CustomActivity game = Robolectric.buildActivity(CustomActivity.class).setup().get();

	@Test
	public void openUrlStartsTheScreenWithItsExtras() {
		// An empty url starts nothing.
		game.OpenUrl("", "Web", "OnReceive", "https://pay.test/done");
		assertNull(shadowOf(game).getNextStartedActivity());

		game.OpenUrl("https://pay.test/", "Web", "OnReceive", "https://pay.test/done");
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(CustomWebView.class.getName(), started.getComponent().getClassName());
		assertEquals("https://pay.test/", started.getStringExtra("url"));
		assertEquals("Web", started.getStringExtra("target"));
		assertEquals("OnReceive", started.getStringExtra("method"));
		assertEquals("https://pay.test/done", started.getStringExtra("receive"));
	}

	@Test
	public void theScreenLoadsTheUrlAndSendsTheReceiveUrlToUnity() {
		game.OpenUrl("https://pay.test/", "Web", "OnReceive", "https://pay.test/done");
		// Built from the intent OpenUrl started, as Android would build it.
		CustomWebView screen = Robolectric.buildActivity(CustomWebView.class, shadowOf(game).getNextStartedActivity()).setup().get();
		WebView webView = screen.findViewById(R.id.CustomWebView);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("https://pay.test/", shadow.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		// step2 doesn't start with the receive prefix, so the WebView keeps it, the screen stays
		// open and nothing reaches Unity.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://pay.test/step2"));
		assertFalse(screen.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

		// A prefix match: the full URL, query included, goes to Web.OnReceive and the screen
		// finishes.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://pay.test/done?order=7"));
		assertTrue(screen.isFinishing());
		assertEquals("Web.OnReceive(https://pay.test/done?order=7)", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}
}
