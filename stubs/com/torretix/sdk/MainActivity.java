/*
 * Stand-in for the Torretix billing SDK's screen, which no registry serves. Billing is not rebuilt:
 * the screen answers unpaid, finishing at once with RESULT_CANCELED.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
