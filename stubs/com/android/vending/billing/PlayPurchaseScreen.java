/*
 * Stand-in for Google Play's purchase screen, which is not rebuilt: it answers unpaid, finishing
 * at once with RESULT_CANCELED and RESPONSE_CODE 1 (user cancelled).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PlayPurchaseScreen extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		finish();
	}
}
