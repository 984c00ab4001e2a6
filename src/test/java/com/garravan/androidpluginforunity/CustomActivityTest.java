/*
 * Checks CustomActivity's simple Unity-facing calls and that results coming back with request
 * codes 2 and 3 reach Unity. Messages sent to Unity are read back from the log tag Unity. No
 * billing service is registered here, so binding Google Play's billing fails.
 */
package com.garravan.androidpluginforunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.torretix.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {
	private final CustomActivity activity = Robolectric.buildActivity(CustomActivity.class).setup().get();

	/** The messages sent to Unity so far, as the Unity stand-in logs them. */
	static String unityMessages() {
		// Each message on its own line with a trailing newline, or an empty string when none was
		// sent; BillingTest imports this too.
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	@Test
	public void answersTheGamesCheck() {
		assertEquals("123", activity.test());
	}

	@Test
	public void givesTheManifestsVersionName() {
		assertEquals("1.0", activity.GetVersionName());
	}

	@Test
	public void registersWithGcm() {
		String id = activity.RegisterToGCMAndGetID();
		assertFalse(id.isEmpty());
		// A second registration gives a different id.
		assertFalse(id.equals(activity.RegisterToGCMAndGetID()));
	}

	@Test
	public void myCardOpensTheBillingScreenWithItsExtras() {
		// Arguments in order are user id, game id, extra, fac id and key, each checked against its
		// extra below.
		activity.MyCardInAppBilling("player1", "game1", "extra", "fac1", "key1");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		Bundle extras = started.getExtras();
		assertEquals("player1", extras.getString("userId"));
		assertEquals("game1", extras.getString("gameId"));
		assertEquals("extra", extras.getString("facExtra"));
		assertEquals("fac1", extras.getString("facId"));
		assertEquals("key1", extras.getString("key"));
	}

	@Test
	public void withoutPlaysBillingServiceNothingIsSold() {
		activity.RequestProduct("key", "Shop", "OnInventory");
		shadowOf(Looper.getMainLooper()).idle();
		// With the bind failing, setup never succeeds, so no purchase flow can start.
		assertFalse(activity.tryToStartPurchaseFlow("gem", "Shop", "OnPurchase"));
		assertEquals("", unityMessages());
	}

	@Test
	public void myCardAndShareResultsReachUnity() {
		// The billing helper, which sees every result first, exists once RequestProduct has run.
		activity.RequestProduct("key", "Shop", "OnInventory");
		// Code 2 covers success, failure with ReturnMsg appended, and cancel with no data. Code 3
		// sends ReturnMsg only when ReturnMsgNo is 1, so five results give four lines, each with
		// an empty target and method.
		activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("ReturnMsgNo", 1));
		activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("ReturnMsg", "no money"));
		activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("ReturnMsgNo", 1).putExtra("ReturnMsg", "shared"));
		activity.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("ReturnMsgNo", 0).putExtra("ReturnMsg", "not sent"));
		assertEquals(".(充值成功)\n.(充值失敗: no money)\n.(使用者取消)\n.(shared)\n", unityMessages());
	}
}
