package customwebview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torretix.wbw.R;
import com.unity3d.player.UnityPlayer;

/**
 * Shows the page at the "url" extra. A navigation to a URL that starts with the "receive" extra is
 * sent to Unity's target.method and closes the screen; other pages load inside the WebView.
 */
public class CustomWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customwebview);

		final Intent intent = getIntent();
		final String receive = intent.getStringExtra("receive");
		WebView webView = findViewById(R.id.CustomWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (receive != null && !receive.isEmpty() && url.startsWith(receive)) {
					UnityPlayer.UnitySendMessage(intent.getStringExtra("target"), intent.getStringExtra("method"), url);
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(intent.getStringExtra("url"));
	}
}
