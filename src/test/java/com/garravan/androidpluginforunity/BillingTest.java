/*
 * Drives the billing path end to end through CustomActivity. A PlayBillingService is registered
 * for the bind intent that FunyoursIabHelper sends, and each test makes a fresh RSA key pair so
 * that sign produces signatures verifyPurchase accepts. Work the helper posts to the main looper
 * runs only when a test idles that looper, and what reached Unity is read back through
 * unityMessages.
 */
package com.garravan.androidpluginforunity;

import static com.garravan.androidpluginforunity.CustomActivityTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;
import com.android.vending.billing.PlayPurchaseScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Carries the two fields Purchase reads; token-gem is the token the consume test passes.
	 */
	private static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"token-gem\"}";
	private static final String COIN = "{\"productId\":\"coin\",\"purchaseToken\":\"token-coin\"}";

	private final Application app = RuntimeEnvironment.getApplication();
	private final PlayBillingService play = new PlayBillingService(app);
	private KeyPair keys;
	private String publicKey;
	private ActivityController<CustomActivity> controller;
	private CustomActivity activity;

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A new key for each test; the public key goes out as Base64 of its X.509 encoding, the
		// form verifyPurchase decodes.
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		// Same action and package as startSetup's intent, so that bind reaches play.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "PlayBillingService"), play);
		controller = Robolectric.buildActivity(CustomActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Mirrors verifyPurchase: SHA1withRSA over the UTF-8 bytes, Base64-encoded.
	 */
	private String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	private void requestProduct() {
		activity.RequestProduct(publicKey, "Shop", "OnInventory");
		// Runs the queued main-looper work, so the inventory query has answered before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts a purchase and answers it as Play's purchase screen would, with the given result. */
	private void purchase(int resultCode, String data, String signature) {
		assertTrue(activity.tryToStartPurchaseFlow("gem", "Shop", "OnPurchase"));
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PlayPurchaseScreen.class.getName(), screen.intent.getComponent().getClassName());
		// RESPONSE_CODE is always 0 here, so the outcome rests on resultCode, data and signature.
		activity.onActivityResult(screen.requestCode, resultCode, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	@Test
	public void requestProductSendsTheOwnedSignedPurchases() throws Exception {
		String gemSignature = sign(GEM);
		play.addOwned(GEM, gemSignature);
		// COIN carries GEM's signature, which doesn't verify over COIN's JSON, so only GEM is
		// expected.
		play.addOwned(COIN, sign(GEM));
		requestProduct();
		// One line, target.method(json;signature), as Inventory.toString builds it.
		assertEquals("Shop.OnInventory(" + GEM + ";" + gemSignature + ")\n", unityMessages());
	}

	@Test
	public void aPaidPurchaseReachesUnity() throws Exception {
		requestProduct();
		String signature = sign(GEM);
		purchase(Activity.RESULT_OK, GEM, signature);
		// endsWith, because the inventory message from requestProduct comes first.
		assertTrue(unityMessages().endsWith("Shop.OnPurchase(" + GEM + ";" + signature + ")\n"));
	}

	@Test
	public void aCancelledOrWronglySignedPurchaseSendsNothing() throws Exception {
		requestProduct();
		// These take the cancelled, failed-verification and missing-signature branches of
		// handleActivityResult; since each purchase call asserts that a new flow starts, each
		// failure must also have ended the flow before it.
		purchase(Activity.RESULT_CANCELED, null, null);
		purchase(Activity.RESULT_OK, GEM, sign(COIN));
		purchase(Activity.RESULT_OK, GEM, null);
		assertFalse(unityMessages().contains("OnPurchase"));
	}

	@Test
	public void thePurchaseFlowDoesNotStartWithoutSkuOrSetup() {
		// Not idled yet, so setup hasn't finished and the flow can't start.
		activity.RequestProduct(publicKey, "Shop", "OnInventory");
		assertFalse(activity.tryToStartPurchaseFlow("gem", "Shop", "OnPurchase"));
		shadowOf(Looper.getMainLooper()).idle();
		// Setup is done by now, but an empty sku is refused.
		assertFalse(activity.tryToStartPurchaseFlow("", "Shop", "OnPurchase"));
		assertTrue(activity.tryToStartPurchaseFlow("gem", "Shop", "OnPurchase"));
		assertFalse("a purchase is already under way", activity.tryToStartPurchaseFlow("gem", "Shop", "OnPurchase"));
	}

	@Test
	public void aConsumedPurchaseIsNoLongerOwned() throws Exception {
		play.addOwned(GEM, sign(GEM));
		requestProduct();
		activity.tryToConsumePurchase(new String[] {"token-gem"});
		shadowOf(Looper.getMainLooper()).idle();
		// Asks play directly, with API 3 and no continuation token, for the purchases still owned.
		assertTrue(play.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void onDestroyUnbindsTheBillingService() {
		requestProduct();
		controller.pause().stop().destroy();
		// Exactly one service connection was unbound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
