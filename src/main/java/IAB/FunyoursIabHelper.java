/*
 * Wraps Google Play's in-app billing service, version 3. startSetup binds the service, and once it
 * connects, checks in-app support; only that success sets mSetupDone, and launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync throw IllegalStateException without it. A purchase takes
 * two steps: launchPurchaseFlow opens Play's screen and stores the listener and request code, and
 * the host activity must then pass its result to handleActivityResult. Inventory queries and
 * consumption are posted to the main looper, so their listeners run later on the UI thread.
 * Purchase data becomes a Purchase only after verifyPurchase checks its RSA signature against the
 * constructor's key.
 */
package IAB;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3: sets it up, queries the owned
 * purchases, runs the purchase flow and consumes purchases. Purchases are trusted only when their
 * signature verifies against the app's public key.
 */
public class FunyoursIabHelper {
	/**
	 * Play's success code; FunyoursIabResult.isSuccess is true only for this value, so every other
	 * code, the helper's own included, counts as failure.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also used when the service can't be bound or its binder isn't the billing interface.
	 */
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own response codes
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Keys of the Bundles and Intent extras that Play's service and purchase screen answer with.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	/**
	 * Only in-app items are ever requested, bought or listed.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(FunyoursIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(FunyoursIabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(FunyoursIabResult result, Purchase purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<String> tokens, List<FunyoursIabResult> results);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so the runnables posted by queryInventoryAsync and consumeAsync
	 * run on the UI thread after the calling method has returned.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set only by checkBillingSupported on success and cleared by dispose.
	 */
	private boolean mSetupDone = false;
	/**
	 * Name of the one operation under way, or null when idle.
	 */
	private String mAsyncOperation = null;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the pending purchase; a null listener means none is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Only stores the Base64 key; it is decoded on every verification, so a malformed key never
	 * throws here but makes each signature check return false.
	 */
	public FunyoursIabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds Google Play's billing service and checks that it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The setup result arrives from onServiceConnected, after startSetup has returned; only a
		// failed bindService calls the listener before startSetup returns.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// asInterface returns null for a binder that isn't the billing interface, and
				// checkBillingSupported then reports billing unavailable.
				mService = IInAppBillingService.Stub.asInterface(service);
				listener.onIabSetupFinished(checkBillingSupported());
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so dispose doesn't unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new FunyoursIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	private FunyoursIabResult checkBillingSupported() {
		if (mService == null) {
			return new FunyoursIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			// Any nonzero answer becomes the setup result and leaves mSetupDone false.
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new FunyoursIabResult(response, "Error checking for billing v3 support.");
			}
		} catch (RemoteException e) {
			return new FunyoursIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
		}
		mSetupDone = true;
		return new FunyoursIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
	}

	/** True once setup has succeeded. */
	public boolean inAppServiceSupported() {
		return mSetupDone;
	}

	/** Unbinds the billing service; the helper can't be used afterwards. */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		// With the listener cleared, a late purchase result makes handleActivityResult return
		// false.
		mPurchaseListener = null;
	}

	/**
	 * Opens Google Play's purchase screen for sku; its result comes back through
	 * handleActivityResult with requestCode. Throws IllegalStateException when setup has not
	 * succeeded or another operation is under way.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// The setup check comes first, so a call before setup throws without leaving an operation
		// flagged.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// Bundle.getInt gives 0 when the key is absent, so a missing code reads as success.
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// Cleared before the listener runs, so the listener may start another operation.
				flagEndAsync();
				listener.onIabPurchaseFinished(new FunyoursIabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen opens, so the result coming back can be matched to this
			// purchase.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RemoteException e) {
			// Keeps a later result with this request code from reaching a purchase that never
			// started.
			mPurchaseListener = null;
			flagEndAsync();
			listener.onIabPurchaseFinished(new FunyoursIabResult(IABHELPER_SEND_INTENT_FAILED,
					"Failed to start the purchase flow: " + e), null);
		}
	}

	/**
	 * Hands the purchase screen's result to the purchase listener. Returns false, and does nothing,
	 * for any request code but the pending purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, with a purchase pending under request code 5, a result with code 2 returns
		// false and leaves the purchase pending, so the host can handle its own results.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		// Cleared first, so the same result delivered twice is handled once.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		FunyoursIabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new FunyoursIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
		} else {
			int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
				// Play's nonzero code is kept; with code 0, only a result code other than
				// RESULT_OK is left, which is reported as cancelled. For example, RESULT_CANCELED
				// with code 0 gives -1005, and RESULT_OK with code 7 gives 7.
				result = new FunyoursIabResult(responseCode == BILLING_RESPONSE_RESULT_OK ? IABHELPER_USER_CANCELLED : responseCode,
						"Purchase not completed (result code " + resultCode + ").");
			} else if (purchaseData == null || signature == null) {
				result = new FunyoursIabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new FunyoursIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new FunyoursIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new FunyoursIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Later, on the UI thread, hands the listener the owned in-app purchases whose signature verifies. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		// Held until the posted query has run, so a purchase flow started in between throws.
		flagStartAsync("refresh inventory");
		mHandler.post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				FunyoursIabResult result = queryPurchases(inventory);
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * Pages through owned purchases: the first request sends a null continuation token, and each
	 * later one sends the token of the page before. Purchases are added as they arrive, so after
	 * an error the inventory may hold earlier pages while the result reports failure.
	 */
	private FunyoursIabResult queryPurchases(Inventory inventory) {
		String continueToken = null;
		try {
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new FunyoursIabResult(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				for (int i = 0; i < purchaseDataList.size(); i++) {
					// A purchase that fails verification is skipped without failing the query:
					// with two owned items and one bad signature, the inventory holds one item and
					// the result is success.
					if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
						inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
					} else {
						logDebug("Purchase signature verification failed. Not adding item.");
					}
				}
				// A null or empty token ends the loop.
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return new FunyoursIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new FunyoursIabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new FunyoursIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** Later, on the UI thread, consumes each purchase token; listener may be null. */
	public void consumeAsync(final List<String> tokens, final OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		// Consumption sets no async flag, so it can be queued while another operation is under
		// way.
		mHandler.post(new Runnable() {
			public void run() {
				List<FunyoursIabResult> results = new ArrayList<FunyoursIabResult>();
				// Tokens are consumed in list order, and results hold one entry per token at the
				// same index; an empty list gives the listener two empty lists.
				for (String token : tokens) {
					results.add(consume(token));
				}
				if (listener != null) {
					listener.onConsumeMultiFinished(tokens, results);
				}
			}
		});
	}

	private FunyoursIabResult consume(String token) {
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			logDebug("Consuming " + token + ": response " + response);
			return new FunyoursIabResult(response, "Consuming " + token);
		} catch (RemoteException e) {
			return new FunyoursIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + token);
		}
	}

	/** Whether signature is the app key's SHA1withRSA signature of signedData. */
	private boolean verifyPurchase(String signedData, String signature) {
		// Bad Base64 throws IllegalArgumentException, and a bad key throws
		// GeneralSecurityException; both become false.
		try {
			byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			// The signature covers the exact UTF-8 bytes of the JSON string, so any change to the
			// string makes verify return false.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) {
		// A second operation throws instead of waiting.
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	private void flagEndAsync() {
		mAsyncOperation = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("FunyoursIabHelper", msg);
		}
	}
}
