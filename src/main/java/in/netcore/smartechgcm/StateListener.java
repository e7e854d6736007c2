/*
 * Handles the broadcast sent when a push notification or one of its action buttons is tapped. It
 * reads the tap's extras, hands the push data on as an open, then starts either a view activity
 * for the deep link or the app's launch activity. When an action name came with the tap, it also
 * cancels the notification by id and records the action. Nothing runs unless a package and class
 * were stored in preferences beforehand.
 */
package in.netcore.smartechgcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class StateListener extends BroadcastReceiver {

	private static final String TAG = "StateListener";

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {

		// Both registeredapppkg and registeredappclass must be non-empty, otherwise the handler
		// returns before starting any activity.
		SharedPreferences mPreferences = context.getSharedPreferences(
				"NetcorePrefsFile", Context.MODE_PRIVATE);

		String pckgName = mPreferences.getString("registeredapppkg", "");

		String className = mPreferences.getString("registeredappclass", "");

		Intent customIntent;

		if (pckgName.equalsIgnoreCase("")
				|| className.equalsIgnoreCase("")) {

			return;
		}

		Bundle bundleData = intent
				.getBundleExtra("com.netcore.notification.intent.data");

		Bundle bundleExtra = intent.getExtras();

		customIntent = new Intent();

		customIntent.setComponent(new ComponentName(pckgName, className));

		String deepLinkUrl = "";
		String trId = "";
		String actionName = "";
		int notifyId = 0;
		// Top-level extras are read first, and a missing pushid leaves the id at 0.
		if (bundleExtra != null) {

			deepLinkUrl = bundleExtra.getString("deeplink", "");
			trId = bundleExtra.getString("trid", "");
			actionName = bundleExtra.containsKey("action") ? bundleExtra
					.getString("action") : "";

			notifyId = bundleExtra.containsKey("pushid") ? bundleExtra
					.getInt("pushid") : 0;

		} else if (bundleData != null) {

			try {

				// The action value must be a JSON object string. A null action becomes "", which
				// fails to parse, so the deep link stays empty and the app is launched instead.
				String strAction = bundleData.getString("action") == null
						? ""
								: bundleData.getString("action");

						JSONObject jsonAction = new JSONObject(strAction);
						deepLinkUrl = jsonAction.optString("deeplink");

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		// Without the push's data there is no open to report or inbox row to mark read.
		if (bundleData != null)
			NetcoreSDK.onOpened(context, bundleData, deepLinkUrl);

		// Open the deep link if there is one, otherwise launch the app
		if (deepLinkUrl.trim().isEmpty())
			customIntent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
		else {
			customIntent = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse(deepLinkUrl));
		}

		// NEW_TASK is needed because the activity is started from a receiver's context rather than
		// from an activity.
		customIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		customIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		customIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		context.startActivity(customIntent);

		// Notifications opened through an action button are not auto-cancelled
		if (!actionName.trim().isEmpty()) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// With no pushid extra this cancels id 0.
			notificationManager.cancel(notifyId);

			NetcoreSDK.onActionTaken(context, trId, actionName);

		}

	}

}
