package com.garravan.androidpluginforunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The example start. Plays Unity's part and the device's: registers Google Play's billing
 * stand-in, starts CustomActivity as Unity's player would, and calls its methods by name, as the
 * game's C# does through AndroidJavaObject.Call, one line of the calls file each:
 * a method name and its string arguments separated by '|' (a String[] parameter takes the rest).
 * Run: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	@Test
	public void run() throws Exception {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "PlayBillingService"),
				new PlayBillingService(RuntimeEnvironment.getApplication()));
		ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
		CustomActivity activity = controller.get();

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			if (line.isBlank()) {
				continue;
			}
			String[] fields = line.split("\\|", -1);
			System.out.println("> " + line);
			Object answer = call(activity, fields[0], Arrays.copyOfRange(fields, 1, fields.length));
			if (answer != null) {
				System.out.println("  returns " + answer);
			}
			shadowOf(Looper.getMainLooper()).idle();
			startActivities(activity);
			printUnityMessages();
		}
		controller.pause().stop().destroy();
		System.out.println("> onDestroy");
	}

	private static Object call(CustomActivity activity, String name, String[] args) throws Exception {
		for (Method method : CustomActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(name)) {
				continue;
			}
			if (types.length == 1 && types[0] == String[].class) {
				return method.invoke(activity, (Object) args);
			}
			if (types.length == args.length) {
				return method.invoke(activity, (Object[]) args);
			}
		}
		throw new NoSuchMethodException(name + " with " + args.length + " arguments");
	}

	/** Starts each activity that the call started, as Android would, and hands back the result of one started for result. */
	private static void startActivities(CustomActivity activity) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started;
		while ((started = shadow.getNextStartedActivityForResult()) != null) {
			ShadowActivity startedShadow = shadowOf(start(started.intent));
			if (started.requestCode >= 0) {
				shadow.callOnActivityResult(started.requestCode, startedShadow.getResultCode(), startedShadow.getResultIntent());
			}
		}
	}

	private static Activity start(Intent intent) throws Exception {
		Bundle extras = intent.getExtras();
		StringBuilder text = new StringBuilder("  starts " + intent.getComponent().getClassName());
		if (extras != null) {
			for (String key : extras.keySet()) {
				text.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		System.out.println(text);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void printUnityMessages() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("  UnitySendMessage " + item.msg);
		}
		ShadowLog.clear();
	}
}
