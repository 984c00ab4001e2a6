/*
 * Stand-in for Google Cloud Messaging's client, which no registry serves: register makes a new
 * registration id for this app and the given senders instead of asking Google's servers.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id given");
		}
		return mContext.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
	}
}
