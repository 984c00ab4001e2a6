/*
 * Extends the Unity native activity so Unity scripts can call into Android: it sets up an in-app
 * billing helper, starts and consumes purchases, opens a web view activity, starts a separate
 * payment activity, reads the app version and registers for GCM. Results go back to Unity
 * asynchronously through UnityPlayer.UnitySendMessage, addressed by a target object and method
 * name that come from the caller or from the static m_Target/m_Method pair. RequestProduct must
 * run first, because it creates m_IabHelper, and the purchase, consume and activity-result paths
 * dereference that helper directly. onDestroy disposes the helper.
 */
package com.garravan.androidpluginforunity;

import IAB.FunyoursIabHelper;
import IAB.FunyoursIabResult;
import IAB.Inventory;
import IAB.Purchase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torretix.sdk.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import customwebview.CustomWebView;

import java.io.IOException;
import java.util.Arrays;

public class CustomActivity extends UnityPlayerNativeActivity {
	
	
	private final static String TAG = "AndroidPlugin";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final int MYCARD_IN_APP_BILLING = 2;
	private static final int FACEBOOK_SHARE = 3;
	/**
	 * Unity receiver object and method for results arriving in onActivityResult; both are reset to
	 * empty after each payment or share result is handled.
	 */
	private static String m_Target = "";
	private static String m_Method = "";
	Context context;
	/**
	 * Passed to launchPurchaseFlow; the same code comes back in onActivityResult, where the helper
	 * gets first chance to handle it.
	 */
	static final int PURCHASE_REQUEST_CODE = 40128;
	GoogleCloudMessaging gcm;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Created lazily by RequestProduct and released in onDestroy, so it is null before the first
	 * RequestProduct call and after destruction.
	 */
	FunyoursIabHelper m_IabHelper = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		

	}
	

	
    @Override
	protected void onDestroy() {
        // Nulling the field after dispose means a later RequestProduct call builds a fresh helper
        // rather than reusing a disposed one.
        if (m_IabHelper != null) {
            m_IabHelper.dispose();
            m_IabHelper = null;
        }
        super.onDestroy();
    }

	/**
	 * Returns true only when launchPurchaseFlow returns without throwing IllegalStateException,
	 * and false for a null or empty SKU. The real outcome arrives later in the listener: on
	 * success it sends target.method the purchase JSON and its signature joined by ';', for
	 * example "{...};abc="; on failure Unity receives nothing.
	 */
	public boolean tryToStartPurchaseFlow(String pSku, final String target, final String method) {
		boolean purchaseFlowStarted = false;
		if (pSku == null || pSku.isEmpty()) {
			return purchaseFlowStarted;
		}
		Log.d(TAG, "Ask to Buy : " + pSku);
        try{
        	m_IabHelper.launchPurchaseFlow(this, pSku, PURCHASE_REQUEST_CODE, new FunyoursIabHelper.OnIabPurchaseFinishedListener(){
        		public void onIabPurchaseFinished(FunyoursIabResult result, Purchase purchase)
        		{
        		    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        		    
                    if (result.isFailure()) {
                        return;
                    }
                    // Original purchase JSON and its signature, separated by ';'
                    String purchaseJson = purchase.getOriginalJson() + ";" +purchase.getSignature();
                    
                    UnityPlayer.UnitySendMessage(target, method, purchaseJson);
        		}
        	});
        	purchaseFlowStarted = true;

        } catch(IllegalStateException e) {
            // The purchase flow could not be started; report it through the return value.
        }
		return purchaseFlowStarted;
	}
	
	/**
	 * The key is used only when the helper is first created, so a later call with a different key
	 * reuses the existing helper. Setup and the inventory query run only when
	 * inAppServiceSupported() returns false. On success, inventory.toString() is sent to
	 * pTarget.pMethod; if setup or the query fails, Unity receives no message.
	 */
	public void RequestProduct(String pVerifyGooglePlayCode, final String pTarget, final String pMethod) {


	        if (m_IabHelper == null) {
	            // Create the helper, passing it our context and the public key to verify signatures with
	            Log.d(TAG, "Creating IAB helper.");
	            m_IabHelper = new FunyoursIabHelper(this, pVerifyGooglePlayCode);
	            m_IabHelper.enableDebugLogging(true);

	        }
	        
	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        if (m_IabHelper.inAppServiceSupported() == false) {
	        	Log.d(TAG, "Starting setup.");
	        	m_IabHelper.startSetup(new FunyoursIabHelper.OnIabSetupFinishedListener() {
		            public void onIabSetupFinished(FunyoursIabResult result) {
		                Log.d(TAG, "Setup finished.");
		
		                if (!result.isSuccess()) {
		                    return;
		                }
		                Log.d(TAG, "Setup successful. Querying inventory.");
		                m_IabHelper.queryInventoryAsync( new FunyoursIabHelper.QueryInventoryFinishedListener(){
		                	public void onQueryInventoryFinished(FunyoursIabResult result, Inventory inventory) {
		            		    Log.d(TAG, "Query inventory finished.");
		            		    	
		            		    if(!result.isFailure()) {
		            			    UnityPlayer.UnitySendMessage(pTarget, pMethod, inventory.toString());
		            			}
		                	}
		                }
		            	);
		            }
	        });
	            }
    }
	
	/**
	 * Wraps every token in a single list for one consumeAsync call with a null listener, so Unity
	 * gets no completion message. The call is posted to the UI thread through runOnUiThread.
	 */
	public void tryToConsumePurchase(final String[] token) {
		
		runOnUiThread(new Runnable() {
	        public void run() {
	        	m_IabHelper.consumeAsync(Arrays.asList(token), null);
	        }
	          });
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees every result first; only results it rejects reach the switch,
		// which maps the payment and share request codes to a status message for
		// m_Target.m_Method.
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		    // Pass on the activity result to the helper for handling
		    if (!m_IabHelper.handleActivityResult(requestCode, resultCode, data)) {
		            // not handled, so handle it ourselves (here's where you'd
		            // perform any handling of activity results not related to in-app
		            // billing...

		    	super.onActivityResult(requestCode, resultCode, data);
		        String msg;

		        switch(requestCode)
		        {
		        case MYCARD_IN_APP_BILLING:
		        	if (resultCode == RESULT_OK) {   
		                // -99 is the fallback when the extra is absent, so a missing code takes
		                // the failure branch, with the ReturnMsg extra appended to the message.
		                int ReturnMsgNo = data.getIntExtra("ReturnMsgNo", -99);
		                if (ReturnMsgNo == 1) {
		                    msg = "充值成功";
		                    UnityPlayer.UnitySendMessage(m_Target, m_Method, msg);
		                } else {
		                    msg = "充值失敗: " + data.getStringExtra("ReturnMsg");
		                    UnityPlayer.UnitySendMessage(m_Target, m_Method, msg);
		                }
		            }
		            // A result code that is neither OK nor CANCELED sends nothing, but the
		            // receiver pair is still cleared.
		            if (resultCode == RESULT_CANCELED) {
		                
		                msg = "使用者取消";
		                UnityPlayer.UnitySendMessage(m_Target, m_Method, msg);
		            }
		        	m_Target = "";
		        	m_Method = "";
		        	
		        break;
		        case FACEBOOK_SHARE:
		        	if (resultCode == RESULT_OK) {   
		                int ReturnMsgNo = data.getIntExtra("ReturnMsgNo", -99);
		                // Unlike the payment case, a code other than 1 sends no message at all.
		                if (ReturnMsgNo == 1) {     
		                    msg = data.getStringExtra("ReturnMsg");
		                    UnityPlayer.UnitySendMessage(m_Target, m_Method, msg);
		                }
		            }
		            if (resultCode == RESULT_CANCELED) {
		                
		                msg = "使用者取消";
		                UnityPlayer.UnitySendMessage(m_Target, m_Method, msg);
		            }
		        	m_Target = "";
		        	m_Method = "";
		        break;
		            	
		        }

		    }

		    
		    else {
		    	Log.d(TAG, "onActivityResult handled by IABUtil.");
		    }
		}
	
	/**
	 * Looks up this package's own PackageInfo with no flags, and returns an empty string if that
	 * lookup throws NameNotFoundException.
	 */
	public String GetVersionName()
	{


		String versionName;
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}

		
		return versionName;
	}
	
	public void Request1758Billing(String userid, String gameid)
	{
	}
	
	/**
	 * Does nothing for a null or empty url; otherwise it passes the url and the three routing
	 * strings to CustomWebView as intent extras.
	 */
	public void OpenUrl(String url, String pTarget, String pMethod, String pReceive)
	{
		if (url != null && !url.isEmpty())
		{
			Intent WebViewIntent = new Intent(this, CustomWebView.class);
			WebViewIntent.putExtra("url", url);
			WebViewIntent.putExtra("target", pTarget);
			WebViewIntent.putExtra("method", pMethod);
			WebViewIntent.putExtra("receive", pReceive);
			startActivity(WebViewIntent);
		}
	}
	
	/**
	 * Returns the registration id, or an empty string when register throws IOException, in which
	 * case the error is only logged.
	 */
	public String RegisterToGCMAndGetID()
	{
		
        String regid = "";
		
	            try {
	                gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
	                regid = gcm.register(SENDER_ID);
	                Log.d(TAG, "Device registered, registration ID=" + regid);
	            } catch (IOException ex) {
	                Log.d(TAG, "Error :" + ex.getMessage());
	            }
		
		return regid;


	}
	

	/**
	 * Copies the five arguments into a Bundle under fixed keys and starts the payment activity
	 * with those extras.
	 */
	public void MyCardInAppBilling(String userID, String gameID, String ex, String facID, String key)
	{
		Intent intent = new Intent(this, MainActivity.class);

	    Bundle bundle = new Bundle();
	    bundle.putString("userId", userID);
	    bundle.putString("gameId", gameID);
	    bundle.putString("facExtra", ex);
	    bundle.putString("facId", facID);
	    bundle.putString("key", key);
	    intent.putExtras(bundle);
	    
	    startActivity(intent);
	}
	
	public String test()
	{
		return "123";
	}
	
	
}
