/*
 * Stand-in for Unity's player class, which no registry serves: it holds the current activity and,
 * in place of handing a message to a game object's method in C#, logs the three under the tag
 * "Unity" so that the example prints them and the tests read them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
